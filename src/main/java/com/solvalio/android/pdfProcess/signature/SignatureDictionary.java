/*
 * Builds a PDF signature dictionary for a detached PKCS#7 signature and draws the visible
 * appearance of its signature field. The constructor fills the standard entries and reads the
 * parts of the certificate subject name, which the appearance text later uses. Signing takes two
 * phases. writeTo serializes the dictionary with a zero-filled Contents placeholder and a
 * fixed-width ByteRange placeholder, and records where each one sits. finishSignature runs once
 * the whole file exists: it writes the real ByteRange, signs every byte outside the Contents hex
 * string, and hex-encodes the signature into the placeholder. Appearance text is wrapped word by
 * word, and its font size is stepped one unit at a time until the block fills its box vertically.
 */
package com.solvalio.android.pdfProcess.signature;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.awt.font.TextAttribute;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances carry state from writeTo to finishSignature, so one instance serves a single signing
 * pass, with writeTo called first.
 */
public class SignatureDictionary extends PdfDictionary {
	private SigningInformation signingInfo;
	/**
	 * Filled by loadCertificateFields from the first value of each subject attribute; an attribute
	 * the certificate lacks stays null. signerName and commonName both come from CN.
	 */
	private String signerName;
	private String commonName;
	private String organizationName;
	private String emailAddress;
	private String organizationalUnit;
	private String localityName;
	private String stateName;
	private String countryName;
	/**
	 * Byte counts taken from the output stream in writeTo: contentsOffset at the '<' that opens
	 * the Contents hex string, byteRangeOffset at the start of the ByteRange placeholder.
	 * finishSignature adds the dictionary's offset in the file to both.
	 */
	private long contentsOffset = 0;
	private long byteRangeOffset = 0;
	/**
	 * contentsSize counts signature bytes, not characters: the placeholder holds two hex digits
	 * per byte, so it spans contentsSize*2 + 2 characters including the angle brackets. writeTo
	 * sets it from the signer's output, with initialContentsSize as the floor and extraPadding
	 * added as margin.
	 */
	private final int initialContentsSize = 1248;
	private int contentsSize = initialContentsSize;
	private final int extraPadding = 64;
	private String keyPassword;
	/**
	 * Formats the date line of the visible appearance; pattern letter k gives the hour as 1 to 24.
	 */
	private static final DateFormat signingDateFormat = new SimpleDateFormat("yyyy.MM.dd k:m:s z"); //$NON-NLS-1$
	/**
	 * Thirty characters wide; finishSignature pads the real array with spaces to this exact
	 * length, so no byte after it moves.
	 */
	private static String byteRangePlaceholder = "[0 00000000 00000000 00000000]"; //$NON-NLS-1$
	/**
	 * One zero pair is written per reserved signature byte; hexDigits maps a nibble to its
	 * lowercase digit.
	 */
	private static final byte hexZeroPair[] = new byte[] { '0', '0' };
	private static final byte hexDigits[] = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * Returns null whenever drawAppearance does, as for a missing or zero-size Rect, or when
	 * drawing went onto a supplied page that is not a PdfStrokeStyle.
	 */
	public PdfDictionary createAppearance(PDFDocument doc, SignatureFormField field, SignatureAppearance sigAppearance, PDFPage pdfPage) throws PDFException {
		PdfStrokeStyle draw = drawAppearance(doc, field, sigAppearance, pdfPage);
		return draw != null ? draw.toDictionary() : null;
	}
	
