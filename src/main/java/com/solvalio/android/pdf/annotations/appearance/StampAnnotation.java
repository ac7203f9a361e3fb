package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.RubberStamp;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class StampAnnotation extends ContentAnnotation implements RubberStamp {

	/**
	 * Constant text for the "Approved" stamp type.
	 */
	public static final String APPROVED_TEXT = "Approved";
	/**
	 * Constant text for the "As is" stamp type.
	 */
	public static final String AS_IS_TEXT = "As is";
	/**
	 * Constant text for the "Sold" stamp type.
	 */
	public static final String SOLD_TEXT = "SOLD";
	/**
	 * Constant text for the "Experimental" stamp type.
	 */
	public static final String EXPERIMENTAL_TEXT = "EXPERIMENTAL";
	/**
	 * Constant text for the "Expired" stamp type.
	 */
	public static final String EXPIRED_TEXT = "EXPIRED";
	/**
	 * Constant text for the "Top Secret" stamp type.
	 */
	public static final String TOP_SECRET_TEXT = "TOP SECRET";
	/**
	 * Constant text for the "For Comment" stamp type.
	 */
	public static final String FOR_COMMENT_TEXT = "FOR COMMENT";
	/**
	 * Constant text for the "Confidential" stamp type.
	 */
	public static final String CONFIDENTIAL_TEXT = "CONFIDENTIAL";
	/**
	 * Constant text for the "Final" stamp type.
	 */
	public static final String FINAL_TEXT = "FINAL";
	/**
	 * Constant text for the "Not Approved" stamp type.
	 */
	public static final String NOT_APPROVED_TEXT = "NOT APPROVED";
	/**
	 * Constant text for the "Not For Public Release" stamp type.
	 */
	public static final String NOT_FOR_PUBLIC_RELEASE_TEXT = "NOT FOR PUBLIC RELEASE";
	/**
	 * Constant text for the "For Public Release" stamp type.
	 */
	public static final String FOR_PUBLIC_RELEASE_TEXT = "FOR PUBLIC RELEASE";
	/**
	 * Constant text for the "Draft" stamp type.
	 */
	public static final String DRAFT_TEXT = "DRAFT";
	/**
	 * Constant text for the "Departmental" stamp type.
	 */
	public static final String DEPARTMENTAL_TEXT = "DEPARTMENTAL";
	/**
	 * Constant text for the "SB Approved" stamp type.
	 */
	public static final String SB_APPROVED = "SBApproved";
	/**
	 * Constant text for the "SB As is" stamp type.
	 */
	public static final String SB_AS_IS = "SBAsIs";
	/**
	 * Constant text for the "SB Sold" stamp type.
	 */
	public static final String SB_SOLD = "SBSold";
	/**
	 * Constant text for the "SB Experimental" stamp type.
	 */
	public static final String SB_EXPERIMENTAL = "SBExperimental";
	/**
	 * Constant text for the "SB Expired" stamp type.
	 */
	public static final String SB_EXPIRED = "SBExpired";
	/**
	 * Constant text for the "SB Top Secret" stamp type.
	 */
	public static final String SB_TOP_SECRET = "SBTopSecret";
	/**
	 * Constant text for the "SB For Comment" stamp type.
	 */
	public static final String SB_FOR_COMMENT = "SBForComment";
	/**
	 * Constant text for the "SB Confidential" stamp type.
	 */
	public static final String SB_CONFIDENTIAL = "SBConfidential";
	/**
	 * Constant text for the "SB Final" stamp type.
	 */
	public static final String SB_FINAL = "SBFinal";
	/**
	 * Constant text for the "SB Not Approved" stamp type.
	 */
	public static final String SB_NOT_APPROVED = "SBNotApproved";
	/**
	 * Constant text for the "SB Not For Public Release" stamp type.
	 */
	public static final String SB_NOT_FOR_PUBLIC_RELEASE = "SBNotForPublicRelease";
	/**
	 * Constant text for the "SB For Public Release" stamp type.
	 */
	public static final String SB_FOR_PUBLIC_RELEASE = "SBForPublicRelease";
	/**
	 * Constant text for the "SB Draft" stamp type.
	 */
	public static final String SB_DRAFT = "SBDraft";
	/**
	 * Constant text for the "SB Departmental" stamp type.
	 */
	public static final String SB_DEPARTMENTAL = "SBDepartmental";
	
	private static final String ENCODING_KEY = "ENCODING";
	private static final String VALUE_KEY = "VAL";
	private static final String NAME_KEY = "NAME";
	private static final String MODE_KEY = "MODE";
	private static final String RAW_MODE = "RAW";
	private static final String HEX_ENCODING = "HEX";
	private static final String ASCII_ENCODING = "ASCII";
	private static final String FILTERED_MODE = "FILTERED";
	private static final String DATA_ELEMENT = "DATA";
	private static final String STRING_TYPE = "STRING";
	private static final String INT_TYPE = "INT";
	private static final String DICT_TYPE = "DICT";
	private static final String ARRAY_TYPE = "ARRAY";
	private static final String BOOL_TYPE = "BOOL";
	private static final String FIXED_TYPE = "FIXED";
	private static final String STREAM_TYPE = "STREAM";
	private static final Typeface DEFAULT_TYPEFACE = Typeface.create("Arial", Typeface.BOLD_ITALIC);
	private static final int GREEN_TRANSLUCENT = Color.argb(128, 64, 174, 73);
	private static final int RED_COLOR = Color.argb(255, 239, 63, 35);
	private static final int BLUE_COLOR = Color.argb(255, 0, 114, 188);
	private static final int GRAY_COLOR = Color.argb(255, 217, 217, 217);

	private static final int AS_IS_COLOR = RED_COLOR;
	private static final int CONFIDENTIAL_COLOR = AS_IS_COLOR;
	private static final int APPROVED_COLOR = GREEN_TRANSLUCENT;
	private static final int DEPARTMENTAL_COLOR = BLUE_COLOR;
	private static final int DRAFT_COLOR = CONFIDENTIAL_COLOR;
	private static final int EXPERIMENTAL_COLOR = DEPARTMENTAL_COLOR;
	private static final int EXPIRED_COLOR = DRAFT_COLOR;
	private static final int FINAL_COLOR = EXPIRED_COLOR;
	private static final int FOR_COMMENT_COLOR = APPROVED_COLOR;
	private static final int FOR_PUBLIC_RELEASE_COLOR = FOR_COMMENT_COLOR;
	private static final int NOT_APPROVED_COLOR = FINAL_COLOR;
	private static final int NOT_FOR_PUBLIC_RELEASE_COLOR = NOT_APPROVED_COLOR;
	private static final int SOLD_COLOR = EXPERIMENTAL_COLOR;
	private static final int TOP_SECRET_COLOR = NOT_FOR_PUBLIC_RELEASE_COLOR;

	/**
	 * stamp text, to be stamped
	 */
	private String stampText;
	/**
	 * height of the stamp
	 */
	private int stampHeight = 60;
	/**
	 * horizontal padding around the text
	 */
	private int padding = 15;

	private float scale = 1;

	/**
	 * Font to draw the stamp
	 */
	private Typeface typeface = DEFAULT_TYPEFACE;
	/**
	 * size of text
	 */
	private float textSize = 32;
	/**
	 * rotation of the stamp in degrees.
	 */
	private int rotation;

	/**
	 * name of the stamp
	 */
	private String stampName;
	
	
	private FormXObject appearance;
	/**
	 * for image icon stamp
	 */
	private Bitmap bitmap;
	private String imagePath;
	private String imageEntry;
	private String contents2;

	
	/**
	 * Create a new StampAnnotation.
	 * @param scale value passed on to the base annotation
	 */
	public StampAnnotation(float scale) {
		super(scale);
		setColor(Color.RED);
		setPrintable(true);
	}

	/**
	 * Maps one node of the appearance tree to an empty PDF object of the matching type. Unknown
	 * tags are logged and give null. The tag check is case-insensitive except for STRING, which
	 * must match exactly.
	 */
	private static PdfObject createPdfObject (DebugNode oNode) {

		if (DICT_TYPE.equalsIgnoreCase(oNode.getTag())) {
			return new PdfDictionary();
		} else if (STREAM_TYPE.equalsIgnoreCase(oNode.getTag())) {
			return new PDFStream();
		} else if (ARRAY_TYPE.equalsIgnoreCase(oNode.getTag())) {
			return new PdfArray();
		} else if (NAME_KEY.equalsIgnoreCase(oNode.getTag())) {
			return new PdfName (oNode.getAttr(VALUE_KEY));
		} else if (INT_TYPE.equalsIgnoreCase(oNode.getTag())) {
			return new PdfInteger(oNode.getIntAttr(VALUE_KEY));
		} else if (FIXED_TYPE.equalsIgnoreCase(oNode.getTag())) {
			return new PdfNumber(oNode.getFloatAttr(VALUE_KEY));
		} else if (BOOL_TYPE.equalsIgnoreCase(oNode.getTag())) {
			return new PdfBoolean(oNode.getBoolAttr(VALUE_KEY, "true", "false", true));
		} else if (STRING_TYPE.equals(oNode.getTag())) {
			// Unlike the other value types, a string takes its value from the NAME attribute, not
			// VAL.
			return new PdfString(oNode.getAttr(NAME_KEY));
		} else {
			DebugFlags.log("No PDFObject for XFDF element " + oNode.getTag());
		}
		
		return null;
	}

	/**
	 * Create a stamp annotation from an image
	 * @param bitmap Bitmap object contains stamp image
	 */
	public StampAnnotation(Bitmap bitmap) {
		// Passing 0 as the scale sets up a stamp that is drawn from the bitmap alone.
		this(0);
		this.bitmap = bitmap;
	}
	
	@Override
	protected void onPrepare() {
	}
	
	/**
	 * Draws a text stamp into the current bounds: a gray shadow, the colored text, then a rounded
	 * border. Changing padding, stampHeight or textSize changes the proportions but not the final
	 * size, because the drawing is scaled to fit the bounds.
	 */
	private void drawStampText (Canvas canvas, String text, int color) {
		float width = rectangle.width();
		float height = rectangle.height();
		
		// Empty or negative bounds would make the scale factors below zero or not finite, so
		// nothing is drawn.
		if (!(width > 0 && height > 0)) 
			return;

		// Get the gray color
		int alpha = Color.alpha(color);
		int red = Color.red(GRAY_COLOR);
		int grn = Color.green(GRAY_COLOR);
		int blu = Color.blue(GRAY_COLOR);
		int jceColor = Color.argb(alpha, red, grn, blu);

		// The matrix is saved here and restored at the end, so the rotate and scale steps never
		// leak into the caller's canvas state.
		Matrix mtLast = canvas.getMatrix();
		
		if (rotation != 0) {
			// With a rotation, the box is measured in rotated axes, and the matrix is concatenated
			// so that later drawing happens in that rotated frame.
			TransformResult rbInfo = NumberParser.rotatedBounds(-rotation, width, height);
			width = Math.abs(rbInfo.size.x);
			height = Math.abs(rbInfo.size.y);
			canvas.concat(rbInfo.matrix);
		}
		
		Paint p = PaintFactory.createPaint(4);
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		p.setTextSize(textSize);
		
		int textWidth = (int) p.measureText(text) + (padding * 2);
		
		// The stamp is laid out in a fixed design space of textWidth by stampHeight units and then
		// scaled to fill the bounds. For example, text measuring 170 with padding 15 gives
		// textWidth 200; bounds of 100 by 30 then scale by 0.5 on both axes.
		canvas.scale(width/textWidth, height/stampHeight);
		
		p.setColor(jceColor);
		float textX = padding;
		// Baseline sits at 11/15 of the stamp height, so with the default height of 60 the text is
		// drawn at y = 44.
		float textY = (int) (stampHeight * 11.0f / 15.0f);
		// The first pass draws the same text in gray, offset 3 units right and 1 down, as a drop
		// shadow under the colored text drawn next. The shadow takes its alpha from the stamp
		// color, so a translucent stamp gets a translucent shadow.
		canvas.drawText(text, textX + 3, textY + 1, p);

		p.setColor(color);
		canvas.drawText(text, textX, textY, p);

		// The border is inset by 2 units on each side so the stroke stays inside the design box.
		// It uses the same paint and color as the text.
		RectF rcFill = new RectF(2, 2, textWidth - 2, stampHeight - 2);
		canvas.drawRoundRect(rcFill, 25, 25, p);
		
		// Restoring the saved matrix must stay the last step. Any drawing added after it would be
		// in page space rather than stamp space.
		canvas.setMatrix(mtLast);
	}
	
	/**
	 * Map the stamp name to the stamp text and color. Unknown names keep their text and use red.
	 */
	private void applyStampName (boolean bAdjustRect) {
		String text;
		int color;
		String docName = getStampName();
		
		if (NumberParser.matchesName(docName, APPROVED_TEXT) || NumberParser.matchesName(docName, SB_APPROVED)) {
			text = APPROVED_TEXT;
			color = APPROVED_COLOR;
		} else if (NumberParser.matchesName(docName, "AsIs") || NumberParser.matchesName(docName, SB_AS_IS)) {
			text = AS_IS_TEXT;
			color = AS_IS_COLOR;
		} else if (NumberParser.matchesName(docName, "Confidential") || NumberParser.matchesName(docName, SB_CONFIDENTIAL)) {
			text = CONFIDENTIAL_TEXT;
			color = CONFIDENTIAL_COLOR;
		} else if (NumberParser.matchesName(docName, "Departmental") || NumberParser.matchesName(docName, SB_DEPARTMENTAL)) {
			text = DEPARTMENTAL_TEXT;
			color = DEPARTMENTAL_COLOR;
		} else if (NumberParser.matchesName(docName, "Draft") || NumberParser.matchesName(docName, SB_DRAFT)) {
			text = DRAFT_TEXT;
			color = DRAFT_COLOR;
		} else if (NumberParser.matchesName(docName, "Experimental") || NumberParser.matchesName(docName, SB_EXPERIMENTAL)) {
			text = EXPERIMENTAL_TEXT;
			color = EXPERIMENTAL_COLOR;
		} else if (NumberParser.matchesName(docName, "Expired") || NumberParser.matchesName(docName, SB_EXPIRED)) {
			text = EXPIRED_TEXT;
			color = EXPIRED_COLOR;
		} else if (NumberParser.matchesName(docName, "Final") || NumberParser.matchesName(docName, SB_FINAL)) {
			text = FINAL_TEXT;
			color = FINAL_COLOR;
		} else if (NumberParser.matchesName(docName, "ForComment") || NumberParser.matchesName(docName, SB_FOR_COMMENT)) {
			text = FOR_COMMENT_TEXT;
			color = FOR_COMMENT_COLOR;
		} else if (NumberParser.matchesName(docName, "ForPublicRelease") || NumberParser.matchesName(docName, SB_FOR_PUBLIC_RELEASE)) {
			text = FOR_PUBLIC_RELEASE_TEXT;
			color = FOR_PUBLIC_RELEASE_COLOR;
		} else if (NumberParser.matchesName(docName, "NotApproved") || NumberParser.matchesName(docName, SB_NOT_APPROVED)) {
			text = NOT_APPROVED_TEXT;
			color = NOT_APPROVED_COLOR;
		} else if (NumberParser.matchesName(docName, "NotForPublicRelease") || NumberParser.matchesName(docName, SB_NOT_FOR_PUBLIC_RELEASE)) {
			text = NOT_FOR_PUBLIC_RELEASE_TEXT;
			color = NOT_FOR_PUBLIC_RELEASE_COLOR;
		} else if (NumberParser.matchesName(docName, "Sold") || NumberParser.matchesName(docName, SB_SOLD)) {
			text = SOLD_TEXT;
			color = SOLD_COLOR;
		} else if (NumberParser.matchesName(docName, "TopSecret") || NumberParser.matchesName(docName, SB_TOP_SECRET)) {
			text = TOP_SECRET_TEXT;
			color = TOP_SECRET_COLOR;
		} else {
			// Names that match no known stamp are drawn with the name itself as their text.
			text = docName;
			color = RED_COLOR;
		}
		
		setText(text, color, bAdjustRect);
	}

	public String getStampText () {
		return stampText;
	}
	
	/**
	 * Only the AP entry is exported, as the node XML of the dictionary encoded in Base64. Without
	 * an annotation dictionary or an AP entry, the element is empty.
	 */
	@Override
	protected DebugNode toProperties() throws PDFException {
		DebugNode root = new DebugNode("stamp");
		if (dictionary != null) {
			PdfObject apDict = dictionary.getResolvedIgnoreCase("AP");
			if (apDict != null) {
				String sDebug = apDict.debugNode("AP").toString();
				// getBytes uses the platform default charset, and so does the matching String
				// construction on import.
				String sEncodedAppearance = Base64.encodeToString(sDebug.getBytes(), Base64.DEFAULT);
				DebugNode appearance = new DebugNode("appearance");
				appearance.setText(sEncodedAppearance);
				root.addChild(appearance);
			}
		}
		
		return root;
	}
	
	/**
	 * The Name entry is set from the icon attribute whenever that attribute is present. The
	 * appearance child carries the AP dictionary as Base64-encoded XML, the inverse of
	 * toProperties.
	 */
	protected static void importXfdfAnnot (DebugNode iconElem, PdfDictionary pdfAnnot) throws PDFException {
		pdfAnnot.put("Subtype", new PdfName("Stamp"));
		String name = iconElem.getAttr("icon");
		if (name != null) {
			pdfAnnot.put("Name", new PdfName(name));
		}
		
		DebugNode child = iconElem.getChild("appearance");
		if (child != null && child.getText() != null) {
			try {
				byte [] xml = Base64.decode(child.getText(), Base64.DEFAULT);
				String sXml = new String(xml);

				DebugNode apNode = new DebugNode();
				apNode.parse(sXml);
				
				importXfdfElement(apNode, pdfAnnot);
				
			} catch (Exception e) {
				// Any failure while decoding or parsing is wrapped, so callers only ever see
				// PDFException.
				throw new PDFException("Exception in AnnotUtil.createAnnot parsing stamp appearance dictionary", e);
			}

		}
	}
	
	/**
	 * Rebuilds a PDF object tree from the node tree, recursively. A dictionary parent needs a
	 * non-empty KEY attribute to attach a child; without one the child is built but never
	 * attached. A null object from an unknown tag is also not attached to a dictionary.
	 */
	private static void importXfdfElement (DebugNode oNode, PdfContainer oParent) throws PDFException {
		if (NumberParser.isNullOrEmpty(oNode.getTag()))
			return;
		
		PdfObject oObject = createPdfObject(oNode);
		String key = oNode.getAttr("KEY");
		
		
		if (oObject instanceof PdfContainer) {
			if (oObject instanceof PDFStream) {
				// Streams are attached as indirect references, while all other containers are
				// embedded directly.
				if (oParent instanceof PdfDictionary && !NumberParser.isNullOrEmpty(key)) {
					((PdfDictionary)oParent).putReference(key, oObject);
				} else if (oParent instanceof PdfArray) {
					((PdfArray)oParent).addIndirect(oObject);
				}
			} else {
				if (oParent instanceof PdfDictionary && !NumberParser.isNullOrEmpty(key)) {
					((PdfDictionary)oParent).put(key, oObject);
				} else if (oParent instanceof PdfArray) {
					((PdfArray)oParent).add(oObject);
				}
			}
			
			Vector children = oNode.getChildren();
			for (int i = 0; i < children.size(); i++) {
				DebugNode child = (DebugNode) children.get(i);
				// DATA children fill the stream body. This cast assumes DATA appears only under a
				// STREAM node; under a dictionary or array it throws ClassCastException.
				if (!DATA_ELEMENT.equalsIgnoreCase(child.getTag())) {
					importXfdfElement(child, (PdfContainer) oObject);
				} else {
					importXfdfData ((PDFStream)oObject, child);
				}
			}

		} else {
			if (oParent instanceof PdfArray) {
				((PdfArray)oParent).add(oObject);
			} else if (oParent instanceof PdfDictionary && !NumberParser.isNullOrEmpty(key)) {
				((PdfDictionary)oParent).put(key, oObject);
			}
		}

	}
	
	/**
	 * Only two combinations are accepted: raw bytes written as hex, or already-filtered bytes
	 * written as ASCII. Any other combination is logged and leaves the stream empty.
	 */
	private static void importXfdfData (PDFStream oStream, DebugNode dataNode) throws PDFException {
		if (dataNode.getText() == null)
			return;

		String sMode = dataNode.getAttr(MODE_KEY);
		String sEncoding = dataNode.getAttr(ENCODING_KEY);

		if (RAW_MODE.equals(sMode) && HEX_ENCODING.equals(sEncoding)) {
			oStream.setData(hexToBytes(dataNode.getText()));
		} else if (FILTERED_MODE.equals(sMode) && ASCII_ENCODING.equals(sEncoding)) {
			oStream.setFilteredData(dataNode.getText().getBytes());
		} else {
			DebugFlags.log("XFDF import DATA element mode=" + sMode + ", encoding=" + sEncoding + " not supported");
		}
	}
	
	/**
	 * Decode a hex string, ignoring line breaks.
	 */
	private static byte[] hexToBytes(String s) {

		// Line breaks are removed first, so wrapped hex text still pairs its digits correctly. For
		// example, "0A\r\nFF" decodes to two bytes.
		s = s.replaceAll("\r", "");
		s = s.replaceAll("\n", "");

		int len = s.length();
		// An odd length makes the last pair read past the end and throw. A non-hex character gives
		// digit -1 and corrupts that byte without any error.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Create the stamp annotation with stamp text and specified text color with default font Arial Bold Italic.
	 * @param text String stamp text used
	 * @param textColor text color
	 */
	public StampAnnotation(String text, int textColor) {
		this(0);
		setText(text, textColor, true);
	}
	
	public StampAnnotation(String path, File dir, Bitmap bitmap) throws IOException {
		this(0);
		// When the path resolves to an entry, both the path and the entry name are kept. Otherwise
		// the raw path is used and the entry stays null.
		String [] entryInfo = ErrorDialogHelper.resolveImagePath(path, dir);
		if (entryInfo[0] != null) {
			imagePath = entryInfo[0];
			imageEntry = entryInfo[1];
		} else {
			imagePath = path;
		}
		
		this.bitmap = bitmap;
	}
	
	@Override
	public void drawAppearance(ObjectHolder pdfAnnotation) {
		if (pdfAnnotation == null)
			return;
		
		Object oAppearance = pdfAnnotation.getTertiary();
		if (oAppearance instanceof FormXObject) {
			appearance = (FormXObject) oAppearance;
		}
	}
	
	@Override
	public void draw(Canvas canvas, boolean printing) {

		// A bitmap takes precedence over both the stored appearance and the stamp text. Without a
		// bitmap, the appearance is drawn first and the text is painted over it.
		if (isInvisible()) {
			return;
		} else if (bitmap == null) {

			if (appearance != null) {
				try {
					appearance.renderScaled(canvas, getRectangle());
				} catch (PDFException e) {
					ErrorDialogHelper.showError(e);
				}
			}
			
			if (stampText != null) {
				drawStampText(canvas, stampText, getColor());
			}
		} else {
			Matrix matrix = new Matrix();
			// The bitmap is stretched to fill the rectangle on both axes without keeping its
			// aspect ratio. The matrix has no translation, so the bitmap starts at the canvas
			// origin.
			matrix.preScale(getRectangle().width() / bitmap.getWidth(), getRectangle().height() / bitmap.getHeight());
			
			canvas.drawBitmap(bitmap, matrix, null);

		}
	}
	
	@Override
	public PdfDictionary fireAppearanceEvent (PDFDocument doc, boolean forPrinting) {
		PdfDictionary annotDict = super.fireAppearanceEvent(doc, forPrinting);
		
		if (annotDict != null) {
			try {
				// The appearance is rebuilt after the base class writes the dictionary, so later
				// draw calls use it. A failure here is ignored, and the previous appearance stays
				// in place.
				ObjectHolder apHolder = AnnotationUtils.buildAppearance (annotDict, new ResourceContext(doc.getLayerManager()), null, getRectangle());
				this.appearance = (FormXObject) apHolder.getTertiary();
			} catch (PDFException pe) {
			}
		}
		return annotDict;
	}
	
	@Override
	protected void parseDictionary(PdfDictionary props, ResourceContext resources, PageResources results, Destinations destinations, float scale) throws PDFException {
		// The cast assumes Name is a PDF name object; any other type throws ClassCastException.
		if (props.getResolvedIgnoreCase("Name") != null){
			stampName = ((PdfName) props.getResolvedIgnoreCase("Name")).getName();
		}
		// A stamp without an appearance stream is drawn as the standard stamp its name stands for.
		if (stampName != null && props.getResolvedIgnoreCase("AP") == null)
			applyStampName(false);
		
		// The rotation is read before the base parsing runs, so it is already set when the base
		// class processes the rest of the dictionary.
		rotation = NumberParser.toInt(props.getResolvedIgnoreCase("Rotate"));
		super.parseDictionary(props, resources, results, destinations, scale);
	}
      
      public void setScale(float val) {
    	  scale = val;
      }
      
      public float getScale() {
    	  return scale;
      }

	@Override
	public void render (ContentWriter pageWriter, PdfStrokeStyle imageRenderer) throws PDFException {
		// A file path takes precedence over an in-memory bitmap. With neither one, nothing is
		// written.
		if (this.imagePath == null && this.bitmap != null) {
			imageRenderer.drawBitmap(bitmap, pageWriter, (int) this.getRectangle().width(), (int) this.getRectangle().height()); 
		} else if (this.imagePath != null) {
			imageRenderer.drawImage(this.imagePath, this.imageEntry, pageWriter, (int) this.getRectangle().width(), (int) this.getRectangle().height()); 
			
		}
	}
	
	/**
	 * Set the stamp text and color, optionally resizing the stamp to fit the text.
	 * 
	 * @param text String stamp text used
	 * @param textColor text color
	 * @param bAdjustRect true to recalculate the bounds from the text
	 */
	private void setText(String text, int textColor, boolean bAdjustRect ) {
		this.stampText = text;
		setColor(textColor);
		
		if (bAdjustRect) {
			Paint p = new Paint();
			p.setTypeface(typeface);
			p.setTextSize(textSize);
			
			/*
			 * Coarsely calculate the bounds of the annotation rectangle based on width of text and height of the text. 
			 */
			setBounds(0, 0, (int)(p.measureText(text)*1.2), stampHeight);
		}
	}
	
	public void reset () {
		
	}

	@Override
	public String getContents() {
		return contents2;
	}

	@Override
	public Picture getDrawingPicture() {
		return null;
	}

	/**
	 * Get the rotation in degrees for this stamp.  The default value will be 0 degrees. 
	 * @return the rotation in degrees
	 */
	@Override
	public int getRotation() {
		return rotation;
	}

	/**
	 * Get the stamp name.
	 * This corresponds to the "Name" attribute in the stamp's PDF annotation dictionary.
	 * @return The name of the stamp.
	 */
	@Override
	public String getStampName() {
		return stampName;
	}

	/**
	 * Get the subtype name of this annotation.
	 * @return The subtype name of this annotation.
	 */
	@Override
	public String getSubtype(){
		return "Stamp";
	}
	
	public boolean isImageStamp () {
		return imagePath != null;
	}

	/**
	 * Keeps the field and the dictionary in step. A null value removes Contents rather than
	 * writing an empty string.
	 */
	@Override
	public void setContents(String contents) {
		this.contents2 = contents;
		if ( dictionary != null ) {
			if (contents!=null) {
				dictionary.put("Contents", new PdfString(contents));
			} else {
				dictionary.removeIgnoreCase("Contents");
			}
		}
	}


	@Override
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}


	/**
	 * Same rule as setContents: null removes the Name entry. Changing the name does not change the
	 * stamp text; only applyStampName does that.
	 */
	@Override
	public void setStampName(String stampName) {
		this.stampName = stampName;
		if (dictionary != null) {
			if (stampName != null) {
				dictionary.put("Name", new PdfName(stampName));
			} else {
				dictionary.removeIgnoreCase("Name");
			}
		}
	}

	@Override
	public String getDisplayName() {
		return "Rubber Stamp";
	}
	
	@Override
	public void copyTo(BaseAnnotation dest) {
		// The cast assumes the destination is also a StampAnnotation.
		super.copyTo(dest);
		((StampAnnotation) dest).setScale(getScale());
	}

}
