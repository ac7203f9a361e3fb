/*
 * Lets the user resize a callout's text box, drag its leader-line anchor, or move the whole
 * callout by dragging handles. A press calls selectHandle, which stores the hit handle in
 * selectedHandle. Later drag deltas pass through the constrain methods and then delta, which maps
 * the handle and the page rotation onto edge offsets for adjustAnnotation. adjustAnnotation
 * rebuilds the text rectangle and the first six line coordinates, re-attaching the line end to the
 * midpoint of the side it was on. drawSelection paints the handles with the same handleRect
 * geometry that hit testing uses.
 */
package com.solvalio.notes.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.CalloutAnnotation;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Arrays;

public class CalloutComponent extends AnnotComponentMovable {
	/**
	 * Handle ids shared by handleRect, selectHandle, drawSelection and delta; handleAt also
	 * returns some of them to name a side of the text rectangle.
	 */
	private final static int BOTTOM_RIGHT_HANDLE = 6;
	
	private final static int CENTER_HANDLE = 0;
	private final static int TOP_EDGE = 2;
	private final static int TOP_LEFT_HANDLE = 3;
	private final static int TOP_RIGHT_HANDLE = 4;
	private final static int BOTTOM_LEFT_HANDLE = 5;
	private final static int NO_HANDLE = 1;
	/**
	 * Set when a press hits no handle; delta then moves the text box and the anchor together, and
	 * handleRect treats it as the whole bounds.
	 */
	private final static int NO_SELECTION = -1;
	
	/**
	 * Written on each press and read by delta, drawSelection and getSelectedPdfRect, so a drag
	 * acts on the handle picked by the most recent press.
	 */
	private int selectedHandle = NO_SELECTION;
	/**
	 * 20dp converted to pixels; adjustAnnotation uses it as the smallest width and height a resize
	 * may leave the text rectangle.
	 */
	private int minHandleSize;

	public CalloutComponent(Annotation a, View pagev) {
		super(a, pagev);
		
		minHandleSize = ErrorDialogHelper.dpToPx(20, getContext());
	}
	
	/**
	 * The TR deltas move the text rectangle's edges and the LS deltas move the line start
	 * (anchor). The line end is then re-placed on the new rectangle, and the knee point shifts by
	 * the same amount as the end. Assumes the line array has at least six entries.
	 */
	private void adjustAnnotation(float deltaLLxOfTR, float deltaLLyOfTR, float deltaURxOfTR, float deltaURyOfTR,
			float deltaLLxOfLS, float deltaLLyOfLS){
		
		RectF adjTextRectangle = new RectF(getCalloutAnnot().getTextRectOrDefault());
		float lPts[] = Arrays.copyOf(getCalloutAnnot().getLinePoints(), getCalloutAnnot().getLinePoints().length);
		
		RectF newTextRectangle = new RectF();
		float newLinePoints[] = new float[lPts.length];
		
		newTextRectangle.left = adjTextRectangle.left + deltaLLxOfTR;
		newTextRectangle.right = adjTextRectangle.right + deltaURxOfTR;
		newTextRectangle.top = adjTextRectangle.top + deltaLLyOfTR;
		newTextRectangle.bottom = adjTextRectangle.bottom + deltaURyOfTR;
		
		// Only the edge that moved is clamped, with left taking priority over right, so the
		// opposite edge stays put. Example: left 0, right 100, deltaLLx 95 and minHandleSize 20
		// give left = min(95, 80) = 80.
		if (deltaLLxOfTR != 0) {
			newTextRectangle.left = Math.min(newTextRectangle.left, newTextRectangle.right - minHandleSize);
		} else if (deltaURxOfTR != 0) {
			newTextRectangle.right = Math.max(newTextRectangle.left + minHandleSize, newTextRectangle.right);
		}

		if (deltaLLyOfTR != 0) {
			newTextRectangle.top = Math.min(newTextRectangle.top, newTextRectangle.bottom - minHandleSize);
		} else if (deltaURyOfTR != 0) {
			newTextRectangle.bottom = Math.max(newTextRectangle.top + minHandleSize, newTextRectangle.bottom);
		}
		
		newLinePoints[0] = lPts[0] + deltaLLxOfLS;
		newLinePoints[1] = lPts[1] + deltaLLyOfLS;		
		
		// The side is judged against the old rectangle, since the stored end point still lies on
		// it. On the new rectangle the end goes to that side's midpoint, and the left midpoint is
		// the fallback.
		int halfToEdge = handleAt(getCalloutAnnot().getEndPoint(), adjTextRectangle);
		if (halfToEdge == NO_HANDLE){
			newLinePoints[4] = newTextRectangle.left;
			newLinePoints[5] = newTextRectangle.top + newTextRectangle.height()/2;
		}else if (halfToEdge == TOP_RIGHT_HANDLE){
			newLinePoints[4] = newTextRectangle.left + newTextRectangle.width();
			newLinePoints[5] = newTextRectangle.top + newTextRectangle.height()/2;
		}else if (halfToEdge == TOP_EDGE){
			newLinePoints[4] = newTextRectangle.left + newTextRectangle.width()/2;
			newLinePoints[5] = newTextRectangle.top;
		}else if (halfToEdge == TOP_LEFT_HANDLE){
			newLinePoints[4] = newTextRectangle.left + newTextRectangle.width()/2;
			newLinePoints[5] = newTextRectangle.top + newTextRectangle.height();
		}
		
		// The knee keeps its offset from the end point. Example: end moves from (110,45) to
		// (130,45), so a knee at (150,30) becomes (170,30).
		newLinePoints[2] = lPts[2] + newLinePoints[4] - lPts[4];
		newLinePoints[3] = lPts[3] + newLinePoints[5] - lPts[5];
		
		getCalloutAnnot().setLinePointsAndRect(newLinePoints, newTextRectangle);
	}