	public PdfStrokeStyle drawAppearance(PDFDocument doc, SignatureFormField field, SignatureAppearance sigAppearance, PDFPage pdfPage) throws PDFException {
		// If toRect yields null, both sizes stay zero and nothing is drawn.
		PdfArray r = (PdfArray)field.getDictionary().getResolvedIgnoreCase("Rect"); //$NON-NLS-1$
		RectF rect = PdfConversions.toRect(r);
		float rectheight = 0, rectwidth = 0;
		
		if (rect != null) {
			rectwidth = rect.width();
			rectheight = rect.height();
		}
		
		// draw the text onto the appearance
		if (rectwidth != 0 && rectheight != 0) {
			RectF bb = new RectF(0, 0, rectwidth, rectheight);
			
			// Draws on the caller's page when one is given; otherwise a new PdfStrokeStyle sized
			// to bb is both the drawing surface and the return value.
			PDFPage pdfStrokeStyle = pdfPage != null ? pdfPage : new PdfStrokeStyle(doc, null, bb);
			
			PdfDictionary mkDict = (PdfDictionary)field.getDictionary().getResolved("MK"); //$NON-NLS-1$
			if (mkDict != null) {
				// MK's R entry is the field rotation in degrees. At 90 or 270 the width and height
				// swap, so bb and the layout below use the rotated shape; 0 or 180 keeps them. In
				// every case the rotation is set on the drawing page.
				PdfInteger r1 = (PdfInteger)mkDict.getResolvedIgnoreCase("R");
				if (r1 != null) {
					if (r1.intValue() %180 != 0) {
						int temp = (int)rectwidth;
						rectwidth = rectheight;
						rectheight = temp;
						
						//Flip the bb
						float f = bb.height();
						double temp1 = bb.width();
						bb.set(0, 0, f, (float)temp1);
					}
					pdfStrokeStyle.setPageRotation(r1.intValue());
				}
			}
			
			RectF leftBB = null, rightBB = null;
						
			// A wide box puts the name at the left and the details in the right half; a tall or
			// square box stacks them, name in the first half of the height. Example: 200x60 gives
			// leftBB 0,0,100,30 and rightBB 100,0,200,60.
			if (rectwidth > rectheight) {
				leftBB = new RectF(0, 0, bb.width()/2, bb.height()/2);
				rightBB = new RectF(bb.width()/2, 0, bb.width(), bb.height());
			} else {
				leftBB = new RectF(0, 0, bb.width(), bb.height()/2);
				rightBB = new RectF(0, bb.height()/2, bb.width(), bb.height());
			}
			
			// The image and the gesture each get the whole rotated box; the bitmap is recycled
			// once drawn, releasing its pixel memory.
			Bitmap image = sigAppearance.getImage();
			if (image != null) {
				drawImage(pdfStrokeStyle, image, new RectF(0, 0, rectwidth, rectheight), sigAppearance);
				image.recycle();
			}
			
			PDFPath customGesture = sigAppearance.getCustomGesturePDF();
			if (customGesture != null) {
				drawPath(pdfStrokeStyle, customGesture, new RectF(0, 0, rectwidth, rectheight), sigAppearance.getCustomGesturePosition());
			}
			
			// Left text is the custom text when set, else the signer's CN when the name is to be
			// shown; null means it is not drawn.
			String[] leftText = new String[1];
			leftText[0] = sigAppearance.getTextLeft();
			if (ErrorDialogHelper.isBlank(leftText[0])) {
				if (sigAppearance.isVisibleName())
					leftText[0] = signerName;
				else
					leftText = null;
			}
			
			String[] rightText = new String[1];
			rightText[0] = sigAppearance.getTextRight();
			
			// A non-blank custom right text is used as given. Otherwise up to three lines are
			// built, each but the date ending in a newline, because drawText joins the array with
			// no separator. An empty list means no right text.
			if (sigAppearance.isVisibleMisc()) {
				if (ErrorDialogHelper.isBlank(rightText[0])) {
					ArrayList<String> al = new ArrayList<String>();
					if (sigAppearance.isVisibleDigitallySigned())
						al.add(Localizer.getString("DigitallySignedBy") + " " + signerName + "\n");

					String signedBy = buildSignerDetails(sigAppearance);
					
					if (!ErrorDialogHelper.isBlank(signedBy))
						al.add(signedBy + "\n");

					if (sigAppearance.isVisibleDate()) {
						// The date shown is taken at drawing time, separate from the M entry set
						// in the constructor.
						al.add(Localizer.getString("Date") + ": " +  signingDateFormat.format(new Date(System.currentTimeMillis())));
					}
					
					if (al.size() > 0) {
						rightText = new String[al.size()];
						for (int i = 0, len = al.size(); i < len; i++)
							rightText[i] = al.get(i);
					} else
						rightText = null;
				}
			} else
				rightText = null;
			
			// 20 and 8 are only starting sizes; drawText grows or shrinks them to fill its box
			// height.
			if (leftText != null)
				drawText(leftText, pdfStrokeStyle, leftBB, 20);

			if (rightText != null)
				drawText(rightText, pdfStrokeStyle, rightBB, 8);
			
			// A supplied page that is not a PdfStrokeStyle is drawn on but null is returned.
			if (pdfStrokeStyle instanceof PdfStrokeStyle)
				return (PdfStrokeStyle) pdfStrokeStyle;
		}
		return null;
	}
	
