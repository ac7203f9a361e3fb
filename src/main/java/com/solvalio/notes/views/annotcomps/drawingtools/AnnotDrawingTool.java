/*
 * Runs in a fixed order. startDrawing fixes the page view and the first point, dragged moves the
 * end point and redraws an outline, and released builds the annotation from both points, ends the
 * tool through toolFinished and adds the result. Points are kept in page view pixels and turned
 * into page space by inverting the page-to-view matrix at the current scale. onDraw finds the page
 * view's origin by walking up its parents, because this view lies over the scroll view.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.annotations.appearance.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LineEndedShapeAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinearAnnotation;
import com.solvalio.android.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextMarkup;
import com.solvalio.android.pdf.annotations.appearance.TypewriterAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.settings.CircleAnnotSettings;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.LineAnnotSettings;
import com.solvalio.notes.settings.NoteAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.TypewriterAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

/**
 * The tool of a toolbar button: the user drags it over a page, and where the finger is lifted it
 * puts the annotation of its kind, in the style that the settings hold. Square, circle, text
 * boxes, text markup and signature fields take the dragged rectangle, a line runs from where the
 * drag began to where it ended, a callout points at where it began, and a note sits where the
 * page was touched. While it draws, the tool lies over the pages.
 */
public class AnnotDrawingTool extends View {
	/** Size in page units of what a mere tap puts on the page. */
	private static final float DEFAULT_WIDTH = 150;
	/**
	 * Also sets the size of a callout's text box.
	 */
	private static final float DEFAULT_HEIGHT = 40;

	protected QPDFNotesView notesView;
	protected String tool;
	/**
	 * Stays null until startDrawing runs; onDraw draws nothing before then.
	 */
	protected PDFPageView pageView;
	/**
	 * Both points are in page view pixels. start holds the caller's own object, while end is a
	 * separate copy.
	 */
	protected PointF start;
	protected PointF end;
	protected Paint paint;

	public AnnotDrawingTool(QPDFNotesView notesView, String tool) {
		super(notesView.getContext());
		this.notesView = notesView;
		this.tool = tool;
		// Style of the outline shown while dragging, not of the annotation that results.
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(0, 120, 215));
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	/**
	 * Begins drawing at a point of the page view, in its pixels.
	 */
	public void startDrawing(PointF point, PDFPageView pageView) {
		this.pageView = pageView;
		start = point;
		// A copy, so that later end.set calls never move start.
		end = new PointF(point.x, point.y);
		invalidate();
	}

	public void pressed(MotionEvent e) {
	}

	public void dragged(MotionEvent e) {
		// startDrawing must have run first, since end is only set there.
		end.set(e.getX(), e.getY());
		invalidate();
	}

	public void released(MotionEvent e) {
		// The release point is stored before createAnnotation reads start and end.
		end.set(e.getX(), e.getY());
		BaseAnnotation annot = null;
		try {
			annot = createAnnotation();
		} catch (PDFException ex) {
			// On a PDFException annot stays null, so nothing is added, but the tool still
			// finishes.
			ErrorDialogHelper.showError(getContext(), ex);
		}
		// Called before the annotation is added, whatever the outcome.
		notesView.toolFinished(this);
		if (annot != null) {
			AnnotComponent comp = notesView.addAnnotation(annot, pageView);
			// Notes, text boxes and typewriter text open their properties at once. Shapes, lines
			// and markup do not.
			if (annot instanceof TextAnnotation || annot instanceof LinearAnnotation)
				notesView.showAnnotProps(comp, true);
		}
	}

	public void doubleTap(MotionEvent e) {
	}

	/**
	 * Maps the pixels of the page view onto the page space of the annotations.
	 */
	protected Matrix viewToPage() {
		Matrix inverse = new Matrix();
		ErrorDialogHelper.pageToView(pageView.getPage(), notesView.getCurrentScale()).invert(inverse);
		return inverse;
	}