	/**
	 * Tests the sides in order top, right, bottom with a tolerance of 1 unit and returns the first
	 * that matches. Example: rect left 10, top 20, width 100, height 50 and point (110,45) give
	 * TOP_RIGHT_HANDLE, meaning the right side.
	 */
	private int handleAt(PointF relPt, RectF textRect) {
		if (textRect.top - 1 <= relPt.y && relPt.y <= textRect.top + 1){
			return TOP_EDGE;
		}else if (textRect.left + textRect.width() - 1 <= relPt.x && relPt.x <= textRect.left + textRect.width() + 1){
			return TOP_RIGHT_HANDLE;
		}else if (textRect.top + textRect.height() - 1 <= relPt.y && relPt.y <= textRect.top + textRect.height() + 1){
			return TOP_LEFT_HANDLE;
		}else{
			return NO_HANDLE;
		}
	}

	private RectF getScreenRect(){
		RectF r = new RectF(getCalloutAnnot().getScreenRect());
		convPdfToScreen(r);
		return r;
	}
	
	/**
	 * Scales with the on-screen leader length. A 100px line gives a 20px center handle, and lines
	 * of 200px or more give 50px.
	 */
	private float getCenterHandleSize() {
		float ll = getLineLength();
		return ll < 200f ? ll / 5f : 50f; 
	}
	
	/**
	 * Line points are stored relative to the annotation rectangle's origin, so that origin is
	 * added before the conversion. The result is made relative to this component's screen
	 * location.
	 */
	private PointF getAnchorScreenPoint() {
		PointF pdfAnchorPont = new PointF(
				getCalloutAnnot().getLinePoints()[0] + getCalloutAnnot().getRectangle().left, 
				getCalloutAnnot().getLinePoints()[1] + getCalloutAnnot().getRectangle().top);
		
		RectF textAreaScreenRect = getScreenLocation();
		
		//Modify from the original containing rectangle to the text area component rectangle.
		textAreaScreenRect.offset(-m_PageView.getLeft(), 0f);
		
		PointF screenAnchorPont = convPdfToScreen(pdfAnchorPont.x, pdfAnchorPont.y);
		screenAnchorPont.set(screenAnchorPont.x - textAreaScreenRect.left, screenAnchorPont.y - textAreaScreenRect.top);
		
		return screenAnchorPont;
	}

