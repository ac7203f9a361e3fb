/*
 * Base for annotations that draw markers at the two ends of a line and may carry a measurement.
 * parseDictionary reads the interior color IC and a Measure dictionary of subtype RL into a ratio
 * string and three PageLabel unit lists. From these, updateScale and updateDecimalFormat derive
 * the scale and number format that formatMeasurement uses. End markers are chosen by integer codes
 * that index lineEndingNames and are sized from the border width. They are built either as Android
 * Paths for drawShape or appended to a PDFPath. Setters keep the fields and the underlying
 * dictionary in step, and the interior color setters call invalidate.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.graphics.DashPathEffect2;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.ShapeAnnotation;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PageLabel;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.xml.DebugNode;

import java.text.DecimalFormat;
import java.util.Vector;

public abstract class LineEndedShapeAnnotation extends ContentAnnotation implements ShapeAnnotation {
	/**
	 * Positions in this array are the ending codes used throughout the class (0 None, 1 Square, 2
	 * Circle, 3 Diamond, 4 OpenArrow, 5 ClosedArrow, 6 Butt); the switch statements and OpenArrow
	 * checks hard-code these indices, so reordering the names breaks parsing and drawing together.
	 */
	static final protected String [] lineEndingNames  = new String [] {"None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt"};
	
	/**
	 * Marker paths that drawShape strokes and, except for OpenArrow types, paints a second time;
	 * either may be null, in which case that end is skipped.
	 */
	protected Path headPath;
	protected Path tailPath;
	protected float arrowLength;
	protected float markerSize;
	/**
	 * Conversion factor taken from the first X unit by updateScale.
	 */
	protected float scale;
	protected boolean internalColorSet = false;
	/**
	 * Codes into lineEndingNames; drawShape compares them with 4 to leave open arrows out of the
	 * second paint pass.
	 */
	protected int headType, tailType;
	/**
	 * Text of the Measure dictionary's R entry, written back by updateMeasureDictionary.
	 */
	protected String measureRatio;
	/**
	 * Unit lists read from the Measure X, D and A arrays; the code casts each element to
	 * PageLabel.
	 */
	private Vector xValues = new Vector();
	private Vector dValues = new Vector();
	private Vector aValues = new Vector();
	/**
	 * ARGB interior fill; parseDictionary and setInternalColor give it the border color's alpha,
	 * and setAlpha replaces that alpha.
	 */
	private int internalColor;
	/**
	 * Formats the last unit in formatMeasurement when that unit is not fractional;
	 * updateDecimalFormat replaces it from the D values, and "0.00" remains otherwise.
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("0.00");

	protected LineEndedShapeAnnotation(float width) {
		super(width);
		
		// Markers scale with border width, so starting at 1 gives squares, circles, diamonds and
		// butts 6 units wide and arrow barbs 10 long.
		setBorderWidth(1.0f);
	}

	/**
	 * Returns the full width of a marker, which callers halve for the square half-side, circle
	 * radius and diamond half-diagonal. For arrows it builds the closed head from (PtX, PtY)
	 * toward (ptX, ptY) and doubles the smaller side of its bounds: with border 1 and a horizontal
	 * line the triangle spans about 8.66 by 10, giving about 17.32. Unknown codes give 0.
	 */
	private float getLineEndingSize(int ending, float PtX, float ptX, float PtY, float ptY) {
		switch (ending) {
		case 0: {// None
			return 1;
		}
		case 1:// Square
		case 2:// Circle
		case 3:// Diamond
		case 6: {// Butt
			return getBorderWidth() * 6;
		}
		case 4:// OpenArrow
		case 5: {// ClosedArrow
			Path ArrowPath = createArrowHeadPath(PtX, PtY, ptX, ptY, true);
			RectF bounds = new RectF();
			ArrowPath.computeBounds(bounds, true);
			return Math.min(bounds.width(), bounds.height()) * 2;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Draws a 10-unit tick centred on (PtX, PtY), perpendicular to the segment toward (ptX, ptY).
	 * A zero-length segment gives a horizontal tick.
	 */
	private Path createTickPath(float PtX, float PtY, float ptX, float ptY) {
		Path tickPath = new Path();
		float aX;
		float aY;

		float y = ptY - PtY;
		float x = ptX - PtX;

		float lenLE = (float) Math.sqrt(y * y + x * x);
		
		// atan2(x, -y) gives the angle whose cosine is -y/len and sine is x/len, so (aX, aY) is
		// (-y, x) normalised to length 5, placed on each side of the point.
		double ang = (float) Math.atan2(x, -y);

		float tickLine = 5;

		aX = (float) Math.cos(ang) * tickLine;
		aY = (float) Math.sin(ang) * tickLine;

		tickPath.moveTo(PtX - aX, PtY - aY);
		tickPath.lineTo(PtX + aX, PtY + aY);

		return tickPath;
	}

	/**
	 * Strokes both markers in the border color, then paints them again with the same paint, which
	 * is switched to a fill in the interior color only when one is set. Open arrows skip the
	 * second pass because their path is an open chevron. Without an interior color the second pass
	 * repeats the stroke.
	 */
	protected void drawShape(Canvas g2d) {

		// A fresh Paint keeps its default stroke width of 0, so these outlines are hairlines
		// whatever the border width.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);

		paint.setColor(getColor());
		if (tailPath != null) {
			g2d.drawPath(tailPath, paint);
		}

		
		if (headPath != null) {
			g2d.drawPath(headPath, paint);
		}
		
		// render with border color then do internal color fill if set
		if (hasInternalColor()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getInternalColor());
		}

		if (tailPath != null && tailType != 4 /* OpenArrow */) {
			g2d.drawPath(tailPath, paint);
		}

		
		if (headPath != null && headType != 4 /* OpenArrow */) {
			g2d.drawPath(headPath, paint);
		}

	}

	/**
	 * Passes 0 as the width to the superclass, stores subj as the contents and uses a border width
	 * of 1.
	 */
	protected LineEndedShapeAnnotation(String subj) {
		super(0.0f);
		setContents(subj);
		setBorderWidth(1);
	}
	
	/**
	 * Euclid's algorithm by recursion: gcd(4, 8) calls gcd(8, 4), then gcd(4, 0), returning 4.
	 * formatMeasurement uses it to reduce fractions.
	 */
	private int gcd(int a, int b) {
		if (b != 0) {
			return gcd(b, a % b);
		}
		
		return a;
	}

	/**
	 * Writes the LE entry from the node's head and tail attributes as a two-name array, filling a
	 * missing side with None. When both attributes are absent the dictionary is not touched.
	 */
	static protected void saveLineEndings(DebugNode rootNode, PdfDictionary dict) {
		String start = rootNode.getAttribute( "head");
		String end = rootNode.getAttribute("tail");
		if(start != null || end != null) {
			PdfArray LE = new PdfArray();
			if(start != null) {
				LE.add(new PdfName( start));
			}
			else{// None
				LE.add(new PdfName("None"));
			}
			if(end != null) {
				LE.add(new PdfName( end));
			}
			else{// None
				LE.add(new PdfName("None"));
			}
			
			dict.put("LE", LE);
		}
	}
	/**
	 * Adds the marker for the end point (ptX, ptY); the parameters come as both x values, then
	 * both y values. Arrows and butts receive the far point (PtX, PtY) so they line up with the
	 * line, and shape sizes come from getLineEndingSize.
	 */
	protected void addEndLineEnding(int ending, float PtX, float ptX, float PtY, float ptY, PDFPath p) {
		float lineEndingSize = getLineEndingSize(ending, PtX, ptX, PtY, ptY);

		if (ending == 1) {// Square
			float tickLine = lineEndingSize / 2;

			p.addRect(ptX - tickLine, ptY - tickLine, ptX + tickLine, ptY + tickLine);
		} else if (ending == 2) {// Circle
			p.addCircle(ptX, ptY, lineEndingSize / 2);
		} else if (ending == 3) {// Diamond
			float tickLine = lineEndingSize / 2;

			p.moveTo(ptX - tickLine, ptY);
			p.lineTo(ptX, ptY - tickLine);
			p.lineTo(ptX + tickLine, ptY);
			p.lineTo(ptX, ptY + tickLine);
			p.lineTo(ptX - tickLine, ptY);
			p.close();
		} else {
			// Codes 4 and 5 share the arrow builder and differ only in the filled flag; 6 draws a
			// tick; None and unknown codes add nothing.
			boolean close;
			switch (ending) {
			case 4:// OpenArrow
				close = false;
			break;
			case 5:// ClosedArrow
				close = true;
			break;
			case 6:// Butt
				addSlashEnding(ptX, ptY, PtX, PtY, p);
				return;
			default:
				return;
			}

			addArrowEnding(ptX, ptY, PtX, PtY, close,  p);
		}
	}

	/**
	 * Returns -1 for a name not in lineEndingNames; the comparison ignores case.
	 */
	protected int parseLineEnding(PdfName LE) throws PDFException {
		return  indexOfLineEndingName(LE.getName());

	}

	/**
	 * Reads this class's entries before delegating to the superclass parse. If
	 * AnnotationUtils.toColor rejects the IC value with InvalidColorException, the interior fill
	 * is turned off and parsing continues.
	 */
	@Override
	protected void parseDictionary(PdfDictionary dict, ResourceContext context,
			PageResources resources, Destinations dest, float ratio)
	throws PDFException {
		PdfArray iColor;

		try {
			iColor = (PdfArray) dict.getResolvedIgnoreCase("IC");
			internalColor = AnnotationUtils.toColor(iColor);
			internalColorSet = true;
			// The interior color takes the alpha of the border color from getColor, so fill and
			// stroke share one transparency.
			internalColor = Color.argb(Color.alpha(getColor()), Color.red(internalColor), Color.green(internalColor), Color.blue(internalColor));

		} catch (InvalidColorException e) {
			internalColorSet = false;
		}
		PdfDictionary measure = (PdfDictionary) dict.getResolvedIgnoreCase("Measure");
		if (measure != null) {
			PdfObject type = measure.getResolvedIgnoreCase("Type");
			PdfObject subtype = measure.getResolvedIgnoreCase("Subtype");
			// Only a dictionary typed Measure whose Subtype is missing or RL is read; other
			// measure kinds leave the ratio, units and scale as they were.
			if (type != null && type.isName("Measure")) {
				if (subtype == null || subtype.isName("RL")) {
					PdfObject r = measure.getResolvedIgnoreCase("R");
					if (r != null && r instanceof PdfString) {
						this.measureRatio = ((PdfString) r).getText();
					}
					PdfObject X = measure.getResolvedIgnoreCase("X");
					if (X != null && X instanceof PdfArray) {
						xValues = PageLabel.readLabels((PdfArray)X);
						// Scale is taken from the first X unit right away, and the decimal format
						// below from the last D unit, so both follow the parsed values.
						updateScale();
					}
					PdfObject D = measure.getResolvedIgnoreCase("D");
					if (D != null && D instanceof PdfArray) {
						dValues = PageLabel.readLabels((PdfArray)D);
						updateDecimalFormat();
					}
					PdfObject A = measure.getResolvedIgnoreCase("A");
					if (A != null && A instanceof PdfArray) {
						aValues = PageLabel.readLabels((PdfArray)A);
					}
				}
			}
		}
		super.parseDictionary(dict, context, resources, dest, ratio);
	}

	/**
	 * Builds an arrow head with its tip at (PtX, PtY) and two barbs 10 times the border width
	 * long, each 30 degrees off the line toward (ptX, ptY). Example: border 1, tip (0,0), other
	 * end (10,0): head0 is (10,0), rotated to about (8.66, 5) and (8.66, -5). With fill the path
	 * is a closed triangle, otherwise an open chevron. Coincident points give a zero-length head0
	 * and a degenerate path.
	 */
	private Path createArrowHeadPath(float PtX, float PtY, float ptX, float ptY, boolean fill) {

		PointF head0 = new PointF();
		float borderWidth = getBorderWidth();

		// A vertical line has no finite slope, so that case points head0 straight along y.
		if (PtX != ptX) {

			float m = (ptY - PtY) / (ptX - PtX);
			float arrowHeadLen = borderWidth * 10;
			// x such that x^2 + (m*x)^2 = arrowHeadLen^2, pointing towards the other end
			head0.x = (float) Math.sqrt(Math.pow(arrowHeadLen, 2) / (Math.pow(m, 2) + 1))* signOf(ptX - PtX);
			head0.y = m * head0.x;
		} else {
			head0.x = 0;
			head0.y = borderWidth * 10 * signOf(ptY - PtY);
		}

		Matrix mat = new Matrix();
		// Converting 30 degrees to radians and back yields 30, the degree value Matrix.setRotate
		// expects.
		mat.setRotate((float) Math.toDegrees(30 *(Math.PI /180)));
		float [] points = {head0.x, head0.y};
		mat.mapPoints(points);
		PointF head1 = new PointF(points[0], points[1]);

		mat.setRotate((float) Math.toDegrees(-30 *(Math.PI /180)));
		float [] points2 = {head0.x, head0.y};
		mat.mapPoints(points2);
		PointF head2 = new PointF(points2[0], points2[1]);
		Path headPath = new Path();
		if (fill) {
			headPath.moveTo(PtX, PtY);
			headPath.lineTo(head1.x+PtX, head1.y+PtY);
			headPath.lineTo(head2.x+PtX, head2.y+PtY);
			headPath.lineTo(PtX, PtY);
			headPath.close();
		} else {
			headPath.moveTo(head1.x+PtX, head1.y+PtY);
			headPath.lineTo(PtX, PtY);
			headPath.lineTo(head2.x+PtX, head2.y+PtY);
	
		}
		return headPath;
	}

	/**
	 * Replacing the units recomputes scale and rewrites the Measure dictionary, which needs a
	 * non-null dictionary.
	 */
	public void setXValues(Vector xValues) {
		this.xValues = xValues;
		updateScale();
		updateMeasureDictionary();
	}

	/**
	 * Converts value through each unit in turn by multiplying by its offset. Every unit except the
	 * last writes its whole part and passes only the fractional remainder on. The last unit writes
	 * a fraction over its first number when its fixed text is F, or else the decimalFormat text.
	 * Example: 1.75 with units of offset 1 then 12 writes "1" plus suffix, then formats 0.75 × 12
	 * = 9. An empty list yields an empty string.
	 */
	protected String formatMeasurement(float value, Vector units) {
		StringBuffer measurement = new StringBuffer();
		for (int i = 0; i < units.size(); ) {
			PageLabel pl = (PageLabel)units.get(i);
			value *= pl.getOffset();
			
			// The label text is built as primary suffix, prefix, secondary suffix; only the two
			// suffixes go through NumberParser.safeString.
			String suffix = NumberParser.safeString(pl.getPrimarySuffix()) + pl.getPrefix() + NumberParser.safeString(pl.getSecondarySuffix());
			if (++i == units.size()) {
				if (NumberParser.isEqual(pl.getFixedText(), "F")) {
					String units_result = "";
					// Above 1 the whole part is printed before the fraction. For 2.5 over 8, the
					// fraction rounds to 4/8 and gcd 4 reduces it to "2 1/2". A fraction that
					// rounds up to the full denominator, such as 2.97 over 8, becomes "3".
					if (value > 1) {
						double fraction = value - Math.floor(value);
						int fraction_num = (int)Math.round(fraction * pl.getFirstNumber());
						if (fraction_num <= 0) {
							units_result = ((int)value) + suffix;
						} else if (fraction_num == pl.getFirstNumber()){
							units_result = ((int)value + 1) + suffix; 
						} else {
							int gcd = gcd(fraction_num, pl.getFirstNumber());
							if (gcd == pl.getFirstNumber()) {
								gcd = 1;
							}
							fraction_num /= gcd;
							int fraction_denom = pl.getFirstNumber() / gcd;
							units_result = ((int)value) + " " + fraction_num + "/" + fraction_denom + suffix;
						}
					} else {
						// At or below 1 only the fraction is printed. For 0.375 over 8 the
						// numerator is 3 and gcd is 1, giving "3/8". Exactly 1 rounds to 8/8 and
						// prints "1", and values that round to zero print "0".
						int fraction_num = Math.round(value * pl.getFirstNumber());
						if (fraction_num <= 0) {
							units_result = "0" + suffix;
						} else if (fraction_num == pl.getFirstNumber()){
							units_result = "1" + suffix; 
						} else {
							int gcd = gcd(fraction_num, pl.getFirstNumber());
							if (gcd == pl.getFirstNumber()) {
								gcd = 1;
							}
							fraction_num /= gcd;
							int fraction_denom = pl.getFirstNumber() / gcd;
							units_result = fraction_num + "/" + fraction_denom + suffix;
						}
					}
					measurement.append(units_result);
				} else {
					String newval = decimalFormat.format(value);
					measurement.append(newval + suffix);
				}

			} else {
				measurement.append(((int)value) + suffix);
				// For non-negative values the (int) cast and floor agree, leaving a remainder
				// between 0 and 1 for the next unit.
				value -= Math.floor(value);
			}
		}
		String str = measurement.toString();
		// Trimmed so spaces carried by the suffix pieces at either end do not show.
		return str.trim();
	}

	/**
	 * Same perpendicular 10-unit tick as createTickPath, but appended to a PDFPath; its length
	 * does not depend on the border width.
	 */
	private void addSlashEnding(float PtX, float PtY, float ptX, float ptY, PDFPath p) {
		float y;
		float x;

		y = ptY - PtY;
		x = ptX - PtX;

		float lenLE = (float) Math.sqrt(y * y + x * x);
		
		double ang = (float) Math.atan2(x, -y);

		float tickLine = 5;

		float aX = (float) Math.cos(ang) * tickLine;
		float aY = (float) Math.sin(ang) * tickLine;

		p.moveTo(PtX - aX, PtY - aY);
		p.lineTo(PtX + aX, PtY + aY);
	}

	/**
	 * Same barb geometry as createArrowHeadPath, written into a PDFPath; the filled variant
	 * returns to the tip with lineTo and does not call close.
	 */
	private void addArrowEnding(float PtX, float PtY, float ptX, float ptY,boolean fill, PDFPath p) {
		PointF head0 = new PointF();
		float borderWidth = getBorderWidth();
		
		if (PtX != ptX) {
			
			float m = (ptY - PtY) / (ptX - PtX);
			float arrowHeadLen = borderWidth * 10;
			// x such that x^2 + (m*x)^2 = arrowHeadLen^2, pointing towards the other end
			head0.x = (float) Math.sqrt(Math.pow(arrowHeadLen, 2) / (Math.pow(m, 2) + 1))* signOf(ptX - PtX);
			head0.y = m * head0.x;
		} else {
			head0.x = 0;
			head0.y = borderWidth * 10 * signOf(ptY - PtY);
		}
		
		Matrix mat = new Matrix();
		mat.setRotate((float) Math.toDegrees(30 *(Math.PI /180)));
		float [] points = {head0.x, head0.y};
		mat.mapPoints(points);
		PointF head1 = new PointF(points[0], points[1]);
		
		mat.setRotate((float) Math.toDegrees(-30 *(Math.PI /180)));
		float [] points2 = {head0.x, head0.y};
		mat.mapPoints(points2);
		PointF head2 = new PointF(points2[0], points2[1]);

		if (fill) {
			p.moveTo(PtX, PtY);
			p.lineTo(head1.x+PtX, head1.y+PtY);
			p.lineTo(head2.x+PtX, head2.y+PtY);
			p.lineTo(PtX, PtY);
		} else {
			p.moveTo(head1.x+PtX, head1.y+PtY);
			p.lineTo(PtX, PtY);
			p.lineTo(head2.x+PtX, head2.y+PtY);
			
		}
	}

	/**
	 * Mirror of addEndLineEnding for the start point (PtX, PtY), with arrows and ticks pointed
	 * toward (ptX, ptY).
	 */
	protected void addStartLineEnding(int ending, float PtX, float ptX, float PtY, float ptY, PDFPath g2PtX) {
		float lineEndingSize = getLineEndingSize(ending, PtX, ptX, PtY, ptY);

		if (ending == 1) {// Square
			float tickLine = lineEndingSize / 2;

			g2PtX.addRect(PtX - tickLine, PtY - tickLine, PtX + tickLine, PtY + tickLine);
		} else if (ending == 2) {// Circle
			g2PtX.addCircle(PtX, PtY, lineEndingSize / 2);
		} else if (ending == 3) {// Diamond
			float tickLine = lineEndingSize / 2;

			g2PtX.moveTo(PtX - tickLine, PtY);
			g2PtX.lineTo(PtX, PtY - tickLine);
			g2PtX.lineTo(PtX + tickLine, PtY);
			g2PtX.lineTo(PtX, PtY + tickLine);
			g2PtX.lineTo(PtX - tickLine, PtY);
			g2PtX.close();
		} else {
			boolean close;
			switch (ending) {
			case 4:// OpenArrow
				close = false;
			break;
			case 5:// ClosedArrow
				close = true;
			break;
			case 6:// Butt
				addSlashEnding(PtX, PtY, ptX, ptY, g2PtX);
				return;
			default:
				return;
			}

			addArrowEnding(PtX, PtY, ptX, ptY, close, g2PtX);
		}
	}

	/**
	 * Replays the recorded picture; nothing is drawn while the annotation is invisible or before a
	 * picture exists.
	 */
	@Override
	public void draw(Canvas g, boolean print) {
		if (isInvisible() || getDrawingPicture() == null) {

			return;
		}

		g.drawPicture(getDrawingPicture());
	}

	/**
	 * The interior color is copied only when this annotation has one set.
	 */
	@Override
	public void copyTo(BaseAnnotation rhs) {
		super.copyTo (rhs);
		if (hasInternalColor()) {
			((LineEndedShapeAnnotation)rhs).setInternalColor(getInternalColor());
		}

	}

	/**
	 * Changing the D units rebuilds decimalFormat before rewriting the Measure dictionary, so
	 * later formatting uses the new precision.
	 */
	public void setDValues(Vector dValues) {
		this.dValues = dValues;
		updateDecimalFormat();
		updateMeasureDictionary();
	}

	/**
	 * Reads the first two LE entries, each cast to PdfName; an unknown name leaves its slot at 0,
	 * which is None, rather than -1.
	 */
	protected int[] parseLineEndings(PdfArray le) throws PDFException {

		int [] lineEnds = new int[2];
		int head = indexOfLineEndingName(((PdfName)le.getObject(0)).getName());
		if (head != -1) {
			lineEnds[0] = head;
		}
		int tail =indexOfLineEndingName(((PdfName)le.getObject(1)).getName());
		if (tail != -1) {
			lineEnds[1] = tail;
		}
		return lineEnds;
	}

	/**
	 * Builds standalone Paths for both ends: index 0 at the start point and index 1 at the end
	 * point, each null when its ending is None or unknown. End arrows and ticks are built from the
	 * end point toward the start, so both markers face along the line.
	 */
	protected Path[] createLineEndingPaths(int startEnding, int endEnding, float PtX, float ptX, float PtY, float ptY) {
		Path[] pathArray = new Path[2];
		float lineEndingSize = getLineEndingSize(startEnding, PtX, ptX, PtY, ptY);

		if (startEnding == 1) {// Square
			float tickLine = lineEndingSize / 2;
			RectF rect = new RectF(PtX - tickLine, PtY - tickLine, PtX + tickLine, PtY+tickLine);
			Path p1 = new Path();
			p1.addRect(rect, Path.Direction.CW);
			pathArray[0] = p1;
		} else if (startEnding == 2) {// Circle
			float tickLine = lineEndingSize / 2;
			RectF rect = new RectF(PtX - tickLine, PtY - tickLine, PtX + tickLine, PtY+tickLine);
			Path p1 = new Path();
			// A full 360-degree arc inside the square bounds traces the circle.
			p1.addArc(rect, 0, 360);
			pathArray[0] = p1;
		} else if (startEnding == 3) {// Diamond
			float tickLine = lineEndingSize / 2;
			
			Path p1 = new Path();
			p1.moveTo(PtX - tickLine, PtY);
			p1.lineTo(PtX, PtY - tickLine);
			p1.lineTo(PtX + tickLine, PtY);
			p1.lineTo(PtX, PtY + tickLine);
			p1.lineTo(PtX - tickLine, PtY);
			p1.close();

			pathArray[0] = p1;
		} else if (startEnding == 4) {// OpenArrow
			pathArray[0] = createArrowHeadPath(PtX, PtY, ptX, ptY, false);
		} else if (startEnding == 5) {// ClosedArrow
			pathArray[0] = createArrowHeadPath(PtX, PtY, ptX, ptY, true);

		} else if (startEnding == 6) {// Butt
			pathArray[0] = createTickPath(PtX, PtY, ptX, ptY);
		}


		// Size is recomputed for the end code with the same start-oriented arguments; it only
		// matters for the shape cases, since arrows compute their own geometry.
		lineEndingSize = getLineEndingSize(endEnding, PtX, ptX, PtY, ptY);

		if (endEnding == 1) {// Square
			float tickLine = lineEndingSize / 2;
			RectF rect = new RectF(ptX - tickLine, ptY - tickLine, ptX + tickLine, ptY+tickLine);
			Path p1 = new Path();
			p1.addRect(rect, Path.Direction.CW);
			pathArray[1] = p1;
		} else if (endEnding == 2) {// Circle
			float tickLine = lineEndingSize / 2;
			RectF rect = new RectF(ptX - tickLine, ptY - tickLine, ptX + tickLine, ptY+tickLine);
			Path p1 = new Path();
			p1.addArc(rect, 0, 360);
			pathArray[1] = p1;
		} else if (endEnding == 3) {// Diamond
			float tickLine = lineEndingSize / 2;
			
			Path p1 = new Path();
			p1.moveTo(ptX - tickLine, ptY);
			p1.lineTo(ptX, ptY - tickLine);
			p1.lineTo(ptX + tickLine, ptY);
			p1.lineTo(ptX, ptY + tickLine);
			p1.lineTo(ptX - tickLine, ptY);
			p1.close();

			pathArray[1] = p1;
		} else if (endEnding == 4) {// OpenArrow
			pathArray[1] = createArrowHeadPath(ptX, ptY, PtX, PtY, false);
		} else if (endEnding == 5) {// ClosedArrow
			pathArray[1] = createArrowHeadPath(ptX, ptY, PtX, PtY, true);

		} else if (endEnding == 6) {// Butt
			pathArray[1] = createTickPath(ptX, ptY, PtX, PtY);
		}

		return pathArray;
	}

	public static int indexOfLineEndingName(String lineName) {
		for (int i = 0; i < lineEndingNames.length; i++) {
			if (lineEndingNames[i].equalsIgnoreCase(lineName)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Appends both markers into one PDFPath. A None or unknown start adds nothing and the end
	 * marker is still processed; the end branch returns early for None, unknown and Butt.
	 */
	protected void addLineEndings(int startEnding, int endEnding, float PtX, float ptX, float PtY, float ptY, PDFPath path) {
		float lineEndingSize = getLineEndingSize(startEnding, PtX, ptX, PtY, ptY);

		if (startEnding == 1) {// Square
			float tickLine = lineEndingSize / 2;

			path.addRect(PtX - tickLine, PtY - tickLine, PtX + tickLine, PtY+tickLine);
		} else if (startEnding == 2) {// Circle
			path.addCircle(PtX, PtY, lineEndingSize / 2);
		} else if (startEnding == 3) {// Diamond
			float tickLine = lineEndingSize / 2;

			path.moveTo(PtX - tickLine, PtY);
			path.lineTo(PtX, PtY - tickLine);
			path.lineTo(PtX + tickLine, PtY);
			path.lineTo(PtX, PtY + tickLine);
			path.lineTo(PtX - tickLine, PtY);
			path.close();
		} else {
			boolean close;
			if (startEnding == 4) {// OpenArrow
				close = false;
				addArrowEnding( PtX, PtY, ptX, ptY, close,  path);
			} else if (startEnding == 5) {// ClosedArrow
				close = true;
				addArrowEnding( PtX, PtY, ptX, ptY, close,  path);
			} else if (startEnding == 6) {// Butt
				addSlashEnding(PtX, PtY, ptX, ptY, path);
			}
		}

		lineEndingSize = getLineEndingSize(endEnding, PtX, ptX, PtY, ptY);

		if (endEnding == 1) {// Square
			float tickLine = lineEndingSize / 2;

			path.addRect(ptX - tickLine, ptY - tickLine, ptX + tickLine, ptY+tickLine);
		} else if (endEnding == 2) {// Circle
			path.addCircle(ptX, ptY, lineEndingSize / 2);
		} else if (endEnding == 3) {// Diamond
			float tickLine = lineEndingSize / 2;

			path.moveTo(ptX - tickLine, ptY);
			path.lineTo(ptX, ptY - tickLine);
			path.lineTo(ptX + tickLine, ptY);
			path.lineTo(ptX, ptY + tickLine);
			path.lineTo(ptX - tickLine, ptY);
			path.close();
		} else {
			boolean close;
			if (endEnding == 4) {// OpenArrow
				close = false;

			} else if (endEnding == 5) {// ClosedArrow
				close = true;

			} else if (endEnding == 6) {// Butt
				addSlashEnding(ptX, ptY, PtX, PtY, path);
				return;
			} else {
				return;
			}

			addArrowEnding( ptX, ptY, PtX, PtY, close, path);
		}
	}

	

	/**
	 * Only the dictionary is refreshed, since neither scale nor the decimal format depends on A
	 * values.
	 */
	public void setAValues(Vector aValues) {
		this.aValues  = aValues;
		updateMeasureDictionary();
	}

	/**
	 * Turning the fill off also removes IC from the dictionary. Turning it on brings back the last
	 * internalColor without writing IC again. invalidate runs in both cases.
	 */
	public void setInternalColorEnabled(boolean insideFill) {
		internalColorSet = insideFill;
		if (!internalColorSet) {
			dictionary.removeIgnoreCase("IC");
		}
		invalidate();
	}

	/**
	 * Returns -1, 1 or 0; the 0 case gives a zero-length arrow head when both points coincide.
	 */
	protected int signOf(float m) {
		if (m<0){
			return -1;
		} 
		
		if (m>0){
			return 1;
		}
		
		return 0;
	}

	@Override
	public int getInternalColor() {
		return internalColor;
	}

	public void setMeasureRatio(String ratio) {
		this.measureRatio = ratio;
		updateMeasureDictionary();
	}
	public Vector getAValues() {
		return aValues;
	}

	public float getScale() {
		return scale;
	}

	@Override
	public void setAlpha(int alpha) {
		// The interior fill takes the new alpha before the superclass applies it to the rest.
		internalColor = Color.argb(alpha, Color.red(internalColor), Color.green(internalColor), Color.blue(internalColor));
		super.setAlpha(alpha);
	}

	@Override
	public void setInternalColor(int color) {
		internalColorSet = true;
		// The stored color takes the border alpha, while IC is written from color as passed; the
		// dictionary is updated only when present.
		internalColor = Color.argb(Color.alpha(getColor()), Color.red(color), Color.green(color), Color.blue(color));
		if(dictionary != null) {
			dictionary.put("IC", AnnotationUtils.colorToArray(color));
		}

		invalidate();
	}

	/**
	 * Creates a Measure dictionary of type Measure and subtype RL with empty X, D and A arrays if
	 * none exists; otherwise it refreshes R only when a ratio is set. It then writes all three
	 * unit vectors into their arrays. A PDFException is logged and not rethrown.
	 */
	protected void updateMeasureDictionary() {
		try {
			PdfDictionary measure = (PdfDictionary) dictionary.getResolvedIgnoreCase("Measure");
			
			if (measure == null) {
				measure = new PdfDictionary();
				measure.put("Type", new PdfName("Measure"));
				measure.put("Subtype", new PdfName("RL"));
				measure.put("R", new PdfString(getMeasureRatio()));
				measure.put("X", new PdfArray());
				measure.put("D", new PdfArray());
				measure.put("A", new PdfArray());
				dictionary.put("Measure", measure);

			} else if (getMeasureRatio() != null) {
				measure.put("R", new PdfString(getMeasureRatio()));
			}

			PdfObject xArray = measure.getResolvedIgnoreCase("X");
			PageLabel.writeLabels(getXValues(), xArray);
			
			xArray = measure.getResolvedIgnoreCase("D");
			PageLabel.writeLabels(getDValues(), xArray);
				
			xArray = measure.getResolvedIgnoreCase("A");
			PageLabel.writeLabels(getAValues(), xArray);
		} catch (PDFException e) {
			DebugFlags.logException(e);
		}
	}

	public boolean hasInternalColor() {
		return internalColorSet;
	}

	public String getMeasureRatio() {
		return measureRatio;
	}

	/**
	 * Starts from a stroke in the border color and width, and copies dash intervals and phase when
	 * the border uses DashPathEffect2. The style then becomes fill-and-stroke, fill or stroke
	 * according to interior color and border; with neither it stays a stroke. Fill color is set
	 * only when an interior color exists.
	 */
	protected PDFPaint createPaint() {
		PDFPaint paint = new PDFPaint();

		paint.setStrokeWidth(getBorderWidth());
		paint.setStrokeColor(getColor());
		paint.setStyle(PDFPaint.Style.STROKE);
		PathEffect dashEffect = getBorderPaint().getPathEffect();
		if (dashEffect instanceof DashPathEffect2) {
			DashPathEffect2 dashStroke = (DashPathEffect2) dashEffect;
			paint.setDashStyle(dashStroke.getIntervals(), dashStroke.getPhase());
		}
		if (hasInternalColor() && hasBorder()) {
			paint.setStyle(PDFPaint.Style.FILLANDSTROKE);

		} else if (hasInternalColor()) {
			paint.setStyle(PDFPaint.Style.FILL);

		} else  if (hasBorder()) {
			paint.setStyle(PDFPaint.Style.STROKE);	
		}
		
		if(hasInternalColor()) {
			paint.setFillColor(getInternalColor());

		}

		return paint;
	}

	/**
	 * Derives the number of decimal places from the last D unit's first number, as its digit count
	 * minus one: 100 gives "0.00", 1000 gives "0.000" and 1 gives "0". Null or empty D values, or
	 * a last unit with fixed text F, keep the current format.
	 */
	protected void updateDecimalFormat() {
		if (dValues == null || dValues.size() <= 0) {
			return;
		}

		PageLabel last = (PageLabel)dValues.get(dValues.size()-1);
		if (NumberParser.isEqual("F", last.getFixedText())) {
			return;
		}
		
		int numDecimals = new StringBuilder(String.valueOf(last.getFirstNumber())).toString().length()-1;
		String formatString = "0";

		if (numDecimals > 0) {
			formatString +=".";

		}
		for (int i = 0; i < numDecimals; i++) {
			formatString += "0";
		}

		decimalFormat = new DecimalFormat(formatString);

	}

	public Vector getDValues() {
		return dValues;
	}

	public Vector getXValues() {
		return xValues;
	}

	/**
	 * The first X unit's offset becomes scale; a null or empty list keeps the previous value,
	 * which starts at 0.
	 */
	protected void updateScale() {
		if (xValues != null && xValues.size() > 0) {
			scale = ((PageLabel)xValues.get(0)).getOffset();
		}

	}
}
