package com.solvalio.android.pdf.form.acroform;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.appearance.Annotation2;

import java.util.Comparator;

/**
 * Comparator used to sort a set of annotations by their position on a page. The
 * ordering and the propensity to use subsequent criteria when the annotations
 * overlap depend on whether rectangles should be sorted in a row-based manner
 * (each next row below the first) or a column based manner (each next column to
 * the right of the first).
 * 
 */
public class PositionComparator implements Comparator {
	// The minimum amount two annotations might overlap before being considered to be in the same row/column
	private static final double MIN_OVERLAP_RATIO = 0.3; 
	/**
	 * Besides the overlap ratio, the starting edges must lie within this many units of each other
	 * for two annotations to share a row or column.
	 */
	private static final double MAX_GAP = 10;
	
	private boolean sortsVertically;

	private int compareCoordinates(double a, double b) {		
		if (a < b) {
			return -1;
		} else if (a > b) {
			return 1;
		} else {
			return 0;
		}	
	}
	
	/**
	 * True when the spans overlap by at least MIN_OVERLAP_RATIO of either span. For example,
	 * heights 20 and 40 overlapping by 8 give 0.4 and 0.2; the larger, 0.4, passes.
	 */
	private boolean overlaps(double s1, double e1, double s2, double e2, double size1, double size2) {
		double maxStart = Math.max(s1, s2);
		double minEnd = Math.min(e1,  e2);
		
		if (maxStart < minEnd) {
			double len = minEnd - maxStart;
			double overlapPercent1 = len / size1;
			double overlapPercent2 = len	/ size2;
			
			// Spans that only touch, with maxStart equal to minEnd, never count as overlapping.
			if (Math.max(overlapPercent1, overlapPercent2) >= MIN_OVERLAP_RATIO && Math.abs(s1 - s2) < MAX_GAP) {
				return true;
			}
		}

		return false;
	}
	
	public static boolean isValidMode(String order) {
		return order != null && (order.equalsIgnoreCase("c") || order.equalsIgnoreCase("r"));
	}
	
	/**
	 * Any order other than "c", including null or an invalid one, sorts row-wise.
	 */
	public PositionComparator(String order) {
		if (order != null && order.equalsIgnoreCase("c")) {
			sortsVertically = false;
		} else {
			sortsVertically = true;
		}
	}

	@Override
	public int compare(Object left, Object right) {
		if (left instanceof Annotation2 && right instanceof Annotation2) {
			RectF lr = ((Annotation2) left).getRectangle();
			RectF rr = ((Annotation2) right).getRectangle();

			// Within a row, left-to-right position decides; between rows, or on a tie in left, the
			// top coordinate decides.
			if (sortsVertically) {
				if (overlaps(lr.top, lr.bottom, rr.top, rr.bottom, lr.height(), rr.height())) {
					int hcmp = compareCoordinates(lr.left, rr.left);
					if (hcmp != 0)
						return hcmp;
				}
				
				return compareCoordinates(lr.top, rr.top);
			} else {				
				if (overlaps(lr.left, lr.right, rr.left, rr.right, lr.width(), rr.width())) {
					int vcmp = compareCoordinates(lr.top, rr.top);
					if (vcmp != 0)
						return vcmp;
				}
				
				return compareCoordinates(lr.left, rr.left);
			}
		}
		
		// Non-annotation objects compare as equal, so a sort leaves their relative order
		// unchanged.
		return 0;
	}
}
