/*
 * Builds PDF files byte by byte for tests. A list of Obj is numbered from 1 in order. classic
 * writes the objects with an xref table and trailer; the path through aes also encrypts the stream
 * data. xrefStream packs the non-stream objects into an object stream and indexes everything with
 * a predicted, deflated cross-reference stream. onePage and page give a ready list that callers
 * edit by index before writing. All text goes through ISO-8859-1, so string lengths equal byte
 * counts.
 */
package com.solvalio.android.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes small PDFs for tests. Objects are numbered from 1 in list order; object 1 is the catalog.
 */
public final class PdfFiles {

	/** The first string of every written /ID. */
	public static final byte[] ID = bytes("0123456789abcdef");

	/**
	 * Appended to every password and cut to 32 bytes by pad. It is also hashed with ID to start
	 * the /U value.
	 */
	private static final byte[] PAD = { 0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E,
			0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E,
			(byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };

	/** An indirect object: a body, or a stream's dictionary entries and data. */
	public static final class Obj {
		/**
		 * The whole body for plain objects; for streams, the dictionary entries without brackets.
		 */
		final String body;
		/**
		 * Null marks a plain object; writeObject and xrefStream both branch on it.
		 */
		final byte[] data;

		Obj(String body, byte[] data) {
			this.body = body;
			this.data = data;
		}
	}

	public static Obj obj(String body) {
		return new Obj(body, null);
	}

	/** A stream; entries are the dictionary's entries without the brackets, /Length is added. */
	public static Obj stream(String entries, byte[] data) {
		return new Obj(entries, data);
	}

	/** Objects 1 to 4: catalog, page tree, one page, its contents. */
	public static List<Obj> onePage() {
		return new ArrayList<Obj>(Arrays.asList(obj("<< /Type /Catalog /Pages 2 0 R >>"),
				obj("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"),
				obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R >>"),
				stream("", bytes("0 0 m 200 100 l S"))));
	}

	/** One page of size w x h with the page entries and content: objects 1 to 4 of onePage(). */
	public static List<Obj> page(float w, float h, String pageEntries, String content) {
		List<Obj> pdf = onePage();
		// Index 2 is object 3, the page, and index 3 is object 4, its contents.
		pdf.set(2, obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents 4 0 R " + pageEntries + " >>"));
		pdf.set(3, stream("", bytes(content)));
		return pdf;
	}

	/** A PDF with a classic xref table whose offsets are all off by shift. */
	public static byte[] classic(List<Obj> objects, int shift) {
		// Shift 0 gives exact offsets; any other shift moves every entry by the same amount.
		return classic(objects, shift, null, null);
	}

	/**
	 * A PDF with a classic xref table, its streams encrypted with AES-128 (standard security
	 * handler R4, /AESV2) for the given passwords.
	 */
	public static byte[] aes(List<Obj> objects, String user, String owner) throws GeneralSecurityException {
		// Written as /P and mixed into the key as four little-endian bytes: -4 gives FC FF FF FF.
		int p = -4;
		byte[] o = ownerValue(owner, user);
		// The file key is the MD5 of the padded user password, /O, /P and the first ID string,
		// hashed 50 more times. MD5 gives 16 bytes, matching /Length 128.
		byte[] key = md5(cat(pad(user), o, new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) }, ID));
		for (int i = 0; i < 50; i++)
			key = md5(key);
		// /U is the MD5 of PAD and ID, RC4-encrypted with the key, then 19 more times with the key
		// XORed by 1 to 19. Sixteen zero bytes then fill it to 32.
		byte[] u = rc4(key, md5(cat(PAD, ID)));
		for (int i = 1; i <= 19; i++)
			u = rc4(xor(key, i), u);
		String encrypt = "<< /Filter /Standard /V 4 /R 4 /Length 128 /P " + p
				+ " /CF << /StdCF << /CFM /AESV2 /Length 16 >> >> /StmF /StdCF /StrF /StdCF /O " + hex(o) + " /U "
				+ hex(cat(u, new byte[16])) + " >>";
		// The encrypt dictionary becomes the last object, number objects.size() + 1.
		return classic(objects, 0, key, encrypt);
	}