	private RectF getCenterHandleRect() {
		// Get center
		PointF anchorPoint = getAnchorScreenPoint();
		
		float cLeft = anchorPoint.x - getCenterHandleSize() / 2f;
		float cRight = anchorPoint.x + getCenterHandleSize() / 2f;
		float cTop = anchorPoint.y - getCenterHandleSize() / 2f;
		float cBottom = anchorPoint.y + getCenterHandleSize() / 2f;
		
		// A square that spills past the component bounds is shifted half its size inward. Example:
		// size 20 and anchor x 5 give left -5, which becomes 5..25.
		if (cLeft < 0) {
			cLeft += getCenterHandleSize()/2f;
			cRight += getCenterHandleSize()/2f;
		} else if (cRight > getBounds().width()) {
			cLeft -= getCenterHandleSize()/2f;
			cRight -= getCenterHandleSize()/2f;
		}
		
		if (cTop < 0) {
			cTop += getCenterHandleSize()/2f;
			cBottom += getCenterHandleSize()/2f;
		} else if (cBottom > getBounds().height()) {
			cTop -= getCenterHandleSize()/2f;
			cBottom -= getCenterHandleSize()/2f;
		}
		
		return new RectF(cLeft, cTop, cRight, cBottom);
	}
	
	/**
	 * A quarter of the screen rectangle's width, capped at 50px; a 120px wide box gives 30px
	 * handles.
	 */
	private float getHandleWidth() {
		return getScreenRect().width() < 200f ? getScreenRect().width() / 4f : 50f;
	}

	private float getHandleHeight() {
		return getScreenRect().height() < 200f ? getScreenRect().height() / 4f : 50f;
	}

	/**
	 * Returns component-relative rectangles. Corners sit inside the relative bounds, TOP_EDGE is
	 * the inner area left after insetting by one handle size, and ids that match no branch (such
	 * as NO_SELECTION) get a copy of the full bounds.
	 */
	private RectF handleRect(int handleNumber) {
		RectF relBounds = getRelativeBounds();
		float w = w = getHandleWidth();
		float h = h = getHandleHeight();
		
		RectF handle = null;
		
		if (handleNumber == TOP_LEFT_HANDLE) {
			handle = new RectF(relBounds.left, relBounds.top, relBounds.left + w, relBounds.top + h);
		} else if (handleNumber == BOTTOM_LEFT_HANDLE){
			handle = new RectF(relBounds.left, relBounds.top + relBounds.height() - h, relBounds.left + w, relBounds.top + relBounds.height());
		} else if (handleNumber == TOP_RIGHT_HANDLE){
			handle = new RectF(relBounds.left + relBounds.width() - w, relBounds.top, relBounds.left + relBounds.width(), relBounds.top + h);
		} else if (handleNumber == BOTTOM_RIGHT_HANDLE){
			handle = new RectF(relBounds.left + relBounds.width() - w, relBounds.top + relBounds.height() - h, relBounds.left + relBounds.width(), relBounds.top + relBounds.height());
		} else if (handleNumber == TOP_EDGE){
			handle = new RectF(relBounds.left + w, relBounds.top + h, relBounds.left + relBounds.width() - w, relBounds.top + relBounds.height() - h);
		} else if (handleNumber == CENTER_HANDLE){
			handle = getCenterHandleRect();
		} else if (handleNumber == NO_HANDLE){
			handle = null;
		} else {
			handle = new RectF(getBounds());
		}
		
		// Every handle is shifted by BUFFER on both axes so drawing and hit testing use the same
		// offset.
		handle.left = handle.left + BUFFER;
		handle.right = handle.right + BUFFER;
		handle.top = handle.top + BUFFER;
		handle.bottom = handle.bottom + BUFFER;
		
		return handle;

	}

	@Override
	protected void drawSelection(Canvas canvas) {
		Paint p = new Paint();
		p.setStrokeWidth(1f);
		p.setStyle(Paint.Style.FILL_AND_STROKE);

		p.setColor(selectedHandle == TOP_LEFT_HANDLE ? selectedColor : cornerColor);
		canvas.drawRect(handleRect(TOP_LEFT_HANDLE), p);

		p.setColor(selectedHandle == BOTTOM_LEFT_HANDLE ? selectedColor : cornerColor);
		canvas.drawRect(handleRect(BOTTOM_LEFT_HANDLE), p);

		p.setColor(selectedHandle == TOP_RIGHT_HANDLE ? selectedColor : cornerColor);
		canvas.drawRect(handleRect(TOP_RIGHT_HANDLE), p);

		p.setColor(selectedHandle == BOTTOM_RIGHT_HANDLE ? selectedColor : cornerColor);
		canvas.drawRect(handleRect(BOTTOM_RIGHT_HANDLE), p);

		p.setColor(selectedHandle == CENTER_HANDLE ? selectedColor : cornerColor);
		canvas.drawRect(handleRect(CENTER_HANDLE), p);
		
		// The inner area has no visible handle; it is painted only while it is being dragged.
		if (selectedHandle == TOP_EDGE){
			p.setColor(selectedColor);
			canvas.drawRect(handleRect(TOP_EDGE), p);
		}
	}