	/**
	 * Appends each visible, non-blank subject part as key, value and ", ", then cuts the last two
	 * characters. Example: only CN and country visible gives "cn=X, c= Y". With nothing visible it
	 * returns an empty string, which the caller skips.
	 */
	private String buildSignerDetails(SignatureAppearance signatureAppearance) {
		StringBuffer signedByHolder = new StringBuffer();
		if (signatureAppearance.isVisibleCommonName() && !ErrorDialogHelper.isBlank(commonName))
			signedByHolder.append("cn=" + commonName + ", ");
		if (signatureAppearance.isVisibleOrgUnit() && !ErrorDialogHelper.isBlank(organizationalUnit))
			signedByHolder.append("ou= " + organizationalUnit + ", ");
		if (signatureAppearance.isVisibleOrgName() && !ErrorDialogHelper.isBlank(organizationName))
			signedByHolder.append("o= " + organizationName + ", ");
		if (signatureAppearance.isVisibleLocal() && !ErrorDialogHelper.isBlank(localityName))
			signedByHolder.append("l= " + localityName + ", ");
		if (signatureAppearance.isVisibleState() && !ErrorDialogHelper.isBlank(stateName))
			signedByHolder.append("st= " + stateName + ", ");
		if (signatureAppearance.isVisibleCountry() && !ErrorDialogHelper.isBlank(countryName))
			signedByHolder.append("c= " + countryName + ", ");
		if (signatureAppearance.isVisibleEmail() && ! ErrorDialogHelper.isBlank(emailAddress))
			signedByHolder.append("email= " + emailAddress + ", ");
		if (signedByHolder.length() > 2)
			signedByHolder.delete(signedByHolder.length()-2, signedByHolder.length());
		return signedByHolder.toString();
	}
	
	/**
	 * Raises paint's text size by one until the wrapped text stops fitting the box height or wraps
	 * to nothing, then steps back one. The result reaches the caller only through paint's text
	 * size, since reassigning lines does not change the caller's vector. Empty text ends after one
	 * step, leaving the size unchanged.
	 */
	private void growTextToFit(Vector<String> lines, Paint paint, RectF rect, Typeface f, String text) {
		// grow the font size one pixel at a time until it exceeds the height of the bounding box
		String textFit = "";
		do {
			// increase font size
			paint.setTextSize(paint.getTextSize() + 1);
			lines = wrapText(text, paint, rect, f);
			textFit = "";
			for (String s: lines) {
				textFit = textFit.concat(s + ";");
			}
		} while (!lines.isEmpty() && fitsVertically(lines, paint, rect));
		
		// if font size is up, then scale back by an iteration or just spit out the text
		paint.setTextSize(paint.getTextSize() - 1);
		lines = wrapText(text, paint, rect, f);
		textFit = "";
		for (String s: lines) {
			textFit = textFit.concat(s + ";");
		}
		
		return;
	}
	
