/*
 * Records and draws a handwritten signature. onTouchEvent turns every touch sample, including the
 * batched history of move events, into a SignData entry and a path segment through addPoint.
 * addPoint also tracks the bounding box of all strokes. onDraw paints the kept paths. bitmapRedraw
 * renders the same paths off screen, and cropBitmap, which needs that bitmap first, trims it to
 * the bounding box. init resets all of this state.
 */
package de.melrobex.signosign.subclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Signature pad: every pen sample is kept in alSignData with its position, pressure (0 to 1024,
 * scaled by the calibrated maximum) and time in ms since the first touch; lifting the pen adds a
 * sample with pressure 0. The strokes are drawn in the sign colour, with pressure-dependent width
 * when showPressure is set.
 */
public class SignView extends View {

  /**
   * Called on the first touch while fixed is false, so the owner can react once per signature.
   */
  public interface OnSignViewListener {
    void fixScreen();
  }

  /** Set by the pad's owner from the "getBiometric" setting. */
  public static boolean getBiometricData = false;

  public ArrayList<SignData> alSignData = new ArrayList<SignData>();
  public Bitmap bitmap;
  public Paint paint;
  public int signcolor = Color.BLUE;
  public float fPressurefactor = 1;
  /**
   * Scales the 0 to 1 touch pressure before it is clamped; a pressure of 0.5 gives 512.
   */
  public int PressureMultiplicator = 1024;
  public boolean showPressure = false;
  public boolean UseAStylus = false;
  /** True from the first touch until init(); the owner then keeps the screen orientation. */
  public boolean fixed = false;
  /**
   * Zero means no limit in cropBitmap, for this field and Yresulution.
   */
  public int Xresulution = 0;
  public int Yresulution = 0;

  /**
   * One entry per stroke, or per segment when showPressure is set; they are drawn in list order.
   */
  private final ArrayList<PathHolder> paths = new ArrayList<PathHolder>();
  private PathHolder current;
  private OnSignViewListener listener;
  private long startTime;
  private float lastX;
  private float lastY;
  private float minX;
  private float minY;
  private float maxX;
  private float maxY;

  public SignView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    paint = new Paint();
    paint.setColor(signcolor);
    init();
  }

  public void setOnSignViewListener(OnSignViewListener listener) {
    this.listener = listener;
  }

  /**
   * Clears the signature.
   */
  public void init() {
    alSignData.clear();
    paths.clear();
    current = null;
    bitmap = null;
    // The extreme start values let the first addPoint set the bounds. cropBitmap skips an empty
    // signature, so these start values never reach the crop.
    minX = Float.MAX_VALUE;
    minY = Float.MAX_VALUE;
    maxX = 0;
    maxY = 0;
    invalidate();
  }

  private void addPoint(float x, float y, float pressure, long time) {
    // Clamping to 1..1024 keeps recorded samples above the 0 of the pen-down marker. Pressure 1.3
    // times 1024 gives 1331, which is clamped to 1024.
    int p = Math.min(1024, Math.max(1, Math.round(pressure * PressureMultiplicator)));
    alSignData.add(new SignData(Math.round(x), Math.round(y), p, time - startTime));
    // Without showPressure one path holds a whole stroke. ACTION_DOWN sets current to null, so
    // each stroke opens a new path here.
    if (current == null || showPressure) {
      // With pressure every segment gets its own width, from 1 to 9 pixels.
      current = new PathHolder(paint.getColor());
      if (showPressure) {
        // p 1024 gives a width of 9 px, p 512 gives 5 px, and p 1 gives just over 1 px.
        current.paint.setStrokeWidth(1 + 8 * p / 1024f);
      }
      // The new path starts at the previous point, so the separate segments join up.
      current.path.moveTo(lastX, lastY);
      paths.add(current);
    }
    current.path.lineTo(x, y);
    lastX = x;
    lastY = y;
    minX = Math.min(minX, x);
    minY = Math.min(minY, y);
    maxX = Math.max(maxX, x);
    maxY = Math.max(maxY, y);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // When a stylus is required, other tools are consumed without leaving a mark.
    if (UseAStylus && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
      return true;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (!fixed) {
          fixed = true;
          if (listener != null) {
            listener.fixScreen();
          }
        }
        // Times count from the first touch of the whole signature, not of each stroke, until init
        // clears the list.
        if (alSignData.isEmpty()) {
          startTime = event.getEventTime();
        }
        lastX = event.getX();
        lastY = event.getY();
        current = null;
        // A point without pressure starts each stroke, as SampleRate splits the strokes.
        alSignData.add(new SignData(Math.round(event.getX()), Math.round(event.getY()), 0,
            event.getEventTime() - startTime));
        addPoint(event.getX(), event.getY(), event.getPressure(), event.getEventTime());
        break;
      case MotionEvent.ACTION_MOVE:
        // Historical samples are the points batched since the last move event. Adding them before
        // the current one keeps the samples in time order.
        for (int i = 0; i < event.getHistorySize(); i++) {
          addPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i),
              event.getHistoricalEventTime(i));
        }
        addPoint(event.getX(), event.getY(), event.getPressure(), event.getEventTime());
        break;
      case MotionEvent.ACTION_UP:
        addPoint(event.getX(), event.getY(), event.getPressure(), event.getEventTime());
        break;
      // Other actions, such as further pointers or cancel, change nothing and skip the redraw.
      default:
        return true;
    }
    invalidate();
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (PathHolder holder : paths) {
      canvas.drawPath(holder.path, holder.paint);
    }
  }

  /**
   * Draws the strokes into a new transparent bitmap of the view's size.
   */
  public void bitmapRedraw() {
    // Width and height are at least 1, since createBitmap rejects zero sizes, as before layout.
    bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    for (PathHolder holder : paths) {
      canvas.drawPath(holder.path, holder.paint);
    }
  }

  /**
   * Cuts the bitmap down to the drawn strokes plus a margin of 10 pixels, within the bitmap and
   * the screen resolution (Xresulution x Yresulution, when set).
   */
  public void cropBitmap() {
    if (bitmap == null || alSignData.isEmpty()) {
      return;
    }
    int right = bitmap.getWidth();
    int bottom = bitmap.getHeight();
    if (Xresulution > 0) {
      right = Math.min(right, Xresulution);
    }
    if (Yresulution > 0) {
      bottom = Math.min(bottom, Yresulution);
    }
    // Example: strokes from x 40 to 300 on a 1080-wide bitmap give left 30 and right 310.
    int left = Math.max(0, (int) minX - 10);
    int top = Math.max(0, (int) minY - 10);
    right = Math.min(right, (int) maxX + 10);
    bottom = Math.min(bottom, (int) maxY + 10);
    // If the box is empty, for instance when the resolution limit lies left of the strokes, the
    // bitmap stays uncropped.
    if (right > left && bottom > top) {
      bitmap = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
  }
}
