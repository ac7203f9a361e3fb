/*
 * Builds an encrypted biometric signature record from captured pen points. getCryptedSignature
 * first stores display and resolution values in static fields. getSignatureStructure then reads
 * those fields while it splits the points into strokes with getStrokes, writes an uncompressed
 * binary header and appends a deflated block of little-endian point and stroke values. That byte
 * array is Base64-encoded into an XmlBiometricData record together with the document's SHA-256
 * hash from getHashFromFile. The record's XML text is then RSA-encrypted chunk by chunk in
 * encrypt.
 */
package de.melrobex.signosign.signature;

import android.util.Base64;
import android.util.Log;

import de.melrobex.signosign.subclasses.SignData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SignatureEncoder {

    /**
     * display_Height, display_Width, fXResolution and fYResolution are set by getCryptedSignature
     * and read by getSignatureStructure to compute the stretch factors, so a direct call to
     * getSignatureStructure uses whatever the last getCryptedSignature call left, or 0 before any
     * call.
     */
    private static float display_Height;
    private static float display_Width;
    private static float fXResolution;
    private static float fYResolution;
    private static float display_PhysHeight;
    private static float display_PhysWidth;

    private static final int idx_nCompEncType = 10;

    private int padMin = 0;
    private int padMax = 1024;
    private int padRange = 1024;
    /**
     * Static and overwritten by each getCryptedSignature call; it is written into the header's
     * SampleRate word.
     */
    private static int sampleRate = 1;

    /**
     * Each byte is masked to 0-255 and 0x100 is added so its hex form always has three digits;
     * dropping the first digit leaves a zero-padded pair, e.g. 0x0A becomes 0x10A, "10a", then
     * "0a". A SHA-256 digest therefore yields 64 uppercase characters.
     */
    private static String convertHashToString(byte[] inHash) {
        String hash = "";
        for (int i = 0; i < inHash.length; i++) {
            hash += Integer
                    .toString((inHash[i] & 0xff) + 0x100, 16)
                    .substring(1);
        }
        return hash.toUpperCase();
    }

    /**
     * Produces a concatenation of independent RSA ciphertext blocks: each chunk goes through a
     * fresh CipherOutputStream, and closing that stream completes the cipher for that chunk alone
     * before the next one starts.
     */
    private static byte[] encrypt(byte[] bData, Key publicKey) throws
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IOException {
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        CipherOutputStream cipherOut = new CipherOutputStream(bao, cipher);
        InputStream bi = new ByteArrayInputStream(bData);

        // Each chunk is encrypted as its own RSA block with a random length
        byte[] temp_Buf = new byte[getRandom(80, 117, 0)];
        int i = 0;
        // read returns the count actually filled, so the last chunk may be shorter than the
        // buffer, and -1 at end of input stops the loop.
        while ((i = bi.read(temp_Buf)) > 0) {
            cipherOut = new CipherOutputStream(bao, cipher);
            cipherOut.write(temp_Buf, 0, i);
            cipherOut.flush();
            cipherOut.close();
            // The next chunk length is drawn from 80 to 117; 117 is the most plaintext PKCS#1 v1.5
            // padding fits into one block with a 1024-bit key (128 minus 11 bytes). The previous
            // chunk's length feeds the seed.
            temp_Buf = new byte[getRandom(80, 117, i)];
        }
        byte[] res = null;

        try {
            res = bao.toByteArray();
        } catch (Exception e) {
            Log.e("encrypt", e.getMessage());
        }
        return res;
    }

    /**
     * Encrypts in a single doFinal call with a key built from the string's bytes in the platform
     * default charset, using algo both as the transformation and as the key algorithm; any failure
     * is logged and null is returned instead of an exception.
     */
    public static byte[] encryptData(byte[] data, String algo, String vetor) throws
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        try {
            Cipher cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vetor.getBytes(), algo));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e("encryptData", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the value as bytesize bytes in little-endian order by way of its hex string: the
     * digits are left-padded with zeros to bytesize*2, then parsed in pairs from the left and
     * stored from the last index down. Example: 10 with bytesize 4 gives "0000000a" and bytes
     * {0x0a, 0, 0, 0}. When the hex string is longer than bytesize*2, as for every negative value,
     * only its leftmost digits are read, so -1 gives all 0xff.
     */
    public static byte[] getByteArrayFromInt(long l, int bytesize) {
        byte[] bRet = new byte[bytesize];

        String s = Long.toHexString(l);
        for (int i = s.length(); i < bytesize * 2; i++) {
            s = "0" + s;
        }
        for (int i = 0; i < bytesize; i++) {

            String v = Character.valueOf(s.charAt(2 * i)).toString();
            v += Character.valueOf(s.charAt(2 * i + 1)).toString();
            int val = Integer.parseInt(v, 16);
            Integer workValue = Integer.valueOf(val);
            bRet[bytesize - 1 - i] = workValue.byteValue();
        }

        return bRet;
    }

    /**
     * Returns the encrypted XML record, or null if encryption fails with an IOException; a missing
     * document hash raises GeneralSecurityException instead.
     */
    @SuppressWarnings("unused")
    public static byte[] getCryptedSignature(ArrayList<SignData> data, float fWindowWidth, float fWindowHeight, float fXResolution,
                                             float fYResolution, float fXPhysResolution, float fYPhysResolution, String MACAddress,
                                             String machine, String padId, String padModel, byte[] originalData, Key encryptionKey,
                                             String tempFile, int sampleRate) throws GeneralSecurityException {

        // These assignments must come before getSignatureStructure, which reads the statics rather
        // than taking them as parameters.
        SignatureEncoder.sampleRate = sampleRate;
        display_Height = fWindowHeight;
        display_Width = fWindowWidth;
        SignatureEncoder.fXResolution = fXResolution;
        SignatureEncoder.fYResolution = fYResolution;
        display_PhysHeight = fYPhysResolution;
        display_PhysWidth = display_PhysWidth;

        byte[] signatureRaw = getSignatureStructure(data);

        XmlBiometricData xData = new XmlBiometricData();
        xData.setAlgorithm("SHA-256");
        String fileHash = getHashFromFile(tempFile);
        // getHashFromFile reports any read or digest failure as an empty string, so emptiness is
        // the only failure signal here.
        if (fileHash.isEmpty()) {
            throw new GeneralSecurityException("Document hash could not be computed");
        }
        xData.setHash(fileHash);
        // The length comes from originalData, while the hash above comes from the file at
        // tempFile.
        xData.setContentLength(originalData.length);
        // Base64.CRLF makes the encoder end its wrapped lines with CR LF pairs inside the XML
        // text.
        xData.setBiometric(Base64.encodeToString(signatureRaw, Base64.CRLF));
        xData.setMachine(machine);
        xData.setMacaddress(MACAddress);
        xData.setPadid(padId);
        xData.setPadmodel(padModel);
        xData.setTimestamp(new Date());

        byte[] encryptedSignature = null;
        try {
            // The XML text is turned into bytes with the platform default charset before
            // encryption.
            encryptedSignature = encrypt(xData.toString().getBytes(), encryptionKey);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encryptedSignature;
    }

    /**
     * Streams the file through SHA-256 in 1024-byte reads and returns 64 uppercase hex characters;
     * any exception, such as a missing file, yields an empty string.
     */
    @SuppressWarnings("resource")
    public static String getHashFromFile(String fileName) {
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            byte[] buffer = new byte[1024];
            byte[] hash = null;
            int numRead = 0;
            MessageDigest complete = MessageDigest.getInstance("SHA-256");
            do {
                // A read of 0 bytes is skipped without ending the loop; only -1 marks end of
                // stream.
                numRead = is.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            hash = complete.digest();
            return convertHashToString(hash);
        } catch (Exception e) {
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Four-byte little-endian form, used for the header's double words and for every point and
     * stroke value.
     */
    public static byte[] getHexDWordByteArrayFromInt(long i) {
        return getByteArrayFromInt(i, 4);
    }

    /**
     * Two-byte form; the int is widened to long, so any negative input yields 0xff bytes.
     */
    public static byte[] getHexWordByteArrayFromInt(int i) {
        return getByteArrayFromInt(i, 2);
    }

    /**
     * Returns a value in the inclusive range min to max: nextInt(max - min + 1) gives 0 to max -
     * min before min is added, so 80 and 117 allow 38 values. Equal bounds return min without
     * creating a generator.
     */
    private static int getRandom(int min, int max, int seed) {
        if (min == max) {
            return min;
        }

        Random r = new Random(new Date().getTime() * seed);
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Produces a 28-byte uncompressed header of twelve little-endian fields, followed by a deflate
     * stream. The stream holds X, Y, pressure and timestamp as four-byte values for each point,
     * then two four-byte values per stroke. IO failures are logged, and whatever OUT holds at that
     * point is returned.
     */
    public static byte[] getSignatureStructure(ArrayList<SignData> points) {
        ArrayList<ArrayList<SignData>> strokes = getStrokes(points);
        Vector<byte[]> vData = new Vector<byte[]>();
        Vector<byte[]> uncompressedData = new Vector<byte[]>();
        float cyStretch = 1, cxStretch = 1;
        // Compares the display aspect ratio with the resolution ratio and keeps their quotient on
        // the larger axis only. Example: an 800 by 400 display gives 2, and a 100 by 100
        // resolution gives 1, so cxStretch stays 2, cyStretch becomes 1, and X values are doubled
        // below.
        cxStretch = display_Width / display_Height;
        cyStretch = fXResolution / fYResolution;
        if (cxStretch > cyStretch) {
            float stretch = cxStretch / cyStretch;
            cyStretch = 1;
            cxStretch = stretch;
        } else if (cyStretch > cxStretch) {
            float stretch = cyStretch / cxStretch;
            cxStretch = 1;
            cyStretch = stretch;
        } else {
            cxStretch = cyStretch = 1;
        }
        vData.add(getHexDWordByteArrayFromInt(Constants.PRODUCT_VERSION)); // Product version
        vData.add(getHexDWordByteArrayFromInt(Constants.SIG_NO_ENCRYPTION)); // Encryption
        // Type, kein
        // Defaultwert 1 NO_ENCRYPTION
        vData.add(getHexWordByteArrayFromInt(22)); // Sizeof DeCompByteSignExt Header
        vData.add(getHexWordByteArrayFromInt(Constants.SIG_DEFAULT_COMPRESSION)); // Default compression 512
        // These fields are rounded, while the unstretched branches below truncate with a cast, so
        // a resolution of 99.6 writes 100 here and 99 there.
        vData.add(getHexWordByteArrayFromInt(Math.round(fXResolution))); // X Resolution
        vData.add(getHexWordByteArrayFromInt(Math.round(fYResolution))); // Y
        // Resolution


        if (cxStretch != 1) {
            vData.add(getHexWordByteArrayFromInt(Math.round(fXResolution * cxStretch))); // AVERAGEXPOS_IRC
        } else {
            vData.add(getHexWordByteArrayFromInt((int) fXResolution)); // AVERAGEXPOS_IRC
        }

        if (cyStretch != 1) {
            vData.add(getHexWordByteArrayFromInt(Math.round(fYResolution * cyStretch))); // AVERAGEYPOS_IRC
        } else {
            vData.add(getHexWordByteArrayFromInt((int) fYResolution)); // AVERAGEYPOS_IRC
        }
        vData.add(getHexWordByteArrayFromInt(sampleRate)); // SampleRate

        // The stroke count is followed by total points minus strokes, e.g. 12 points in 3 strokes
        // write 3 and then 9.
        vData.add(getHexWordByteArrayFromInt(strokes.size())); // Anzahl
        // Strokes

        vData.add(getHexWordByteArrayFromInt(points.size() - strokes.size())); // SByteIndexSPData

        // Written as a constant, independent of the pressure values stored per point below.
        vData.add(getHexWordByteArrayFromInt(1024)); // MAX Pressure

        // Fill with data
        for (ArrayList<SignData> stroke : strokes) {

            // Each point adds 16 bytes; coordinates are multiplied by the stretch and rounded only
            // on the stretched axis, and otherwise passed through unchanged.
            for (SignData spData : stroke) {

                byte[] bHex = null;

                if (cxStretch != 1) {
                    bHex = getHexDWordByteArrayFromInt(Math.round(cxStretch * spData.getX()));
                } else {
                    bHex = getHexDWordByteArrayFromInt(spData.getX());
                }
                uncompressedData.add(bHex);

                if (cyStretch != 1) {
                    bHex = getHexDWordByteArrayFromInt(Math.round(cyStretch * spData.getY()));
                } else {
                    bHex = getHexDWordByteArrayFromInt(spData.getY());
                }
                uncompressedData.add(bHex);

                bHex = getHexDWordByteArrayFromInt(spData.getP());
                uncompressedData.add(bHex);

                bHex = getHexDWordByteArrayFromInt(spData.getTimestamp());
                uncompressedData.add(bHex);
            }
        }

        Log.d("cdata", uncompressedData.toString());

        // Output stroke end index
        int sumStrokePoints = 0;
        // Writes for each stroke the running point count up to and including it, except the last
        // stroke, which is found by reference and writes 0; strokes of 3, 5 and 4 points give 3,
        // 8, 0.
        for (ArrayList<SignData> stroke : strokes) {
            if (stroke == strokes.get(strokes.size() - 1)) {
                sumStrokePoints = 0;
            } else {
                sumStrokePoints += stroke.size();
            }
            uncompressedData.add(getHexDWordByteArrayFromInt(sumStrokePoints));

            uncompressedData.add(getHexDWordByteArrayFromInt(0)); // There
            // should
            // be the
            // time
            // difference
            // between
            // the PEN
            // UP and
            // the last
            // PEN DOWN.
            // This is
            // currently
            // not
            // implemented.
        }

        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        DeflaterOutputStream stream = new DeflaterOutputStream(temp);
        ByteArrayOutputStream OUT = new ByteArrayOutputStream();

        // Point and stroke values go into the deflate stream first; then the header is written
        // uncompressed to OUT, followed by the compressed bytes, so the 28 header bytes precede
        // the deflate data.
        try {
            for (byte[] c : uncompressedData) {
                stream.write(c, 0, c.length);
            }
            stream.close(); // add close, otherwise the compression will
            // fail
            for (byte[] vD : vData) {
                OUT.write(vD, 0, vD.length);
            }
            OUT.write(temp.toByteArray(), 0, temp.toByteArray().length);
            OUT.close();
        } catch (IOException e) {
            Log.e("SignatureEncoder", "Interner Fehler aufgetreten (getSignatureStructure) " + e.getMessage());
        }

        return OUT.toByteArray();
    }

    /**
     * Groups points in input order: a point joins the current stroke when its timestamp is at most
     * 200 above the previous point's, otherwise it opens a new stroke. Timestamps 0, 50, 100, 400,
     * 420 give strokes [0, 50, 100] and [400, 420]. A decreasing timestamp gives a negative gap
     * and stays in the current stroke, and empty input returns an empty list.
     */
    public static ArrayList<ArrayList<SignData>> getStrokes(ArrayList<SignData> signPoints) {

        ArrayList<ArrayList<SignData>> strokes = new ArrayList<ArrayList<SignData>>();
        long lastTimestamp = 0;
        for (SignData spData : signPoints) {
            try {
                ArrayList<SignData> actStroke;
                // The size check makes the first point always open a stroke, independent of
                // lastTimestamp's initial 0.
                if (strokes.size() > 0 && (spData.getTimestamp() - lastTimestamp) <= 200) {
                    actStroke = strokes.get(strokes.size() - 1);
                } else {
                    actStroke = new ArrayList<SignData>();
                    strokes.add(actStroke);
                }
                actStroke.add(spData);

                lastTimestamp = spData.getTimestamp();
            } catch (Exception e) {
                Log.e("getSTrokes", e.getMessage());
            }
        }

        return strokes;
    }

}
