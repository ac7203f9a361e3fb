/*
 * Lets the user draw freehand strokes over a page shown beneath the view and keeps them on a
 * transparent bitmap the size of the view. The host supplies page geometry with setScreenInfo and
 * setPageInfo. It receives a first-touch callback and, while no page is set, the touched y
 * coordinate. Touch points outside the page box are dropped and split the stroke, and each
 * accepted point extends a bounding box and a counter that cropBitmap and getPoints expose. The
 * bitmap is created lazily by init on the first draw, and each draw renders the current path into
 * the bitmap and onto the screen.
 */
package de.melrobex.signosign.subclasses;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import de.melrobex.signosign.helperclasses.AndroidFunctions;

public class DoodleCanvas extends View {

  final String annotationTag = "Annoteation";

  /**
   * FirstTouch gets the first event after each init; DrawingPage gets the touch y, cast to int, on
   * every touch while pageNumber is negative.
   */
  public interface OnFirstTouchListener {
    void FirstTouch(MotionEvent multi);
    void DrawingPage(int iPageNumber);
  }

  public Bitmap bitmap;
  Canvas canvas;
  Context context;

  /**
   * Set by setScreenInfo; until both are non-null, touches are consumed without drawing.
   */
  float[] screenXs = null;
  float[] screenYs = null;

  float pageWidth = 0f;
  float pageHeight = 0f;
  float pageOffsetX = 0f;
  float pageOffsetY = 0f;
  boolean initialized = false;
  boolean firstTouchPending = true;
  /**
   * -1 means no page is chosen; setPageInfo sets it and init resets it.
   */
  int pageNumber = -1;

  /**
   * Bounding box of accepted points in view coordinates, later padded and used by cropBitmap.
   */
  public float MinX = 0;
  public float MaxX = 0;
  public float MinY = 0;
  public float MaxY = 0;
  public boolean penOnlyForNotes = false;
  int pointCount = 0;
  /**
   * Offset between raw screen coordinates and view-local coordinates of the latest move event,
   * read by isPointOnPDF.
   */
  public float rawDifX = 0;
  public float rawDifY = 0;

  OnFirstTouchListener firstTouchListener = null;
  /**
   * True when the previous sample was on the page, so the next accepted sample is joined with
   * lineTo instead of starting a new subpath.
   */
  boolean penDown = false;
  private Paint mPaint;
  private Path mPath;

  public DoodleCanvas(Context context, AttributeSet attributeSet) {

    super(context, attributeSet);
    this.context = context;

    mPaint = new Paint();
    mPaint.setColor(Color.RED);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeWidth(10);

    mPath = new Path();

  }

  /**
   * Scales every pixel's alpha by opacity/255 with DST_IN, using a colour whose alpha byte is the
   * opacity, so an opacity of 0 makes the whole bitmap transparent. Immutable input is copied
   * first, and any exception gives null.
   */
  private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
  {
    try {
      if (!bitmap.isMutable()) {
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
      }
      final Canvas canvas = new Canvas(bitmap);
      int colour = (opacity & 0xFF) << 24;
      canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
      return bitmap;
    } catch (Exception ex) {
      return null;
    }
  }

  private float[] convertInt2Float(int[] ints) {
    float[] floats = new float[ints.length];
    int i = 0;

    for (int f : ints) {
      floats[i++] = f;
    }

    return floats;
  }

