package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.TextSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The page's text arranged into segments, together with a selection kept as an anchor and a focus
 * index in page coordinates.
 */
public class TextSelectionImpl extends CompositeSegment implements TextSelection {
	
	private Index focus;

	private Index anchor;

	private Matrix transform;

	private Matrix inverseMatrix;

	private List<Segment> segments = new ArrayList<Segment>();

	private Bounds cachedBounds;

	private class WorkerThread extends Thread {

	}

	private class SegmentBuilder implements Task {

		List source;

		SegmentBuilder(List source) {
			this.source = source;
		}

		@Override
		public void run() {
			List contentBlocks = new ArrayList();
			// Blank items and items without content are dropped before they are clustered.
			for (Item item : (List<Item>) source) {
				if (item.hasContent() && !item.isBlank())
					contentBlocks.add(item);
			}

			List clusters = ColumnLayout.clusterByAngle(contentBlocks);
			// Larger clusters are arranged first, so their segments come first in the list.
			Collections.sort(clusters, new Comparator<List<Item>>() {
				@Override
				public int compare(List<Item> lhs, List<Item> rhs) {
					return lhs.size() > rhs.size() ? -1 : (lhs.size() == rhs.size() ? 0 : 1);
				}
			});
			ColumnLayout cl = new ColumnLayout();
			for (List<Item> cluster : (List<List<Item>>) clusters) {
				List textBlocks = new ArrayList();
				for (Item item : cluster) {
					textBlocks.add(new TextLine(item));
				}
				List sinks = cl.arrange(textBlocks);
				segments.addAll(sinks);
			}
		}

	}

	private interface Task {
		void run();
	}

	private PointF mapToPage(PointF pt) {
		if (inverseMatrix != null) {
			float[] v = { pt.x, pt.y };
			inverseMatrix.mapPoints(v);
			pt.set(v[0], v[1]);
		}

		return pt;
	}

	private Pattern compilePattern(String text, boolean bCaseSensitive, boolean bWholeWord) {
		String sPattern = text;

		if (sPattern != null) {
			// The text is quoted so that regex metacharacters are matched literally.
			sPattern = "\\Q" + sPattern + "\\E";

			// any quote variant matches; the replacement leaves and re-enters the literal quoting
			sPattern = sPattern.replaceAll("[\u201C\u201D]", "\\\\E[\"\u201C\u201D]\\\\Q");
			sPattern = sPattern.replaceAll("[\u2018\u2019]", "\\\\E['\u2018\u2019]\\\\Q");
		}

		if (bWholeWord)
			sPattern = "\\b" + sPattern + "\\b";

		Pattern p = null;

		if (!bCaseSensitive) {
			p = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} else {
			p = Pattern.compile(sPattern);
		}

		return p;
	}

	private int pageIndex;

	private void transformQuad(Matrix matrix, PointF[] q) {
		for (PointF p : q) {
			float[] v = { p.x, p.y };
			matrix.mapPoints(v);
			p.set(v[0], v[1]);
		}
	}

	public TextSelectionImpl(List<Item> source, int pageNumber) {
		this.pageIndex = pageNumber;
		// the builder is created but not run; the segments are built below
		new SegmentBuilder(source);
		List contentBlocks = new ArrayList();
		for (Item item : source) {
			if (item.hasContent() && !item.isBlank())
				contentBlocks.add(item);
		}

		List clusters = ColumnLayout.clusterByAngle(contentBlocks);
		Collections.sort(clusters, new Comparator<List<Item>>() {
			@Override
			public int compare(List<Item> lhs, List<Item> rhs) {
				return lhs.size() > rhs.size() ? -1 : (lhs.size() == rhs.size() ? 0 : 1);
			}
		});
		ColumnLayout cl = new ColumnLayout();
		for (List<Item> cluster : (List<List<Item>>) clusters) {
			List textBlocks = new ArrayList();
			for (Item item : cluster) {
				textBlocks.add(new TextLine(item));
			}
			List sinks = cl.arrange(textBlocks);
			segments.addAll(sinks);
		}
	}

	private float medianValue() {
		List<Float> values = new ArrayList<Float>();
		collectValues(values);
		Collections.sort(values);
		if (values.isEmpty())
			return 0;
		// For an even count this takes the upper of the two middle values; for example, from 1, 2,
		// 3, 4 it returns 3.
		int index = values.size() / 2;
		return values.get(index);
	}

