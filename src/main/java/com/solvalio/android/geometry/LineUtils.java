/*
 * Decides segment intersection with orientation tests: side gives the turn direction of a point
 * against a line, and within settles the collinear touching cases.
 */
package com.solvalio.android.geometry;

/**
 * Intersection test of two line segments.
 */
public class LineUtils {

	/**
	 * Whether the segment (x1,y1)-(x2,y2) meets the segment (x3,y3)-(x4,y4). Touching at an end
	 * point and overlapping collinear segments count as meeting.
	 */
	public static boolean linesIntersect(double x1, double y1, double x2, double y2, double x3, double y3,
			double x4, double y4) {
		int o1 = side(x1, y1, x2, y2, x3, y3);
		int o2 = side(x1, y1, x2, y2, x4, y4);
		int o3 = side(x3, y3, x4, y4, x1, y1);
		int o4 = side(x3, y3, x4, y4, x2, y2);

		// This branch takes segments whose ends lie on opposite sides of each other: (0,0)-(2,2)
		// against (0,2)-(2,0) gives o1=1, o2=-1, o3=-1, o4=1, a proper crossing.
		if (o1 != o2 && o3 != o4) {
			return true;
		}
		// collinear cases: a point of one segment lies on the other
		return (o1 == 0 && within(x1, y1, x2, y2, x3, y3)) || (o2 == 0 && within(x1, y1, x2, y2, x4, y4))
				|| (o3 == 0 && within(x3, y3, x4, y4, x1, y1)) || (o4 == 0 && within(x3, y3, x4, y4, x2, y2));
	}

	/** Which side of the line through a and b the point p lies on: 1, -1, or 0 on the line. */
	private static int side(double ax, double ay, double bx, double by, double px, double py) {
		// Cross product of a->b and a->p, tested against exact zero, so collinearity is decided
		// without any tolerance.
		double cross = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
		return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
	}

	/** Whether p, known to be on the line through a and b, lies within their bounding box. */
	private static boolean within(double ax, double ay, double bx, double by, double px, double py) {
		// For (0,0)-(1,0) and (2,0)-(3,0) every side is 0, but no end falls inside the other
		// segment's box, so linesIntersect returns false.
		return px >= Math.min(ax, bx) && px <= Math.max(ax, bx) && py >= Math.min(ay, by) && py <= Math.max(ay, by);
	}
}