	@Override
	public void pressed(MotionEvent me) {
		super.pressed(me);
		selectHandle(me.getX(), me.getY());
	}

	private void selectHandle(float x, float y) {
		RectF textScreenRect = getScreenLocation();
		//Modify from the original containing rectangle to the text area component rectangle.
		textScreenRect.offset(-m_PageView.getLeft(), 0f);
		
		// Converts the touch to component-relative coordinates, the space handleRect works in.
		x = x - textScreenRect.left;
		y = y - textScreenRect.top;
		
		selectedHandle = NO_SELECTION;
		// Corners are tested before the center and the inner area, so where they overlap a corner
		// wins.
		if (containsPoint(handleRect(TOP_RIGHT_HANDLE), x, y)) {
			selectedHandle = TOP_RIGHT_HANDLE;
		} else if (containsPoint(handleRect(TOP_LEFT_HANDLE), x, y)) {
			selectedHandle = TOP_LEFT_HANDLE;
		} else if (containsPoint(handleRect(BOTTOM_LEFT_HANDLE), x, y)) {
			selectedHandle = BOTTOM_LEFT_HANDLE;
		} else if (containsPoint(handleRect(BOTTOM_RIGHT_HANDLE), x, y)) {
			selectedHandle = BOTTOM_RIGHT_HANDLE;
		} else if (containsPoint(handleRect(CENTER_HANDLE), x, y)) {
			selectedHandle = CENTER_HANDLE;
		} else if (containsPoint(handleRect(TOP_EDGE), x, y)) {
			selectedHandle = TOP_EDGE;
		}

		postInvalidate();
	}

	private boolean containsPoint(RectF rectF, float x, float y) {
		// Strict comparisons, so a point on a handle's edge is not inside it.
		return x > rectF.left && x < rectF.right && y > rectF.top
				&& y < rectF.bottom;
	}

	private RectF getSelectedPdfRect() {
		RectF annotRect = new RectF(m_Annot.getRectangle());
		RectF screenRect = handleRect(selectedHandle);
		// Undoes the TOP_EDGE inset so the moving text box is constrained by its full extent, not
		// just its inner area.
		if (selectedHandle==TOP_EDGE){
			screenRect.inset(-getHandleWidth(), -getHandleHeight());
		}
		RectF pdfRect = convScreenToPdf(screenRect);
		
		// Converted rectangles are relative to the annotation rectangle, so its origin is added to
		// get page coordinates.
		pdfRect.offset(annotRect.left, annotRect.top);
		
		return pdfRect;
	}

	@Override
	protected float constrainDeltaXMiddle(float deltaXMiddle) {
		RectF pageRect = getPageRect();
		RectF selectedRect = getSelectedPdfRect();
		
		// Clamps the delta so the selected region stops at the page edge. Example: right 590, page
		// right 600, delta 20 gives 10.
		if (selectedRect.right + deltaXMiddle > pageRect.right) {
			deltaXMiddle = pageRect.right - selectedRect.right;
		} else if (selectedRect.left + deltaXMiddle < pageRect.left) {
			deltaXMiddle = pageRect.left - selectedRect.left;
		}

		return deltaXMiddle;
	}

	@Override
	protected float constrainDeltaYMiddle(float deltaYMiddle) {
		RectF pageRect = getPageRect();
		RectF selectedRect = getSelectedPdfRect();
	
		if (selectedRect.top + deltaYMiddle < pageRect.top) {
			deltaYMiddle = pageRect.top - selectedRect.top;
		} else if (selectedRect.bottom + deltaYMiddle > pageRect.bottom) {
			deltaYMiddle = pageRect.bottom - selectedRect.bottom;
		}
		
		return deltaYMiddle;
	}
	
