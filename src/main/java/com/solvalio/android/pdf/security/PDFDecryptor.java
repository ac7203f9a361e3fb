/*
 * Implements the standard PDF password security handler for both reading and writing. The reading
 * constructor parses the /Encrypt dictionary into revision, key length, cipher kind and the /O,
 * /U, /OE and /UE values. It then authenticates, which sets the file key and records whether the
 * owner password was given. The writing constructor computes /O, /U and the file key itself and
 * builds the dictionary. After either constructor, the inner Cipher derives a per-object key from
 * the file key and uses it to RC4- or AES-process strings and streams.
 */
package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.codec.MD5Digest;
import com.solvalio.android.pdf.codec.RC4Cipher;
import com.solvalio.android.pdf.crypto.Decryptor;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler: revisions 2 to 4 with RC4 keys of 40 to 128 bits, AES-128
 * (/CFM /AESV2), and AES-256 (revisions 5 and 6, /AESV3). A document is opened with the empty
 * password first; when that fails the IPassword is asked, and its answer is tried as the owner
 * password, then as the user password.
 */
public class PDFDecryptor {

	/**
	 * The fixed 32-byte padding used to fill short passwords up to 32 bytes; it is also the plain
	 * text of the revision 2 /U value.
	 */
	private static final byte[] PASSWORD_PAD = { (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E,
			(byte) 0x75, (byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF,
			(byte) 0xFA, (byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0,
			(byte) 0x68, (byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64,
			(byte) 0x53, (byte) 0x69, (byte) 0x7A };

	private static final byte[] AES_SALT = { 0x73, 0x41, 0x6C, 0x54 }; // "sAlT"

	/**
	 * Read from the document, or built by the writing constructor.
	 */
	private PdfDictionary encryptionDictionary;
	private int revision;
	/** Length of the file key in bytes */
	private int keyLength;
	/**
	 * The P value as a signed 32-bit integer; its four bytes enter the file key hash, lowest byte
	 * first.
	 */
	private int permissions;
	private byte[] ownerValue;
	private byte[] userValue;
	private byte[] fileId;
	/**
	 * Stays true unless /EncryptMetadata is false. With revision 4 or later, false adds four 0xFF
	 * bytes to the file key hash.
	 */
	private boolean encryptMetadata = true;
	/**
	 * When set, strings and streams use AES-CBC with a 16-byte IV in front instead of RC4.
	 */
	private boolean aes;
	/** AES-256: the file key encrypts every object, and the passwords are checked with SHA-2 */
	private boolean aes256;
	/**
	 * The /OE and /UE values, read only for AES-256. They hold the file key encrypted under keys
	 * made from the owner or the user password.
	 */
	private byte[] ownerKeyValue;
	private byte[] userKeyValue;
	/**
	 * Set when the owner password was accepted, and always for a document being written; it is
	 * reported through getPermissions.
	 */
	private boolean ownerPasswordEntered;
	/**
	 * Set by a successful password check or by the writing constructor; every object key is
	 * derived from it.
	 */
	private byte[] fileKey;
	/**
	 * An inner instance, so it reads fileKey, aes and keyLength of this object each time it runs.
	 */
	private Cipher cipher = new Cipher();

	/**
	 * Opens an encrypted document.
	 * 
	 * @param dict the /Encrypt dictionary
	 * @param password asked when the empty password does not open the document; may be null
	 * @param fileId the first string of the trailer /ID
	 * @throws PDFException for another security handler, or when no password opens the document
	 */
	public PDFDecryptor(PdfDictionary dict, IPassword password, byte[] fileId) throws PDFException {
		this.encryptionDictionary = dict;
		this.fileId = fileId;

		// Keys are looked up ignoring case. Any handler other than Standard, or no /Filter at all,
		// is rejected.
		PdfObject filter = dict.getResolvedIgnoreCase("Filter");
		if (filter == null || !filter.matches("Standard"))
			throw new PDFException("Unsupported security handler: " + filter);

		// V selects the cipher layout and R the password algorithms; missing entries default to 0
		// and 2.
		int version = intEntry(dict, "V", 0);
		revision = intEntry(dict, "R", 2);
		// Revision 2 always uses a 5-byte key. Otherwise /Length in bits becomes bytes, 40 by
		// default, so 128 gives 16.
		keyLength = revision == 2 ? 5 : intEntry(dict, "Length", 40) / 8;
		// Version 4 names its cipher through crypt filters. The /StmF name picks a dictionary from
		// /CF; its /CFM tells AES-128 from RC4, and its /Length can override the key length.
		if (version == 4) {
			PdfObject cf = dict.getResolvedIgnoreCase("CF");
			PdfObject stmF = dict.getResolvedIgnoreCase("StmF");
			if (cf instanceof PdfDictionary && stmF != null) {
				PdfObject filterDict = ((PdfDictionary) cf).getResolvedIgnoreCase(stmF.stringValue());
				if (filterDict instanceof PdfDictionary) {
					PdfObject cfm = ((PdfDictionary) filterDict).getResolvedIgnoreCase("CFM");
					aes = cfm != null && cfm.matches("AESV2");
					int length = intEntry((PdfDictionary) filterDict, "Length", keyLength);
					// the crypt filter length is given in bytes or, by some writers, in bits
					keyLength = length > 16 ? length / 8 : length;
				}
			}
		} else if (version == 5 && (revision == 5 || revision == 6)) {
			// Version 5 with revision 5 or 6 is AES-256. Version 5 with any other revision falls
			// to the next branch and is rejected.
			aes = aes256 = true;
		} else if (version > 4) {
			throw new PDFException("Unsupported encryption version " + version);
		}
		// AES fixes the key length whatever /Length said: 16 bytes for AES-128, 32 for AES-256.
		if (aes)
			keyLength = aes256 ? 32 : 16;
		// RC4 keys must be 5 to 16 bytes, so for example /Length 256 without AES-256 gives 32 and
		// is rejected here.
		if (keyLength < 5 || keyLength > 32 || (keyLength > 16 && !aes256))
			throw new PDFException("Invalid encryption key length: " + keyLength);

		// stringEntry requires at least 32 bytes, which the 32-byte comparisons and the slices
		// below rely on.
		ownerValue = stringEntry(dict, "O");
		userValue = stringEntry(dict, "U");
		if (aes256) {
			ownerKeyValue = stringEntry(dict, "OE");
			userKeyValue = stringEntry(dict, "UE");
		}
		// Defaults to -4 when missing, a value with every bit set except the lowest two.
		permissions = intEntry(dict, "P", -4);
		PdfObject em = dict.getResolvedIgnoreCase("EncryptMetadata");
		if (em instanceof PdfBoolean)
			encryptMetadata = ((PdfBoolean) em).getValue();

		// The empty password is tried first, so a document protected only by an owner password
		// opens without asking. The IPassword is consulted only after that fails, and its answer
		// goes through the same owner-then-user checks.
		if (!authenticate("") && (password == null || !authenticate(password.getPassword())))
			throw new PDFException("Incorrect password");
	}

	/**
	 * Sets up encryption for a document that is to be written: RC4 with 40 bits (revision 2) or
	 * with a longer key (revision 3).
	 * 
	 * @param userPassword opens the document with the given permissions
	 * @param ownerPassword opens it with all permissions; when empty the user password is used
	 * @param perms the permissions for the user password, null for all
	 * @param fileId the first string of the trailer /ID
	 * @param keyBits key length in bits, 40 to 128
	 */
	public PDFDecryptor(String userPassword, String ownerPassword, PDFPermissions perms, byte[] fileId, int keyBits) {
		// A missing file ID is hashed as no bytes at all.
		this.fileId = fileId != null ? fileId : new byte[0];
		// Key bits become 5 to 16 bytes. 40 gives 5 bytes and revision 2, and 128 gives 16 bytes
		// and revision 3. Values outside the range are clamped, so 256 also gives 16.
		keyLength = Math.max(5, Math.min(16, keyBits / 8));
		revision = keyLength == 5 ? 2 : 3;
		// bits 1 and 2 must be 0, bits 7, 8 and 13 to 32 must be 1
		permissions = ((perms != null ? perms.getFlags() : -1) & 0x0F3C) | 0xFFFFF0C0;
		// With no owner password, the user password encrypts itself into /O, so authenticate later
		// accepts it as the owner password too.
		if (ownerPassword == null || ownerPassword.length() == 0)
			ownerPassword = userPassword;

		// The order matters: /O must exist before the file key, whose hash includes the first 32
		// bytes of /O, and the file key must exist before /U.
		ownerValue = computeOwnerValue(ownerPassword, userPassword);
		fileKey = computeFileKey(padPassword(userPassword));
		userValue = computeUserValue(fileKey);
		// The creator holds every right, so permissions are reported as for the owner.
		ownerPasswordEntered = true;

		encryptionDictionary = new PdfDictionary();
		encryptionDictionary.put("Filter", new PdfName("Standard"));
		// V is 1 for 40-bit RC4 and 2 for longer RC4 keys, matching the revision chosen above.
		encryptionDictionary.put("V", new PdfInteger(revision == 2 ? 1 : 2));
		encryptionDictionary.put("R", new PdfInteger(revision));
		encryptionDictionary.put("Length", new PdfInteger(keyLength * 8));
		encryptionDictionary.put("O", new PdfString(ownerValue, PdfString.TYPE_HEX));
		encryptionDictionary.put("U", new PdfString(userValue, PdfString.TYPE_HEX));
		encryptionDictionary.put("P", new PdfInteger(permissions));
		// the dictionary itself is never encrypted
		encryptionDictionary.setUseContext(false);
	}

	/**
	 * A missing entry gives defaultValue; otherwise the value's intValue decides the number.
	 */
	private static int intEntry(PdfDictionary dict, String key, int defaultValue) throws PDFException {
		PdfObject value = dict.getResolvedIgnoreCase(key);
		return value == null ? defaultValue : value.intValue();
	}

	/**
	 * Rejects a missing entry, a non-string entry or one shorter than 32 bytes, so later code can
	 * index the first 32 bytes without further checks.
	 */
	private static byte[] stringEntry(PdfDictionary dict, String key) throws PDFException {
		PdfObject value = dict.getResolvedIgnoreCase(key);
		if (!(value instanceof PdfString) || ((PdfString) value).getBytes().length < 32)
			throw new PDFException("Invalid encryption dictionary: " + key);
		return ((PdfString) value).getBytes();
	}

	/**
	 * Tries the password as owner password, then as user password; on success the file key is set.
	 */
	private boolean authenticate(String password) {
		// A null answer from the IPassword counts as a failed attempt.
		if (password == null)
			return false;
		if (aes256)
			return authenticate256(password);
		// Owner check: decrypting /O with a key made from the candidate yields a padded user
		// password. That password must then pass the user check, which also sets the file key.
		byte[] userPassword = decryptOwnerValue(password);
		if (checkUserPassword(userPassword)) {
			ownerPasswordEntered = true;
			return true;
		}
		// User check: the candidate itself, padded, must reproduce /U.
		return checkUserPassword(padPassword(password));
	}

	/**
	 * Algorithms 2.A and 11/12 of ISO 32000-2: the password is tried as owner password, then as user
	 * password; the file key is decrypted from /OE or /UE with a key made from the password.
	 */
	private boolean authenticate256(String password) {
		try {
			// Passwords are taken as UTF-8 bytes, cut to at most 127, so longer passwords compare
			// by their first 127 bytes.
			byte[] pw = password.getBytes(StandardCharsets.UTF_8);
			if (pw.length > 127)
				pw = Arrays.copyOf(pw, 127);
			// The owner hashes use the first 48 bytes of /U as user data, zero-padded when /U is
			// shorter.
			byte[] u = Arrays.copyOf(userValue, 48);
			// /O and /U hold a 32-byte hash, an 8-byte validation salt at 32 and an 8-byte key
			// salt at 40. A hash that matches using the validation salt proves the password. The
			// key salt then makes the key that unwraps the file key from /OE or /UE.
			if (startsWith(ownerValue, hash256(pw, Arrays.copyOfRange(ownerValue, 32, 40), u))) {
				fileKey = aesNoPadding(hash256(pw, Arrays.copyOfRange(ownerValue, 40, 48), u), ownerKeyValue);
				ownerPasswordEntered = true;
				return true;
			}
			// The user check hashes no user data, only the password and the salt.
			if (startsWith(userValue, hash256(pw, Arrays.copyOfRange(userValue, 32, 40), new byte[0]))) {
				fileKey = aesNoPadding(hash256(pw, Arrays.copyOfRange(userValue, 40, 48), new byte[0]), userKeyValue);
				return true;
			}
		} catch (GeneralSecurityException e) {
			// not opened with this password
		}
		return false;
	}

	/**
	 * Compares only the first 32 bytes. Both arrays always have at least that many, from
	 * stringEntry and from the 32-byte hashes.
	 */
	private static boolean startsWith(byte[] value, byte[] hash) {
		for (int i = 0; i < 32; i++) {
			if (value[i] != hash[i])
				return false;
		}
		return true;
	}

	/**
	 * Algorithm 2.B: SHA-256 of password, salt and user data; revision 6 then hashes on with
	 * AES-128 rounds and SHA-256, -384 or -512 until the last byte of a round allows to stop.
	 */
	private byte[] hash256(byte[] password, byte[] salt, byte[] userData) throws GeneralSecurityException {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(password);
		sha256.update(salt);
		sha256.update(userData);
		byte[] k = sha256.digest();
		// Revision 5 stops at this single SHA-256.
		if (revision == 5)
			return k;
		// Each round builds 64 copies of password, current hash and user data. It encrypts them
		// with AES-128-CBC, keyed by the first 16 bytes of the hash with its next 16 bytes as IV.
		// The sum of the first 16 encrypted bytes modulo 3 picks the next digest; for example a
		// sum of 1000 gives 1, so SHA-384.
		for (int round = 0;; round++) {
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			block.write(password, 0, password.length);
			block.write(k, 0, k.length);
			block.write(userData, 0, userData.length);
			byte[] k1 = new byte[block.size() * 64];
			for (int i = 0; i < 64; i++)
				System.arraycopy(block.toByteArray(), 0, k1, i * block.size(), block.size());
			javax.crypto.Cipher aesCipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
			aesCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
			byte[] e = aesCipher.doFinal(k1);
			int sum = 0;
			for (int i = 0; i < 16; i++)
				sum += e[i] & 0xFF;
			k = MessageDigest.getInstance(new String[] { "SHA-256", "SHA-384", "SHA-512" }[sum % 3]).digest(e);
			// At least 64 rounds run. After that the loop ends once the last encrypted byte is at
			// most round minus 31, and only 32 bytes of the possibly longer digest are kept.
			if (round >= 63 && (e[e.length - 1] & 0xFF) <= round + 1 - 32)
				return Arrays.copyOf(k, 32);
		}
	}

	/**
	 * Unwraps the 32-byte file key from /OE or /UE using AES-256-CBC with no padding and a zero
	 * IV, over exactly the first 32 bytes of data.
	 */
	private static byte[] aesNoPadding(byte[] key, byte[] data) throws GeneralSecurityException {
		javax.crypto.Cipher aesCipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
		aesCipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return aesCipher.doFinal(data, 0, 32);
	}

	/**
	 * Derives a key from the padded password, recomputes /U from it and compares. fileKey changes
	 * only on a match, so a failed try leaves the earlier key in place.
	 */
	private boolean checkUserPassword(byte[] paddedPassword) {
		byte[] key = computeFileKey(paddedPassword);
		byte[] expected = computeUserValue(key);
		// revision 2 compares all 32 bytes, later revisions only the first 16
		int length = revision == 2 ? 32 : 16;
		for (int i = 0; i < length; i++) {
			if (expected[i] != userValue[i])
				return false;
		}
		fileKey = key;
		return true;
	}

	/**
	 * Takes the password as ISO-8859-1 bytes, keeps at most 32 of them and fills the rest from the
	 * start of PASSWORD_PAD. For example "abc" gives its three bytes followed by the first 29 pad
	 * bytes.
	 */
	private static byte[] padPassword(String password) {
		byte[] padded = new byte[32];
		byte[] bytes = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
		int length = Math.min(32, bytes.length);
		System.arraycopy(bytes, 0, padded, 0, length);
		System.arraycopy(PASSWORD_PAD, 0, padded, length, 32 - length);
		return padded;
	}

	/**
	 * MD5 over only the first length bytes; the revision 3 loop in computeFileKey uses this to
	 * rehash just the key-length prefix.
	 */
	private static byte[] md5(byte[] data, int length) {
		MD5Digest md5 = new MD5Digest();
		md5.update(data, 0, length);
		return md5.finish();
	}

	/**
	 * RC4 is symmetric, so the same call encrypts and decrypts. A new cipher is made per call, so
	 * no state carries over between uses.
	 */
	private static byte[] rc4(byte[] key, byte[] data) {
		byte[] out = new byte[data.length];
		new RC4Cipher(key, 0, key.length).crypt(data, out);
		return out;
	}

	/**
	 * XORs every key byte with value, giving the variant keys of the extra RC4 passes. Value 0
	 * leaves the key unchanged.
	 */
	private static byte[] xorKey(byte[] key, int value) {
		byte[] out = new byte[key.length];
		for (int i = 0; i < key.length; i++)
			out[i] = (byte) (key[i] ^ value);
		return out;
	}

	/**
	 * Algorithm 2 of the standard security handler: the file key for a padded user password.
	 */
	private byte[] computeFileKey(byte[] paddedPassword) {
		MD5Digest md5 = new MD5Digest();
		md5.update(paddedPassword);
		md5.update(ownerValue, 0, 32);
		// P is hashed as four bytes, lowest first; for example -4 adds FC FF FF FF.
		md5.update((byte) permissions);
		md5.update((byte) (permissions >> 8));
		md5.update((byte) (permissions >> 16));
		md5.update((byte) (permissions >> 24));
		// The writing constructor turns a missing ID into an empty array before this runs.
		md5.update(fileId);
		if (revision >= 4 && !encryptMetadata) {
			for (int i = 0; i < 4; i++)
				md5.update((byte) 0xFF);
		}
		byte[] hash = md5.finish();
		// Revision 3 and later rehash 50 times, each time over only the first keyLength bytes of
		// the previous hash. The key is then the first keyLength bytes, for example 5 for 40-bit
		// RC4.
		if (revision >= 3) {
			for (int i = 0; i < 50; i++)
				hash = md5(hash, keyLength);
		}
		byte[] key = new byte[keyLength];
		System.arraycopy(hash, 0, key, 0, keyLength);
		return key;
	}

	/**
	 * Algorithms 4 and 5: the /U value for a file key.
	 */
	private byte[] computeUserValue(byte[] key) {
		// Revision 2: /U is the padding encrypted with the file key.
		if (revision == 2)
			return rc4(key, PASSWORD_PAD);
		// Later revisions take the MD5 of the padding and file ID and encrypt it with RC4 under
		// the key. They then make 19 more RC4 passes, with the key XORed with 1 to 19. The 16-byte
		// result is followed by 16 pad bytes to make 32.
		MD5Digest md5 = new MD5Digest();
		md5.update(PASSWORD_PAD);
		md5.update(fileId);
		byte[] value = rc4(key, md5.finish());
		for (int i = 1; i <= 19; i++)
			value = rc4(xorKey(key, i), value);
		byte[] result = new byte[32];
		System.arraycopy(value, 0, result, 0, 16);
		System.arraycopy(PASSWORD_PAD, 0, result, 16, 16);
		return result;
	}

	/**
	 * The RC4 key that encrypts the user password into /O (steps a to d of algorithm 3).
	 */
	private byte[] ownerKey(String ownerPassword) {
		// The owner password is padded and hashed. From revision 3 on the hash is rehashed 50
		// times over all 16 bytes, unlike computeFileKey. The key is then cut to keyLength.
		byte[] hash = md5(padPassword(ownerPassword), 32);
		if (revision >= 3) {
			for (int i = 0; i < 50; i++)
				hash = md5(hash, 16);
		}
		byte[] key = new byte[keyLength];
		System.arraycopy(hash, 0, key, 0, keyLength);
		return key;
	}

	private byte[] computeOwnerValue(String ownerPassword, String userPassword) {
		byte[] key = ownerKey(ownerPassword);
		byte[] value = rc4(key, padPassword(userPassword));
		// With revision 3 and later the value passes through 19 more RC4 rounds with keys XORed
		// with 1 to 19; decryptOwnerValue undoes them in reverse order.
		if (revision >= 3) {
			for (int i = 1; i <= 19; i++)
				value = rc4(xorKey(key, i), value);
		}
		return value;
	}

	/**
	 * Algorithm 7: recovers the padded user password from /O with a candidate owner password.
	 */
	private byte[] decryptOwnerValue(String ownerPassword) {
		byte[] key = ownerKey(ownerPassword);
		byte[] value = new byte[32];
		// Works on a copy of the first 32 bytes, so /O itself is left untouched.
		System.arraycopy(ownerValue, 0, value, 0, 32);
		if (revision == 2)
			return rc4(key, value);
		// Runs the passes of computeOwnerValue backwards, from XOR 19 down to 0, where 0 is the
		// plain key. A wrong owner password yields bytes that then fail checkUserPassword.
		for (int i = 19; i >= 0; i--)
			value = rc4(xorKey(key, i), value);
		return value;
	}

	/**
	 * Algorithm 1: the key of one object.
	 */
	private byte[] objectKey(int objectNumber, int generation) {
		if (aes256)
			return fileKey;
		MD5Digest md5 = new MD5Digest();
		md5.update(fileKey);
		// The object number is hashed as three bytes and the generation as two, lowest first;
		// object 10, generation 0 adds 0A 00 00 00 00.
		md5.update((byte) objectNumber);
		md5.update((byte) (objectNumber >> 8));
		md5.update((byte) (objectNumber >> 16));
		md5.update((byte) generation);
		md5.update((byte) (generation >> 8));
		if (aes)
			md5.update(AES_SALT);
		byte[] hash = md5.finish();
		// The key length is the file key length plus 5, at most 16: a 5-byte file key gives 10 and
		// a 16-byte one gives 16.
		int length = Math.min(keyLength + 5, 16);
		byte[] key = new byte[length];
		System.arraycopy(hash, 0, key, 0, length);
		return key;
	}

	public Cipher getCipher() {
		return cipher;
	}

	public PdfDictionary getEncryptionDictionary() {
		return encryptionDictionary;
	}

	/**
	 * Builds a new PDFPermissions on every call, from P and from whether the owner password was
	 * accepted.
	 */
	public PDFPermissions getPermissions() {
		return new PDFPermissions(permissions, ownerPasswordEntered);
	}

	/**
	 * Encrypts and decrypts strings and stream data with the key of their object.
	 */
	public class Cipher implements Decryptor {

		@Override
		public byte[] decrypt(int objectNumber, int generation, byte[] data) throws PDFException {
			byte[] key = objectKey(objectNumber, generation);
			// RC4 output has the same length as its input.
			if (!aes)
				return rc4(key, data);
			// the first 16 bytes are the initialisation vector
			if (data.length < 16)
				return new byte[0];
			try {
				// doFinal strips the PKCS5 padding, so the plain text is shorter than the data
				// after the IV. Data with a wrong length or wrong padding makes doFinal fail,
				// which is reported as a PDFException.
				javax.crypto.Cipher aesCipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
				aesCipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
				return aesCipher.doFinal(data, 16, data.length - 16);
			} catch (GeneralSecurityException e) {
				throw new PDFException("Error decrypting data", e);
			}
		}

		@Override
		public InputStream decrypt(int objectNumber, int generation, InputStream data) throws PDFException {
			// Reads the whole stream into memory and decrypts it as one array, returning the
			// result as a new stream; the input stream is not closed here.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				int n;
				while ((n = data.read(buffer)) > 0)
					bytes.write(buffer, 0, n);
			} catch (IOException e) {
				throw new PDFException("Error reading encrypted data", e);
			}
			return new ByteArrayInputStream(decrypt(objectNumber, generation, bytes.toByteArray()));
		}

		/**
		 * The inverse of decrypt: RC4 under the object key, or AES-CBC with a new random IV
		 * written in front of the cipher text. For 20 bytes of data that gives 16 IV bytes plus 32
		 * encrypted bytes, 48 in all.
		 */
		public byte[] encrypt(int objectNumber, int generation, byte[] data) throws PDFException {
			byte[] key = objectKey(objectNumber, generation);
			if (!aes)
				return rc4(key, data);
			try {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				javax.crypto.Cipher aesCipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
				aesCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				byte[] encrypted = aesCipher.doFinal(data);
				byte[] result = new byte[16 + encrypted.length];
				System.arraycopy(iv, 0, result, 0, 16);
				System.arraycopy(encrypted, 0, result, 16, encrypted.length);
				return result;
			} catch (GeneralSecurityException e) {
				throw new PDFException("Error encrypting data", e);
			}
		}
	}
}
