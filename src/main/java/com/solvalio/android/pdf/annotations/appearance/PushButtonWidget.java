package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetPushButton;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPaint.Style;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.render.GraphicsState;
import com.solvalio.android.pdfViewer.fonts.FontInfo;
import com.solvalio.android.pdfViewer.model.ResourceContext;

public class PushButtonWidget extends ButtonAnnotation implements WidgetPushButton {
	
	/**
	 * Darkening multiplies each channel by this factor and lightening divides by it. For example,
	 * 200 darkens to 140, and 100 lightens to 142.
	 */
	private static final double BUTTON_SHADING = 0.7;
	
	public PushButtonWidget(float height, BaseFormField field) {
		super(height, field);
	}
	
	/*************************************************************************
	 * Sets or removes a value in the MK dictionary.
	 * @param name The key name
	 * @param value The value object
	 *************************************************************************/
	private void setMkEntry(String name, PdfObject value) {
		// Does nothing without a dictionary. MK is created when missing, and a null value removes
		// the key. Errors are printed, not thrown.
		if (dictionary != null) {
			try {
				PdfDictionary mkdict = (PdfDictionary) dictionary.getResolvedIgnoreCase("MK");
				if (mkdict == null) {
					mkdict = new PdfDictionary();
					dictionary.put("MK", mkdict);
				}
				
				if (value != null) 
					mkdict.put(name, value);
				else
					mkdict.remove(name);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*************************************************************************
	 * Regenerates the appearance through the field value update.
	 *************************************************************************/
	private void refreshAppearance() {
		// Regenerates the appearance and fires a document change through fieldValueChanged. Errors
		// are printed so the setters never throw.
		try {
			fieldValueChanged();
		} catch (PDFException ex) {
			ex.printStackTrace();
		}
	}
	
	/*************************************************************************
	 * Buttons are not editable
	 *************************************************************************/
	@Override
	protected boolean isEditableWidget() {
		return false;
	}
	
	@Override
	public void setBackground(int color) {
		super.setBackground(color);
		
		invalidate();
		// The colour is recorded in MK so the saved dictionary carries it, and the appearance is
		// then rebuilt.
		this.setMkEntry("BG", AnnotationUtils.colorToArray(color));
		refreshAppearance();
	}
	
	@Override
	public void setBorderColor(int color) {
		super.setBorderColor(color);
		
		invalidate();
		this.setMkEntry("BC", AnnotationUtils.colorToArray(color));
		refreshAppearance();
	}
	
	@Override
	public void setBorderStyle(char style) {
		super.setBorderStyle(style);
		refreshAppearance();
	}
	
	@Override
	public void setBorderWidth(float width) {
		super.setBorderWidth(width);
		// Border width goes into the W entry of the dictionary, not into MK.
		dictionary.put("W", new PdfNumber(width));
		refreshAppearance();
	}
	
	@Override
	public void setCaption(String caption) {
		super.setCaption(caption);
		
		invalidate();
		this.setMkEntry("CA", new PdfString(caption));
		refreshAppearance();
	}
	
	/*************************************************************************
	 * Compute the x delta that needs to be applied to the
	 * start of a line of text in order for it to appear
	 * horizontally centered.  The horizontal text alignment is not
	 * honored here.
	 * @param str The text to be drawn
	 * @param info The FontInfo describing the font to render the text in
	 * @return The delta that needs to be applied to x.
	 *************************************************************************/
	private float textAlignOffset(String str, FontInfo info, double bounds_width, int alignment) {
		// The alignment argument is not used. For example, a bounds width of 100 with text
		// measuring 60 gives an offset of 20.
		return (float)((bounds_width - info.measureWidth(NumberParser.toStringOrEmpty(str).toCharArray(), new GraphicsState(false))) / 2);
	}

	/***********************************************************************************
	 * Compute the y delta that needs to be applied to the default
	 * y position of a line of text in order for it to appear vertically centered
	 * within the bounds height.  The vertical text alignment is not honored here.
	 * @param s The text to be drawn
	 * @param info The FontInfo describing the font to render the text in
	 * @return The delta that needs to be applied to y
	 **********************************************************************************/
	private float textCenterOffset(String s, FontInfo info, double bounds_height) {
		// Equals half of (height + ascent - descent). For example, a height of 20 with ascent -
		// descent = 10 gives 15; the caller negates it.
		return (float) (((bounds_height + (info.getAscent() - info.getDescent())) / 2));

	}
	

	/*************************************************************************
	 * @param color The original color
	 * @param shading True to darken, false to lighten
	 *************************************************************************/
	private int adjustColor(int color, boolean shading) {
		if (shading) {
			// Darken color
			int r = (int)(BUTTON_SHADING * Color.red(color));
			int g = (int)(BUTTON_SHADING * Color.green(color));
			int b = (int)(BUTTON_SHADING * Color.blue(color));
			if (r < 0) 
				r = 0;
			if (g < 0) 
				g = 0;
			if (b < 0) 
				b = 0;
		
			return Color.rgb(r, g, b);
		} else {
			// Lighten
			
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			if (r == 0 && g == 0 && b == 0) {
				Color.rgb(3, 3, 3);
			}
			// Channels of 1 or 2 are raised to 3 first, so dividing by 0.7 still raises them: 3 /
			// 0.7 truncates to 4, while 1 / 0.7 truncates to 1.
			if (g > 0 && g < 3)
				g = 3;
			if (b > 0 && b < 3)
				b = 3;
			if (r > 0 && r < 3)
				r = 3;
			
			r = (int) (r / BUTTON_SHADING);
			g = (int) (g / BUTTON_SHADING);
			b = (int) (b / BUTTON_SHADING);
			
			// Results are clamped to 255; for example, 200 / 0.7 = 285 becomes 255.
			if (r > 255) 
				r = 255;
			if (g > 255) 
				g = 255;
			if (b > 255) 
				b = 255;
			
			return Color.rgb(r, g, b);
		}
	}
	
	/*************************************************************************
	 * Paint the button caption
	 *************************************************************************/
	private void drawCaption(ContentWriter canvas) {
		// An empty or null caption draws nothing.
		if (getCaption() == null || getCaption().length() == 0)
			return;
		
		double w = getRectangle().width();
		double h = getRectangle().height();

		FontInfo info = getFontInfoCopy();
		
		// Build a transform that will take care of translating the text for rotation.
		Matrix gt = new Matrix();
		// For rotations that are not a multiple of 360, the text box size comes from the rotated
		// corner and the rotation matrix replaces the identity.
		if (getRotationAngle() % 360 != 0) {
			TransformResult transform = NumberParser.buildRectTransform(-getRotationAngle(), getRectangle());
			w = Math.abs(transform.size.x);
			h = Math.abs(transform.size.y);
			gt = transform.matrix;
		}
		
		// Then take care of the translation.
		gt.postTranslate(textAlignOffset(getCaption(), info, w, getHorzTextAlign()), -textCenterOffset(getCaption(), info, h));
		
		// Render the text.
		try {
			canvas.showText(getCaption(), ((BaseFormField)getField()).getDescriptor().getTextColor(), gt, ((BaseFormField)getField()).getDescriptor().getFontName(), info.getSize());
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}
	
	/*************************************************************************
	 * Draw the button border.
	 * @param canvas
	 * @param width
	 * @param height
	 * @param borderWidth
	 * @param lighten True to paint beveled border to make the button appear lighter
	 *************************************************************************/
	private void drawBorder(ContentWriter canvas, double width, double height, double borderWidth, int bgColor, boolean lighten) {
		// Paints two six-point bevel polygons, a light L and a dark L. With width 100, height 40
		// and border 2, light is (2,39),(2,2),(98,2),(96,4),(4,4),(4,37) and dark is
		// (2,39),(98,39),(98,2),(96,4),(96,37),(4,37).
		int[] xl = new int[6];
		int[] yl = new int[6];
		
		int[] xd = new int[6];
		int[] yd = new int[6];

		int iwidth = (int)borderWidth;
		int iborder = iwidth * 2;

		int biwd = (int)(width - 2*borderWidth);
		int pwid = (int)(width - borderWidth);
		
		double bw = borderWidth / 2;
		int sadj = (int)(height - borderWidth + bw);
		int eadj = (int)(height - 2*borderWidth + bw);
		int biht = (int)(2* borderWidth);

		xl[0] = iwidth;   yl[0] = sadj;
		xl[1] = iwidth;   yl[1] = iwidth;
		xl[2] = pwid;    yl[2] = iwidth;
		xl[3] = biwd;    yl[3] = biht;
		xl[4] = iborder; yl[4] = biht;
		xl[5] = iborder; yl[5] = eadj;

		xd[0] = iwidth;   yd[0] = sadj;
		xd[1] = pwid;    yd[1] = sadj;
		xd[2] = pwid;    yd[2] = iwidth;
		xd[3] = biwd;    yd[3] = biht;
		xd[4] = biwd;    yd[4] = eadj;
		xd[5] = iborder; yd[5] = eadj;
		
		// Beveled buttons use white and a darkened background. Inset buttons use gray and a
		// lightened gray: GRAY's 136 becomes 194.
		int lightColor = lighten? Color.WHITE : Color.GRAY;
		int darkColor = lighten? adjustColor(bgColor, true) : adjustColor(Color.GRAY, false);

		PDFPaint cs = new PDFPaint();
		cs.setFillColor(lightColor);
		cs.setStyle(Style.FILL);
		this.drawPolygon(canvas, cs,xl, yl);
		
		cs.setFillColor(darkColor);
		this.drawPolygon(canvas, cs, xd, yd);
	}
	
	/*************************************************************************
	 * @param canvas
	 * @param cs
	 * @param xp
	 * @param yp
	 *************************************************************************/
	private void drawPolygon(ContentWriter canvas, PDFPaint cs, int[] xp, int[] yp) {
		// Both arrays must have the same non-zero length. The path is closed back to the first
		// point before filling.
		canvas.moveTo(xp[0], yp[0]);
		
		for (int i = 1; i < xp.length; i++)
			canvas.lineTo(xp[i], yp[i]);
		
		canvas.lineTo(xp[0], yp[0]);
		canvas.paintShape(cs);
	}
	
	@Override
	protected void render(ContentWriter parentWriter, PdfStrokeStyle style)
			throws PDFException {
		
		// Builds a new appearance stream sized to the rectangle: background unless transparent, a
		// bevel for 'B' or 'I' styles, then the border and caption.
		PdfDictionary baseResources = ((BaseFormField) getField()).getForm().getResourceDict();
		
		PdfStrokeStyle formStyle = new PdfStrokeStyle(((BaseFormField) getField()).getForm().getDocument(), null, new RectF(0, 0, getRectangle().width(), getRectangle().height()));
		
		ContentWriter canvas =  formStyle.createWriter();
		if (getBackground() != Color.TRANSPARENT) {
			PDFPaint cs = new PDFPaint();
			cs.setFillColor(getBackground());
			cs.setStyle(Style.FILL);
			
			canvas.fillRect(cs, 0, 0, getRectangle().width(), getRectangle().height());
		}
		
		if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
			this.drawBorder(canvas, getRectangle().width(), getRectangle().height(), getBorderWidth(), getBackground(), getBorderStyle() == 'B');
		}
		
		this.drawBorderColor(canvas, getBorderColor());
		this.drawCaption(canvas);
		
		PdfObject resources = null;
		if (baseResources != null) {
			// The form's default resources are used through copy(). Otherwise a single Type1
			// WinAnsi font is registered under the descriptor's font name.
			resources = baseResources.copy();
		} else {
			PdfDictionary fontDict = new PdfDictionary();
			fontDict.put("Type", new PdfName("Font"));
			fontDict.put("Subtype", new PdfName("Type1"));
			fontDict.put("Name", new PdfName(((BaseFormField) getField()).getDescriptor().getFontName()));
			fontDict.put("BaseFont", new PdfName(getFontInfoCopy().getBaseFontName()));
			fontDict.put("Encoding", new PdfName("WinAnsiEncoding"));
			PdfDictionary selectorDict = new PdfDictionary();
			selectorDict.putReference(((BaseFormField) getField()).getDescriptor().getFontName(), fontDict);
			
			PdfDictionary resourcesDict = new PdfDictionary();
			resourcesDict.put("Font", selectorDict);
			resources = resourcesDict;
		}
		
		canvas.put("Resources", resources);
		
		// Prepare the appearance
		PdfDictionary officialResources = new PdfDictionary();
		// AP is replaced by a dictionary holding only N, which drops any other appearance entries.
		getDictionary().put("AP", officialResources);
		
		officialResources.putReference("N", canvas);
		
		drawingAppearance = AnnotationUtils.buildAppearance(officialResources, new ResourceContext(), pageResources, getRectangle());
		// The drawing picture is cleared once drawingAppearance has been rebuilt from the new stream.
		drawingPicture = null;
		
		
	}


	@Override
	public void fieldValueChanged() throws PDFException {
		super.fieldValueChanged();
		fireDocumentChanged();
	}


}
