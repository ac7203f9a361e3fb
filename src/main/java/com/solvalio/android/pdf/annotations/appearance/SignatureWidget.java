/*
 * Draws signature form widgets on an Android Canvas instead of generating PDF content. A widget
 * whose field has no validator shows a flag-shaped "Sign Here" tag. A widget with a validator
 * shows its form appearance (when one is supplied) plus a check mark, a cross or a question mark
 * taken from the field's SignatureValidity. recordAppearance captures one of these overlays into
 * drawingPicture, which draw then replays. Both cached pictures are dropped when the widget is
 * attached to a page, because the page rotation shapes how they are drawn.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.output.TransformResult;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfViewer.model.FormXObject;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Hashtable;

public class SignatureWidget extends Annotation2 implements WidgetSignature {

	/**
	 * This picture is held per widget, so each widget without a validator records its own "Sign Here"
	 * tag with its own page rotation and rectangle.
	 */
	private Picture cachedPicture = null;
	private static final Typeface boldFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	private static Typeface plainFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	private static int borderColor2 = Color.rgb(181, 78, 69);  
	private static int fillColor = Color.rgb(235, 123, 98);	
	/**
	 * The tag outline is a 33 by 10 unit shape with a pointed right end, built once in the static
	 * block below and shared by all instances.
	 */
	private static Path flagPath = new Path();
	
    static {
    	flagPath.moveTo(1, 1);
    	flagPath.lineTo(29, 1);
    	flagPath.lineTo(33, 6);
    	flagPath.lineTo(29, 10);
    	flagPath.lineTo(1, 10);
    	flagPath.close();
    }

	public static final String SIGNATURE_TYPE = "Sig";
	
	public SignatureWidget( float zoom, BaseFormField signatureField) {
		super( zoom, signatureField);
		dictionary = signatureField.getDictionary();
	}
	
	@Override
	public Picture getAppearancePicture() {

		Picture picture= null;
		// No validator gets the cached "Sign Here" tag; with a validator, the widget's recorded
		// appearance is returned instead.
		if ( ((SignatureFormField) getField()).getValidator() == null ) {
			if ( cachedPicture == null ) {
				Picture originalPicture = new Picture();	
				cachedPicture = originalPicture;
				// The 35 by 10 recording size covers the 33-unit-wide flag path.
				Canvas c = originalPicture.beginRecording(35, 10);
				drawSignHereTag(c, getPage(), getRectangle());
				originalPicture.endRecording();
			}
		
			picture = cachedPicture;
		} else {
			// This picture may be null until drawAppearance has recorded it.
			picture = getDrawingPicture();
		}
		return picture;
	}

	@Override
	public void draw(Canvas out, boolean bSelected ) {
		if ( !isInvisible()) {
			// Validated signatures replay the recorded picture directly and draw nothing when none
			// has been recorded yet; the others fall back to the base class drawing.
			if ( ((SignatureFormField) getField()).getValidator() != null ) {
				if ( getDrawingPicture() != null )
					out.drawPicture(getDrawingPicture());
			} else
				super.draw(out, bSelected);
		}
	}

	private static void drawSignHereTag(Canvas c, PDFPage page, RectF rect) {
		c.save();
		   
		applyPageRotation( c, page, rect);
		
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(fillColor);
		c.drawPath(flagPath, p);
		
		p.setStyle(Paint.Style.STROKE);
		p.setColor(borderColor2);
		c.drawPath(flagPath, p);
		
		c.drawPath(flagPath, p);
		
		p.setColor(Color.BLACK);
		p.setTypeface(plainFont);
		p.setTextSize(6);
		c.drawText("Sign Here", 2, 8, p);
		c.restore();    
	}
	
	private static void applyPageRotation( Canvas c, PDFPage page, RectF rect) {
		if (page != null) {	
			int pageRotation = page.getPageRotation();
			if ( pageRotation % 360 != 0 ) {

				float newWidth = 0;
				float newHeight = 0;

				// For 90 or 270 degree page rotations the width and height are swapped, so the
				// transform rotates about the box as it appears on the rotated page.
				if (pageRotation % 180 == 0) {
					newWidth = rect.width();
					newHeight = rect.height();
				} else {
					newWidth = rect.height();
					newHeight = rect.width();
				}

				TransformResult rotationTrans = NumberParser.buildTransform( (float) -pageRotation, newWidth, newHeight);
				c.concat(rotationTrans.matrix);
			}
		}
	}

	@Override
	public void drawAppearance( ObjectHolder holder) {
		
		FormXObject form = null;
		// The holder's tertiary value is either a table of forms keyed by appearance state or a
		// single form; any other value leaves form null, and only the tag or the validity mark is
		// recorded.
		if ( holder != null && holder.getTertiary() instanceof Hashtable && getAppearanceState() != null) {
			form = (FormXObject) ((Hashtable)holder.getTertiary()).get(getAppearanceState());
		} else if (holder != null && holder.getTertiary() instanceof FormXObject) {
			form = (FormXObject) holder.getTertiary();
		}

		recordAppearance(form);
	}

	/**
	 * Left empty because signature appearances are produced on the Canvas by drawAppearance rather
	 * than written as a PDF stream.
	 */
	@Override
	protected void generateAppearance(PdfDictionary d,
			ResourceContext resources, PageResources pageRsrcs, Destinations dests,
			float zoom) throws PDFException {
	}

	@Override
	public boolean containsPoint(float x, float y) {
		return getRectangle().contains(x, y);
	}

	@Override
	public void onPageAttached(PDFPage page) {
		super.onPageAttached(page);
		drawingPicture = null;
		// Both pictures depend on the page's rotation, so they must be rebuilt after the widget is
		// attached to a page.
		cachedPicture = null;
	}

	
	@Override
	public void setPageHeight( float zoom){
		super.setPageHeight( zoom);
		
		// A Rect of 0 0 0 0 in the dictionary is replaced by the widget bounds
		if ( rectangle != null && rectangle.left == 0 && rectangle.top == 0 && rectangle.width() == 0 && rectangle.height() == 0)
			dictionary.put( "Rect", PdfConversions.toRectArray( rectangle));
	}
	

	@Override
	public boolean isHighlighted() {
		return false;
	}

	@Override
	protected void render(ContentWriter renderContext, PdfStrokeStyle style) throws PDFException {
		drawingAppearance = null;
		// Passing a null holder means no form appearance is rendered; the recording holds only the
		// tag or the validity mark.
		drawAppearance((ObjectHolder) null);
		fireDocumentChanged();
	}
	
	private static void drawUnknownMark( Canvas c) {
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		p.setTextSize(32);
		p.setTypeface(boldFont);
		p.setAntiAlias(true);
		p.setSubpixelText(true);
		
		Rect textBounds = new Rect();
		p.getTextBounds("?", 0, 1, textBounds);
		
		p.setStyle(Paint.Style.FILL);
		// The baseline is set just below the glyph's measured height so the question mark sits
		// inside the top-left corner. It is drawn twice, filled and then stroked, to thicken it.
		c.drawText("?", 1, textBounds.height() + 2, p);
		
		p.setColor(Color.BLUE);
		p.setStyle(Paint.Style.STROKE);
		c.drawText("?", 1, textBounds.height() + 2, p);
	}
	
	private void applyWidgetRotation( Canvas c) {
		int rotation = rotationAngle2;
		if ( rotation % 360 != 0 ) {

			float newWidth;
			float newHeight;

			if (rotation % 180 == 0) {
				newWidth = getRectangle().width();
				newHeight = getRectangle().height();
			} else {
				newWidth = getRectangle().height();
				newHeight = getRectangle().width();
			}

			TransformResult rotationTrans = NumberParser.buildTransform( (float) -rotation, newWidth, newHeight);
			c.concat(rotationTrans.matrix);
		}
	}
	
	private void drawCompact( Canvas c) {
		c.save();
		
		applyPageRotation( c, getPage(), getRectangle());

		// The validity mark is drawn on a grid of about 22 units, so 0.6 shrinks it to roughly 13
		// units.
		c.scale(0.6f, 0.6f);
		drawValidityMark(c);

		c.restore();
	}

	private void drawLarge( Canvas c) {
		c.save();
		
		applyPageRotation( c, getPage(), getRectangle());

		c.scale(1.5f, 1.5f);
		drawValidityMark(c);
		c.restore();
	}

	private void recordAppearance(FormXObject formObject) {
		drawingPicture = new Picture();
		// The recording size is the widget rectangle rounded up to whole pixels.
		Canvas c = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
		
		if ( formObject != null ) {
		
			try { 
				// A rendering failure is only logged, so the overlay below is still recorded.
				formObject.renderScaled(c, getRectangle());
			} catch (PDFException e) {
				Log.d("Exception on appearance stream geneeration",Log.getStackTraceString(e));
			}
		}
		
		if ( ((SignatureFormField) formField).getValidator() != null ){

			// Render hints decide whether the validity mark or the tag is drawn at all; when they
			// are off, the picture may hold only the form or nothing.
			if ( PDFRenderHints.isRenderSignatureVerify())
				drawCompact( c);

		} else {
			if( PDFRenderHints.isRenderSignatureTag())
				drawSignHereTag( c, getPage(), getRectangle());
		} 
		
		// endRecording runs on every path, so drawingPicture is always a finished recording.
		drawingPicture.endRecording();

	}

	public void refreshAppearance() {
		drawAppearance(buildDrawingAppearance());
	}
	
	public void drawValidityMark( Canvas c) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(5);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);

		SignatureValidity sv = ((SignatureFormField) getField())
				.getSignatureValidity();

		// When no validity result exists nothing is drawn; otherwise a green check, a red cross or
		// the question mark for mixed or unknown results is drawn.
		if (sv != null) {

			if (sv.isAllValid()) {
				p.setColor(Color.rgb(0, 255, 0));
				c.drawLine(2, 13, 8, 18, p);
				c.drawLine(8, 18, 22, 4, p);

			} else if (sv.isNotValid()) {
				p.setColor(Color.rgb(255, 0, 0));
				c.drawLine(2, 2, 20, 20, p);
				c.drawLine(2, 20, 20, 2, p);
			} else
				drawUnknownMark(c);

		}
	}
	
	
}
