package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * An {@code Item} wraps exactly one {@link ShapeBuilder} and the transform
 * mapping it into page space.
 *
 * <p>The rotation angle is computed at construction from the composed
 * transform. The rotated path (the glyph path with the inverse rotation
 * applied) gives axis-aligned bounds for the run.
 */
public class Item extends Shape2 {

	private ShapeBuilder glyphs;

	protected Matrix matrix;
	protected Matrix inverseMatrix;
	/** The page transform with the run's own rotation taken out. */
	protected Matrix rotationMatrix;

	private float angle;

	private Bounds shapeBounds;
	private Bounds rotatedBounds;

	public Item(ShapeBuilder shape, Matrix transform) {
		this.glyphs = shape;
		this.matrix = new Matrix(transform);
		inverseMatrix = new Matrix();
		this.matrix.invert(inverseMatrix);
		// The order matters here: computeAngle reads matrix, and rotationMatrix needs the angle
		// that computeAngle sets.
		computeAngle();
		rotationMatrix = new Matrix();
		// setRotate followed by preConcat gives rotate(-angle) * matrix. Points pass through the
		// page transform first and are then turned back by the run's angle, so a run at 30 degrees
		// ends up horizontal.
		rotationMatrix.setRotate(-angle);
		rotationMatrix.preConcat(matrix);
	}

	public void addGlyphs(Vector<ShapeBuilder> set, Matrix ctm) {
		set.add(transformedCopy(ctm));
		// The cached bounds are dropped here and rebuilt lazily by getExtent and getBounds.
		clearCaches();
	}

	private ShapeBuilder transformedCopy(Matrix ctm) {
		// The sub-run covers the whole range, 0 to length, so the copy carries every glyph under
		// the combined transform.
		ShapeBuilder sub = glyphs.subRun(0, glyphs.length());
		sub.setMatrix(combineMatrix(ctm));
		return sub;
	}

	@Override
	public Bounds getBox() {
		if (shapeBounds==null) {
			shapeBounds = new Bounds(getTransformedPath());
		}
		return shapeBounds;
	}

	private void clearCaches() {
		rotatedBounds = null;
		shapeBounds = null;
	}

	public double getScaledWidth() {
		float[] v = new float[9];
		double w = glyphs.getWidth();
		matrix.getValues(v);
		// v[0] is only the x scale entry. Under rotation it holds scale times cos(angle), so a run
		// rotated 90 degrees reports about 0. For example, width 10 under a plain 2x scale gives
		// 20.
		return w * v[0];
	}

	public double getSize() {
		float[] v = new float[9];
		double w = glyphs.getWidth();
		rotationMatrix.getValues(v);
		// The rotation has been taken out of rotationMatrix, so v[0] is the scale along the run.
		// Width 10 under a 2x scale rotated 90 degrees still gives 20.
		return w * v[0];
	}

	/**
	 * Fast hit test: only the "did the tap land in this Item at all?"
	 * question. Use {@link #indexAt(double, double)} for per-glyph index
	 * lookups.
	 */
	@Override
	public boolean hitTest(double x, double y) {
		float[] ls = new float[] {(float) x, (float) y};
		inverseMatrix.mapPoints(ls);
		return getExtent().containsCoords(ls);
	}

	public String getText() {
		return getRawText();
	}

	@Override
	public boolean isClosed() {
		// True when the text holds a non-whitespace character, so empty or all-whitespace text
		// gives false. Because . does not match line terminators, a line break after that
		// character also gives false.
		return getText().matches("\\s*\\S.*");
	}

	@Override
	public Bounds getBounds() {
		if (rotatedBounds == null) {
			rotatedBounds = new Bounds(buildRotatedPath());
		}
		return rotatedBounds;
	}

	public boolean isEmpty() {
		return glyphs.length() == 0;
	}

	public boolean hasContent() {
		return !isEmpty();
	}

	/**
	 * True when the run holds only whitespace.
	 */
	public boolean isBlank() {
		return !isClosed();
	}

	/**
	 * The angle of the run in radians, from 0 up to 2π, by which runs are clustered.
	 */
	public double x() {
		double radians = Math.toRadians(angle);
		return radians < 0 ? radians + 2 * Math.PI : radians;
	}

	/**
	 * Returns this Item's matrix, preceded by {@code ctm} if one is given.
	 */
	private Matrix combineMatrix(Matrix ctm) {
		Matrix r = new Matrix(matrix);
		if (ctm == null) {
			return r;
		}
		Matrix m1 = new Matrix(ctm);
		// preConcat makes the result ctm * matrix, so this Item's matrix is applied first and ctm
		// second. A null ctm yields a plain copy, so callers never alter matrix.
		m1.preConcat(r);
		return m1;
	}

	@Override
	protected void collectText(Vector<TextPosition> positions, Matrix ctm) {}

	@Override
	public void collectValues(List<Float> offsets) {}

	public int mapOffset(int index) {
		return glyphs.clampIndex(index);
	}

	public double getRotation() {
		return angle;
	}

    private Path buildRotatedPath() {
        Path path = glyphs.buildLocalPath();
		path.transform(rotationMatrix);
        return path;
    }

    public Path getTransformedPath() {
        Path path = glyphs.buildLocalPath();
		path.transform(matrix);
        return path;
    }

