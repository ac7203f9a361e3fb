package com.solvalio.android.pdf.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This class provides buffered input access for stream filters that decode
 * input data into an internal output buffer.
 * 
 * <p>
 * The fillBuffer method must be implemented by the subclass in order to fill
 * the internal buffer. The read methods call it whenever the buffered data has
 * been consumed, until end of input is reached or an error occurs.
 */

public abstract class ReadAheadFilterStream extends FilterInputStream {

    // ------------------------------------------------------------------------
    // Instance Members
    // ------------------------------------------------------------------------

    /** Holds input data to be passed to fillBuffer */
    protected byte inputBuffer[];
    /** Holds data buffered by this filter */
    protected byte buffer[];
    /**
     * Maintains the number of valid bytes in inputBuffer - inputEnd is one
     * beyond the last valid byte.
     */
    protected int inputEnd = 0;
    /**
     * Maintains the current read position for inputBuffer - the next byte to be
     * consumed by fillBuffer is at this location
     */
    protected int inputPos = 0;
    /**
     * Maintains the number of valid bytes in the buffer - bufEnd is one beyond
     * the last valid byte in the buffer
     */
    protected int bufEnd = 0;
    /**
     * Maintains the current position in the buffer for the read methods. The
     * next byte to be read is at this location.
     */
    protected int bufPos = 0;

    /** Indicates the number of lookahead bytes to keep on hand */
    protected int bufferSize;

    /** Indicates whether end of input has been reached */
    protected boolean eof = false;
    /** An error that occurred when reading input data */
    protected IOException pendingError = null;

    // ------------------------------------------------------------------------
    // Object Overrides
    // ------------------------------------------------------------------------

    /**
     * Constructor for ReadAheadFilterStream.
     * 
     * @param from
     *            The input stream to read from
     * @param inputSize
     *            The buffer to use when reading from the input stream
     * @param outputSize
     *            See lookAhead
     * @param lookAhead
     *            Specifies the maximum number of bytes the filter consumes
     *            before possibly producing a byte of data.
     */
    public ReadAheadFilterStream(InputStream from, int inputSize, int outputSize, int lookAhead) {
        super(from);

        bufferSize = lookAhead;

        // One extra byte beyond output plus lookahead gives fillBuffer room to write before the
        // reader catches up.
        buffer = new byte[outputSize + lookAhead + 1];

        // If the incoming stream is a ReadAheadFilterStream, read straight
        // from its output buffer.

        if (from instanceof ReadAheadFilterStream) {
            // When chained, this filter reads directly from the upstream filter's output buffer,
            // with no copy. The positions must then be synchronised in fillFromInput.
            inputBuffer = ((ReadAheadFilterStream) from).buffer;
        } else {
            inputBuffer = new byte[inputSize];
        }
    }

    // ------------------------------------------------------------------------
    // Public Interface
    // ------------------------------------------------------------------------

    public abstract void fillBuffer();

    public synchronized int read() throws IOException {
        if (bufEnd <= bufPos) {
            refill();

            if (pendingError != null) {
                throw (pendingError);
            }

            if (bufEnd <= bufPos) {
                return -1;
            }
        }

        int retVal = (buffer[bufPos++] & 0xff);

        return retVal;
    }

    public synchronized int read(byte dest[], int offset, int length) throws IOException {
        int i;

        if (dest == null) {
            // A null destination discards length bytes instead of copying them.
            return (int) skip(length);
        }

        if (length > 0) {
            if (bufEnd <= bufPos) {
                refill();

                if (bufEnd <= bufPos) {
                    if (pendingError != null) {
                        throw (pendingError);
                    }

                    return -1;
                }
            }

            // Returns at most what is buffered now; a short count does not mean end of input.
            if (length > (i = bufEnd - bufPos)) {
                length = i;
            }

            System.arraycopy(buffer, bufPos, dest, offset, length);
            bufPos += length;
        }

        return length;
    }

    /**
     * Skips all remaining data, then resets the input positions.
     */

    public synchronized void drain() {
        try {
            while (!eof && (pendingError == null)) {
                // skip returns -1 once input runs out. That sets eof and ends the loop.
                if (skip(Long.MAX_VALUE) < 0) {
                    eof = true;
                }
            }
        } catch (IOException ex) {
            if (pendingError == null) {
                pendingError = ex;
            }
        }

        // Input positions are cleared even if an error was recorded.
        inputEnd = inputPos = 0;
    }

    public synchronized int available() {
        if (bufEnd <= bufPos) {
            // May block, because refill drives fillBuffer.
            refill();
        }

        return (bufEnd - bufPos);
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    protected void resetBuffer() {
        bufPos = bufEnd = 0;
    }

    protected void refill() {
        // After eof or an error, refill does nothing, so the buffer stays empty and the read
        // methods report end or rethrow.
        if (!eof && (pendingError == null)) {
            resetBuffer();
            fillBuffer();
        }
    }

    @Override
    public synchronized long skip(long toSkip) throws IOException {
        int i;

        long retVal = toSkip;

        while (toSkip > 0) {
            if (bufEnd <= bufPos) {
                refill();

                if (bufEnd <= bufPos) {
                    if (pendingError != null) {
                        throw (pendingError);
                    }

                    // Returns -1 if input ends first, even when some bytes were already skipped.
                    return -1;
                }
            }

            if ((i = bufEnd - bufPos) >= toSkip) {
                bufPos += (int) toSkip;
                toSkip = 0;
            } else {
                bufPos += i;
                toSkip -= i;
            }
        }

        return retVal;
    }

    /**
     * Reads more data into inputBuffer once all of it has been consumed.
     * Returns true if unconsumed input data is available, false otherwise.
     */

    protected boolean fillFromInput() {
        int i;
        ReadAheadFilterStream base;

        if (inputEnd <= inputPos) {
            if (!eof && (pendingError == null)) {
                try {
                    if (in instanceof ReadAheadFilterStream) {
                        base = (ReadAheadFilterStream) in;

                        // We need to keep the base's buffers in-sync with
                        // what's in ours - otherwise we'll keep re-reading
                        // data that's already been read from the base.

                        base.bufPos = inputPos;
                        // Writing inputPos back first tells the upstream filter how much was
                        // consumed, so it does not deliver those bytes again.
                        base.refill();

                        // Take the base buffer reference again in case it
                        // was replaced

                        inputBuffer = base.buffer;
                        inputPos = base.bufPos;
                        inputEnd = base.bufEnd;
                    } else {
                        i = 0;
                        inputPos = i;

                        // EOF is indicated by -1

                        i = in.read(inputBuffer, inputPos, inputBuffer.length);

                        // read returns -1 at end of stream, making inputEnd smaller than inputPos,
                        // so false is returned below.
                        inputEnd = i;
                    }

                    // Provided that we have some pertinent information in the input
                    // buffer, we can report success.

                    return inputEnd > inputPos;
                } catch (IOException ex) {
                    pendingError = ex;
                    return false;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