  private void doCropBitmap(Bitmap bitmap1, RectF rectF) {

    try {

      // Example: rect (20, 30, 220, 130) cuts a 200 by 100 region starting at (20, 30), with
      // fractions truncated. The result replaces the bitmap field; on failure the previous bitmap
      // stays and the error is logged.
      float width = rectF.right - rectF.left;
      float height = rectF.bottom - rectF.top;

      bitmap = Bitmap.createBitmap(
          bitmap,
          (int)rectF.left,
          (int)rectF.top,
          (int)width,
          (int)height
      );
    } catch (Exception ex) {
      AndroidFunctions.writeLogFile("Views_getSignatureBounds", ex.getMessage(), AndroidFunctions.MessageType.Error, context);
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private boolean getToolType_Android4(MotionEvent event) {
    int type = event.getToolType(0);
    return (type == MotionEvent.TOOL_TYPE_STYLUS);
  }

  /**
   * Takes y first and then x, the order in which the callers pass them. Any one of the six
   * comparisons against the screen arrays, the page size and the raw offsets rejects the point;
   * only an accepted point widens the bounding box and counts toward getPoints.
   */
  private boolean isPointOnPDF(float y, float x) {

    mPaint.getStrokeWidth();

    if (screenXs[1] < y) {
      return false;
    }
    if (screenXs[0] > x) {
      return false;
    }
    if (screenYs[1] - rawDifY > y) {
      return false;
    }
    if (screenYs[0] > x + rawDifX) {
      return false;
    }
    if (screenYs[1] + pageHeight - rawDifY < y) {
      return false;
    }
    if (screenYs[0] + pageWidth < x + rawDifX) {
      return false;
    }

    setMinMaxPoints(x, y);

    pointCount++;

    return true;
  }

  private void newBitmap() {
    // Sized from the current layout, so the view must already be laid out; it is erased to white
    // and then made fully transparent by adjustOpacity with 0.
    bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    AndroidFunctions.writeLogFile("Views_init", "Bitmap size:" + getWidth() + "/" + getHeight(), AndroidFunctions.MessageType.Debug, context);
    bitmap.eraseColor(Color.WHITE);
    bitmap = adjustOpacity(bitmap, 0);
  }

  private void newCanvas() {
    canvas = new Canvas();
    canvas.setBitmap(bitmap);
    canvas.drawColor(Color.TRANSPARENT);
  }

  private void setMinMaxPoints(float x, float y) {
    if (x < MinX) {
      MinX = x;
      Log.d("testtag", "minX: " + MinX);
    }
    if (x > MaxX) {
      MaxX = x;
      Log.d("testtag", "maxX: " + MaxX);
    }
    if (y < MinY) {
      MinY = y;
      Log.d("testtag", "minY: " + MinY);
    }
    if (y > MaxY) {
      MaxY = y;
      Log.d("testtag", "maxY: " + MaxY);
    }
  }

  private boolean usingStylus(MotionEvent event) {

    boolean stylus = false;

    // On releases whose version string starts with "2.3", a fixed meta-state value is checked; on
    // all others, the tool type of the first pointer is checked.
    if (Build.VERSION.RELEASE.startsWith("2.3")) {
      stylus = (event.getMetaState() == 512);
    } else {
      stylus = getToolType_Android4(event);
    }

    return stylus;
  }

  public void cropBitmap() {

    int strokewidth = (int)mPaint.getStrokeWidth();

    // Pads each side by the stroke width only where the padded edge stays strictly inside the
    // view; with width 10, MinX 50 becomes 40, but MinX 5 stays 5.
    if (MinX - strokewidth > 0) {
      MinX -= strokewidth;
    }

    if (MinY - strokewidth > 0) {
      MinY -= strokewidth;
    }

    if (MaxX + strokewidth < getWidth()) {
      MaxX += strokewidth;
    }

    if (MaxY + strokewidth < getHeight()) {
      MaxY += strokewidth;
    }

    RectF rect = new RectF(MinX, MinY, MaxX, MaxY);

    doCropBitmap(bitmap, rect);
  }

  public int getPoints() {
    return pointCount;
  }

  public void init() {
    try {
      pointCount = 0;
      mPath = new Path();
      firstTouchPending = true;
      newBitmap();
      newCanvas();

      // Der Canvas ist erzeugt, jetzt kann die View anfangen zu zeichnen
      initialized = true;

      // Die View auffordern zu zeichnen
      DoodleCanvas.this.invalidate();

      // Starting Min at the view size and Max at 0 lets the first accepted point set both ends of
      // the box through setMinMaxPoints.
      MinX = DoodleCanvas.this.getWidth();
      MaxX = 0;
      MinY = DoodleCanvas.this.getHeight();
      MaxY = 0;

      firstTouchPending = true;
      pageNumber = -1;
    } catch (Exception ex) {
      AndroidFunctions.writeLogFile("Views_init", ex.getMessage(), AndroidFunctions.MessageType.Error, context);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if (!initialized) {
      init();
    }

    // The path goes onto the screen canvas and also into the bitmap, so the bitmap holds every
    // stroke for cropping; the bitmap is then drawn on top.
    canvas.drawPath(mPath, mPaint);
    this.canvas.drawPath(mPath, mPaint);

    canvas.drawBitmap(bitmap, 0, 0, null);
    super.onDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // In pen-only mode, non-stylus events are consumed and ignored by returning true.
    if (penOnlyForNotes && !usingStylus(event)) {
      return true;
    }

    if (firstTouchPending) {
      firstTouchPending = false;
      // Called once per init; the listener must be set before the first touch because it is called
      // without a check.
      firstTouchListener.FirstTouch(event);
    }

    // Reports the touch y as a page hint on every event until setPageInfo gives a non-negative
    // page.
    if (pageNumber < 0) {
      firstTouchListener.DrawingPage((int)event.getY());
    }


    if (screenXs == null || screenYs == null) {
      return true;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN :
        penDown = false;
        // penDown is cleared first, so a down outside the page makes the next accepted move start
        // a new subpath.
        if (isPointOnPDF(event.getY(), event.getX())) {
          mPath.moveTo(event.getX(), event.getY());
          penDown = true;
        }
        break;
      case MotionEvent.ACTION_MOVE :
        int historySize = event.getHistorySize();

        // The offsets are refreshed before any sample is tested, so the historical and current
        // points all use this event's offsets.
        rawDifX = event.getRawX() - event.getX();
        rawDifY = event.getRawY() - event.getY();

        // Historical samples are replayed in order before the current one. A rejected sample lifts
        // the pen, so re-entering the page starts with moveTo instead of drawing a line across the
        // gap.
        for (int i = 0; i < historySize; i++){
          if (isPointOnPDF(event.getHistoricalY(i), event.getHistoricalX(i))) {
            if (penDown) {
              mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
            } else {
              mPath.moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            penDown = true;
          } else {
            penDown = false;
          }
        }
        if (isPointOnPDF(event.getY(), event.getX())) {
          if (penDown) {
            mPath.lineTo(event.getX(), event.getY());
          } else {
            mPath.moveTo(event.getX(), event.getY());
          }
          penDown = true;
        } else {
          penDown = false;
        }
        invalidate();
        break;
      default :
        break;
    }

    return true;
  }

  public void setColor(Integer color) {
    // Changing colour or width keeps the strokes drawn so far in the bitmap with their own paint,
    // and the next strokes start a new path. Before the first draw there is no bitmap yet (onDraw
    // creates it once the view has a size).
    if (initialized) {
      canvas.drawPath(mPath, mPaint);
      mPath = new Path();
    }
    mPaint.setColor(color);
    invalidate();
  }

  public void setOnFirstTouchListener(OnFirstTouchListener thisListener) {
    firstTouchListener = thisListener;
  }

  public void setPageInfo(int pageNr, float offsetX, float offsetY) {
    pageNumber = pageNr;
    pageOffsetX = offsetX;
    pageOffsetY = offsetY;
  }

  /**
   * The int arrays are copied into float arrays; isPointOnPDF reads indices 0 and 1 of each, so
   * each array needs at least two entries.
   */
  public void setScreenInfo(int[] xScreen, int[] yScreen, float width, float height) {
    screenXs = convertInt2Float(xScreen);
    screenYs = convertInt2Float(yScreen);
    pageWidth = width;
    pageHeight = height;
  }

  public void setStrokeWidth(Integer strokeWidth) {
    if (initialized) {
      canvas.drawPath(mPath, mPaint);
      mPath = new Path();
    }
    // Flushes the path in the same way as setColor, then triples the width, so 4 becomes 12
    // pixels.
    mPaint.setStrokeWidth(strokeWidth * 3);
    invalidate();
  }
}