	private static byte[] classic(List<Obj> objects, int shift, byte[] key, String encrypt) {
		List<Obj> all = new ArrayList<Obj>(objects);
		// It is appended after the callers' objects, so their numbers stay the same and the
		// trailer can point at all.size().
		if (encrypt != null)
			all.add(obj(encrypt));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.6\n");
		long[] offsets = new long[all.size()];
		for (int i = 0; i < all.size(); i++) {
			// The offset is taken before "N 0 obj" is written, since the table must point at that
			// header.
			offsets[i] = out.size();
			Obj obj = all.get(i);
			byte[] data = obj.data;
			// Only stream data is encrypted, each with a key derived from its object number i + 1.
			if (data != null && key != null)
				data = aesEncrypt(key, i + 1, data);
			writeObject(out, i + 1, obj, data);
		}
		int xref = out.size();
		// Entry 0 heads the free list, so the table has all.size() + 1 entries, and /Size says the
		// same.
		write(out, "xref\n0 " + (all.size() + 1) + "\n0000000000 65535 f \n");
		// Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, " n",
		// a space and a newline.
		for (long offset : offsets)
			write(out, String.format("%010d 00000 n \n", offset + shift));
		// Both /ID strings are ID; aes used the first to derive the key.
		write(out, "trailer\n<< /Size " + (all.size() + 1) + " /Root 1 0 R /ID [" + hex(ID) + hex(ID) + "]"
				+ (encrypt != null ? " /Encrypt " + all.size() + " 0 R" : "") + " >>\nstartxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	/**
	 * A PDF with a cross-reference stream (Flate with the PNG predictor); its objects that are not
	 * streams lie in one object stream.
	 */
	public static byte[] xrefStream(List<Obj> objects) {
		int n = objects.size();
		// The object stream and the xref stream take the two numbers after the callers' objects.
		int objStm = n + 1, xrefObj = n + 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.5\n");
		StringBuilder header = new StringBuilder();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Rows are four bytes each, per /W [1 2 1]: type, two bytes of offset or stream number,
		// then index or generation. Row k is object k, and n + 3 rows reach the xref stream.
		byte[] rows = new byte[(n + 3) * 4];
		// Row 0 stays type 0, free, with FF in its last field.
		rows[3] = (byte) 0xFF;
		int packedCount = 0;
		for (int i = 0; i < n; i++) {
			Obj obj = objects.get(i);
			int row = (i + 1) * 4;
			if (obj.data == null) {
				// The header pairs each object number with its offset in the packed bodies;
				// offsets count from /First.
				header.append(i + 1).append(' ').append(packed.size()).append(' ');
				write(packed, obj.body + "\n");
				// Type 2 is compressed. The stream number fills only the low byte of the two-byte
				// field, so it must be below 256, as must the index.
				rows[row] = 2;
				rows[row + 2] = (byte) objStm;
				rows[row + 3] = (byte) packedCount++;
			} else {
				// Type 1 stores a 16-bit big-endian offset, so streams must start in the first
				// 65536 bytes.
				offsetRow(rows, row, out.size());
				writeObject(out, i + 1, obj, obj.data);
			}
		}
		offsetRow(rows, objStm * 4, out.size());
		byte[] stm = cat(bytes(header.toString()), packed.toByteArray());
		// /First is the header length, where the packed bodies begin. Deflate runs twice on the
		// same input; writeObject writes the second result and takes /Length from it.
		writeObject(out, objStm, stream("/Type /ObjStm /N " + packedCount + " /First " + header.length()
				+ " /Filter /FlateDecode", deflate(stm)), deflate(stm));
		int xref = out.size();
		// The xref stream lists itself, so its own offset must be in the rows before they are
		// encoded.
		offsetRow(rows, xrefObj * 4, xref);
		// Rows are one entry wide, matching /Columns 4, with 1 byte per pixel.
		byte[] data = deflate(png(rows, 4, 1));
		writeObject(out, xrefObj, stream("/Type /XRef /Size " + (n + 3) + " /W [1 2 1] /Root 1 0 R /ID [" + hex(ID)
				+ hex(ID) + "] /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >>", data), data);
		write(out, "startxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	/** PNG-predicts rows of rowBytes; row i uses filter type i % 5 (None, Sub, Up, Average, Paeth). */
	public static byte[] png(byte[] data, int rowBytes, int bpp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] prev = new byte[rowBytes];
		// The data length must be a whole number of rows; a partial last row would read past the
		// end.
		for (int r = 0; r * rowBytes < data.length; r++) {
			int type = r % 5;
			out.write(type);
			for (int i = 0; i < rowBytes; i++) {
				int x = data[r * rowBytes + i] & 0xFF;
				// a is the byte to the left, b the byte above, and c the one above-left. Bytes
				// before the row start, and the row above row 0, count as 0.
				int a = i >= bpp ? data[r * rowBytes + i - bpp] & 0xFF : 0;
				int b = prev[i] & 0xFF;
				int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
				int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
				// Paeth picks the neighbour nearest a + b - c. Example: a 10, b 20, c 12 give pa
				// 8, pb 2 and pc 6, so b is predicted.
				int[] predict = { 0, a, b, (a + b) / 2, pa <= pb && pa <= pc ? a : pb <= pc ? b : c };
				// The stream keeps only the low 8 bits, so negative differences wrap modulo 256.
				out.write(x - predict[type]);
			}
			// prev holds the unfiltered row, since every predictor works on the raw bytes.
			System.arraycopy(data, r * rowBytes, prev, 0, rowBytes);
		}
		return out.toByteArray();
	}

	public static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// A single deflate call writes into a buffer 64 bytes larger than the input, and the
		// result is cut to the count returned.
		byte[] buffer = new byte[data.length + 64];
		byte[] out = Arrays.copyOf(buffer, deflater.deflate(buffer));
		deflater.end();
		return out;
	}

	public static File write(File dir, String name, byte[] pdf) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(pdf);
		out.close();
		return file;
	}

	public static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void writeObject(ByteArrayOutputStream out, int num, Obj obj, byte[] data) {
		if (data == null) {
			write(out, num + " 0 obj\n" + obj.body + "\nendobj\n");
			return;
		}
		// /Length counts the bytes actually written, which is after encryption when a key is used.
		write(out, num + " 0 obj\n<< " + obj.body + " /Length " + data.length + " >>\nstream\n");
		out.write(data, 0, data.length);
		write(out, "\nendstream\nendobj\n");
	}

	private static void offsetRow(byte[] rows, int row, int offset) {
		rows[row] = 1;
		// Big-endian: offset 300 gives the bytes 01 2C.
		rows[row + 1] = (byte) (offset >> 8);
		rows[row + 2] = (byte) offset;
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = bytes(s);
		out.write(b, 0, b.length);
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder("<");
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.append('>').toString();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] pad(String password) {
		// The password bytes come first, then PAD, cut to 32; a 4-character password keeps the
		// first 28 bytes of PAD.
		return Arrays.copyOf(cat(bytes(password), PAD), 32);
	}

	private static byte[] ownerValue(String owner, String user) throws GeneralSecurityException {
		// The owner key is MD5 of the padded owner password, rehashed 50 times. It then
		// RC4-encrypts the padded user password in 20 passes, as for /U.
		byte[] key = md5(pad(owner));
		for (int i = 0; i < 50; i++)
			key = md5(key);
		byte[] o = rc4(key, pad(user));
		for (int i = 1; i <= 19; i++)
			o = rc4(xor(key, i), o);
		return o;
	}

	private static byte[] aesEncrypt(byte[] fileKey, int num, byte[] data) {
		try {
			// The object key hashes the file key, the object number's low three bytes, generation
			// 0 in two bytes, and "sAlT".
			byte[] key = md5(cat(fileKey, new byte[] { (byte) num, (byte) (num >> 8), (byte) (num >> 16), 0, 0 }, bytes("sAlT")));
			// The IV comes from the data's MD5, so equal data gives equal output. The IV is
			// written in front of the ciphertext.
			byte[] iv = Arrays.copyOf(md5(data), 16);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cat(iv, aes.doFinal(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	private static byte[] rc4(byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return rc4.doFinal(data);
	}

	private static byte[] xor(byte[] key, int value) {
		byte[] out = new byte[key.length];
		// Example: key byte 5A XOR 3 gives 59.
		for (int i = 0; i < key.length; i++)
			out[i] = (byte) (key[i] ^ value);
		return out;
	}
}
