/*
 * Gives a shape made of ordered child segments its hit testing, nearest-index lookup, distance,
 * text output and geometry, each by handing the work to getChildren(). A position inside it is a
 * NestedPosition: a child index plus an optional index within that child. Ranges are walked from
 * the first child's start index, through whole middle children, to the last child's end index.
 * Subclasses supply the child list and may override isHorizontal to choose which axis indexAt
 * compares first.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableStringBuilder;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class CompositeSegment extends Shape2 {

	@Override
	public boolean containsPoint(double x, double y) {
		// A failed hitTest on the whole shape returns false without asking any child.
		if (!hitTest(x, y))
			return false;

		for (Segment s : getChildren()) {
			if (s.containsPoint(x, y))
				return true;
		}

		return false;
	}

	public abstract List<? extends Segment> getChildren();

	@Override
	public Index indexAt(double x, double y) {
		// Keeps the child nearest along the main axis, using the other axis to break ties and
		// squared distance after that. Example, horizontal: offsets (3,0) and (-2,5) give 9
		// against 4, so the second child wins despite its larger y. An empty child list returns
		// null.
		Segment bestFit = null;
		List<? extends Segment> children = getChildren();
		PointF bestOffset = null;
		int best_i = 0;
		for (int i = 0; i < children.size(); i++) {
			Segment child = children.get(i);
			if (bestFit == null) {
				bestOffset = child.getOffsetTo(x, y);
				best_i = i;
				bestFit = child;
			} else {
				PointF offset = child.getOffsetTo(x, y);

				int r = 1;
				if (isHorizontal()) {
					r = compareAxis(offset, bestOffset, true);
					if (r == 0) {
						r = compareAxis(offset, bestOffset, false);
					}
				} else if (isVertical()) {
					r = compareAxis(offset, bestOffset, false);
					if (r == 0) {
						r = compareAxis(offset, bestOffset, true);
					}
				}
				if (r == 0) {
					double d1 = child.distanceSquared(x, y);
					double d0 = bestFit.distanceSquared(x, y);
					// Equal distances give 1, so the earlier child is kept.
					r = d1 < d0 ? -1 : 1;
				}

				if (r < 0) {
					best_i = i;
					bestFit = child;
					bestOffset = offset;
				}
			}
		}

		if (bestFit != null)
			return new NestedPosition(best_i, bestFit.indexAt(x, y));
		else
			return null;
	}

	protected boolean isHorizontal() {
		return false;
	}

	/**
	 * Every composite is vertical unless a subclass overrides isHorizontal.
	 */
	protected boolean isVertical() {
		return !isHorizontal();
	}

	/**
	 * Squaring drops the sign, so only how far the offset is on that axis counts; -1 means a is
	 * nearer.
	 */
	private int compareAxis(PointF a, PointF b, boolean bHorizontal) {
		double l = bHorizontal ? a.x : a.y;
		double r = bHorizontal ? b.x : b.y;
		l *= l;
		r *= r;
		return l < r ? -1 : l == r ? 0 : 1;
	}

	@Override
	public double distanceSquared(double x, double y) {
		// Inside the hit area the result is the least child distance; outside it, or with no
		// children, Shape2's own distance is used.
		if (hitTest(x, y) && !getChildren().isEmpty()) {
			Iterator<? extends Segment> i = getChildren().iterator();
			double bestDist = i.next().distanceSquared(x, y);
			while (i.hasNext()) {
				Segment candidate = i.next();
				double dist = candidate.distanceSquared(x, y);
				if (dist < bestDist)
					bestDist = dist;
			}
			return bestDist;
		}
		return super.distanceSquared(x, y);
	}

	@Override
	public PointF pointOf(Shape2.Index child) {
		Index cc = child instanceof NestedPosition ? ((NestedPosition) child).child : null;
		// A null index gives the origin. Otherwise the chosen child gives the point, with a null
		// inner index when the index is not a NestedPosition.
		PointF pt = child == null ? new PointF() : getChildren().get(child.value)
																.pointOf(cc);
		Matrix inv = getInverseMatrix();
		if (inv != null) {
			float[] coords = new float[] { pt.x, pt.y };
			inv.mapPoints(coords);
			pt.set(coords[0], coords[1]);
		}

		return pt;
	}

	@Override
	public boolean isClosed() {
		// Closed when at least one child is closed; an empty composite is not closed.
		List<? extends Segment> children = getChildren();
		if (children.isEmpty())
			return false;

		for (Segment s : children) {
			if (s.isClosed())
				return true;
		}

		return false;
	}

	@Override
	public void addToPath(Path path, Index index1, Index index2) {
		Index c1 = null, c2 = null;
		// A null index1 starts at child 0 and a null index2 ends at the last child. With no
		// children i2 is -1, but the empty check below returns before any get.
		int i1 = 0, i2 = getChildren().size() - 1;

		if (index1 != null) {
			i1 = index1.value;
			if (index1 instanceof NestedPosition) {
				c1 = ((NestedPosition) index1).child;
			}
		}

		if (index2 != null) {
			i2 = index2.value;
			if (index2 instanceof NestedPosition) {
				c2 = ((NestedPosition) index2).child;
			}
		}

		List<? extends Segment> children = getChildren();
		if (children.isEmpty())
			return;
		// Example: i1=1, i2=3 draws child 1 from c1 to its end, child 2 whole, and child 3 from
		// its start to c2. When i1 equals i2, that one child gets both inner bounds.
		if (i1 != i2) {
			children.get(i1)
					.addToPath(path, c1, null);
			while (++i1 < i2) {
				children.get(i1)
						.addToPath(path, null, null);
			}
			children.get(i2)
					.addToPath(path, null, c2);
		} else {
			children.get(i1)
					.addToPath(path, c1, c2);
		}
	}

	@Override
	public void appendSpanned(SpannableStringBuilder spannable, float spacing) {
		Segment last = null;
		for (Segment child : getChildren()) {
			// The previous child joins before the next child appends, so separators appear only
			// between children.
			if (last != null)
				last.joinSpanned(spannable, child);
			child.appendSpanned(spannable, spacing);
			last = child;
		}
	}

	@Override
	public void appendTo(StringBuffer buffer) {
		Segment last = null;
		for (Segment child : getChildren()) {
			if (last != null)
				last.joinTo(buffer, child);
			child.appendTo(buffer);
			last = child;
		}
	}

	@Override
	public void appendRange(StringBuffer buffer, Index index1, Index index2) {
		Index c1 = null, c2 = null;
		int i1 = 0, i2 = getChildren().size() - 1;

		if (index1 != null) {
			i1 = index1.value;
			if (index1 instanceof NestedPosition) {
				c1 = ((NestedPosition) index1).child;
			}
		}

		if (index2 != null) {
			i2 = index2.value;
			if (index2 instanceof NestedPosition) {
				c2 = ((NestedPosition) index2).child;
			}
		}

		List<? extends Segment> children = getChildren();
		if (children.isEmpty())
			return;
		if (i1 != i2) {
			// prev is tracked so that joinTo adds separator text between each adjacent pair in the
			// range.
			Segment prev = children.get(i1);
			prev.appendRange(buffer, c1, null);
			while (++i1 < i2) {
				Segment current = children.get(i1);
				prev.joinTo(buffer, current);
				current.appendRange(buffer, null, null);
				prev = current;
			}
			Segment last = children.get(i2);
			prev.joinTo(buffer, last);
			last.appendRange(buffer, null, c2);
		} else {
			children.get(i1)
					.appendRange(buffer, c1, c2);
		}
	}

	@Override
	public void collectValues(List<Float> values) {
		for (Segment child : getChildren()) {
			child.collectValues(values);
		}
	}

	@Override
	protected void collectText(Vector<TextPosition> vector, Matrix matrix) {
		// The raw cast reaches the protected Shape2 method and holds only if each child is a
		// Shape2 at runtime.
		for (Shape2 i : (List<Shape2>) (List) getChildren()) {
			i.collectText(vector, matrix);
		}
	}

	@Override
	public void collectPoints(Vector<PointF[]> points, Index index1, Index index2) {
		// Same range walk as addToPath, collecting quadrilaterals instead of path pieces.
		Index c1 = null, c2 = null;
		int i1 = 0, i2 = getChildren().size() - 1;

		if (index1 != null) {
			i1 = index1.value;
			if (index1 instanceof NestedPosition) {
				c1 = ((NestedPosition) index1).child;
			}
		}

		if (index2 != null) {
			i2 = index2.value;
			if (index2 instanceof NestedPosition) {
				c2 = ((NestedPosition) index2).child;
			}
		}

		List<? extends Segment> children = getChildren();
		if (children.isEmpty())
			return;
		if (i1 != i2) {
			children.get(i1)
					.collectPoints(points, c1, null);
			while (++i1 < i2) {
				children.get(i1)
						.collectPoints(points, null, null);
			}
			children.get(i2)
					.collectPoints(points, null, c2);
		} else {
			children.get(i1)
					.collectPoints(points, c1, c2);
		}
	}

	@Override
	protected void searchText(Vector<TextPosition> vector, Pattern pattern) {
		for (Shape2 i : (List<Shape2>) (List) getChildren()) {
			i.searchText(vector, pattern);
		}

	}

	@Override
	protected void searchContext(Vector<TextPositionWithContext> vector, Pattern pattern, int depth) {
		for (Shape2 i : (List<Shape2>) (List) getChildren()) {
			i.searchContext(vector, pattern, depth);
		}
	}

	/**
	 * value is the child index; child is the position inside that child, or null when none is
	 * given.
	 */
	public class NestedPosition extends Index {
		Index child = null;

		@Override
		public Index copy() {
			Index cc = null;
			if (child != null)
				cc = child.copy();
			return new NestedPosition(value, cc);
		}

		@Override
		public boolean isBefore(Index otherIndex) {
			// Child indexes are compared first. At the same index the inner indexes decide, and a
			// missing inner index counts as before. A non-nested index falls back to Index
			// ordering.
			if (otherIndex == null)
				return false;

			if (otherIndex instanceof NestedPosition) {
				NestedPosition cppt = (NestedPosition) otherIndex;
				if (value < cppt.value)
					return true;
				if (value == cppt.value) {
					if (child != null)
						return child.isBefore(cppt.child);
					return true;
				}
				return false;
			}

			return super.isBefore(otherIndex);
		}

		public NestedPosition(int index, Index child) {
			super(index);
			this.child = child;
		}

		@Override
		public boolean equalsIndex(Shape2.Index otherIndex) {
			// Equal only to another NestedPosition with the same child index whose inner indexes
			// match or are both null.
			if (!(otherIndex instanceof NestedPosition))
				return false;

			NestedPosition c2 = (NestedPosition) otherIndex;
			if (value != c2.value)
				return false;

			if (child != null)
				return child.equalsIndex(c2.child);

			return c2.child == null;
		}

		@Override
		public String toString() {
			// Prints "2" for a bare index or "2, " followed by the inner index, recursing through
			// nested levels.
			if (child == null)
				return new String("" + value);

			return new String(value + ", " + child);
		}
	}
}
