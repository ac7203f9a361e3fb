package com.solvalio.android.pdf.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is the base-class of a hierarchy of classes that handle the job of
 * managing an input stream, and making sure that it is consumed in sensible
 * chunks.
 */
public abstract class FillingInputStream extends InputStream {
    /** Data that we read-ahead from the input stream. */
    protected byte[] buffer;

    /** The index in buffer of the next byte we return to the reader. */

    protected int position;

    /**
     * If position < limit, buffer[position .. (limit-1)] contain lookahead
     * bytes ready to be returned.
     * 
     * Once position >= limit, the subclass's fill method must supply more
     * bytes into buffer, and position and limit are updated accordingly.
     */
    protected int limit;

    /** The source from which we are streaming our data. */
    protected InputStream source;

    /**
     * @param in source stream
     * @param bufSize buffer size to use
     */
    protected FillingInputStream(InputStream in, int bufSize) {
        buffer = new byte[bufSize];

        position = 0;
        limit = 0;

        source = in;
    }

    /**
     * @param in The source stream.
     */
    protected FillingInputStream(InputStream in) {
        this(in, 512);
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // if we've read all the lookahead, try to read some more.
        if (position >= limit) {
            // A fill result of zero or less leaves position >= limit, so EOF is returned below.
            limit = fill(buffer);
            position = 0;
        }

        if (position < limit) {
            return (buffer[position++] & 0xFF);
        } else {
            return EOF;
        }
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int sofar = 0;

        // Buffered lookahead is served first, then fill is called directly for the rest.
        if (position < limit) {
            int n = Math.min(length, limit - position);
            System.arraycopy(buffer, position, buf, offset, n);

            sofar += n;
            offset += n;
            length -= n;

            position += n;
        }

        while (length > 0) {
            limit = fill(buffer);
            position = 0;

            if (limit <= 0) {
                // End of stream after partial data still returns the partial count; EOF only when
                // nothing was copied. A zero length returns 0 without calling fill.
                return (sofar == 0) ? EOF : sofar;
            } else {
                int r = Math.min(length, limit);

                System.arraycopy(buffer, 0, buf, offset, r);

                sofar += r;
                offset += r;
                length -= r;

                // Leaves any unread part of the filled buffer (from r to limit) for later reads.
                position += r;
            }
        }

        return sofar;
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public synchronized void mark(int max) {
        source.mark(max);
    }

    /**
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        // Lookahead is dropped, because after reset it no longer matches the source position.
        position = 0;
        limit = 0;

        source.reset();
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    /**
     * Attempt to read data from the embedded stream, and fill the passed-in
     * array with it.
     * 
     * @param inBuf The input buffer to fill.
     * 
     * @return The number of bytes placed in the array; zero or less when no
     *         more data is available.
     * 
     * @throws IOException Passed through from embedded stream.
     */
    protected abstract int fill(byte[] inBuf) throws IOException;

    /** Value returned by the read methods at end of stream. */
    protected static final int EOF = -1;
}
