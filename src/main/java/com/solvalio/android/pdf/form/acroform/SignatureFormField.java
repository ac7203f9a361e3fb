/*
 * Models a PDF signature field. It reads the signature value dictionary /V when widgets are
 * initialised and keeps the filter, subfilter, byte ranges, signer metadata and raw signature
 * bytes in fields. It also picks a validator according to the subfilter. initWidgets must set
 * subFilter and byteRanges before calling loadSignature, because the validators are built from
 * them. Setters store a value in its field and mirror it into /V only when that dictionary already
 * exists. State round-trips through DebugNode attributes in saveState and readXml, and writeBody
 * emits a fresh inline /V dictionary built from the fields.
 */
package com.solvalio.android.pdf.form.acroform;

import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.signature.ByteRange;
import com.solvalio.android.pdf.signature.FallbackValidator;
import com.solvalio.android.pdf.signature.Pkcs7Validator;
import com.solvalio.android.pdf.signature.SignatureSupport;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.signature.UnsupportedValidator;
import com.solvalio.android.pdf.signature.SignatureVerifier;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public class SignatureFormField extends BaseFormField implements SignatureField {
	/**
	 * XML attribute holding the signature filter name.
	 */
	public final static String FILTER_KEY = "filter";
	/**
	 * XML attribute holding the signature subfilter name.
	 */
	public final static String SUB_FILTER_KEY = "subFilter";
	/**
	 * XML attribute holding the hex encoded certificate data.
	 */
	public final static String CERT_KEY = "cert";
	/**
	 * XML attribute holding the hex encoded signature contents.
	 */
	public final static String CONTENTS_KEY = "contents";
	public final static String SIGN_DATE_KEY = "signDate";
	public final static String SIGN_LOCATION_KEY = "signLocation";
	public final static String SIGN_NAME_KEY = "signName";
	public final static String SIGN_REASON_KEY = "signReason";

	public static final String SIG_TYPE = "Sig";
	public static final String SIGNATURE_TYPE = "Signature";

	/**
	 * Subfilter names that loadSignature compares against to choose a validator; any other value
	 * gets an UnsupportedValidator.
	 */
	private static final String PKCS7_DETACHED_SUBFILTER = "adbe.pkcs7.detached";
	private static final String PKCS7_SHA1_SUBFILTER = "adbe.pkcs7.sha1";
	private static final String X509_RSA_SHA1_SUBFILTER = "adbe.x509.rsa_sha1";

	private String filter;
	private String subFilter;
	private PdfString certificate;
	private PdfString contents;
	private String contactInfo;

	private String name;

	private String location;

	private String reason;

	private Date signDateTime;
	private SignatureValidator validator;
	private boolean signAuthor;
	private Vector byteRanges;

	static {
		// Runs once when the class is loaded, before any signature field is created or validated.
		SignatureSupport.init();
	}

	/**
	 * Builds a new unsigned widget annotation dictionary for a signature field and wraps it in a
	 * field object. The field starts with depth and index 0, no destinations and no resolved-field
	 * stack.
	 */
	public static SignatureFormField createSignature(AcroFormImpl frm, BaseFormField kid, String fldName, RectF dim,
			float desc, int rot) throws PDFException {

		PdfDictionary dict = new PdfDictionary();

		dict.put("T", new PdfString(fldName));
		dict.put("FT", new PdfName(SIG_TYPE));
		dict.put("Subtype", new PdfName("Widget"));
		dict.put("Type", new PdfName("Annot"));

		// an all-zero rectangle marks an invisible signature
		if (dim.left == 0 && dim.top == 0 && dim.width() == 0 && dim.height() == 0) {
			// The invisible case uses the conversion without desc, and no rotation entry is
			// written for it.
			dict.put("Rect", PdfConversions.toRectArray(dim));
		} else {
			dict.put("Rect", PdfConversions.toRectArray(dim, desc));

			// Rotation is stored in /MK /R only when it is not a whole turn. For example, rot 90
			// writes /R 90 and rot 0 or 720 writes nothing, while rot -90 writes /R -90 because
			// Java's % keeps the sign.
			if (rot % 360 != 0) {
				PdfDictionary MKDict = new PdfDictionary();
				MKDict.put("R", new PdfInteger(rot));
				dict.put("MK", MKDict);
			}
		}

		// Annotation flag value 4 is the Print bit of the PDF annotation flags.
		dict.put("F", new PdfInteger(4));

		SignatureFormField sig = new SignatureFormField(frm, kid, dict, null, new ResourceContext(), 0, 0,
				(Destinations) null, true, null);
		return sig;
	}

	protected SignatureFormField(AcroFormImpl frm, BaseFormField parent, PdfDictionary dict, PageResources res,
			ResourceContext resCtx, int depth, int idx, Destinations dests, boolean force, Stack<BaseFormField> resolvedFields)
			throws PDFException {
		super(frm, parent, dict, res, resCtx, depth, idx, dests, force, resolvedFields);
	}

	/**
	 * Replaces any previous /ByteRange entry. Null ranges produce an empty array, elements that
	 * are not ByteRange objects are skipped, and with no dictionary only the field is updated. For
	 * ranges (0, 840) and (960, 1200), the entry becomes [0 840 960 1200].
	 */
	public void setByteRanges(Vector ranges) {
		byteRanges = ranges;
		if (dictionary != null) {
			PdfArray byteRangePdfObj = new PdfArray();
			if (byteRanges != null) {
				// Every element is read, and each must be a ByteRange; each range adds its offset
				// and length, so a list of two ranges yields a four-integer array.
				for (int i = 0; i < ranges.size(); i++) {
					if (ranges.get(i) instanceof ByteRange) {
						ByteRange firstRange = (ByteRange) ranges.get(i);
						byteRangePdfObj.add(new PdfInteger(firstRange.getOffset()));
						byteRangePdfObj.add(new PdfInteger(firstRange.getLength()));
					}
				}
			}

			dictionary.put("ByteRange", byteRangePdfObj);
		}
	}

	/**
	 * Builds the validator from the current subFilter and byteRanges, so those must be set first.
	 * With no /Contents entry it returns early and leaves any earlier validator in place. A Java
	 * Error during validator construction falls back to FallbackValidator, and any other Throwable
	 * is rethrown as a PDFException carrying only its message.
	 */
	public void loadSignature(PdfDictionary sig) throws PDFException {
		contents = (PdfString) sig.getResolvedIgnoreCase("Contents");

		if (contents == null) {
			return;
		}

		if (NumberParser.sameText(subFilter, PKCS7_DETACHED_SUBFILTER)
				|| NumberParser.sameText(subFilter, PKCS7_SHA1_SUBFILTER)) {
			try {
				validator = new Pkcs7Validator(contents.getBytes(), byteRanges);
			} catch (Error e) {
				e.printStackTrace();
				validator = new FallbackValidator();
			} catch (Throwable tt) {
				throw new PDFException(tt.getMessage());
			}
		} else if (NumberParser.sameText(subFilter, X509_RSA_SHA1_SUBFILTER)) {
			try {
				// The resolved /Cert object is passed on as is, whatever its type.
				validator = new SignatureVerifier(sig.getResolvedIgnoreCase("Cert"), contents.getBytes(),
						byteRanges);
			} catch (Error e) {
				validator = new FallbackValidator();
			} catch (Throwable tt) {
				throw new PDFException(tt.getMessage());
			}
		} else {
			// no specific validator for this subfilter
			validator = new UnsupportedValidator(filter, subFilter);
		}
	}

	/**
	 * Set the signer's contact info.
	 */
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	@Override
	protected void readXml(DebugNode node) throws PDFException {
		// Attributes are applied through the public setters, so each value also lands in the field
		// dictionary or its /V when those exist. A missing attribute leaves the current value
		// unchanged.
		String val = NumberParser.asString(node.getAttribute(FILTER_KEY));
		if (val != null) {
			setFilter(val);
		}
		val = NumberParser.asString(node.getAttribute(SUB_FILTER_KEY));
		if (val != null) {
			setSubFilter(val);
		}
		val = NumberParser.asString(node.getAttribute(SIGN_NAME_KEY));
		if (val != null) {
			setSignName(val);
		}
		val = NumberParser.asString(node.getAttribute(SIGN_DATE_KEY));
		if (val != null) {
			try {
				// This uses the Date.toString() pattern written by saveState; a parse failure is
				// swallowed and leaves the sign date unset.
				SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
				Date date = formatter.parse(val);
				setSignDateTime(date);
			} catch (Throwable e) {
				if (DebugFlags.isDebug())
					e.printStackTrace();
			}
		}
		val = NumberParser.asString(node.getAttribute(SIGN_LOCATION_KEY));
		if (val != null) {
			setSignLocation(val);
		}
		val = NumberParser.asString(node.getAttribute(SIGN_REASON_KEY));
		if (val != null) {
			setSignReason(val);
		}
		val = NumberParser.asString(node.getAttribute(CERT_KEY));
		if (val != null) {
			// Certificate and contents are stored as hex text and converted back to raw bytes
			// here.
			byte[] old = hexToBytes(val);
			setCertificate(old);
		}
		val = NumberParser.asString(node.getAttribute(CONTENTS_KEY));
		if (val != null) {
			byte[] old = hexToBytes(val);
			setContents(old);
		}
	}

	@Override
	protected void saveState(DebugNode parent) {

		// Filter and subfilter come from the getters, so values inherited from a parent signature
		// field are saved on this node too.
		parent.setAttribute(FILTER_KEY, (Object) getFilter());
		parent.setAttribute(SUB_FILTER_KEY, (Object) getSubFilter());
		parent.setAttribute(SIGN_NAME_KEY, (Object) getSignName());
		if (getSignDateTime() != null) {
			parent.setAttribute(SIGN_DATE_KEY, (Object) getSignDateTime().toString());
		}
		parent.setAttribute(SIGN_LOCATION_KEY, (Object) getSignLocation());
		parent.setAttribute(SIGN_REASON_KEY, (Object) getSignReason());

		try {
			// The certificate is read from the value dictionary that setCertificate writes into.
			PdfDictionary value = getValueDictionary(dictionary);
			// The /V entry wins whenever /V exists, and the certificate field is used only when
			// there is no value dictionary. In either case only string certificates are saved.
			PdfObject cert = value != null ? value.getResolvedIgnoreCase("Cert") : certificate;
			if (cert != null && cert instanceof PdfString) {
				// since we have a certificate then write it to xml
				PdfString contentsString = (PdfString) cert;
				parent.setAttribute(CERT_KEY, (Object) contentsString.toHexString(false));
			}
		} catch (PDFException e) {
			// if we cannot write it then just ignore it.
		}

		if (contents != null) {
			parent.setAttribute(CONTENTS_KEY, (Object) contents.toHexString(false));
		}
		// Each byte range becomes a Pair child, carrying Offset and Length, under one ByteRange
		// node.
		if (byteRanges != null && byteRanges.size() > 0) {
			DebugNode ranges = new DebugNode("ByteRange");
			parent.addChild(ranges);
			for (int i = 0; i < byteRanges.size(); i++) {
				DebugNode pair = new DebugNode("Pair");
				ranges.addChild(pair);
				ByteRange range = (ByteRange) byteRanges.get(i);
				pair.setAttribute("Offset", new Integer(range.getOffset()));
				pair.setAttribute("Length", new Integer(range.getLength()));
			}
		}
	}

	@Override
	protected void restoreState(DebugNode parent) {
		// this is handled in readXml for SignatureFormFields
	}

	@Override
	protected void setState(DebugNode parent, boolean useNames) {
	}

	@Override
	protected void clearState() throws PDFException {
	}

	@Override
	protected void setValue2(Object v) throws PDFException {
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean useNames) throws UnsupportedEncodingException {
	}

	/**
	 * Sets the signature value and its normal appearance; without an appearance
	 * the existing appearance dictionary is removed.
	 */
	public void setSignatureValue(PdfReference value, PdfReference appearance) throws PDFException {
		// value must resolve to a dictionary. loadSignature then rebuilds the validator from the
		// current subFilter and byteRanges, so those should be set before this call.
		dictionary.put("V", value);
		loadSignature((PdfDictionary) value.resolve());
		if (appearance != null) {
			// An existing /AP dictionary is reused so that its other appearance entries are kept;
			// only /N is replaced.
			PdfDictionary apDict = (PdfDictionary) dictionary.getResolvedIgnoreCase("AP");
			if (apDict == null) {
				apDict = new PdfDictionary();
				dictionary.put("AP", apDict);
			}
			apDict.put("N", appearance);
		} else {
			dictionary.removeIgnoreCase("AP");
		}
	}

	public void setCertificate(byte[] certData) throws PDFException {
		// The field keeps the certificate even when there is no /V, which is why saveState and
		// writeBody can fall back to it.
		certificate = new PdfString(certData);
		if (dictionary != null) {
			PdfDictionary value = getValueDictionary(dictionary);
			if (value != null) {
				value.put("Cert", certificate);
			}
		}
	}

	/**
	 * Reads two hex digits per byte, high digit first, so "0A1f" gives bytes 0x0A and 0x1F. An odd
	 * trailing digit is ignored because the length is halved by integer division.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return b;
	}

	public void setContents(byte[] cont) throws PDFException {
		contents = new PdfString(cont);
		if (dictionary != null) {
			PdfDictionary value = getValueDictionary(dictionary);
			if (value != null) {
				// Null data removes /Contents from /V, while the field is still replaced by a new
				// PdfString built from the null array.
				if (cont != null) {
					value.put("Contents", contents);
				} else {
					value.removeIgnoreCase("Contents");
				}
			}
		}
	}

	@Override
	public boolean clearSignature() {
		// Only a signed field, one with both contents and a validator set, is cleared. Filter,
		// subfilter, certificate and byte ranges survive, while /AP and /V are dropped from the
		// dictionary. The result is false in every case.
		if (contents != null && validator != null) {
			signDateTime = null;
			contents = null;
			validator = null;
			location = null;
			name = null;
			reason = null;
			contactInfo = null;
			signAuthor = false;
			if (dictionary != null) {
				dictionary.removeIgnoreCase("AP");
				dictionary.removeIgnoreCase("V");
			}
		}
		return false;
	}

	/**
	 * Return the value dictionary of this signature. Subclasses that store this
	 * dictionary differently need to override this method for the various get/set
	 * methods to work.
	 */
	public PdfDictionary getValueDictionary(PdfDictionary sig) throws PDFException {
		// Because of the cast, a /V entry that is not a dictionary raises ClassCastException.
		return (PdfDictionary) sig.getResolvedIgnoreCase("V");
	}

	@Override
	public String getCustomProperty(String name) throws PDFException {
		if (dictionary == null) {
			return null;
		}

		// Reads from the field dictionary with an exact key match, unlike getSignCustomProperty,
		// which reads from /V.
		PdfObject val = dictionary.getResolved(name);
		if (val != null) {
			return val.getStringValue();
		}

		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return SignatureFormField.SIGNATURE_TYPE;
	}

	@Override
	public String getSignCustomProperty(String name) throws PDFException {
		if (dictionary == null) {
			return null;
		}

		PdfDictionary sig = (PdfDictionary) dictionary.getResolvedIgnoreCase("V");
		if (sig != null) {
			return sig.getString(name);
		}
		return null;
	}

	@Override
	public Date getSignDateTime() {
		return signDateTime;
	}

	@Override
	public String getSignLocation() {
		return location;
	}

	@Override
	public String getSignName() {
		return name;
	}

	@Override
	public String getSignReason() {
		return reason;
	}

	@Override
	public SignatureValidity getSignatureValidity() {
		if (validator != null)
			return validator.getValidity();
		return null;
	}

	@Override
	public boolean hasBeenSigned() {
		// Both the raw contents and a validator are needed, so a field whose /V had no /Contents
		// counts as unsigned.
		return (contents != null && validator != null);
	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isSignAuthor() {
		return signAuthor;
	}

	/**
	 * Set the filter name.
	 * 
	 * @param filterName the filter name
	 */
	public void setFilter(String filterName) {
		this.filter = filterName;

		if (dictionary != null) {
			dictionary.put("Filter", new PdfName(filterName));
		}
	}

	/**
	 * If this was signed by the PKCS7 digital signature handler, then get
	 * the signed data and return it in a string.
	 */
	public String getSignedDataString() {
		SignatureValidator validator = getValidator();

		if (validator instanceof Pkcs7Validator)
			return ((Pkcs7Validator) validator).getSignedData();

		return null;
	}

	/**
	 * Set the subfilter name.
	 * 
	 * @param filterName the subfilter name
	 */
	public void setSubFilter(String filterName) {
		this.subFilter = filterName;

		if (dictionary != null) {
			dictionary.put("SubFilter", new PdfName(filterName));
		}
	}

	public SignatureValidator getValidator() {
		return validator;
	}

	public String getSubFilter() {
		// An unset value is looked up on the parent when that parent is also a signature field,
		// walking up for as long as such parents continue.
		if (subFilter != null) {
			return subFilter;
		} else if (getParent() != null && getParent() instanceof SignatureFormField) {
			return ((SignatureFormField) getParent()).getSubFilter();
		}

		return null;
	}

	@Override
	public String getFieldType() {
		return SIG_TYPE;
	}

	/**
	 * A String value representing the contact information to enable a recipient to
	 * contact the signer to verify the signature.
	 */
	public String getContactInfo() {
		return contactInfo;
	}

	public String getFilter() {
		if (filter != null) {
			return filter;
		} else if (getParent() != null && getParent() instanceof SignatureFormField) {
			return ((SignatureFormField) getParent()).getFilter();
		}

		return null;
	}

	/**
	 * If this signature has been signed and it's not trusted, return true.
	 * Otherwise, return false.
	 * 
	 * @return true if this signature has been signed and it's not trusted, false
	 *         otherwise.
	 */
	public boolean isUntrusted() {
		// A signed field whose validator gives no validity result is not reported as untrusted.
		return hasBeenSigned() && (getSignatureValidity() != null && !getSignatureValidity().isTrustedChain());
	}

	public Vector getByteRanges() {
		return byteRanges;
	}

	@Override
	public void reset() throws PDFException {
		// Unlike clearSignature, this runs without any condition. It keeps the validator, contact
		// info, signAuthor and /AP, and removes only /V. With contents null, hasBeenSigned then
		// returns false.
		signDateTime = null;
		location = null;
		name = null;
		reason = null;

		contents = null;

		if (dictionary != null) {
			dictionary.removeIgnoreCase("V");
		}
	}

	@Override
	protected void initWidgets(BaseFormField p, PdfDictionary field) throws PDFException {
		if (field == null) {
			return;
		}
		
		// Nothing is read when there is no /V, so an unsigned field keeps its defaults.
		PdfDictionary sig = (PdfDictionary) field.getResolvedIgnoreCase("V");
		if (sig != null) {
			PdfName filter = (PdfName) sig.getResolvedIgnoreCase("Filter");
			if (filter != null) {
				this.filter = filter.getName();
			}
			PdfName subFilter = (PdfName) sig.getResolvedIgnoreCase("SubFilter");
			if (subFilter != null) {
				this.subFilter = subFilter.getName();
			}

			PdfArray sigByteRanges = (PdfArray) sig.getResolvedIgnoreCase("ByteRange");
			// byteRanges is rebuilt from scratch whenever /V exists, reading the array two entries
			// at a time. For example, [0 840 960 1200] becomes the ranges (0, 840) and (960,
			// 1200).
			byteRanges = new Vector();
			if (sigByteRanges != null) {
				for (int i = 0; i < sigByteRanges.size(); i = i + 2) {
					PdfInteger byteRange1 = (PdfInteger) sigByteRanges.getObject(i);
					PdfInteger byteRange2 = (PdfInteger) sigByteRanges.getObject(i + 1);
					byteRanges.add(new ByteRange(byteRange1.getValue(), byteRange2.getValue()));
				}
			}

			// This call must come after the filter, subfilter and byte ranges are read, since the
			// validator is built from them.
			loadSignature(sig);

			PdfString dateStr = (PdfString) sig.getResolvedIgnoreCase("M");
			if (dateStr != null) {
				signDateTime = PdfConversions.parseDate(dateStr.getText());
			}

			location = sig.getString("Location");
			reason = sig.getString("Reason");
			name = sig.getString("Name");
			contactInfo = sig.getString("ContactInfo");

			// signAuthor is set when any /Reference entry uses the DocMDP transform method, which
			// in PDF marks a certification signature. The loop stops at the first match.
			signAuthor = false;
			PdfArray references = (PdfArray) sig.getResolvedIgnoreCase("Reference");
			if (references != null) {
				for (int i = 0; i < references.size(); i++) {
					PdfDictionary reference = (PdfDictionary) references.getObject(i);
					if (reference != null) {
						PdfObject transformMethod = reference.getResolvedIgnoreCase("TransformMethod");
						if (transformMethod != null && transformMethod.matches("DocMDP")) {
							signAuthor = true;
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void refresh() throws PDFException {
		// Refreshing drops the signed state through clearSignature.
		clearSignature();
	}

	@Override
	protected boolean isTerminal() {
		// A field counts as terminal (without a value) while it has no signature contents.
		return !NumberParser.isNotEmpty(contents);
	}

	@Override
	public void setCustomProperty(String name, String data) throws PDFException {
		if (dictionary != null) {
			// Custom properties are always written as strings into the field dictionary, not into
			// /V.
			dictionary.put(name, new PdfString(data));
		}
	}

	@Override
	public void setSignDateTime(Date datetime) throws PDFException {
		this.signDateTime = datetime;

		if (dictionary != null) {
			// The date is mirrored into /V as a PDF date string only when /V already exists.
			PdfDictionary value = getValueDictionary(dictionary);
			if (value != null) {
				value.put("M", PdfConversions.toDateString(signDateTime));
			}
		}
	}

	@Override
	public void setSignLocation(String location) throws PDFException {
		this.location = location;

		if (dictionary != null) {
			PdfDictionary value = getValueDictionary(dictionary);
			if (value != null) {
				value.put("Location", new PdfString(location));
			}
		}
	}

	@Override
	public void setSignName(String name) throws PDFException {
		this.name = name;

		if (dictionary != null) {
			PdfDictionary value = getValueDictionary(dictionary);
			if (value != null) {
				value.put("Name", new PdfString(name));
			}
		}
	}

	@Override
	public void setSignReason(String reason) throws PDFException {
		this.reason = reason;

		if (dictionary != null) {
			PdfDictionary value = getValueDictionary(dictionary);
			if (value != null) {
				value.put("Reason", new PdfString(reason));
			}
		}
	}

	@Override
	protected void applyConfig(DebugNode cfg, DebugNode plat) throws PDFException {
	}

	@Override
	protected void writeBody(CountingOutputStream out) throws PDFException, IOException {
		if (dictionary != null) {
			// The value dictionary is written inline after /V and built from the fields rather
			// than copied from the stored /V, so properties set while no /V existed still appear.
			out.writeString("/V <<");

			out.writeString("\n/Type /Sig");

			if (getSignDateTime() != null) {
				out.writeString("\n/M (" + PdfConversions.toDateString(getSignDateTime()).getText() + ")");
			}
			// getFilter and getSubFilter may return a parent's values, which are then written here
			// as this field's own.
			if (getFilter() != null) {
				out.writeString("\n/Filter /" + getFilter());
			}
			if (getSubFilter() != null) {
				out.writeString("\n/SubFilter /" + getSubFilter());
			}
			if (getSignName() != null) {
				// Text entries go through escapeLiteral before being placed inside literal-string
				// parentheses.
				out.writeString("\n/Name (" + escapeLiteral(getSignName()) + ")");
			}
			if (getSignLocation() != null) {
				out.writeString("\n/Location (" + escapeLiteral(getSignLocation()) + ")");
			}
			if (getSignReason() != null) {
				out.writeString("\n/Reason (" + escapeLiteral(getSignReason()) + ")");
			}

			PdfDictionary valueDict = getValueDictionary(dictionary);
			PdfObject cert = valueDict != null ? valueDict.getResolvedIgnoreCase("Cert") : certificate;
			if (cert != null) {
				if (cert instanceof PdfString) {
					PdfString value = (PdfString) cert;
					out.writeString("\n/Cert ");
					// A certificate string or a chain array of them can be written; any other
					// object type aborts the export.
					out.writeString(value.toHexString(true));
				} else if (cert instanceof PdfArray) {
					out.writeString("\n/Cert ");
					cert.writeTo(out, null, -1, -1);
				} else {
					throw new PDFException("Unable to export certificate chain.");
				}
			}

			if (contents != null) {
					// /Contents has to be a string, not a reference.
					out.writeString("\n/Contents ");
					out.writeString(contents.toHexString(true));
			}

			// Only the first two ranges are written, and nothing is written when fewer than two
			// exist.
			if(byteRanges != null && byteRanges.size()>=2) {
				ByteRange range1 = (ByteRange)byteRanges.get(0);
				ByteRange range2 = (ByteRange)byteRanges.get(1);
				out.writeString("\n/ByteRange [" + range1.getOffset() + " " +  range1.getLength() + " " + range2.getOffset() + " " + range2.getLength() + "]"); 
			}
			out.writeString("\n>>\n");
		}
	}
}
