/*
 * Link annotation that records its own bordered-rectangle Picture instead of using appearance
 * streams, and resolves its click actions from the annotation dictionary. Border width changes
 * recompute an inset border rectangle and, once a dictionary exists, store a matching BS entry.
 * The picture is built lazily by getDrawingPicture or rebuilt by drawAppearance. render writes the
 * same inset rectangle through a ContentWriter. getActions prefers the A dictionary over Dest.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.graphics.DashPathEffect2;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Link;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.support.ObjectHolder;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;
import com.solvalio.android.pdfProcess.metadata.PdfStrokeStyle;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.model.OptionalContentManager;
import com.solvalio.android.pdfViewer.model.PageGeometry;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LinkAnnotation extends BaseAnnotation implements Link {
	private RectF borderRect;

	/**
	 * The width goes through the overriding setBorderWidth, which also recomputes the border
	 * rectangle and writes BS only if a dictionary is already set.
	 */
	public LinkAnnotation(float pageHeight) {
		super(pageHeight);
		setColor(Color.BLACK);
		setBorderWidth(1f);
	}

	@Override
	protected DebugNode toProperties() throws PDFException {
		return new DebugNode("link");
	}

	@Override
	protected void generateAppearance(PdfDictionary dict, ResourceContext context, PageResources res, Destinations dest, float pageHeight)
			throws PDFException {
		// links build their own picture instead of using appearance streams
	}

	/**
	 * Copies the width and color into a stroke paint. The border Paint's dash intervals and phase
	 * are carried over only when its path effect is a DashPathEffect2.
	 */
	protected PDFPaint createBorderPaint() {
		PDFPaint pdfPaint = new PDFPaint();
		pdfPaint.setStrokeWidth(getBorderWidth());
		pdfPaint.setStrokeColor(getColor());
		pdfPaint.setStyle(PDFPaint.Style.STROKE);
		PathEffect effect = getBorderPaint().getPathEffect();
		if (effect instanceof DashPathEffect2) {
			DashPathEffect2 dash = (DashPathEffect2) effect;
			pdfPaint.setDashStyle(dash.getIntervals(), dash.getPhase());
		}

		pdfPaint.setStyle(PDFPaint.Style.STROKE);

		return pdfPaint;
	}

	@Override
	public void draw(Canvas canvas, boolean scaled) {
		// Draws nothing while invisible; otherwise getDrawingPicture builds the picture on first
		// use.
		if (!isInvisible() && getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	@Override
	public void drawAppearance(ObjectHolder normal) {
		// The given appearance holder is ignored; the picture is always rebuilt from the current
		// border settings.
		buildPicture();
	}

	@Override
	public void applyBorderWidth(float width) {
		super.applyBorderWidth(width);
	}

	public void updateBorderRect() {
		// Null when the width is 0 or less, so buildPicture records an empty picture. Width 2 on a
		// 100x50 rectangle gives (1,1,99,49).
		borderRect = (getBorderWidth() > 0) ? new RectF(getBorderWidth() / 2.0f, getBorderWidth() / 2.0f,
				rectangle.width() - getBorderWidth() / 2.0f, rectangle.height() - getBorderWidth() / 2.0f) : null;
	}

	/**
	 * Recomputes the border rectangle first, so a zero or negative width gives an empty Picture.
	 * The recording size is the rectangle truncated to whole pixels.
	 */
	private void buildPicture() {
		updateBorderRect();
		if (borderRect != null) {
			drawingPicture = new Picture();
			Canvas pictCanvas = drawingPicture.beginRecording((int) rectangle.width(), (int) rectangle.height());
			if (getBorderPaint() != null) {
				Paint p = getBorderPaint();
				// The annotation color is written into the border Paint itself, so that Paint
				// carries the link color after every rebuild.
				p.setColor(getColor());

				pictCanvas.drawRect(borderRect, p);
			}

			drawingPicture.endRecording();
		} else {
			drawingPicture = new Picture();
		}
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			buildPicture();
		}
		return drawingPicture;
	}

	@Override
	public void setBorderWidth(float lineWidth) {
		super.setBorderWidth(lineWidth);
		if (dictionary != null) {
			// The width in BS is clamped at zero, so -2 is stored as W 0, while the base class
			// receives the raw value.
			PdfDictionary borderDict = AnnotationUtils.borderFromPaint(PaintFactory.createStroke((float) Math.max(0.0D, lineWidth)));
			dictionary.put("BS", borderDict);
		}
		updateBorderRect();
	}

	@Override
	public List<Action> getActions(PDFPage page) throws PDFException {
		Destinations dest = page.getDocument().getDestinations();
		OptionalContentManager layers = page.getDocument().getLayerManager();
		// When A exists it decides alone: if it yields no actions, Dest is not consulted and null
		// is returned. A Dest that resolves to a page becomes a single GotoPageAction; otherwise
		// the result is null.
		PdfObject d = dictionary.getResolved("Dest");
		PdfDictionary a = (PdfDictionary) dictionary.getResolved("A");
		if (a != null) {
			Vector<Action> actions = new Vector<Action>();
			ActionUtil.collectActions(a, actions, dest, layers);
			if (actions.size() > 0) {
				return new ArrayList<Action>(actions);
			}
		} else if (d != null) {
			PageGeometry geom = dest.resolveDest(d);
			if (geom != null) {
				Vector<Action> actions = new Vector<Action>();
				actions.add(new GotoPageAction(geom.getPage()));
				return new ArrayList<Action>(actions);
			}
		}
		return null;
	}

	@Override
	public void render(ContentWriter writer, PdfStrokeStyle strokeStyle) {
		// Insets by half the width and shrinks each side by the full width, matching borderRect:
		// width 2 on 100x50 gives x 1, y 1, size 98x48.
		writer.fillRect(createBorderPaint(), getBorderWidth() / 2.0f, getBorderWidth() / 2.0f, getRectangle().width() - getBorderWidth(), getRectangle().height() - getBorderWidth());
	}

	@Override
	public String getSubtype() {
		return "Link";
	}

	@Override
	public String getAnnotationType() {
		return "Link";
	}
}
