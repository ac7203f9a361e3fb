package com.solvalio.android.pdf.codec;

/**
 * This class implements the RC4 encryption algorithm. RC4 has state which
 * persists between calls to crypt.
 * 
 * A single instance of this class is suitable for encrypting/decrypting a
 * single stream of RC4 data.
 */
public class RC4Cipher implements Cloneable {

    // ------------------------------------------------------------------------
    // Internal State
    // ------------------------------------------------------------------------

    private byte sBox[] = new byte[256];
    /**
     * Stream cursors persist between crypt calls, so successive calls continue the same keystream.
     */
    private short i = (byte) 0;
    private short j = (byte) 0;

    // ------------------------------------------------------------------------
    // Object Overrides
    // ------------------------------------------------------------------------

    /**
     * Constructor for RC4 class. This constructor sets an array of 0..255 and
     * uses the supplied key to initialize the state machine.
     * 
     * @param key
     *            supplied key for crypt state initialization
     * @param offset
     *            offset (from start of byte array) of init key
     * @param len
     *            number of bytes to use as key
     */
    public RC4Cipher(byte key[], int offset, int len) {
        int k;
        // Initialize the S-box, as per the RC4 algorithm.

        for (k = 0; k < 256; k++) {
            sBox[k] = (byte) k;
        }

        // These locals shadow the fields; only the key schedule uses them.
        short i = 0; // key index
        short j = 0; // S-box index

        for (k = 0; k < 256; k++) {
            byte _t = sBox[k];
            // The key byte is added as a signed byte; the & 0xff keeps j within 0..255.
            j = (short) (((j + _t) + key[i + offset]) & 0xff);

            sBox[k] = sBox[j];
            sBox[j] = _t;

            // Advance the key cursor by one. Set it to the beginning of the
            // array if it runs past the end

            if (len <= (++i)) {
                i = 0;
            }
        }

        // Reset indices so the code works properly when referencing
        // the s-box...

        this.i = 0;
        this.j = 0;
    }

    // ------------------------------------------------------------------------
    // Public Interface
    // ------------------------------------------------------------------------

    /**
     * Crypt the bytes passed in - the resulting translated bytes are placed in
     * the supplied destination array.
     * 
     * @param src
     *            source bytes to crypt
     * @param srcOfs
     *            offset into source byte array
     * @param dst
     *            destination byte array
     * @param dstOfs
     *            offest into destination byte array
     * @param len
     *            length of buffer
     */

    public synchronized void crypt(byte src[], int srcOfs, byte dst[], int dstOfs, int len) {
        byte _t, _u;

        // XOR with the keystream, so the same call both encrypts and decrypts. src and dst may be
        // the same array.
        for (len--; len >= 0; srcOfs++, dstOfs++, len--) {
            _t = sBox[(i = (short) (((i + 1) & 0xff)))];
            _u = sBox[(j = (short) (((j + _t) & 0xff)))];

            sBox[i] = _u;
            sBox[j] = _t;

            // (_t + _u) is masked so negative byte values still give an index in 0..255.
            dst[dstOfs] = (byte) (src[srcOfs] ^ sBox[(short) (((_t + _u) & 0xff))]);
        }
    }

    /**
     * Crypt the bytes passed in - the resulting translated bytes are placed in
     * the supplied destination array.
     * 
     * @param src
     *            source bytes to crypt
     * @param dst
     *            destination byte array
     */
    public void crypt(byte src[], byte dst[]) {
        crypt(src, 0, dst, 0, src.length);
    }

    /**
     * Crypt the bytes passed in - the resulting translated bytes are placed in
     * the supplied destination array.
     * 
     * @param src
     *            source bytes to crypt
     * @param dst
     *            destination byte array
     * @param len
     *            bytes to crypt
     */
    public void crypt(byte src[], byte dst[], int len) {
        crypt(src, 0, dst, 0, len);
    }

}
