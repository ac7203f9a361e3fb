/*
 * Routes touch input on the document view: onTouch sends each raw down, move, pointer-down and up
 * event to a handler that feeds a drawing tool, drags a movable annotation component, tracks a
 * horizontal swipe or runs a two-finger zoom. It then passes the event to a GestureDetector, whose
 * tap, double-tap and long-press callbacks act on m_LastTouchedView as chosen at the down event.
 * Annotation press and release sequences run on AsyncTask's serial executor, so a release always
 * follows its press, and the annotation's actions run afterwards on the UI thread. State shared
 * across calls includes m_Mode, the pinch points written by startZoom and read by finishZoom, and
 * the swipe start. An optional OnGestureListenerExt receives each gesture callback before this
 * class acts on it.
 */
package com.solvalio.viewer.core;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextAnnotation;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.fields.FieldComponent;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.cache.MotionEventBase;
import com.solvalio.viewer.listeners.OnGestureListenerExt;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.pages.ScrollViewBase;
import com.solvalio.viewer.views.pages.ZoomScrollView;

import java.util.List;
import java.util.Vector;

public class TouchGestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		View.OnTouchListener {

	/**
	 * While in this mode, events on the content view are also forwarded to the current scroll view
	 * in onTouch.
	 */
	protected static final int NORMAL = 0;

	/**
	 * Set by startZoom once the two fingers are more than 10 px apart; moves then update the
	 * zooming scale.
	 */
	protected static final int ZOOM = 1;
	/**
	 * Set by finishZoom so the rest of the gesture after a pinch neither scrolls nor zooms;
	 * actionDown resets it to NORMAL for layout and page views.
	 */
	protected static final int IGNORE = 2;

	protected GestureDetector m_GestureScanner;
	protected boolean m_IsTwoFingerTap;
	/**
	 * Target chosen at the down event; the later gesture callbacks dispatch on its type.
	 */
	protected View m_LastTouchedView = null;
	/**
	 * When true, onSingleTapConfirmed does not toggle the toolbar.
	 */
	protected boolean m_DontShowHideToolbar = false;
	protected DocumentViewer m_Handler;
	View touchedView;
	private OnGestureListenerExt gestureListener;
	/**
	 * Marks a press on an annotation other than the selected one, so the first move clears the old
	 * selection instead of dragging it.
	 */
	private boolean selectionChanged = false;
	private AnnotDrawingTool drawingTool = null;
	protected int m_Mode = NORMAL;
	/**
	 * Pinch midpoint in the zoomed view's coordinates; m_ScreenP holds the same point in screen
	 * coordinates.
	 */
	protected PointF m_MidP = new PointF();
	protected PointF m_ScreenP = new PointF();
	protected float m_StartDistance;
	/**
	 * View the pinch started on; finishZoom uses its offsets and then sets it back to null.
	 */
	protected View m_ZoomView = null;
	/**
	 * X of the down event; actionUp compares it with the release x to detect a swipe.
	 */
	private float swipeStartX = 0;
	private boolean swipeTracking = false;
	private boolean enabled = true; 

	/**
	 * Queues mouse-up and mouse-exit on the serial executor behind any press sequence from
	 * prepareAnnotInThread; onPostExecute then runs the annotation's actions on the UI thread.
	 * Annotations that are not Annotation2 are not handled here.
	 */
	private void loadAnnotAsync(final BaseAnnotation annotation) {
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {
				((Annotation2) annotation).fireMouseUp(false, false);
				((Annotation2) annotation).fireMouseExited(false, false);
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				handleAnnotActions(annotation);
			}

		};