	protected PointF toPage(PointF p) {
		float[] pt = { p.x, p.y };
		viewToPage().mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/**
	 * The dragged rectangle in page space, or one of the default size where the page was only
	 * tapped.
	 */
	private RectF draggedRect() {
		// Sorting the corners gives the same rectangle whichever way the finger was dragged.
		RectF r = new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x),
				Math.max(start.y, end.y));
		viewToPage().mapRect(r);
		// The test is in page units, and both sides must be under 5. A tap at page (100,200) gives
		// (100,200,250,240), while a drag 200 wide and 2 high is kept as it is.
		if (r.width() < 5 && r.height() < 5)
			r.set(r.left, r.top, r.left + DEFAULT_WIDTH, r.top + DEFAULT_HEIGHT);
		return r;
	}

	protected static int withAlpha(int color, int alpha) {
		// Replaces the colour's own alpha: Color.YELLOW with 128 gives 0x80FFFF00.
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	private static void applyShapeStyle(LineEndedShapeAnnotation annot) {
		// Squares and circles both take their style from CircleAnnotSettings.
		annot.setColor(withAlpha(CircleAnnotSettings.BORDER_COLOR, CircleAnnotSettings.ALPHA));
		annot.setBorderWidth(CircleAnnotSettings.BORDER_WIDTH);
		if (CircleAnnotSettings.HAS_FILL_COLOR)
			annot.setInternalColor(CircleAnnotSettings.FILL_COLOR);
	}

	/**
	 * The display name of a font as the settings name it.
	 */
	private static String fontDisplayName(String fontName) {
		// Any name that is not matched falls back to Helvetica.
		if ("courier".equals(fontName))
			return "Courier";
		if ("times-roman".equals(fontName))
			return "Times New Roman";
		return "Helvetica";
	}

	/**
	 * Makes the annotation that was drawn; null when the tool adds a form field instead.
	 */
	protected BaseAnnotation createAnnotation() throws PDFException {
		PDFPage page = pageView.getPage();
		float pageHeight = QPDFNotesView.getPageHeight(page);
		// Computed for every tool, even those that go by the points instead.
		RectF r = draggedRect();

		if (tool.equals("square")) {
			SquareAnnotation square = new SquareAnnotation(pageHeight);
			square.setRectangle(r);
			applyShapeStyle(square);
			return square;
		} else if (tool.equals("circle")) {
			CircleAnnotation circle = new CircleAnnotation(pageHeight);
			circle.setRectangle(r);
			applyShapeStyle(circle);
			return circle;
		} else if (tool.equals("line")) {
			// Uses the raw points, so the line keeps the direction of the drag; a tap gives a line
			// of zero length.
			PointF p1 = toPage(start);
			PointF p2 = toPage(end);
			LineAnnotation line = new LineAnnotation(null, p1.x, p1.y, p2.x, p2.y, null, pageHeight);
			line.setColor(withAlpha(LineAnnotSettings.BORDER_COLOR, LineAnnotSettings.ALPHA));
			line.setBorderWidth(LineAnnotSettings.BORDER_WIDTH);
			line.updateStartStyle(LineAnnotSettings.LINEENDING_START);
			line.updateEndStyle(LineAnnotSettings.LINEENDING_END);
			if (LineAnnotSettings.HAS_FILL_COLOR)
				line.setInternalColor(LineAnnotSettings.FILL_COLOR);
			return line;
		} else if (tool.equals("note")) {
			// Uses the release point, which equals the start point on a tap.
			PointF p = toPage(end);
			TextAnnotation note = new TextAnnotation(pageHeight);
			note.setPosition(p.x, p.y);
			note.setColor(withAlpha(NoteAnnotSettings.COLOR, NoteAnnotSettings.ALPHA));
			return note;
		} else if (tool.equals("text") || tool.equals("typewriter")) {
			LinearAnnotation text = tool.equals("text") ? new LinearAnnotation(pageHeight) : new TypewriterAnnotation(pageHeight);
			text.setRectangle(r);
			text.setFont(fontDisplayName(TypewriterAnnotSettings.FONT));
			text.setFontSize(TypewriterAnnotSettings.FONT_SIZE);
			text.setTextColor(TypewriterAnnotSettings.TEXT_COLOR);
			return text;
		} else if (tool.equals("callout")) {
			// The leader points from where the drag began to a text box where it ended.
			PointF anchor = toPage(start);
			PointF box = toPage(end);
			CalloutAnnotation callout = new CalloutAnnotation(pageHeight);
			// The annotation's rectangle is 1 by 1 at the anchor, and the box and leader are given
			// relative to it. With the anchor at (100,100) and the box at (200,150), textRect is
			// (100,50,250,90), middle is 70 and the leader runs (0,0), (50,70), (100,70).
			callout.setRectangle(new RectF(anchor.x, anchor.y, anchor.x + 1, anchor.y + 1));
			RectF textRect = new RectF(box.x - anchor.x, box.y - anchor.y, box.x - anchor.x + DEFAULT_WIDTH,
					box.y - anchor.y + DEFAULT_HEIGHT);
			float middle = textRect.centerY();
			callout.setLinePointsAndRect(new float[] { 0, 0, textRect.left / 2, middle, textRect.left, middle }, textRect);
			callout.setFont(fontDisplayName(TypewriterAnnotSettings.FONT));
			callout.setFontSize(TypewriterAnnotSettings.FONT_SIZE);
			callout.setTextColor(TypewriterAnnotSettings.TEXT_COLOR);
			return callout;
		} else if (tool.equals("texthighlight") || tool.equals("textcrossout") || tool.equals("textunderline")) {
			// One quadrilateral over the dragged area: lower left, lower right, upper left, upper
			// right.
			Vector<PointF[]> quads = new Vector<PointF[]>();
			// Covers the whole dragged area, or the default rectangle on a tap, whatever text lies
			// beneath it.
			quads.add(new PointF[] { new PointF(r.left, r.bottom), new PointF(r.right, r.bottom), new PointF(r.left, r.top),
					new PointF(r.right, r.top) });
			TextMarkup markup;
			if (tool.equals("texthighlight")) {
				// The subtype names Highlight, StrikeOut and Underline choose the kind of markup.
				markup = new TextMarkup(null, quads, "Highlight", null);
				markup.setColor(withAlpha(HighlightAnnotSettings.COLOR, HighlightAnnotSettings.ALPHA));
			} else if (tool.equals("textcrossout")) {
				markup = new TextMarkup(null, quads, "StrikeOut", null);
				markup.setColor(withAlpha(StrikethroughAnnotSettings.COLOR, StrikethroughAnnotSettings.ALPHA));
			} else {
				markup = new TextMarkup(null, quads, "Underline", null);
				markup.setColor(withAlpha(UnderlineAnnotSettings.COLOR, UnderlineAnnotSettings.ALPHA));
			}
			return markup;
		} else if (tool.equals("signature")) {
			// The field takes a rectangle of the display area.
			r.offset(-page.getDisplayX(), -page.getDisplayY());
			// Shifted in place: with a display X of 20, the left side moves 20 units lower.
			page.addSignatureField(notesView.newSignatureFieldName(), r);
			// The field goes straight into the page rather than becoming a component, so the pages
			// are redrawn to show it.
			notesView.redrawPages();
		}
		// Signature fields and unknown tool names end here, so released adds nothing.
		return null;
	}

	/**
	 * Moves the canvas of this view, which lies over the whole scroll view, to the origin of the
	 * page view that is drawn on.
	 */
	protected boolean translateToPage(Canvas canvas) {
		// Gives false before drawing starts or when the parent is not a ViewGroup, and onDraw then
		// draws nothing.
		if (pageView == null || !(getParent() instanceof ViewGroup))
			return false;
		// Takes the parent's first child as the view that scrolls the pages.
		View scrollView = ((ViewGroup) getParent()).getChildAt(0);
		float x = scrollView.getLeft() - scrollView.getScrollX();
		float y = scrollView.getTop() - scrollView.getScrollY();
		// Adds the offsets of the page view and each ancestor up to the scroll view. With a scroll
		// Y of 300 and a page 1000 from the top, y is 700.
		for (View v = pageView; v != scrollView && v != null; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		canvas.translate(x, y);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (start == null || !translateToPage(canvas))
			return;
		// Lines and callouts show as a straight line and circles as an oval. Notes show nothing,
		// and every other tool shows a rectangle.
		if (tool.equals("line") || tool.equals("callout"))
			canvas.drawLine(start.x, start.y, end.x, end.y, paint);
		else if (tool.equals("circle"))
			canvas.drawOval(new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x),
					Math.max(start.y, end.y)), paint);
		else if (!tool.equals("note"))
			canvas.drawRect(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x),
					Math.max(start.y, end.y), paint);
	}
}