	@Override
	public List<? extends Segment> getChildren() {
		return segments;
	}

	/**
	 * Finds the runs of text made only of characters that are not contained
	 * in the given string.
	 * 
	 * @param s
	 *            - The characters to exclude.
	 * @return The TextPosition's of the runs found.
	 */
	public Vector<TextPosition> findLiteral(String s) {
		return findMatches(buildExcludePattern(s));
	}

	private Vector<TextPosition> findMatches(Pattern p) {
		Vector<TextPosition> tpv = new Vector<TextPosition>();
		this.searchText(tpv, p);
		if (transform == null)
			return tpv;

		ListIterator<TextPosition> i = tpv.listIterator();
		while (i.hasNext()) {
			TextPosition t = i.next();
			PointF[] pts = t.getQuadrilateral();
			for (PointF p2 : pts) {
				float[] v = { p2.x, p2.y };
				transform.mapPoints(v);
				p2.set(v[0], v[1]);
			}

			PointF p1;
			p1 = pts[3];
			PointF p0 = pts[2];
			// The angle comes from the edge running from corner 2 to corner 3, measured after the
			// transform.
			float a = (float) Math.atan2(p1.y - p0.y, p1.x - p0.x);
			Shape shape = ShapeBuilder.quadShape(pts[0], pts[1], pts[2], pts[3]);
			i.set(new TextPosition(t.getText(), shape, pts, a, pageIndex));
		}

		return tpv;
	}

	private Pattern buildExcludePattern(String s) {

		StringBuffer sb = new StringBuffer();

		// Builds a negated character class. The characters that are special inside a class are
		// escaped, so the given characters stay literal.
		sb.append("[^");

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '[':
				sb.append("\\[");
				break;
			case ']':
				sb.append("\\]");
				break;
			case '-':
				sb.append("\\-");
				break;
			case '&':
				sb.append("\\&");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		sb.append("]+");

		Pattern p = Pattern.compile(sb.toString());
		return p;
	}

	/**
	 * Set a transform to apply to geometry coordinates
	 * 
	 * @param t
	 *            - the transform.
	 */
	public void setTransform(Matrix t) {
		transform = t;
		inverseMatrix = new Matrix();
		// A matrix that cannot be inverted leaves the inverse null, so the points passed in are
		// used without mapping.
		if (!transform.invert(inverseMatrix))
			inverseMatrix = null;
	}

	/**
	 * Returns bounding box for this text selection.
	 * 
	 * @return BoundingBox for this text selection.
	 */
	@Override
	public Bounds getBounds() {
		return getBox();
	}

	/**
	 * Find the indicated text in the document.
	 * 
	 * @param s
	 *            - The string to find.
	 * @param bCaseSensitive
	 *            - if true, the search will respect case.
	 * @param bWholeWord
	 *            - if true, the search will respect word boundaries.
	 * @return - The TextPosition's where the text was found.
	 */
	public Vector<TextPosition> findText(String s, boolean bCaseSensitive, boolean bWholeWord) {
		Pattern p = compilePattern(s, bCaseSensitive, bWholeWord);

		return findMatches(p);
	}

	/**
	 * Looks for the location in the document text nearest to the given point,
	 * and anchors the start of a text selection at that location.
	 * 
	 * @param p
	 *            - The point.
	 */
	public void beginSelection(PointF p) {
		// The touch point is mapped into page space before the lookup.
		p = mapToPage(p);
		Shape2.Index i = indexAt(p.x, p.y);
		focus = i;
		// The anchor is a copy, so later changes to the focus never move it.
		if (i != null)
			anchor = i.copy();
	}

	/**
	 * Looks for text matching the supplied criteria, and returns TextPosition
	 * objects containing the text preceding and following the matches.
	 * 
	 * @param s
	 *            - The string to find.
	 * @param depth
	 *            - The amount of text preceding and following the matching
	 *            text to include.
	 * @param bCaseSensitive
	 *            - if true, the search will respect case.
	 * @param bWholeWord
	 *            - if true, the search will respect word boundaries.
	 * @return Vector of TextPositionsWithContext objects.
	 */
	public Vector<TextPositionWithContext> findTextWithContext(String s, int depth, boolean bCaseSensitive, boolean bWholeWord) {
		Pattern p = compilePattern(s, bCaseSensitive, bWholeWord);

		Vector<TextPositionWithContext> tpv = new Vector<TextPositionWithContext>();

		searchContext(tpv, p, depth);

		if (transform == null)
			return tpv;

		ListIterator<TextPositionWithContext> itr = tpv.listIterator();
		while (itr.hasNext()) {
			TextPositionWithContext twc = itr.next();
			PointF[] q = twc.getQuadrilateral();
			for (PointF p2 : q) {
				float[] v = { p2.x, p2.y };
				transform.mapPoints(v);
				p2.set(v[0], v[1]);
			}
			PointF p1 = q[3];
			PointF p0 = q[2];

			float a = (float) Math.atan2(p1.y - p0.y, p1.x - p0.x);

			Shape shape = ShapeBuilder.quadShape(q[0], q[1], q[2], q[3]);
			itr.set(new TextPositionWithContext(depth, twc.m_BeforeText, twc.getText(), twc.m_AfterText, shape, q, a));
		}

		return tpv;
	}