	private Vector<String> wrapText(String text, Paint paint, RectF rect, Typeface f) {
		// return each line as a row
		// first, split the text into lines based on carriage returns
		// next, if the text is still bigger than the rectangle, then
		// we split the text into multiple lines by adding the text word by word
		Vector<String> lines = new Vector<String>();
		lines.add(text);
		// \r\n is split first so a CRLF pair counts as one break instead of leaving an empty piece
		// between \r and \n.
		lines = splitByDelimiter("\r\n", lines);
		lines = splitByDelimiter("\r", lines);
		lines = splitByDelimiter("\n", lines);
		Vector<String> textLines = new Vector<String>();
		
		// An empty source line adds no row, so blank lines between paragraphs vanish from the
		// result.
		for (int t = 0; t < lines.size(); t++) {
			String l = lines.get(t);
			AttributedString as = new AttributedString(l);
			as.addAttribute(TextAttribute.FONT, f);
			
			BreakIterator wordAttempt = BreakIterator.getLineInstance();
			wordAttempt.setText(as.getIterator());
			int count = 0;
			char chars1[] = l.toCharArray();
			
			while (count < l.length()) {
				int start = count;
				// breakText returns how many characters from count fit within the box width. When
				// not even one fits, the rest of that line is dropped, which also keeps the loop
				// from spinning.
				count += paint.breakText(chars1, count, chars1.length - count, rect.width(), null);
				if (start == count)
					break;
				
				try {
					// A cut inside a word moves back to the preceding break opportunity unless
					// that would give an empty row; then the over-long word is split where it
					// stopped fitting. Example: "hello world again" with 10 characters fitting
					// cuts at index 10 inside "world", moves back to 6, giving "hello ".
					if (count < l.length() && !wordAttempt.isBoundary(count)) {
						int temp = wordAttempt.preceding(count);
						if (temp > start)
							count = temp;
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
				
				textLines.add(l.substring(start, Math.min(count, l.length())));
			}
		}
		
		return textLines;
	}
	
	/**
	 * True only when every line's width added to rect.left ends strictly before rect.right; an
	 * empty list gives false.
	 */
	private boolean fitsHorizontally(Vector<String> lines, Paint paint, RectF rect) {
		boolean horizontalFit = false;
		for (String s: lines) {
			if (rect.left + paint.measureText(s) < rect.right)
				horizontalFit = true;
			else
				horizontalFit = false;
			if (!horizontalFit)
				break;
		}
		return horizontalFit;
	}
	
	/**
	 * Splits every string at each occurrence of delimiter, keeping the order. Empty pieces between
	 * two delimiters are kept, but a trailing delimiter adds none and an empty string adds
	 * nothing. Example: "a\n\nb\n" gives "a", "", "b". A null vector gives an empty one.
	 */
	protected Vector splitByDelimiter(String delimiter, Vector lines) {
		Vector returnVector = new Vector();
		if (lines != null) {
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.get(i);
				int start = 0;
				
				while (start < line.length()) {
					int index = line.indexOf(delimiter, start);
					if (index == -1) {
						returnVector.add(line.substring(start));
						start = line.length();
					} else {
						returnVector.add(line.substring(start, index));
						start = index + delimiter.length();
					}
				}
			}
		}
		return returnVector;
	}

	/**
	 * Needs writeTo to have run and the file in contents to be complete; signatureOffset is the
	 * position in contents that writeTo's byte counts are relative to.
	 */
	public void finishSignature(long signatureOffset, PDFContent contents) throws PDFException {
		try {
			// compute the offsets of the signed byte ranges
			long contentsSectionOffset = contentsOffset + signatureOffset;
			// Skips the '<', contentsSize*2 hex digits and the '>'. Example: offsets 1000 and 200
			// with contentsSize 1312 put the hex string at 1200 and the next signed byte at 1200 +
			// 2626 = 3826.
			long nonSigSectionOffset = contentsSectionOffset + contentsSize * 2 + 2;
			long byteRangeSectionOffset = byteRangeOffset + signatureOffset;
			
			// write byterange
			StringBuffer brange = new StringBuffer("["); //$NON-NLS-1$
			// ByteRange lists start and length pairs: bytes 0 up to the '<', then from just after
			// the '>' to the end. Continuing the example with a 5000-byte file: "[0 1200 3826 1174
			// ]".
			brange.append("0"); //$NON-NLS-1$
			brange.append(' ');
			brange.append(contentsSectionOffset);
			brange.append(' ');
			brange.append(nonSigSectionOffset);
			brange.append(' ');
			brange.append(contents.length() - nonSigSectionOffset);
			brange.append(" ]"); //$NON-NLS-1$
			
			// pad the ByteRange so it doesn't change size later
			int bytesPadding = byteRangePlaceholder.length() - brange.length();
			for (int spaces = 0; spaces < bytesPadding; spaces++)
				brange.append(' ');
			
			contents.setBytes(brange.toString().getBytes(), byteRangeSectionOffset);
			
			// replay the bytes before and after the contents placeholder through the signer
			Pkcs7Signer signer = new Pkcs7Signer(signingInfo, null, false, keyPassword);
			
			// The signer gets exactly the two spans named in ByteRange, in file order, so the
			// ByteRange text written just before is itself covered by the signature.
			contents.writeContents(signer, 0, contentsSectionOffset);
			contents.writeContents(signer, nonSigSectionOffset, contents.length() - nonSigSectionOffset);

			
			// get the signature, save it hex encoded to contentsOffset+1
			byte[] sig = signer.getSignature();
			
			// Writes two lowercase hex digits per byte. A byte under 16 gets a literal '0' and its
			// value picks the second digit; otherwise the high nibble picks the first and is
			// masked off. Example: 0x0A gives "0a", 0xAB gives "ab".
			byte[] sigout = new byte[sig.length * 2];
			for (int i = 0; i < sig.length; i++) {
				int st = sig[i] & 0xFF;
				if (st < 16)
					sigout[i * 2] = '0';
				else {
					sigout[i * 2] = hexDigits[st >> 4];
					st &= 0x0F;
				}
				sigout[i * 2 + 1] = hexDigits[st];
			}
			
			// The +1 skips the '<'. A signature shorter than the reserved space leaves the
			// remaining "00" pairs as padding inside the hex string.
			contents.setBytes(sigout, contentsSectionOffset + 1);
		} catch (GeneralSecurityException e ) {
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException(e.getMessage());
		}
	}
	
	/**
	 * Contents and ByteRange are kept out of the normal loop and written last as placeholders; the
	 * other entries follow the order the entries table enumerates its keys.
	 */
	@Override
	public void writeTo(com.solvalio.android.pdf.output.CountingOutputStream os, PDFDecryptor aes, int reference, int revision) throws IOException, PDFException {
		os.writeString("<<\n"); //$NON-NLS-1$
		Enumeration nms = entries.keys();
		while (nms.hasMoreElements()) {
			String nm = (String)nms.nextElement();
			if (!"Contents".equalsIgnoreCase(nm) && !"ByteRange".equalsIgnoreCase(nm)) { //$NON-NLS-1$ //$NON-NLS-2$
				PdfObject ob = (PdfObject)entries.get(nm);
				
				PdfName.writeEscaped(os, nm);
				os.write(' ');
				ob.writeTo(os, aes, reference, revision);
				os.writeString("\n"); //$NON-NLS-1$
			}
		}
		
		Pkcs7Signer signer = null;
		try {
			
			// Initialize signer with correct properties
			signer = new Pkcs7Signer(signingInfo, null, false, keyPassword);
			// The length of a signature from a fresh signer sizes the placeholder, never below
			// 1248 bytes, plus 64 bytes of margin. Example: a 1500-byte signature gives 1564,
			// written as 3128 zero digits.
			contentsSize = Math.max(initialContentsSize, signer.getSignature().length) + extraPadding;
			
			// Write content off
			PdfName.writeEscaped(os, "Contents"); //$NON-NLS-1$
			os.write(' ');
			
			// Taken before '<' is written, so the offset points at the bracket itself, as
			// finishSignature expects.
			contentsOffset = os.getByteCount();

			os.write('<');
			for (int i = 0; i< contentsSize; i++) {
				os.write(hexZeroPair);
			}
			os.write('>');
			os.write('\n');
			
			// Write ByteRange offset
			PdfName.writeEscaped(os, "ByteRange"); //$NON-NLS-1$
			// Taken right after the name, with no space written, so the placeholder starts here.
			byteRangeOffset = os.getByteCount();
			os.writeString(byteRangePlaceholder);
			os.writeString("\n>>"); //$NON-NLS-1$
		} catch (GeneralSecurityException e) {
			throw new PDFException("Error writing signature: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			// This signer only sized the placeholder; finishSignature creates its own to sign the
			// file bytes.
			if (signer != null)
				signer.close();
		}
	}
	
	public SignatureDictionary(SigningInformation signingInfo, String keyPassword) {
		this.signingInfo = signingInfo;
		this.keyPassword = keyPassword;
		// dictionary entries
		put("Type", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Filter", new PdfName("Adobe.PPKLite")); //$NON-NLS-1$ //$NON-NLS-2$
		put("SubFilter", new PdfName("adbe.pkcs7.detached")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Each custom property becomes a string entry of the dictionary.
		Hashtable<String, String> customProperties = signingInfo.getCustomProperties();
		if (customProperties != null) {
			for (String k : customProperties.keySet())
				put(k, new PdfString(customProperties.get(k)));
		}
		
		// content filled in when writing
		
		loadCertificateFields();
		
		// add the various signature fields to the PDF dictionary

		put("Name", new PdfString(signerName)); //$NON-NLS-1$
		// M records the construction time, converted by PdfConversions.
		put("M", PdfConversions.toDateString(new Date())); //$NON-NLS-1$
		
		if (!ErrorDialogHelper.isBlank(signingInfo.getLocation())) {
			put("Location", new PdfString(signingInfo.getLocation()));
		}
		
		if (!ErrorDialogHelper.isBlank(signingInfo.getReason())) {
			put("Reason", new PdfString(signingInfo.getReason()));
		}
		
		if (!ErrorDialogHelper.isBlank(signingInfo.getContactInformation())) {
			put("ContactInfo", new PdfString(signingInfo.getContactInformation()));
		}
		
		// Prop_AuthType and Prop_Build describe how the signature was made; the build properties
		// sit in a dictionary nested under Filter, with OS read from the os.name system property.
		put("Prop_AuthType", new PdfName("Password")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfDictionary props = new PdfDictionary();
		props.put("Name", new PdfName("Example.PPK")); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("Date", new PdfString("July 10th, 2007")); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("R", new PdfInteger(1)); //$NON-NLS-1$
		props.put("OS", new PdfString(System.getProperty("os.name"))); //$NON-NLS-1$ //$NON-NLS-2$
		PdfDictionary filter = new PdfDictionary();
		filter.put("Filter", props); //$NON-NLS-1$
		put("Prop_Build", filter); //$NON-NLS-1$
	}
	
	/**
	 * Reads the signer certificate's subject name and keeps the first value of each listed
	 * attribute. If the subject cannot be encoded, the exception is printed and every field stays
	 * null, including signerName used by the constructor and the appearance.
	 */
	private void loadCertificateFields() {
		X509Certificate signingCert = signingInfo.getSignerCertificate();
		try {
			X509Name subjectName = PrincipalUtil.getSubjectX509Principal(signingCert);
			
			Vector name = subjectName.getValues(X509Name.CN);
			if (name.size() > 0)
				commonName = signerName = ErrorDialogHelper.toText(name.get(0));
			
			Vector organizationalUnits = subjectName.getValues(X509Name.OU);
			if(organizationalUnits.size() > 0)
				organizationalUnit = ErrorDialogHelper.toText(organizationalUnits.get(0));
			
			Vector organizationNames = subjectName.getValues(X509Name.O); 
			if(organizationNames.size() > 0)
				organizationName = ErrorDialogHelper.toText(organizationNames.get(0));

			Vector localities = subjectName.getValues(X509Name.L);
			if(localities.size() > 0)
				localityName = ErrorDialogHelper.toText(localities.get(0));
			
			Vector states = subjectName.getValues(X509Name.ST);
			if(states.size() > 0)
				stateName = ErrorDialogHelper.toText(states.get(0));
			
			Vector countries = subjectName.getValues(X509Name.C);
			if(countries.size() > 0)
				countryName = ErrorDialogHelper.toText(countries.get(0));
			
			Vector email_addresses = subjectName.getValues(X509Name.EmailAddress);
			if(email_addresses.size() > 0)
				emailAddress = ErrorDialogHelper.toText(email_addresses.get(0));

		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
	}

	private void drawImage(PDFPage pdfPage, Bitmap bitmap, RectF rect, SignatureAppearance sigAppearance) throws PDFException {
		PDFCanvas canvas = pdfPage.createCanvas();
		int xdest = 0, ydest = 0;
		float width = 0, height = 0;
		
		// maintain aspect ratio - scale to fit the entire image
		if (bitmap.getWidth() >= bitmap.getHeight() && bitmap.getWidth()*1.f/bitmap.getHeight() > rect.width()*1.f/rect.height()) {
			width = rect.width();
			height = (int)(bitmap.getHeight() * rect.width() * 1.0 / bitmap.getWidth());
		} else {
			height = rect.height();
			width = (int)(bitmap.getWidth() * rect.height() * 1.0 / bitmap.getHeight());
		}
		
		ydest = (int)((rect.height()-height)/2 + rect.top);
		// CENTER centres the image, LEFT places it at x 0, and any other position aligns its right
		// edge with the box's right edge.
		xdest = sigAppearance.getImagePosition() == SignatureAppearance.Position.CENTER ? (int)((rect.width()-width)/2 + rect.left) : sigAppearance.getImagePosition() == SignatureAppearance.Position.LEFT ? 0 : (int)(rect.width() - width + rect.left);

		// The y value is passed negated; transparency from 0 to 1 becomes alpha by truncation, so
		// 0.5 gives 127.
		canvas.drawBitmap(bitmap, xdest, -ydest, width, height, new ImageParam(sigAppearance.getImageCompression()), (int)(255*sigAppearance.getImageTransparency()));
	}
	
	/**
	 * Scales the path uniformly by the smaller of the box-to-bounds ratios, then centres it along
	 * the axis with room left over. Example: bounds 200x100 in a 100x100 box give scale 0.5, a
	 * 100x50 result, xoff 0 and yoff 25.
	 */
	private void drawPath(PDFPage pdfPage, PDFPath pdfPath, RectF rect, SignatureAppearance.Position position) throws PDFException {
		RectF bounds = pdfPath.getBounds();
		
		// maintain aspect ratio - scale to fit the entire image
		float scale = Math.min(rect.width() / bounds.width(), rect.height() / bounds.height());
		
		// Apply translation to center the image
		int xoff = rect.width() > bounds.width() * scale  ? (int)((rect.width() - bounds.width() * scale) / 2.0f) : 0;
		int yoff = rect.height() > bounds.height() * scale ? (int)((rect.height() - bounds.height() * scale) / 2.0f) : 0;
		
		// With pre-operations the scale acts on path points first and the translations after, so a
		// point p lands at scale*p + (xoff, displayHeight - yoff).
		Matrix m = new Matrix();
		// Account for negative offset
		m.preTranslate(xoff, -yoff);
		// Flip Y
		m.preTranslate(0, pdfPage.getDisplayHeight());
		// Scale
		m.preScale(scale, scale);
		
		PDFCanvas pdfCanvas = pdfPage.createCanvas();
		// Bring in new coordinate system
		pdfCanvas.concatCanvasMatrix(m);
		
		PDFPaint paint = new PDFPaint();
		paint.setStyle(PDFPaint.Style.STROKE);
		paint.setStrokeColor(Color.BLACK);
		
		pdfCanvas.drawPath(pdfPath, paint);
	}

	/**
	 * Lowers paint's text size one unit at a time until the wrapped text fits the box height. The
	 * chosen size is left in paint, and the lines computed here are discarded.
	 */
	private void shrinkTextToFit(Vector<String> lines, Paint paint, RectF rect, Typeface f, String text) {
		// shrink the font size one pixel at a time until it fits the height of the bounding box
		do {
			// decrease font size
			paint.setTextSize(paint.getTextSize() - 1);
			lines = wrapText(text, paint, rect, f);
		} while (!fitsVertically(lines, paint, rect));
		
		// if font size is down, then scale up by one iteration, then if we spill outside a little, oh well
		paint.setTextSize(paint.getTextSize() + 1);
		wrapText(text, paint, rect, f);
		
		return;
	}
	
	/**
	 * The starting size decides the direction: if the wrapped text already fits the box height the
	 * font grows, otherwise it shrinks. The text is then rewrapped at the final size, and each
	 * line is drawn left-aligned at rect.left.
	 */
	private void drawText(String text[], PDFPage page, RectF rect, float fontSize) throws PDFException {
		PDFFontStandard useFont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, fontSize);
		PDFCanvas ptHTML = page.createCanvas();

		Paint p = new Paint();
		p.setTypeface(useFont.getTypeFace());
		p.setTextSize(fontSize);
		
		StringBuilder bld = new StringBuilder();
		for (int i = 0; i<text.length; i++)
			bld.append(text[i]);
		
		String lstr = bld.toString();
		Vector<String> linesLeft = new Vector<String>();
		
		// now that the line is wrapped we spit it out onto the graphic
		linesLeft = wrapText(lstr, p, rect, useFont.getTypeFace());
		if (fitsVertically(linesLeft, p, rect))
			growTextToFit(linesLeft, p, rect, useFont.getTypeFace(), lstr);
		else
			shrinkTextToFit(linesLeft, p, rect, useFont.getTypeFace(), lstr);
		
		// Final check, recalculate and place text in new bounds
		linesLeft = wrapText(lstr, p, rect, useFont.getTypeFace());
		
		Paint.FontMetrics fm = p.getFontMetrics();
		
		// figure out vertical offset so the text block is centered
		// figure out total height (height * lines.size)
		float yoff = Math.abs(fm.ascent) + Math.abs(fm.descent);
		float totalHeight = yoff * (float) linesLeft.size();
		
		// subtract total height from rect.height()
		float verticalOffset = (rect.height() - totalHeight) / 2.0f + Math.abs(fm.ascent);	// starting y offset
		
		for (String line: linesLeft) {
			ptHTML.drawText(
					line,
					Color.BLACK,
					rect.left,
					rect.top + verticalOffset,
					useFont.deriveFont(p.getTextSize())
				);
			verticalOffset += yoff;
		}
	}
	
	/**
	 * Line height is |ascent| + |descent| at the paint's current size. The stack must end strictly
	 * before rect.bottom when it starts at rect.top, so an empty list fits in any box with
	 * positive height.
	 */
	private boolean fitsVertically(Vector<String> lines, Paint paint, RectF rect) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		
		// the lines fit if their total height stays within the rectangle
		float totalHeight = (Math.abs(fm.ascent) + Math.abs(fm.descent)) * (float) lines.size();
		return (totalHeight + rect.top < rect.bottom);
	}
}
