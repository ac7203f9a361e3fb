/*
 * Holds one piece of text as the string, an optional Shape, four corner points and the baseline
 * angle, plus an optional page index. getSelectionPath builds a closed outline from a position's
 * corners and moves it onto the page.
 */
package com.solvalio.android.pdf;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A piece of page text, such as a search hit or a selected line, with the quadrilateral it
 * covers in the page's display area (top-down from the upper-left corner of the crop box, without
 * the page rotation). The corners are the start and end of the text's lower edge, then the start
 * and end of its upper edge.
 */
public class TextPosition {
	private String text;
	private Shape selectionShape;
	private PointF[] quadrilateral;
	private float angle;
	private int pageIndex;

	public TextPosition(String text, Shape selectionShape, PointF[] quadrilateral, float angle) {
		this(text, selectionShape, quadrilateral, angle, -1);
	}

	/**
	 * @param angle
	 *            the angle of the text's baseline in radians
	 * @param pageIndex
	 *            zero-based index of the page the text is on, -1 when unknown
	 */
	public TextPosition(String text, Shape selectionShape, PointF[] quadrilateral, float angle, int pageIndex) {
		this.text = text;
		this.selectionShape = selectionShape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
		this.pageIndex = pageIndex;
	}

	public String getText() {
		return text;
	}

	public PointF[] getQuadrilateral() {
		return quadrilateral;
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * The shape of the text in the display area; null when the position was made without one.
	 */
	public Shape getSelectionShape() {
		return selectionShape;
	}

	/**
	 * Outlines the quadrilateral of the given position in page space, where the viewer adds the
	 * page rotation and the crop box offset.
	 */
	public Path getSelectionPath(TextPosition position, PDFPage page) {
		// Works on the passed position, not on this object's fields; the array needs at least four
		// points.
		PointF[] q = position.getQuadrilateral();
		Path path = new Path();
		// Around the edges in turn, so the outline does not cross itself.
		path.moveTo(q[0].x, q[0].y);
		path.lineTo(q[1].x, q[1].y);
		// The order 0, 1, 3, 2 runs lower start, lower end, upper end, upper start.
		path.lineTo(q[3].x, q[3].y);
		path.lineTo(q[2].x, q[2].y);
		path.close();

		// Shifts every point by the page's display x and y, so (10, 20) on a page at (0, 1200)
		// becomes (10, 1220).
		path.offset(page.getDisplayX(), page.getDisplayY());
		return path;
	}
}