		if (annotation instanceof Annotation2) {
			try {
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs the press sequence on the serial background executor so the touch path isn't blocked
	 * and a later release runs after it; the order begin, update, finish is kept.
	 */
	private void prepareAnnotInThread(final Annotation2 annotation) {
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				annotation.fireMouseEntered(false, false);
				annotation.fireMouseDown(false, false);
				annotation.fireFocus();
			}
		});
	}

	/**
	 * Registers this object as both gesture and double-tap listener, so the detector call at the
	 * end of onTouch drives all the gesture callbacks below.
	 */
	public TouchGestureHandler(DocumentViewer handler) {
		m_Handler = handler;

		m_GestureScanner = new GestureDetector(this);
		m_GestureScanner.setOnDoubleTapListener(this);
	}

	/**
	 * Runs only the first action set found: actions for the annotation's page, otherwise mouse-up
	 * trigger actions, otherwise mouse-down trigger actions. A PDFException is shown in an error
	 * dialog.
	 */
	private void handleAnnotActions(BaseAnnotation annotation) {
		try {
			List<Action> actions = annotation.getActions(annotation.getPage());
			if (actions != null) {
				m_Handler.getViewerView().handleActions(actions);
			} else if (annotation.getTriggerActions() != null && annotation.getTriggerActions().getMouseUpActions() != null) {
				m_Handler.getViewerView().handleActions(annotation.getTriggerActions().getMouseUpActions());
			} else if (annotation.getTriggerActions() != null && annotation.getTriggerActions().getMouseDownActions() != null) {
				m_Handler.getViewerView().handleActions(annotation.getTriggerActions().getMouseDownActions());
			}
		} catch (PDFException e1) {
			ErrorDialogHelper.showError(m_Handler.getDialogContext(), e1);
		}
	}

	protected void actionDown(View view, MotionEvent event) {
		// Takes the previously touched field's widget before m_LastTouchedView is replaced, so it
		// can be blurred at the end if this press targets another widget.
		Annotation2 ac = m_LastTouchedView instanceof FieldComponent ? ((FieldComponent)m_LastTouchedView).getWidget() : null;

		touchedView = view;
		// A tool already attached to a page: a press off any page view, or an ink tool pressed on
		// another page, stops the ink tool, and other tools ignore it; a press on the page goes to
		// the tool.
		if (drawingTool != null && drawingTool.getPageView() != null) {
			if (!(view instanceof PDFPageView) || (drawingTool instanceof InkDrawingTool && drawingTool.getPageView() != view)) {
				if (drawingTool instanceof InkDrawingTool) {
					((InkDrawingTool) drawingTool).stopTool();
				}
			} else {
				drawingTool.pressed(event);

				m_LastTouchedView = drawingTool;
			}
		} else if (drawingTool != null && view instanceof PDFPageView) {
			m_Handler.getViewerView().clearAnnotationSelection();
			drawingTool.startDrawing(new PointF(event.getX(), event.getY()), (PDFPageView) view);

			m_Handler.getPagesView().getCurrScrollWrapper().addView(drawingTool);
			m_DontShowHideToolbar = true;

			m_LastTouchedView = null;
		} else if (view instanceof FrameLayout || view instanceof LinearLayout || view instanceof RelativeLayout) {
			m_LastTouchedView = view;
			m_Mode = NORMAL;
		} else if (view instanceof PDFPageView) {

			// On a page, a hit on the selected component wins; otherwise the page becomes the
			// target and the annotation under the press is looked up.
			m_DontShowHideToolbar = false;
			m_Mode = NORMAL;
			m_LastTouchedView = null;
			AnnotComponent ac2 = annotCompAtLocation((PDFPageView) view, event.getX(), event.getY());
			if (ac2 != null) {
				m_LastTouchedView = ac2;

				if (ac2 instanceof FieldComponent) {
					prepareAnnotInThread(((FieldComponent) ac2).getWidget());
				}
			}

			if (m_LastTouchedView == null) {
				m_LastTouchedView = view;

				Annotation annot = annotAtLocation(((PDFPageView) view).getPage(), event.getX(), event.getY());
				if (annot == null) {
					// The boolean from clearAnnotationSelection becomes the toolbar suppression
					// flag.
					m_DontShowHideToolbar = m_Handler.getViewerView().clearAnnotationSelection();
				} else {

					Vector selAnnots = m_Handler.getViewerView().getSelectedAnnotation();
					if (selAnnots.size() > 0 && selAnnots.get(0) != annot) {
						selectionChanged = true;
					}

					if (annot instanceof Annotation2) {
						prepareAnnotInThread((Annotation2) annot);
					}
				}
			}

			// Movable components get the press to start a drag; any other target starts swipe
			// tracking from this x.
			if (m_LastTouchedView instanceof AnnotComponentMovable) {
				((AnnotComponentMovable) m_LastTouchedView).pressed(event);
			} else {
				swipeTracking = true;
				swipeStartX = event.getX();
			}
		} else if (view instanceof FieldComponent) {
			prepareAnnotInThread(((FieldComponent) view).getWidget());
		}

		// Blurs the old field widget unless the new target is a field with that same widget, e.g.
		// pressing the same field twice keeps its focus.
		View current = view instanceof FieldComponent ? view : m_LastTouchedView;
		if (ac != null && !(current instanceof FieldComponent && ac.equals(((FieldComponent) current).getWidget()))) {
			ac.fireBlur();
		}
	}

	/**
	 * @return Whether the event is handled or not
	 */
	protected boolean actionMove(View view, MotionEvent event) {

		// Clearing on the first move keeps the old selection from being dragged toward a newly
		// pressed annotation.
		if (selectionChanged) {
			m_Handler.getViewerView().clearAnnotationSelection();
			selectionChanged = false;
		}

		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.dragged(event);
			return true;
		} else {
			// Any selected component consumes the move even when it cannot be moved.
			if (m_Handler.getAnnotSelection().getComponents().size() > 0) {
				AnnotComponent ac = m_Handler.getAnnotSelection().getComponents().get(0);

				if (ac instanceof AnnotComponentMovable) {
					((AnnotComponentMovable) ac).dragged(event);
					return true;
				}

				return true;
			} else if (m_Mode == ZOOM) {
				moveZoom(event);
				return true;
			} else {
				return false;
			}

		}
	}

	/**
	 * A second finger starts a pinch only with no drawing tool set, and only on a page, linear or
	 * frame layout view.
	 */
	protected void actionPointerDown(View view, MotionEvent event) {
		if (drawingTool == null && (view instanceof PDFPageView || view instanceof LinearLayout || view instanceof FrameLayout)) {
			startZoom(view, event);
		}
	}

	/**
	 * Also called for ACTION_POINTER_UP, so lifting one finger of a pinch already finishes the
	 * zoom.
	 */
	protected void actionUp(View view, MotionEvent event) {
		selectionChanged = false;
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.released(event);
		}

		if (m_LastTouchedView instanceof AnnotComponentMovable) {
			((AnnotComponentMovable) m_LastTouchedView).released(event);
		}
		if (m_Mode == ZOOM) {
			finishZoom();
		}

		if (swipeTracking) {
			// d is start minus end: start 300 and end 120 give 180, a right-to-left swipe; start
			// 120 and end 300 give -180, left-to-right; a distance of 100 px or less does nothing.
			float d = swipeStartX - event.getX();
			if (Math.abs(d) > 100) {
				if (d < 0) {
					m_Handler.getViewerView().onLeftToRightSwipe();
				}
				if (d > 0) {
					m_Handler.getViewerView().onRightToLeftSwipe();
				}
			}
		}
		swipeTracking = false;

		// The annotation under the release point gets its release sequence and then its actions.
		if (view instanceof PDFPageView) {
			BaseAnnotation target = (BaseAnnotation) annotAtLocation(((PDFPageView) view).getPage(), event.getX(), event.getY());
			if (target != null) {
				loadAnnotAsync(target);
			}
		}
	}

	/**
	 * Scales view coordinates by the page coordinate scale and converts them to page space before
	 * the hit test; returns null after showing the error on PDFException.
	 */
	protected Annotation annotAtLocation(PDFPage pdfPage, float x, float y) {
		float scale = m_Handler.getPageCoordScale();

		PointF p = new PointF(x * scale, y * scale);
		p = pdfPage.convPoint(p.x, p.y);

		try {
			Annotation result = pdfPage.intersectsAnnot(p.x, p.y);

			// On a miss, text annotations are tested against their rectangles converted to view
			// coordinates by toViewRect, using the unscaled x and y.
			if (result == null) {
				for (Annotation ann : pdfPage.getAnnotations()) {
					if (ann instanceof TextAnnotation) {
						RectF r = new RectF(ann.getRectangle());
						ErrorDialogHelper.toViewRect(r, pdfPage, m_Handler.getViewerView(), 5);
						if (r.contains(x, y)) {
							return (BaseAnnotation) ann;
						}
					}
				}
			}

			return result;

		} catch (PDFException e) {
			ErrorDialogHelper.showError(m_Handler.getDialogContext(), e);
		}

		return null;
	}

	/**
	 * Only the first selected component is tested, and only when it lies on this page; its screen
	 * rectangle is shifted left by the page's left edge to match page-local x, with y unshifted.
	 */
	protected AnnotComponent annotCompAtLocation(PDFPageView pageview, float x, float y) {
		if (m_Handler.getAnnotSelection().getComponents().size() > 0) {
			AnnotComponent ac = m_Handler.getAnnotSelection().getComponents().get(0);

			if (ac.getPageView() == pageview) {
				RectF r = ac.getScreenLocation();
				r.offset(-pageview.getLeft(), 0);
				if (r.contains((int) x, (int) y)) {
					return ac;
				}
			}
		}

		return null;
	}

	/**
	 * Ink tools are stopped before the reference is dropped.
	 */
	public void clearDrawingTool() {
		if (drawingTool instanceof InkDrawingTool) {
			((InkDrawingTool) drawingTool).stopTool();
		}
		drawingTool = null;
	}

	/**
	 * Euclidean spread of pointers 0 and 1, e.g. (0,0) and (30,40) give 50; the event must hold at
	 * least two pointers.
	 */
	protected float distance(MotionEventBase event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Returns whether the motion event should not be intercepted: always while
	 * a drawing tool is set, and for move events while the selected annotation
	 * component is movable or a zoom is under way.
	 * 
	 * @return whether the motion event should not be intercepted
	 */
	public boolean dontIntercept(MotionEvent event, View view) {
		if (drawingTool != null) {
			return true;
		} else {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				if (m_Handler.getAnnotSelection().getComponents().size() > 0 && (m_Handler.getAnnotSelection().getComponents().get(0) instanceof AnnotComponentMovable)) {
					return true;
				} else {
					// IGNORE also counts, so moves after a finished pinch stay here until the next
					// down resets the mode.
					return m_Mode == ZOOM || m_Mode == IGNORE;
				}
			}

			return false;
		}
	}

	/**
	 * Commits the live zooming scale: base 2.0 with zooming 1.5 gives s = 3.0, and if that is
	 * within bounds it is applied with relative scale 1.5.
	 */
	protected void finishZoom() {
		m_Mode = IGNORE;
		m_Handler.getPagesView().getCurrScrollView().stopZooming();

		float scale = m_Handler.getPagesView().getCurrScrollView().getZoomingScale();

		float s = m_Handler.getScale() * scale;
		if (s < m_Handler.getPagesView().getMinimumScale()) {
			s = m_Handler.getPagesView().getMinimumScale();
			scale = s / m_Handler.getScale();
		}
		// Both clamps recompute the relative scale, e.g. max 4.0 from base 2.5 gives 1.6, so the
		// scroll offset below matches the scale really applied.
		if (s > m_Handler.getPagesView().getMaximumScale()) {
			s = m_Handler.getPagesView().getMaximumScale();
			scale = s / m_Handler.getScale();
		}
		// A relative scale of exactly 1 leaves scale and scroll unchanged.
		if (scale != 1.0f) {
			m_Handler.setScale(s, null);
			m_Handler.getPagesView().validate();

			int newSX = 0;
			int newSY = 0;
			if (m_Handler.getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE) {
				// Keeps the pinch midpoint under the same screen point: scale 1.5, midpoint x 200,
				// screen x 100 scroll to x 200.
				newSX = Math.round(scale * m_MidP.x - m_ScreenP.x);
				newSY = Math.round(scale * m_MidP.y - m_ScreenP.y);
			} else {
				// screen coordinates
				newSX = Math
						.round(-m_Handler.getPagesView().getCurrScrollWrapper().getLeft() + m_ZoomView.getLeft() + scale * m_MidP.x - m_ScreenP.x);
				// Other view modes add the zoom view's offset within the scroll wrapper to the
				// same formula.
				newSY = Math.round(-m_Handler.getPagesView().getCurrScrollWrapper().getTop() + m_ZoomView.getTop() + scale * m_MidP.y
						- m_ScreenP.y);
			}

			m_Handler.getPagesView().getCurrScrollView().scrollTo(newSX, newSY);
		}

		m_ZoomView = null;
	}

	public AnnotDrawingTool getCurrentDrawingTool() {
		return drawingTool;
	}

	public View getLastTouchedView() {
		return m_LastTouchedView;
	}

	public boolean isActive() {
		return enabled;
	}

	/**
	 * Sets the ratio of the current spread to the start, e.g. 300 / 200 = 1.5; spreads of 10 px or
	 * less are ignored.
	 */
	protected void moveZoom(MotionEvent event) {
		float newDistance = distance(MotionEventBase.wrap(event));
		if (newDistance > 10f) {
			zoomTo(newDistance / m_StartDistance);
		}
	}

	@Override
	/**
	 * Passes the double tap to the drawing tool or to the touched annotation component.
	 * Otherwise, the view is zoomed at the tapped point.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDoubleTap(e);
		}

		if (drawingTool != null) {
			drawingTool.doubleTap(e);
		} else {
			if (m_LastTouchedView instanceof AnnotComponent) {
				((AnnotComponent) m_LastTouchedView).doubleTap(e);
			} else if (m_LastTouchedView instanceof LinearLayout || m_LastTouchedView instanceof PDFPageView) {
				ScrollViewBase cScrollView = m_Handler.getPagesView().getCurrScrollView();
				// Turns the tap from touched-view coordinates into screen coordinates by adding
				// the view's offset and subtracting the scroll.
				zoom(new PointF(e.getX() + m_LastTouchedView.getLeft() - cScrollView.getScrollX(), e.getY() + m_LastTouchedView.getTop()
						- cScrollView.getScrollY()));
			}
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDoubleTapEvent(e);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDown(e);
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (gestureListener != null) {
			gestureListener.onFling(e1, e2, velocityX, velocityY);
		}
		return true;
	}

	@Override
	/**
	 * Shows the context dialog of the touched annotation component, or selects the annotation under the press.
	 * Otherwise, the context dialog for the touched page is displayed.
	 */
	public void onLongPress(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onLongPress(e);
		}

		// With a drawing tool set, only the external listener sees the long press.
		if (drawingTool != null) {
			return;
		} else if (m_LastTouchedView instanceof AnnotComponentHideable) {
			Dialog dlg = ((QPDFNotesView) m_Handler.getViewerView()).initAnnotContextDialog((AnnotComponent) m_LastTouchedView);
			if (dlg != null) {
				dlg.show();
			}
		} else if (m_LastTouchedView instanceof PDFPageView) {

			Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null) {
				// selectAnnotation returns the component that becomes the new target; fields and
				// links get a tap, other components a press.
				m_LastTouchedView = m_Handler.getViewerView().selectAnnotation((BaseAnnotation) annot,
						((PDFPageView) m_LastTouchedView).getPage().getPageIndex());
				if (m_LastTouchedView instanceof FieldComponent || m_LastTouchedView instanceof LinkComponent) {
					((AnnotComponent) m_LastTouchedView).singleTap(e);
				} else if (m_LastTouchedView instanceof AnnotComponent) {
					((AnnotComponent) m_LastTouchedView).pressed(e);
				}
			} else if (m_Handler.getViewerView() instanceof QPDFNotesView) {
				// The page dialog is only offered when the viewer is a QPDFNotesView.
				PageContextMenuDialog dlg = (PageContextMenuDialog) ((QPDFNotesView) m_Handler.getViewerView()).initPageContextDialog(
						(PDFPageView) m_LastTouchedView, new PointF(e.getX(), e.getY()));
				// The paste entry is disabled when the handler reports nothing to paste.
				if (!m_Handler.canPaste()) {
					dlg.getTvPaste().setEnabled(false);
				}
				dlg.show();
			}
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		if (gestureListener != null) {
			gestureListener.onScroll(e1, e2, distanceX, distanceY);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onShowPress(e);
		}
	}

	@Override
	/**
	 * Passes the tap to the touched annotation component or selects the annotation under the tap.
	 * Otherwise the toolbar is hidden/displayed.
	 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onSingleTapConfirmed(e);
		}

		if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).singleTap(e);
			m_DontShowHideToolbar = true;
		} else if (m_LastTouchedView instanceof PDFPageView) {
			Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null) {
				selectAnnot(annot, e);
			}
		}

		// Toggles the toolbar only when nothing since the down set the suppression flag.
		if (!m_DontShowHideToolbar) {
			showHide();
		}

		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onSingleTapUp(e);
		}

		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// A disabled handler consumes every event without acting on it.
		if (!enabled) {
			return true;
		}

		// Masking drops the pointer index bits, so secondary-pointer down and up events match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			actionMove(view, event);
			break;
		case MotionEvent.ACTION_DOWN:
			actionDown(view, event);
			m_IsTwoFingerTap = event.getPointerCount() > 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			actionPointerDown(view, event);
			m_IsTwoFingerTap = event.getPointerCount() > 1;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			actionUp(view, event);
			break;
		case MotionEvent.ACTION_UP:
			actionUp(view, event);
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		default:
			break;

		}
		// Scrolling runs only on the content view in NORMAL mode, so a pinch and its IGNORE tail
		// do not scroll.
		if (view == m_Handler.getContentView() && m_Mode == NORMAL) {
			ScrollViewBase sv = m_Handler.getPagesView().getCurrScrollView();
			if (sv != null) {
				sv.handleOnTouchEvent(event);
			}
		}
		// The detector sees each event after the handlers above, so its callbacks read the
		// m_LastTouchedView chosen by actionDown.
		return m_GestureScanner.onTouchEvent(event);
	}

	/**
	 * Requires m_LastTouchedView to be a PDFPageView. Annotations that are not Annotation2 run
	 * their actions directly; Annotation2 ones pass the tap to their component. The toolbar toggle
	 * is suppressed even when no component is returned.
	 */
	protected void selectAnnot(Annotation annot, MotionEvent startEvent) {
		m_LastTouchedView = m_Handler.getViewerView().selectAnnotation((BaseAnnotation) annot,
				((PDFPageView) m_LastTouchedView).getPage().getPageIndex());
		if (m_LastTouchedView != null) {
			if (!(annot instanceof Annotation2)) {
				handleAnnotActions((BaseAnnotation) annot);
			} else {
				((AnnotComponent) m_LastTouchedView).singleTap(startEvent);
			}
		}
		m_DontShowHideToolbar = true;
	}

	public void setActive(boolean active) {
		this.enabled = active;
	}

	/**
	 * With a tool set, the next press on a page starts drawing instead of selecting or swiping.
	 */
	public void setDrawingTool(AnnotDrawingTool dt) {
		drawingTool = dt;
	}

	public void setOnGestureListener(OnGestureListenerExt listener) {
		gestureListener = listener;
	}

	protected void showHide() {
		m_Handler.getViewerView().showHideToolbar();
	}

	protected void startZoom(View v, MotionEvent event) {
		// Clears the selection even when the fingers are too close to start a zoom.
		m_Handler.getViewerView().clearAnnotationSelection();

		MotionEventBase mevent = MotionEventBase.wrap(event);

		m_StartDistance = distance(mevent);
		if (m_StartDistance > 10f) {

			m_Mode = ZOOM;

			float x1 = mevent.getX(1);
			float x2 = mevent.getX(0);
			float y1 = mevent.getY(1);
			float y2 = mevent.getY(0);
			m_ZoomView = v;

			ZoomScrollView currScrollView = m_Handler.getPagesView().getCurrScrollView();

			// Below fit-width scale the midpoint x is forced to the wrapper's center.
			if (m_Handler.getScale() < m_Handler.getFitWidthScale()) {
				x1 = m_Handler.getPagesView().getCurrScrollWrapper().getWidth() / 2;
				x2 = x1;

				// On the content view, finds the first page whose bottom lies below pointer 0:
				// scroll 1000 plus y 300 gives 1300, so with bottoms 800 and 1600 the second page
				// is chosen; both y values then become page-local.
				if (m_LastTouchedView == m_Handler.getContentView()) {
					for (int i = 0; i < m_Handler.getPagesView().getPageCount(); i++) {
						int sy = currScrollView.getScrollY();
						float y = sy + y2;
						View pv = m_Handler.getPagesView().getPageView(i);

						if (pv.getBottom() > y) {
							m_ZoomView = pv;
							break;
						}
					}

					y2 = y2 + currScrollView.getScrollY() - m_ZoomView.getTop();
					y1 = y1 + currScrollView.getScrollY() - m_ZoomView.getTop();

				}

			}

			m_MidP.x = (x1 + x2) / 2.0f;
			m_MidP.y = (y1 + y2) / 2.0f;

			m_StartDistance = distance(mevent);

			// Screen point is midpoint plus view offset minus scroll; x uses the view that
			// received the event, y the chosen zoom view.
			m_ScreenP.x = m_MidP.x + v.getLeft() - currScrollView.getScrollX();
			m_ScreenP.y = m_MidP.y + m_ZoomView.getTop() - currScrollView.getScrollY();

			// Zooming starts around the screen point at scale 1, which moveZoom then updates.
			currScrollView.startZooming(m_ScreenP.x, m_ScreenP.y);
			currScrollView.setZoomingScale(1f);
		}

	}

	protected void zoom(PointF coord) {
		m_Handler.zoomAt(coord);
	}

	/**
	 * N.B. override this method to change the way zoom is accomplished
	 */
	protected void zoomTo(float zoomFactor) {
		// The factor is relative to the scale at pinch start; finishZoom reads it back through
		// getZoomingScale.
		m_Handler.getPagesView().getCurrScrollView().setZoomingScale(zoomFactor);
	}
}