	/**
	 * Extends the end of a text selection to the location in the document
	 * text nearest to the given point.
	 * 
	 * @param p
	 *            - the point.
	 */
	public void extendSelection(PointF p) {
		p = mapToPage(p);
		// Without an anchor, or when no index is found, the focus is left unchanged.
		if (anchor == null)
			return;
		Shape2.Index i = indexAt(p.x, p.y);
		if (i == null)
			return;
		focus = i;
	}

	/**
	 * Returns the QuadPoints geometry for this text selection.
	 * 
	 * @return - The quadrilaterals, each as an array of its corner points.
	 */
	@Override
	public Vector<PointF[]> getQuadrilaterals() {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		if (anchor == null || focus == null)
			return quads;

		Index a, b;
		// The two ends are ordered so that the ranged calls always run from start to end.
		if (anchor.isBefore(focus)) {
			a = anchor;
			b = focus;
		} else {
			a = focus;
			b = anchor;
		}

		collectPoints(quads, a, b);
		if (transform != null) {
			for (PointF[] ps : quads) {
				transformQuad(transform, ps);
			}
		}

		return quads;
	}

	@Override
	public Shape getSelectionShape() {
		Path path = new Path();
		if (anchor == null || focus == null)
			return new PathShape(path, 0, 0);
		Index a, b;
		if (anchor.isBefore(focus)) {
			a = anchor;
			b = focus;
		} else {
			a = focus;
			b = anchor;
		}

		addToPath(path, a, b);

		if (transform != null)
			path.transform(transform);
		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		PathShape shape = new PathShape(path, bounds.width(), bounds.height());
		shape.resize(bounds.width(), bounds.height());

		return shape;
	}

	@Override
	public String getText() {
		StringBuffer sb = new StringBuffer();
		if (anchor == null || focus == null)
			return sb.toString();

		Index a, b;
		if (anchor.isBefore(focus)) {
			a = anchor;
			b = focus;
		} else {
			a = focus;
			b = anchor;
		}

		appendRange(sb, a, b);

		return sb.toString();
	}

	/**
	 * Returns the bounding box of all segments.
	 * 
	 * @return - the bounding box, or null if there are no segments.
	 */
	@Override
	public Bounds getBox() {

		// The bounds are computed once and kept; clearSelection does not reset them. The cast
		// makes every segment after the first a CompositeSegment.
		if (cachedBounds == null && !segments.isEmpty()) {
			Iterator<Segment> i = segments.iterator();
			cachedBounds = i.next().getBox()
											.clone();
			while (i.hasNext()) {
				Segment s = (CompositeSegment) i.next();
				cachedBounds.unionWith(s.getBox());
			}
		}
		return cachedBounds;
	}

	/**
	 * Returns the text of this object as styled text.
	 * 
	 * @return Spanned structure
	 */
	public Spanned toSpanned() {
		SpannableStringBuilder spannedString = new SpannableStringBuilder();
		float median = medianValue();
		// Spacing is 1.5 times the median collected value; for example, a median of 10 gives 15.
		appendSpanned(spannedString, median * 1.5f);
		return spannedString;
	}

	/**
	 * Clears the text segments and the current text selection.
	 * 
	 */
	public void clearSelection() {

		// This also removes the page text, so any search, text or bounds request that follows
		// works on nothing.
		segments.clear();
		anchor = null;
		focus = null;
	}

	/**
	 * Returns the plain text of all segments.
	 * 
	 * @return string containing the plain text.
	 */
	public String toPlainText() {
		StringBuffer sb = new StringBuffer();
		appendTo(sb);
		return sb.toString();
	}

}