	private void computeAngle() {
		com.solvalio.android.geometry.Segment bounds = glyphs.getBounds();
		float[] points = {
				bounds.getStart().x, bounds.getStart().y,
				bounds.getEnd().x, bounds.getEnd().y
		};
		matrix.mapPoints(points);
		// This is the angle of the mapped bounds segment in degrees, between -180 and 180. A
		// segment from (0,0) to (10,10) that the matrix leaves unchanged gives 45.
		angle = (float) Math.toDegrees((float) Math.atan2(points[3] - points[1], points[2] - points[0]));
	}

	@Override
	protected void searchText(Vector<TextPosition> positions, Pattern pattern) {
	}

	@Override
	protected void searchContext(Vector<TextPositionWithContext> positions, Pattern pattern, int margin) {
	}

	@Override
	public void addToPath(Path path, Index start, Index end) {
		int from = start != null ? start.value : 0;
		int to = end != null ? end.value : glyphs.length();

		// A null end means the whole run. An end past the run is clamped, and an empty or reversed
		// range adds nothing.
		int resolved = to > glyphs.length() ? glyphs.length() : to;

		if (from < resolved)	{
			path.addPath(glyphs.pathBetween(from, resolved), matrix);
			path.close();
		}
	}

	@Override
	public Index indexAt(double x, double y) {
		float[] ls = new float[] {(float)x, (float)y};
		inverseMatrix.mapPoints(ls);
		PointF p = new PointF(ls[0], ls[1]);
		int i = glyphs.indexAt(p);

		// Out-of-range results from the glyph lookup become null rather than an Index.
		return i >= 0 && i < glyphs.length() ? new Index(i) : null;
	}

	@Override
	public PointF pointOf(Index start) {
		float[] ls = new float[] {
				0, 0
		};

		if (start != null) {
			// Without a start the point is the run origin. Otherwise the distance along the run is
			// placed on the local x axis at y 0 before mapping to page space.
			ls[0] = glyphs.distanceTo(start.value);
		}

		matrix.mapPoints(ls);

		return new PointF(ls[0], ls[1]);
	}

	@Override
	public void appendRange(StringBuffer text, Index start, Index end) {
		int resolvedStart = start != null ? start.value : 0;
		int resolvedEnd = end != null ? end.value : glyphs.length();

		int l = glyphs.length();
		int e = resolvedEnd > l ? l : resolvedEnd;

		if (resolvedStart < e) {
			text.append(glyphs.substring(resolvedStart, e));
		}
	}

	@Override
	public void appendTo(StringBuffer text) {
		text.append(getText());
	}

	/**
	 * Appends a space when {@code opt} is an {@code Item} that starts after
	 * a gap following this one.
	 */
	@Override
	public void joinTo(StringBuffer text, Segment opt) {
		if (opt instanceof Item && isContinuationOf((Item) opt)) {
			text.append(' ');
		}
	}

	/**
	 * Tests whether {@code other} starts after a horizontal gap of at least
	 * 60% of the smaller scaled width, with no whitespace at the join.
	 */
	public boolean isContinuationOf(Item other) {

		String text = getRawText();
		String otherText = other.getRawText();

		boolean wordBoundary = text.matches(".*\\s$")
				|| otherText.matches("^\\s.*");

		// Whitespace at the join already separates the words, so no gap test is done.
		if (wordBoundary) return false;

		// This is the gap from this Item's right edge to the other's left edge, using rotated
		// bounds. Touching or overlapping runs give dx <= 0 and never count.
		double dx = other.getBounds().getLeft() - getBounds().getRight();

		double width = Math.min(getScaledWidth(), other.getScaledWidth());

		// With widths 10 and 20 and a gap of 6, 6 / 10 = 0.6 passes. A zero width makes the ratio
		// infinite, so any positive gap passes.
		return dx > 0 && dx / width >= 0.6;
	}

	/**
	 * @return the number of glyphs this Item holds.
	 */
	public int charCount() {
		return glyphs.length();
	}

	String getRawText() {
		return glyphs.getText();
	}

	@Override
	public void collectPoints(Vector<PointF[]> points, Index start, Index end) {
		int resolvedStart = start != null ? start.value : 0;
		int resolvedEnd = end != null ? end.value : glyphs.length();

		int l = glyphs.length();
		int e = resolvedEnd > l ? l : resolvedEnd;

		if (resolvedStart < e) {
			PointF[] q = glyphs.cornersOf(resolvedStart, e);

			for (PointF p : q) {
				float[] ls = new float[] {p.x, p.y};
				// The corners come back in glyph space and are moved to page space in place, so
				// the returned PointF objects themselves change.
				matrix.mapPoints(ls);
				p.set(ls[0], ls[1]);
			}

			points.add(q);
		}
	}

	/**
	 * Appends the text, enlarged when this Item is at least
	 * {@code maxHeight} tall.
	 */
	@Override
	public void appendSpanned(SpannableStringBuilder line, float maxHeight) {
		CharSequence txt;

		if (getBoundsHeight() >= maxHeight) {
			SpannableString sp = new SpannableString(getText());
			// The 1.5 relative size spans the whole string.
			sp.setSpan(new RelativeSizeSpan(1.5f), 0, sp.length(), 0);
			txt = sp;
		} else {
			txt = getText();
		}

		line.append(txt);
	}
}