	private float getLineLength() {
		float thePoints[] = getCalloutAnnot().getLinePoints();
		
		float x1 = thePoints[0];
		float y1 = thePoints[1];
		float x2 = thePoints[2];
		float y2 = thePoints[3];
		
		// Line points are in PDF units, so the distance is scaled by the viewer zoom to get
		// pixels.
		float zoom = getViewer().getCurrentScale();
		
		return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)) * zoom;
	}
	
	private RectF getRelativeBounds() {
		
		RectF textPdfRect = new RectF(getCalloutAnnot().getRectangle());
		convPdfToScreen(textPdfRect);
		RectF dA = new RectF(getCalloutAnnot().getScreenRect());
		convPdfToScreen(dA);
		
		// Expresses the screen rectangle relative to the annotation rectangle's origin, both in
		// screen space.
		dA.set(dA.left - textPdfRect.left, dA.top - textPdfRect.top, dA.right - textPdfRect.left, dA.bottom - textPdfRect.top);
		
		return dA;
	}
	
	private CalloutAnnotation getCalloutAnnot(){
		return (CalloutAnnotation)m_Annot;
	}
	
	
	@Override
	public synchronized void delta(float deltaX, float deltaY) {

		// The page rotation decides which PDF rectangle edges a screen corner controls. At 0 a
		// left handle moves the left edge; at 180 it moves the right edge.
		float rotationAngle = NumberParser.normalizeRotation(getPageView()
				.getPage().getPageRotation());

		// At rotation 0 this moves the left and top edges. Rotations other than 0, 90, 180 and 270
		// change nothing here, but the dictionary is still rewritten below.
		if (selectedHandle == TOP_LEFT_HANDLE) {//LL of Text Rect
			if (rotationAngle == 0) {
				adjustAnnotation(deltaX, deltaY, 0, 0, 0, 0);
			} else if (rotationAngle == 180) {
				adjustAnnotation(0, 0, deltaX, deltaY, 0, 0);
			} else if (rotationAngle == 270) {
				adjustAnnotation(0, deltaY, deltaX, 0, 0, 0);
			} else if (rotationAngle == 90) {
				adjustAnnotation(deltaX, 0, 0, deltaY, 0, 0);
			}
		} else if (selectedHandle == BOTTOM_LEFT_HANDLE) {//Modifies LL and UR of the Text Rect
			if (rotationAngle == 0) {
				adjustAnnotation(deltaX, 0, 0, deltaY, 0, 0);
			} else if (rotationAngle == 180) {
				adjustAnnotation(0, deltaY, deltaX, 0, 0, 0);
			} else if (rotationAngle == 270) {
				adjustAnnotation(deltaX, deltaY, 0, 0, 0, 0);
			} else if (rotationAngle == 90) {
				adjustAnnotation(0, 0, deltaX, deltaY, 0, 0);
			}
		} else if (selectedHandle == TOP_RIGHT_HANDLE) {//UR Text Rect
			if (rotationAngle == 0) {
				adjustAnnotation(0, deltaY, deltaX, 0, 0, 0);
			} else if (rotationAngle == 180) {
				adjustAnnotation(deltaX, 0, 0, deltaY, 0, 0);
			} else if (rotationAngle == 270) {
				adjustAnnotation(0, 0, deltaX, deltaY, 0, 0);
			} else if (rotationAngle == 90) {
				adjustAnnotation(deltaX, deltaY, 0, 0, 0, 0);
			}
		} else if (selectedHandle == BOTTOM_RIGHT_HANDLE) {//UR of Text Rect
			if (rotationAngle == 0) {
				adjustAnnotation(0, 0, deltaX, deltaY, 0, 0);
			} else if (rotationAngle == 180) {
				adjustAnnotation(deltaX, deltaY, 0, 0, 0, 0);
			} else if (rotationAngle == 270) {
				adjustAnnotation(deltaX, 0, 0, deltaY, 0, 0);
			} else if (rotationAngle == 90) {
				adjustAnnotation(0, deltaY, deltaX, 0, 0, 0);
			}
		} else if (selectedHandle == TOP_EDGE) {//LL and UR of the Text Area
			adjustAnnotation(deltaX, deltaY, deltaX, deltaY, 0, 0);
		} else if (selectedHandle == CENTER_HANDLE) {
			adjustAnnotation(0, 0, 0, 0, deltaX, deltaY);
		} else if (selectedHandle == NO_SELECTION) {
			adjustAnnotation(deltaX, deltaY, deltaX, deltaY, deltaX, deltaY);
		}

		// Persists the new line points and rectangle, then relayouts and redraws this component so
		// its bounds match the changed geometry.
		getCalloutAnnot().writeToDictionary();
		requestLayout();
		postInvalidate();
	}
}
