package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.codec.Ascii85Stream;
import com.solvalio.android.pdf.codec.AsciiHexDecoder;
import com.solvalio.android.pdf.codec.FlateDecoder;
import com.solvalio.android.pdf.codec.LzwDecoder;
import com.solvalio.android.pdf.codec.LzwStream;
import com.solvalio.android.pdf.codec.RunLengthStream;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PDF stream object: a dictionary and the stored bytes of its data. The stored bytes are encoded
 * with the filters that /Filter names, in that order; reading decodes them through the filters of
 * pdf.codec. Decoding stops before an image filter (DCT, JPX, CCITT fax, JBIG2), whose bytes the
 * image classes decode themselves.
 */
public class PDFStream extends PdfDictionary {

	private static final String[][] FILTER_NAMES = { { "FlateDecode", "Fl" }, { "LZWDecode", "LZW" },
			{ "ASCII85Decode", "A85" }, { "ASCIIHexDecode", "AHx" }, { "RunLengthDecode", "RL" },
			{ "CCITTFaxDecode", "CCF" }, { "DCTDecode", "DCT" } };

	private static final String[] IMAGE_FILTERS = { "DCTDecode", "DCT", "JPXDecode", "CCITTFaxDecode", "CCF",
			"JBIG2Decode" };

	protected PdfDataSource dataSource;

	public PDFStream() {
		super();
	}

	/**
	 * A stream with the entries of dict and no data yet.
	 */
	public PDFStream(PdfDictionary dict) {
		this(dict, null);
	}

	/**
	 * A stream with the entries of dict whose stored bytes come from dataSource. Nested containers
	 * of dict are handed over to the stream.
	 */
	public PDFStream(PdfDictionary dict, PdfDataSource dataSource) {
		super(new Hashtable(dict.entries));
		this.dataSource = dataSource;
		Enumeration values = entries.elements();
		while (values.hasMoreElements()) {
			Object value = values.nextElement();
			if (value instanceof PdfContainer && ((PdfContainer) value).getParent() == dict) {
				((PdfContainer) value).setParent(this);
			}
		}
	}

	protected void markDirty() {
		markModified();
	}

	public int getObjectNumber() {
		return getReference() != null ? getReference().getObjectNumber() : 0;
	}

	/**
	 * Looks the key up ignoring case and resolves its value.
	 */
	public PdfObject get(String key) throws PDFException {
		return getResolvedIgnoreCase(key);
	}

	public String getDictionaryString() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			CountingOutputStream out = new CountingOutputStream(bytes);
			super.writeTo(out, null, -1, -1);
			out.flush();
		} catch (Exception e) {
			return e.toString();
		}
		return bytes.toString();
	}

	private int declaredLength() throws PDFException {
		PdfObject length = getResolvedIgnoreCase("Length");
		return length != null ? length.intValue() : 0;
	}

	/**
	 * The stored bytes, decrypted but not decoded.
	 */
	public byte[] getRawData() throws PDFException {
		if (dataSource == null) {
			return new byte[0];
		}
		return dataSource.getBytes(declaredLength());
	}

	/**
	 * The bytes as they enter the named filter, decoded through the filters before it.
	 */
	public byte[] getRawData(String filter) throws PDFException {
		return decode(getRawData(), filter, false);
	}

	public byte[] getStreamBytes(String filter) throws PDFException {
		return getRawData(filter);
	}

	/**
	 * The bytes decoded through the filters up to and including the named one.
	 */
	public byte[] decodeFilter(String filter) throws PDFException {
		return decode(getRawData(), filter, true);
	}

	/**
	 * The bytes decoded through all filters, up to the first image filter.
	 */
	public byte[] getDecodedData() throws PDFException {
		return decode(getRawData(), null, false);
	}

	public byte[] getData() throws PDFException {
		return getDecodedData();
	}

	public byte[] getBytes() throws PDFException {
		return getDecodedData();
	}

	public byte[] getContent() throws PDFException {
		return getDecodedData();
	}

	public byte[] getContents() throws PDFException {
		return getDecodedData();
	}

	public byte[] getContentBytes() throws PDFException {
		return getDecodedData();
	}

	/**
	 * The decoded data as text, as a JavaScript action holds it.
	 */
	public String getScript() throws PDFException {
		return new PdfString(getDecodedData()).getText();
	}

	public InputStream getInputStream() throws PDFException {
		return getDecodedStream();
	}

	public InputStream getDecodedStream() throws PDFException {
		return getStreamUpToFilter(null, null);
	}

	/**
	 * Streams the bytes as they enter the named filter, or all decoded bytes when filter is null.
	 * When parms is given, its first element receives the /DecodeParms of the named filter.
	 */
	public InputStream getStreamUpToFilter(String filter, PdfDictionary[] parms) throws PDFException {
		InputStream in = dataSource == null ? new ByteArrayInputStream(new byte[0]) : dataSource.openStream(declaredLength());
		Vector filters = getFilters();
		Vector decodeParms = getDecodeParms(filters.size());
		for (int i = 0; i < filters.size(); i++) {
			String name = (String) filters.get(i);
			PdfDictionary filterParms = (PdfDictionary) decodeParms.get(i);
			if (filter != null ? name.equalsIgnoreCase(filter) : isImageFilter(name)) {
				if (parms != null && parms.length > 0) {
					// without /DecodeParms the filter takes its defaults
					parms[0] = filterParms != null ? filterParms : new PdfDictionary();
				}
				break;
			}
			in = openFilter(name, in, filterParms);
		}
		return in;
	}

	public boolean hasFilter(String filter) throws PDFException {
		Vector filters = getFilters();
		for (int i = 0; i < filters.size(); i++) {
			if (((String) filters.get(i)).equalsIgnoreCase(filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores data as the decoded content; the stream is written without filters.
	 */
	public void setData(byte[] data) {
		removeIgnoreCase("Filter");
		removeIgnoreCase("DecodeParms");
		setRawData(data);
	}

	public void setContent(byte[] data) throws PDFException {
		setData(data);
	}

	public void setContents(byte[] data) {
		setData(data);
	}

	/**
	 * Stores bytes that are already encoded with the filters /Filter names.
	 */
	public void setRawData(byte[] data) {
		dataSource = new ByteArrayDataSource(data);
		put("Length", new PdfInteger(data.length));
	}

	public void setStreamData(byte[] data) {
		setRawData(data);
	}

	public void setFilteredData(byte[] data) {
		setRawData(data);
	}

	/**
	 * Stores bytes encoded with the one named filter.
	 */
	public void setFilteredData(byte[] data, String filter) {
		removeIgnoreCase("DecodeParms");
		put("Filter", new PdfName(filter));
		setRawData(data);
	}

	@Override
	public void decrypt(PDFDecryptor decryptor, int objectNum, int generation) throws PDFException {
		super.decrypt(decryptor, objectNum, generation);
		if (dataSource != null) {
			dataSource.setDecryptor(decryptor.getCipher(), objectNum, generation);
		}
	}

	@Override
	public void writeTo(CountingOutputStream output, PDFDecryptor decryptor, int objectNum, int generation) throws IOException,
			PDFException {
		byte[] data = getRawData();
		// objectNum -1 marks an object that is written unencrypted
		if (decryptor != null && objectNum != -1) {
			data = decryptor.getCipher().encrypt(objectNum, generation, data);
		}
		// set directly, so writing does not mark the stream as modified
		PdfInteger length = new PdfInteger(data.length);
		entries.remove(findKey("Length"));
		entries.put("Length", length);
		lowerCaseEntries.put("length", length);
		super.writeTo(output, decryptor, objectNum, generation);
		output.writeString("\nstream\n");
		output.write(data, 0, data.length);
		output.writeString("\nendstream");
	}

	private String findKey(String key) {
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			if (k.equalsIgnoreCase(key)) {
				return k;
			}
		}
		return key;
	}

	@Override
	public PdfObject copy() {
		PDFStream copy = new PDFStream((PdfDictionary) super.copy(), dataSource);
		copy.parent = null;
		return copy;
	}

	/**
	 * The filter names of /Filter in order, each in its long form.
	 */
	private Vector getFilters() throws PDFException {
		Vector names = new Vector();
		PdfObject filter = getResolvedIgnoreCase("Filter");
		if (filter instanceof PdfName) {
			names.add(longName(filter.stringValue()));
		} else if (filter instanceof PdfArray) {
			PdfArray array = (PdfArray) filter;
			for (int i = 0; i < array.size(); i++) {
				names.add(longName(array.getObject(i).stringValue()));
			}
		}
		return names;
	}

	/**
	 * The /DecodeParms dictionary of each filter, null where it has none.
	 */
	private Vector getDecodeParms(int count) throws PDFException {
		Vector parms = new Vector();
		parms.setSize(count);
		PdfObject decodeParms = getResolvedIgnoreCase("DecodeParms");
		if (decodeParms instanceof PdfDictionary && count > 0) {
			parms.set(0, decodeParms);
		} else if (decodeParms instanceof PdfArray) {
			PdfArray array = (PdfArray) decodeParms;
			for (int i = 0; i < array.size() && i < count; i++) {
				PdfObject p = array.getObject(i);
				parms.set(i, p instanceof PdfDictionary ? p : null);
			}
		}
		return parms;
	}

	private static String longName(String name) {
		for (int i = 0; i < FILTER_NAMES.length; i++) {
			if (FILTER_NAMES[i][1].equals(name)) {
				return FILTER_NAMES[i][0];
			}
		}
		return name;
	}

	private static boolean isImageFilter(String name) {
		for (int i = 0; i < IMAGE_FILTERS.length; i++) {
			if (IMAGE_FILTERS[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes data through the filters in order. With a filter name, decoding stops before it, or
	 * after it when inclusive is set; without one it stops before the first image filter.
	 */
	private byte[] decode(byte[] data, String filter, boolean inclusive) throws PDFException {
		Vector filters = getFilters();
		Vector decodeParms = getDecodeParms(filters.size());
		for (int i = 0; i < filters.size(); i++) {
			String name = (String) filters.get(i);
			boolean named = filter != null && name.equalsIgnoreCase(filter);
			if ((named && !inclusive) || (filter == null && isImageFilter(name))) {
				break;
			}
			data = decodeFilter(name, data, (PdfDictionary) decodeParms.get(i));
			if (named) {
				break;
			}
		}
		return data;
	}

	private static byte[] decodeFilter(String name, byte[] data, PdfDictionary parms) throws PDFException {
		if (name.equals("FlateDecode")) {
			return FlateDecoder.inflate(data, parms);
		} else if (name.equals("LZWDecode")) {
			return new LzwDecoder().decode(data, parms);
		} else if (name.equals("ASCII85Decode")) {
			return new Ascii85Stream(null).decode(data);
		} else if (name.equals("ASCIIHexDecode")) {
			return AsciiHexDecoder.decodeHex(data);
		} else if (name.equals("RunLengthDecode")) {
			return RunLengthStream.decode(data);
		} else if (name.equals("Crypt") && parms == null) {
			// the identity crypt filter leaves the data as it is
			return data;
		}
		throw new PDFException("Unsupported filter: " + name);
	}

	private static InputStream openFilter(String name, InputStream in, PdfDictionary parms) throws PDFException {
		if (name.equals("FlateDecode")) {
			return new FlateDecoder(in, parms);
		} else if (name.equals("LZWDecode")) {
			return LzwStream.open(in, parms);
		} else if (name.equals("ASCII85Decode")) {
			return new Ascii85Stream(in);
		} else if (name.equals("ASCIIHexDecode")) {
			return new AsciiHexDecoder(in);
		} else if (name.equals("RunLengthDecode")) {
			return new RunLengthStream(in, false);
		} else if (name.equals("Crypt") && parms == null) {
			return in;
		}
		throw new PDFException("Unsupported filter: " + name);
	}
}
