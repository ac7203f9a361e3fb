package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.output.NumberParser;

import java.util.Iterator;
import java.util.Vector;

/**
 * A shape builder is used to build shapes for text. It allow altering the
 * shape's text, size, position before ultimately returning a shape.
 */
public class ShapeBuilder implements Comparable<ShapeBuilder> {
	private com.solvalio.android.geometry.LineSegment bounds;
	private float angle;
	private PointF topLeft;
	private PointF topRight;
	private PointF bottomLeft;
	private PointF bottomRight;

	private RunData run;

	/**
	 * The matrix applied to a text-run. It can be the identity matrix for
	 * unrotated text.
	 */
	private Matrix matrix;

	/**
	 * two shapes are on the same line if the overlap their Y coordinate is at
	 * least this percentage of the height of either shape.
	 */
	private static final float OVERLAP_RATIO = 0.75f;

	private ShapeBuilder(RunData run, Matrix matrix) {
		this.run = run;
		this.matrix = matrix;
		initialize();
	}

	/**
	 * The corner fields are not in polygon order. The path walks bottom-left, bottom-right,
	 * top-right, top-left so the quad does not cross itself.
	 */
	public Path buildPath() {
		Path shape = new Path();
		shape.moveTo(bottomLeft.x, bottomLeft.y);
		shape.lineTo(bottomRight.x, bottomRight.y);
		shape.lineTo(topRight.x, topRight.y);
		shape.lineTo(topLeft.x, topLeft.y);
		shape.close();
		return shape;
	}

	/**
	 * Find sub in test.
	 *
	 * @param sub
	 *            - the string we are looking for, for example "Test"
	 * @param test
	 *            - the string we are searching in, for example "Test Matcher"
	 * @param matchCase
	 *            whether the case must match
	 * @param wholeWord
	 *            whether the match must not be part of a longer word
	 * @param fromIndex
	 *            the index from which to start the search
	 * @return the index in <code>test</code> of the first match, -1 if not
	 *         found.
	 */
	private static int findMatch(String sub, String test, boolean matchCase, boolean wholeWord, int fromIndex) {
		// Only test is normalized here. Callers normalize sub before the call, so curly and
		// straight quotes match each other.
		test = normalizeQuotes(test);
		if (sub==null || test==null)
			return -1;

		int idx = -1;
		if (!matchCase) {
			idx = test.toLowerCase().indexOf(sub.toLowerCase(), fromIndex);
		} else {
			idx = test.indexOf(sub, fromIndex);
		}

		// A match touching a word character on either side is rejected, and the search resumes one
		// character later. Each rejection adds one level of recursion.
		if (idx >= 0 && wholeWord) {
			// check for character before the match
			if (idx > 0 && isAlphanumeric(test.charAt(idx - 1)) || idx + sub.length() < test.length() && isAlphanumeric(test.charAt(idx + sub.length()))) {
				// no match if search text starts or ends with alphanumeric
				// character
				return findMatch(sub, test, matchCase, wholeWord, idx + 1);
			}
		}
		return idx;
	}

	private static String contextBefore(String s, int idx) {
		final int maxCharacters = 10;

		String contextTxt;

		// In case we are near the beginning of the run, limit context to text from zero to this point.
		if (idx - maxCharacters <= 0) {
			contextTxt = s.substring(0, idx);
		} else {
			// With more than 10 characters available, the window is cut after its first space so
			// it starts on a whole word. For "the quick brown fox" and idx 16 the window is "ick
			// brown ", which becomes "brown ".
			contextTxt = s.substring(idx - maxCharacters, idx);

			// Do not cut words in the middle
			int separatorIndex = contextTxt.indexOf(" ");
			if (separatorIndex >= 0) {
				contextTxt = contextTxt.substring(separatorIndex + 1);
			}
		}

		return contextTxt;
	}

	/**
	 * return a substring of the run. This is meant to be used to extract the
	 * search string value only, thus we don't accept any modifiers in the
	 * substring.
	 */
	public String substring(int offset, int endIndex) {
		return run.substring(offset, endIndex);
	}

	/**
	 * Sort from top to bottom of tall the text is left to right, and right to
	 * left if sheared.
	 */
	@Override
	public int compareTo(ShapeBuilder other) {
		// Three options, either same line, same angle lines but one line is
		// farther down than other, or totally different angle (vertical text).
		if (sameBaseline(this, other)) {
			com.solvalio.android.geometry.LineSegment myBbox = getBounds();
			com.solvalio.android.geometry.LineSegment otherBbox = other.getBounds();
			// compare starting points
			if (overlapsVertically(this, other)) {
				// Runs on one line are ordered by start x, and stacked runs by start y. Equal
				// starts compare as 0.
				return Float.compare(myBbox.getStart().x, otherBbox.getStart().x);
			} else {
				return Float.compare(myBbox.getStart().y, otherBbox.getStart().y);
			}
		} else if (isNearZero(angle) && !isNearZero(other.angle)) {
			return -1; // this == 0, other != 0, so this < other.
		} else if (!isNearZero(angle) && isNearZero(other.angle)) {
			return 1;
		} else if (angle < other.angle) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * 
	 * @param from
	 * @param to
	 *            End index, non-inclusive.
	 * @return A run containing the specified range if text.
	 */
	public ShapeBuilder subRun(int from, int to) {
		// Sub-run offsets start at 0, relative to the span's first glyph.
		RunData subdata = run.subRun(from, to);
		Matrix subMat = new Matrix(getMatrix());
		subMat.preTranslate(((Double) run.offsets.get(from)).floatValue(), 0);
		return new ShapeBuilder(subdata, subMat);
	}

	public int length() {
		return run.glyphCount();
	}

	public com.solvalio.android.geometry.LineSegment getBounds() {
		return bounds;
	}

	/**
	 * @param str
	 * @param startX
	 * @param baseline
	 * @param offsets
	 * @param ascent
	 * @param descent
	 * @param fontSize
	 */
	public ShapeBuilder(String str, double startX, double baseline, Vector<Double> offsets, float ascent, float descent, float fontSize) {
		this(str, startX, baseline, offsets, ascent, descent, fontSize, false);
	}

	public ShapeBuilder(String str, double startX, double baseline, Vector<Double> offsets, float ascent, float descent, float fontSize, boolean vertical) {
		this.run = new RunData(str, startX, baseline, offsets, ascent, descent, fontSize, vertical);
		this.matrix = new Matrix();
		initialize();
	}

	private PointF mapVector(Matrix m, PointF pt) {
		float[] ptArray = new float[] { pt.x, pt.y };
		m.mapVectors(ptArray);
		return new PointF(ptArray[0], ptArray[1]);
	}

	private static String contextAfter(String s, int idx) {
		final int maxCharacters = 30;

		int nxtChunk = idx + maxCharacters;
		// Near the end the whole remainder is returned. Otherwise the 30-character window is cut
		// at its last space so no word is split.
		if (nxtChunk >= s.length()) {
			return s.substring(idx, s.length());
		}

		String contextTxt = s.substring(idx, nxtChunk);
		int separatorIndex = contextTxt.lastIndexOf(" ");
		if (separatorIndex >= 0) {
			contextTxt = contextTxt.substring(0, separatorIndex);
		}
		return contextTxt;
	}

	public Path pathBetween(int from, int to) {
		return run.buildPath(from, to);
	}

	public void append(ShapeBuilder next) {
		run.concat(next.run);
	}

	public boolean isEmpty() {
		return run.isEmpty();
	}

	public static Shape quadShape(PointF ptUL, PointF ptUR, PointF ptLL, PointF ptLR) {
		Path hl = new Path();
		hl.moveTo(ptLL.x, ptLL.y);
		hl.lineTo(ptLR.x, ptLR.y);
		hl.lineTo(ptUR.x, ptUR.y);
		hl.lineTo(ptUL.x, ptUL.y);
		hl.close();
		RectF rectf = new RectF();
		hl.computeBounds(rectf, false);
		return new PathShape(hl, rectf.width(), rectf.height());
	}

	/**
	 * 
	 * @param txt
	 * @param shapes
	 * @return a subset of the input shapes containing occurrences of txt.
	 */
	public static Vector<ShapeBuilder> filterContaining(String txt, Vector<ShapeBuilder> shapes, boolean matchCase,
			boolean wholeWord) {
		Vector<ShapeBuilder> result = new Vector<ShapeBuilder>();
		// Null or empty input gives an empty list. Null entries are skipped, and each shape with
		// at least one match is added once.
		if (shapes == null || shapes.size() <= 0) {
			return result;
		}

		txt = normalizeQuotes(txt);
		for (int key = 0; key < shapes.size(); key++) {
			ShapeBuilder shapeBuilder = shapes.get(key);
			if (shapeBuilder !=null) {
				String test = shapeBuilder.getText();

				int shapeKey = findMatch(txt, test, matchCase, wholeWord, 0);
				if (shapeKey > -1) {
					result.add(shapeBuilder);
				}
			}
		}

		return result;
	}

	public String getText() {
		return run.text;
	}

	/**
	 * Compute the list of the four corners of the used text based on those
	 * positions.
	 * 
	 * @param from
	 * @param to
	 *            - non-inclusive
	 * @return
	 */
	public PointF[] cornersBetween(int from, int to) {
		if (from < 0)
			from = 0;
		if (to > length())
			to = length();
		// An empty range after clamping gives null, not an empty array.
		if (from >= to)
			return null;

		PointF[] pxils = new PointF[4];

		float[] boxRect = run.cornersForSpan(from, to);
		matrix.mapPoints(boxRect);
		pxils[0] = new PointF(boxRect[0], boxRect[1]);
		pxils[1] = new PointF(boxRect[2], boxRect[3]);
		pxils[2] = new PointF(boxRect[4], boxRect[5]);
		pxils[3] = new PointF(boxRect[6], boxRect[7]);

		return pxils;
	}

	/**
	 * Corners are written as top-left, top-right, bottom-left, bottom-right. initialize reads them
	 * in that order.
	 */
	private void initialize() {
		float[] rect = new float[8];
		run.writeBounds(rect);
		matrix.mapPoints(rect);

		topLeft = new PointF(rect[0], rect[1]);
		topRight = new PointF(rect[2], rect[3]);
		bottomLeft = new PointF(rect[4], rect[5]);
		bottomRight = new PointF(rect[6], rect[7]);
		// The angle is the direction of the mapped bottom edge. An edge from (0,0) to (10,10)
		// gives about 0.785 radians.
		angle = (float) Math.atan2(bottomRight.y - bottomLeft.y, bottomRight.x - bottomLeft.x);
		computeBounds();
	}

	public TextPosition toIndexedPosition(int pg) {
		// The array holds this builder's own PointF instances, not copies.
		PointF[] corners = new PointF[4];
		corners[0] = topLeft;
		corners[1] = topRight;
		corners[2] = bottomLeft;
		corners[3] = bottomRight;

		Path hl = new Path();
		hl.moveTo(bottomLeft.x, bottomLeft.y);
		hl.lineTo(bottomRight.x, bottomRight.y);
		hl.lineTo(topRight.x, topRight.y);
		hl.lineTo(topLeft.x, topLeft.y);
		hl.close();
		RectF rectf = new RectF();
		hl.computeBounds(rectf, false);
		PathShape highlightShape = new PathShape(hl, rectf.width(), rectf.height());

		TextPosition result = new TextPosition(getText(), highlightShape, corners, angle, pg);
		return result;
	}

	/**
	 * 
	 * @param textToFind
	 * @param pageIdx
	 * @return
	 */
	public Vector<TextPosition> findAll(String textToFind, int pageIdx) {
		Vector<TextPosition> found = new Vector<TextPosition>();

		// Only the run text is lower-cased, so textToFind must already be lower case to match.
		// Each search starts one past the previous hit, so overlapping matches are all found: "aa"
		// in "aaa" gives 0 and 1.
		String lowerCase = getText().toLowerCase();
		int offset = lowerCase.indexOf(textToFind);
		while (offset > -1) {
			String subString = getText().substring(offset, textToFind.length() + offset);

			PointF[] pxils = new PointF[4];
			float[] boxRect = run.cornersForSpan(offset, textToFind.length() + offset);
			matrix.mapPoints(boxRect);
			pxils[0] = new PointF(boxRect[0], boxRect[1]);
			pxils[1] = new PointF(boxRect[2], boxRect[3]);
			pxils[2] = new PointF(boxRect[4], boxRect[5]);
			pxils[3] = new PointF(boxRect[6], boxRect[7]);
			TextPosition pageText = new TextPosition(subString, null, pxils, angle, pageIdx);
			found.add(pageText);

			// Increment starting offset so we do not end up repeating matches
			offset = lowerCase.indexOf(textToFind, ++offset);
		}

		return found;
	}

	/**
	 * Tells whether the given angle is near zero.
	 * 
	 * @param test
	 * @return
	 */
	private boolean isNearZero(float test) {
		// 0.01 radians, a little over half a degree.
		final double epsilon = 0.01;
		return Math.abs(test) < epsilon;
	}

	/**
	 * 
	 * @param pxilArea
	 * @nullable
	 * @return
	 */
	public TextPosition textInRect(RectF pxilArea) {
		RectF localRect = new RectF(pxilArea);
		Matrix inverseMatrix = new Matrix();
		matrix.invert(inverseMatrix);
		// mapRect yields an axis-aligned box. For rotated text the local rectangle can be larger
		// than the selection.
		inverseMatrix.mapRect(localRect);

		int[] offsets = run.offsetsInRect(localRect);
		if (offsets[0] >= offsets[1])
			return null;

		String substring = getText().substring(offsets[0], offsets[1]);
		PointF[] pxilCorners = new PointF[4];
		float[] localRuns = run.cornersForSpan(offsets[0], offsets[1]);
		matrix.mapPoints(localRuns);
		pxilCorners[0] = new PointF(localRuns[0], localRuns[1]);
		pxilCorners[1] = new PointF(localRuns[2], localRuns[3]);
		pxilCorners[2] = new PointF(localRuns[4], localRuns[5]);
		pxilCorners[3] = new PointF(localRuns[6], localRuns[7]);

		TextPosition result = new TextPosition(substring, null, pxilCorners, angle);
		return result;
	}

	private TextPositionWithContext toContextPosition(int pg, String strBefore, String strFound, String strAfter) {
		// Start Highlight
		PointF[] corners = new PointF[4];

		corners[0] = topLeft;
		corners[1] = topRight;
		corners[2] = bottomLeft;
		corners[3] = bottomRight;

		Path hl = new Path();
		hl.moveTo(bottomLeft.x, bottomLeft.y);
		hl.lineTo(bottomRight.x, bottomRight.y);
		hl.lineTo(topRight.x, topRight.y);
		hl.lineTo(topLeft.x, topLeft.y);
		hl.close();

		RectF rectf = new RectF();
		hl.computeBounds(rectf, false);
		PathShape highlightShape = new PathShape(hl, rectf.width(), rectf.height());

		TextPositionWithContext result = new TextPositionWithContext(pg, strBefore, strFound, strAfter, highlightShape,
				corners, angle);
		return result;
	}

	public static boolean sameBaseline(ShapeBuilder sb1, ShapeBuilder sb2) {
		// Runs count as parallel when their baseline angles differ by less than 0.05 radians,
		// about 2.9 degrees.
		return Math.abs(sb1.angle - sb2.angle) < .05;
	}

	/**
	 * Curly double and single quotes become their ASCII forms. A null input is passed through.
	 */
	private static String normalizeQuotes(String str) {
		if (str != null) {
			// The regex matches any instance of Unicode codepoints that are known for fancy quotes.
			str = str.replaceAll("[\u201C\u201D]", "\"");
			str = str.replaceAll("[\u2018\u2019]", "'"); 
		}
		return str;
	}

	public static Vector<TextPositionWithContext> findAllWithContext(String textStartOrigin,
			Vector<ShapeBuilder> startOriginRuns, int pageIdx, boolean matchCase, boolean wholeWord) {
		Vector<TextPositionWithContext> result = new Vector<TextPositionWithContext>();
		if (startOriginRuns == null || startOriginRuns.size() <= 0) {
			return result;
		}

		textStartOrigin = normalizeQuotes(textStartOrigin);
		for (int key = 0; key < startOriginRuns.size(); key++) {
			ShapeBuilder shapeBuilder = startOriginRuns.get(key);

			if (shapeBuilder==null)
				continue;

			String test = shapeBuilder.getText();

			int shapeKey = findMatch(textStartOrigin, test, matchCase, wholeWord, 0);
			while (shapeKey >= 0) {
				int endKey = shapeKey + textStartOrigin.length();

				// The page index is prefixed to the leading context, for example "(P3) ".
				String strBefore = "(P" + pageIdx + ") " + contextBefore(test, shapeKey);
				String strAfter = contextAfter(test, endKey);
				String strFound = test.substring(shapeKey, endKey);

				ShapeBuilder subString = shapeBuilder.subRun(shapeKey, endKey);

				TextPositionWithContext textPos = subString.toContextPosition(pageIdx, strBefore, strFound, strAfter);
				result.add(textPos);

				// Searching again from shapeKey + 1 reports overlapping occurrences too.
				shapeKey = findMatch(textStartOrigin, test, matchCase, wholeWord, shapeKey+1);
			}
		}
		return result;
	}

	public static Vector<TextPosition> findAllPositions(String txt, Vector<ShapeBuilder> shapes, boolean matchCase,
			boolean wholeWord) {
		Vector<TextPosition> result = new Vector<TextPosition>();

		if (shapes == null || shapes.size() <= 0) {
			return result;
		}

		for (int key = 0; key < shapes.size(); key++) {
			// Normalizing inside the loop repeats the same work. The result does not change,
			// because replacing quotes twice gives the same string.
			txt = normalizeQuotes(txt);

			ShapeBuilder shapeBuilder = shapes.get(key);

			if (shapeBuilder!=null) {
				String test = shapeBuilder.getText();

				int shapeKey = findMatch(txt, test, matchCase, wholeWord, 0);
				while (shapeKey >= 0) {
					ShapeBuilder substring = shapeBuilder.subRun(shapeKey, shapeKey +  txt.length());
					TextPosition textPos = substring.toTextPosition();
					result.add(textPos);

					shapeKey = findMatch(txt, test, matchCase, wholeWord, shapeKey + 1);
				}
			}
		}
		return result;
	}

	/**
	 * Only 'a'-'z', 'A'-'Z' and '0'-'9' count as word characters. Every other character acts as a
	 * word boundary.
	 */
	private static boolean isAlphanumeric(char ch) {
		if ('a' <= ch && ch <= 'z')
			return true;
		else if ('A' <= ch && ch <= 'Z')
			return true;
		else
			return ('0' <= ch && ch <= '9');
	}

	/**
	 * 
	 * @param txtContainer1
	 * @param txtContainer2
	 * @return true if the height of the vertical overlap is at least
	 *         OVERLAP_RATIO of the height of either container.
	 */
	private static boolean overlapsVertically(ShapeBuilder txtContainer1, ShapeBuilder txtContainer2) {

		float rectBTop, rectBBot;
		float rectUTop, rectUBot;
		{
			float bottom = Math.min(txtContainer1.bottomLeft.y, txtContainer1.topLeft.y);
			float top = Math.max(txtContainer1.bottomLeft.y, txtContainer1.topLeft.y);

			rectBTop = bottom;
			rectBBot = top;
		}

		{
			float bottom = Math.min(txtContainer2.bottomLeft.y, txtContainer2.topLeft.y);
			float top = Math.max(txtContainer2.bottomLeft.y, txtContainer2.topLeft.y);
			rectUTop = bottom;
			rectUBot = top;
		}

		// The overlap interval is the larger of the two low y values up to the smaller of the two
		// high ones. It is empty when top >= bot.
		final float top = Math.max(rectBTop, rectUTop);
		final float bot = Math.min(rectBBot, rectUBot);

		if (top < bot) {
			// Things overlap, now do we consider them to be on the
			// same line?
			final float overlap = bot - top;
			final float h1 = txtContainer1.topLeft.y - txtContainer1.bottomLeft.y;
			final float h2 = txtContainer2.topLeft.y - txtContainer2.bottomLeft.y;
			// Heights use the signed y difference of the left edge. With heights 10 and 20 and an
			// overlap of 8, the ratios are 0.8 and 0.4, so the larger 0.8 passes the 0.75 ratio.
			return Math.max(overlap / h1, overlap / h2) >= OVERLAP_RATIO;
		} else {
			// They are not overlapping at all.
			return false;
		}
	}

	public static Vector<ShapeBuilder> mergeRuns(Vector<ShapeBuilder> txtRchComponents, boolean preserveBackwards) {
		Vector<ShapeBuilder> mergedFrags = new Vector<ShapeBuilder>();
		if (txtRchComponents==null || txtRchComponents.size()<=0) {
			return mergedFrags;
		}

		ShapeBuilder run = txtRchComponents.get(0);
		mergedFrags.add(run);
		run.collapseSpaces();

		for (int i = 1; i < txtRchComponents.size(); i++) {
			ShapeBuilder nextRun = txtRchComponents.get(i);
			nextRun.collapseSpaces();
			if (sameBaseline(run, nextRun)) {
				com.solvalio.android.geometry.LineSegment nextBounds = nextRun.getBounds();
				com.solvalio.android.geometry.LineSegment curBounds = run.getBounds();
				// Same text whose start lies within 0.15 font widths of the current run counts as
				// a duplicate. It is dropped, and later runs are still compared against the kept run.
				if (NumberParser.equalsAsString(nextRun.getText(), run.getText())) {
					// Same text at nearly the same position: a duplicate, not added
					if (com.solvalio.android.geometry.GeometryUtil
							.distance(nextBounds.getStart(), curBounds.getStart()) <= .15 * run.getWidth()) {
						continue;
					}
				}
				if (overlapsVertically(nextRun, run)) {
					// The gap runs from the end of the current run to the start of the next.
					// preserveBackwards keeps negative gaps, so a run starting behind the current
					// end always merges. Without it, only the size of the gap counts.
					float offset = nextBounds.getStart().x - curBounds.getEnd().x;
					if (!preserveBackwards) {
						offset = Math.abs(offset);
					}
					// Runs merge when the gap is at most 1.8 font widths, for example 18 units for
					// a mapped font size of 10.
					if (offset <= 1.8 * run.getWidth()) {
						run.mergeWith(nextRun, offset);
						continue;
					}
				}
			}
			mergedFrags.add(nextRun);
			run = nextRun;
		}
		return mergedFrags;
	}

	private void computeBounds() {
		float[] rect = new float[4];
		run.writeBaseline(rect);
		matrix.mapPoints(rect);
		PointF ptStart = new PointF(rect[0], rect[1]);
		PointF ptEnd = new PointF(rect[2], rect[3]);
		bounds = new com.solvalio.android.geometry.LineSegment(ptStart, ptEnd);
	}

	public void appendChar(char c, float adv) {
		run.appendGlyph(c, adv);
	}

	/**
	 * Only advance moves. end, rect and the cached corners stay as they were.
	 */
	public void extendAdvance(float adv) {
		this.run.advance += adv;
	}

	public Vector<TextPositionWithContext> findWithContext(String textToFind, int pageIdx) {
		Vector<TextPositionWithContext> found = new Vector<TextPositionWithContext>();

		String lowerCase = getText().toLowerCase();
		int offset = lowerCase.indexOf(textToFind);
		while (offset > -1) {
			String subString = getText().substring(offset, textToFind.length() + offset);

			PointF[] pxils = new PointF[4];
			float[] boxRect = run.cornersForSpan(offset, textToFind.length() + offset);
			matrix.mapPoints(boxRect);
			pxils[0] = new PointF(boxRect[0], boxRect[1]);
			pxils[1] = new PointF(boxRect[2], boxRect[3]);
			pxils[2] = new PointF(boxRect[4], boxRect[5]);
			pxils[3] = new PointF(boxRect[6], boxRect[7]);

			String strBefore = contextBefore(getText(), offset);
			String strAfter = contextAfter(getText(), textToFind.length() + offset);
			found.add(new TextPositionWithContext(pageIdx, strBefore, subString, strAfter, null, pxils, angle));

			// Increment starting offset so we do not end up repeating matches
			offset = lowerCase.indexOf(textToFind, ++offset);
		}

		return found;
	}

	public void setMatrix(Matrix matr) {
		matrix = matr;
		initialize();
	}

	public void mergeWith(ShapeBuilder next, float xPos) {

		Matrix inverse = new Matrix();
		// xPos is measured in mapped space. The inverse brings it into this run's local space, so
		// the gap is expressed in the same units as advance.
		matrix.invert(inverse);
		float[] nextDisp = { xPos, 0 };
		inverse.mapVectors(nextDisp);

		// temp maps next's local coordinates into this run's local coordinates. This is
		// inverse(this) applied after next.matrix, so the appended offsets share one frame.
		Matrix temp = new Matrix(inverse);
		temp.preConcat(next.matrix);
		RunData transData = next.run.transformed(temp);
		run.appendRun(nextDisp[0], transData);
		// The corners, angle and bounds fields are snapshots. They must be recomputed after the
		// run data or the matrix changes.
		initialize();
	}

	/**
	 * Very specific implementation of the collapse spaces as it is required
	 * right now.
	 */
	private void collapseSpaces() {
		run.mergeDuplicates();
	}

	private Matrix invertedMatrix() {
		Matrix inverted = new Matrix();
		matrix.invert(inverted);
		return inverted;
	}

	/**
	 * Compute the list of the four corners of the used text based on those
	 * positions.
	 * 
	 * @param from
	 * @param to
	 *            - non-inclusive
	 * @return
	 */
	public PointF[] cornersOf(int from, int to) {
		if (from < 0)
			from = 0;
		if (to > length())
			to = length();
		if (from >= to)
			return null;

		PointF[] pxils = new PointF[4];

		float[] boxRect = run.cornersForRange(from, to);
		matrix.mapPoints(boxRect);
		pxils[0] = new PointF(boxRect[0], boxRect[1]);
		pxils[1] = new PointF(boxRect[2], boxRect[3]);
		pxils[2] = new PointF(boxRect[4], boxRect[5]);
		pxils[3] = new PointF(boxRect[6], boxRect[7]);

		return pxils;
	}

	/**
	 * Create a four point polygon to represent this element.
	 * 
	 * @return
	 */
	private PointF[] currentCorners() {
		PointF[] corners = new PointF[4];

		float[] rect = new float[8];
		run.writeCorners(rect);
		matrix.mapPoints(rect);

		corners[0] = new PointF(rect[0], rect[1]);
		corners[1] = new PointF(rect[2], rect[3]);
		corners[2] = new PointF(rect[4], rect[5]);
		corners[3] = new PointF(rect[6], rect[7]);

		return corners;
	}

	/**
	 * Create a TextPosition used for highlighting.
	 */
	public TextPosition toTextPosition() {
		// Start Highlight
		PointF[] corners = new PointF[4];

		corners[0] = topLeft;
		corners[1] = topRight;
		corners[2] = bottomLeft;
		corners[3] = bottomRight;

		Path hl = new Path();
		hl.moveTo(bottomLeft.x, bottomLeft.y);
		hl.lineTo(bottomRight.x, bottomRight.y);
		hl.lineTo(topRight.x, topRight.y);
		hl.lineTo(topLeft.x, topLeft.y);
		hl.close();

		RectF rectf = new RectF();
		hl.computeBounds(rectf, false);
		PathShape highlightShape = new PathShape(hl, rectf.width(), rectf.height());

		TextPosition result = new TextPosition(getText(), highlightShape, corners, angle);
		return result;
	}

	/**
	 * Returns the height as the distance between the bottom-left and the
	 * top-left corner, always positive.
	 * 
	 * @return
	 */
	public float getHeight() {
		return com.solvalio.android.geometry.GeometryUtil.distance(bottomLeft, topLeft);
	}

	/**
	 * Returns the angle of the baseline in radians.
	 * 
	 * @return
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Returns the font size measured in mapped coordinates, as a positive
	 * number.
	 * 
	 * @return
	 */
	public float getWidth() {
		// The vector has the length of the font size along local x. Mapping both endpoints cancels
		// the translation, so the distance is the font size in mapped units, the unit used by
		// mergeRuns.
		float[] rect = new float[] { 0, 0, run.fontSize, 0 };
		matrix.mapPoints(rect, rect);
		return com.solvalio.android.geometry.GeometryUtil.distance(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Returns the mapped start of the baseline.
	 */
	public PointF getCenter() {
		return bounds.getStart();
	}

	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * Returns the advance of the run.
	 * 
	 * @return
	 */
	public float getAdvance() {
		return (float) run.advance;
	}

	public Path buildLocalPath() {
		PointF[] localCorners = currentCorners();
		Path shape = new Path();
		// Indices 2, 3, 1, 0 give the same non-crossing order as buildPath for the top-left,
		// top-right, bottom-left, bottom-right array.
		shape.moveTo(localCorners[2].x, localCorners[2].y);
		shape.lineTo(localCorners[3].x, localCorners[3].y);
		shape.lineTo(localCorners[1].x, localCorners[1].y);
		shape.lineTo(localCorners[0].x, localCorners[0].y);
		shape.close();
		return shape;
	}

	public PointF[] getCorners() {
		return new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
	}

	@Override
	public String toString() {
		return run.toString();
	}

	private class RunData {
		/**
		 * The intended text value at the given location.
		 */
		String text;
		/**
		 * The x-coordinate after the last character, measured in baseline pixels.
		 */
		double advance;
		/**
		 * The x-coordinate of the end of the run on the baseline in pixels.
		 */
		double end;

		/**
		 * The offset from the baseline to the ascender, measured in baseline pixels.
		 */
		float ascent;

		/**
		 * The offset from baseline to descender, measured in baseline pixels.
		 */
		float descent;

		/**
		 * The point size of the text.
		 */
		float fontSize;

		/**
		 * The position in baseline pixels along the axis of advancement of each character. The
		 * ascent and descent should be used to compute the dimensions perpendicular to the axis of
		 * advancement.
		 */
		Vector offsets;
		/**
		 * This rect includes the top and bottom of the font for selection.
		 */
		RectF rect;

		boolean vertical;

		/**
		 * Writes the coordinates of the four corners of the rectangle returned by
		 * baselineRect() into the given array of 8 elements.
		 * 
		 * @param out
		 */
		private void writeCorners(float[] out) {
			RectF rect = baselineRect();
			out[0] = rect.left;
			out[1] = rect.top;
			out[2] = rect.right;
			out[3] = rect.top;
			out[4] = rect.left;
			out[5] = rect.bottom;
			out[6] = rect.right;
			out[7] = rect.bottom;
		}

		/**
		 * Creates a transformation of this data object based on a matrix.
		 */
		RunData transformed(Matrix matr) {
			// The order of these objects is important.
			float[] corn = { (float) advance, 0, 0, ascent, 0, descent, fontSize, 0, (float) end, 0 };
			// mapVectors ignores translation, so the lengths scale and rotate without shifting.
			// The layout is pairs: advance in [0], ascent in [3], descent in [5], fontSize in [6],
			// end in [8].
			matr.mapVectors(corn);

			Vector newOffsets = new Vector();
			Iterator iter = offsets.iterator();
			while (iter.hasNext()) {
				float[] txform = { ((Double) iter.next()).floatValue(), 0 };
				// Offsets are positions rather than lengths, so they are mapped as points and pick
				// up the translation.
				matr.mapPoints(txform);
				newOffsets.add(new Double(txform[0]));
			}

			RunData newData = new RunData(text, corn[0], corn[8], newOffsets, corn[3], corn[5], corn[6], vertical);
			return newData;
		}

		/**
		 * @return A rectangle with the absolute top/bottom edge of the font, and the base-origin
		 *         height of the font.
		 */
		private RectF baselineRect() {
			if (vertical) {
				return new RectF(-(ascent + descent) / 2, (float) -end, Math.abs(ascent), (float) end);
			} else {
				return new RectF(0, -descent, (float) end, Math.abs(ascent));
			}
		}

		/**
		 * Writes the coordinates of the start and the end of the baseline for
		 * this run.
		 * 
		 * @param out
		 */
		private void writeBaseline(float[] out) {
			out[0] = rect.left;
			out[1] = 0;
			out[2] = rect.right;
			out[3] = 0;
		}

		/**
		 * Writes the coordinates of two delimiting starting corners and two delimiting ending
		 * corners of the bounding box around the glyphs associated to the given subrange of
		 * glyphs, ending at the advance when end is past the last glyph.
		 * 
		 * @param start
		 * @param end
		 */
		private float[] cornersForSpan(int start, int end) {
			float first = ((Double) offsets.get(start)).floatValue();
			// Past the last glyph the span ends at advance. cornersForRange ends at end instead,
			// and the two can differ after extendAdvance or appendRun.
			float second = end >= offsets.size() ? (float) advance : ((Double) offsets.get(end)).floatValue();
			RectF rect = rectFor(first, second);
			return new float[] { rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom, rect.right,
					rect.bottom };
		}

		/**
		 * Add the specified data to this object.
		 * 
		 * @param gap
		 *            the amount of white space between the current run and newData.
		 * @param newData
		 */
		private void appendRun(float gap, RunData newData) {
			float bot = Math.max(Math.abs(descent), Math.abs(newData.descent));
			float top = Math.max(Math.abs(ascent), Math.abs(newData.ascent));
			rect = new RectF(0, -bot, (float) (advance + newData.advance + gap), top);
			// A gap of at least 0.3 font sizes becomes a real space in the text. At size 10 that
			// means 3 units or more. The space's offset is the old advance, recorded before the
			// gap is added.
			if (gap >= .3 * fontSize) {
				text += ' ';
				offsets.add(new Double(advance));
			}
			// The new run's offsets are added unchanged. They are expected to already be in this
			// run's coordinates, as transformed() produces in mergeWith.
			advance += gap;
			Iterator iter = newData.offsets.iterator();
			while (iter.hasNext()) {
				offsets.add((Double) iter.next());
			}
			end = advance + newData.end;
			advance += newData.advance;
			text += newData.text;
		}

		/**
		 * Returns the corners of a box between two offsets given the glyph data,
		 * ending at the end position when end is past the last glyph.
		 * 
		 * @param start
		 *            the index to start at.
		 * @param end
		 *            the index to stop at.
		 */
		private float[] cornersForRange(int start, int end) {
			float first = ((Double) offsets.get(start)).floatValue();
			float second;
			// Past the last glyph the box ends at end rather than advance.
			if (end >= offsets.size()) {
				second = (float) this.end;
			} else {
				second = ((Double) offsets.get(end)).floatValue();
			}
			RectF rect = rectFor(first, second);
			return new float[] { rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom, rect.right,
					rect.bottom };
		}

		/**
		 * Returns the index of the character at the given point.
		 * 
		 * @param pt
		 *            the input point
		 * @return the index of the character, glyphCount() when below or past the
		 *         run, or -1 when above or before it.
		 */
		public int hitTest(PointF pt) {
			if (pt.y > rect.bottom) {
				return glyphCount();
			}
			if (pt.y < rect.top) {
				return -1;
			}

			// The result is the last glyph whose offset is at or before pt.x, or -1 when pt.x is
			// before the first offset.
			int result = -1;
			Iterator iter = offsets.iterator();
			while (iter.hasNext()) {
				float rwd = ((Double) iter.next()).floatValue();
				if (pt.x >= rwd) {
					++result;
				} else {
					return result;
				}
			}
			if (pt.x > rect.right) {
				return glyphCount();
			} else {
				return glyphCount() - 1;
			}
		}

		/**
		 * @param abs
		 *            offset (should be 0-glyphCount).
		 * @return The passed in value clamped to the range 0 to glyphCount.
		 */
		public int clampOffset(int abs) {
			if (abs < 0) {
				return 0;
			}
			// Valid results run from 0 to glyphCount inclusive, so an index just past the last
			// glyph is allowed.
			if (abs >= offsets.size()) {
				return offsets.size();
			}
			return abs;
		}

		public int glyphCount() {
			return offsets.size();
		}

		/**
		 * return the path for from to to-1.
		 * 
		 * @param from
		 * @param to
		 * @return
		 */
		public Path buildPath(int from, int to) {
			if (from < 0)
				from = 0;
			if (to > glyphCount())
				to = glyphCount();
			Path result = new Path();
			if (from >= to) {
				return result;
			}

			result.moveTo(((Double) offsets.get(from)).floatValue(), bottomLeft.y);
			result.lineTo(getOffset(to), bottomRight.y);
			result.lineTo(getOffset(to), topRight.y);
			result.lineTo(((Double) offsets.get(from)).floatValue(), topLeft.y);
			result.close();
			return result;
		}

		/**
		 * 
		 * @param start
		 * @param endIndex
		 *            - offset beyond characters
		 * @return
		 */
		public String substring(int start, int endIndex) {
			if (start < 0)
				start = 0;
			if (endIndex > text.length())
				endIndex = text.length();

			if (start >= endIndex)
				return "";
			// When the requested range covers the whole text, the text is returned without a new
			// substring.
			if (endIndex - start >= text.length())
				return text;

			return text.substring(start, endIndex);
		}

		/**
		 * @return The rectangle between the two offsets, with the height of the font.
		 */
		private RectF rectFor(float left, float right) {
			if (vertical) {
				return new RectF(-(ascent + descent) / 2, -left, Math.abs(ascent), right);
			} else {
				return new RectF(left, -descent, right, Math.abs(ascent));
			}
		}

		/**
		 * @return The rectangle used to hit-test text selection.
		 */
		private RectF textRect() {
			RectF result = new RectF(rect);
			if (vertical) {
				float aDist = (ascent + descent) / 2;
				result.left = -aDist;
				result.right = aDist;
			} else {
				// Horizontal hit-testing uses a band from the baseline to half the ascent, not the
				// full glyph height.
				result.top = 0;
				result.bottom = (float) (Math.abs(ascent) * .5);
			}
			return result;
		}

		public boolean isEmpty() {
			return this.text.length() == 0;
		}

		/**
		 * Kind of a heavy handed method used to clean-up the charts where
		 * duplicate chars were rendered on top of each others.
		 */
		private void mergeDuplicates() {
			for (int lp = 1; lp < this.text.length(); ++lp) {
				char c = this.text.charAt(lp);
				if (c == this.text.charAt(lp - 1)) {
					// Guards offsets.get(lp), because the constructor takes text and offsets
					// separately and their lengths need not agree.
					if (lp < offsets.size()) {
						float offset = ((Double) offsets.get(lp)).floatValue();
						float off2 = ((Double) offsets.get(lp - 1)).floatValue();
						// Two equal neighbouring characters count as one glyph drawn twice when
						// their offsets are at most 0.15 of the font size apart. At size 10 that
						// is 1.5 units.
						if (new Double(offset - off2).compareTo(new Double(fontSize * 0.15)) <= 0) {
							// Remove the duplicate glyph
							offsets.remove(lp);
							this.text = this.text.substring(0, lp) + this.text.substring(lp + 1, this.text.length());
							// Step back so the character that has just moved into position lp is
							// compared with the same predecessor again. Three near-coincident 'a'
							// glyphs collapse to one this way.
							--lp;
						}
					}
				}
			}
		}

		private int[] offsetsInRect(RectF inputRect) {
			RectF myRect = textRect();
			// RectF.intersect shrinks myRect to the overlap, so the hit tests see only the shared
			// part.
			if (myRect.intersect(inputRect)) {
				if (vertical) {
					return verticalHits(myRect);
				} else {
					return horizontalHits(myRect);
				}
			} else {
				// Returns {0, 0}, which callers treat as an empty range.
				return new int[2];
			}
		}

		/**
		 * Writes the coordinates of the box containing this run's text box to
		 * the given output array.
		 * 
		 * @param out
		 */
		private void writeBounds(float[] out) {
			// The layout matches writeCorners: top-left, top-right, bottom-left, bottom-right as
			// x, y pairs.
			out[0] = rect.left;
			out[1] = rect.top;
			out[2] = rect.right;
			out[3] = rect.top;
			out[4] = rect.left;
			out[5] = rect.bottom;
			out[6] = rect.right;
			out[7] = rect.bottom;
		}

		void appendGlyph(char c, float glyphAdvance) {
			// Each glyph's offset is the advance before it, and end equals advance after it.
			// Offsets stay ascending this way.
			offsets.add(new Double(advance));
			end = advance += glyphAdvance;
			rect = computeRect();
			text += c;
		}

		void concat(RunData runData) {
			int I = 0;
			while (I < runData.offsets.size()) {
				float temp = ((Double) runData.offsets.get(I)).floatValue();
				// Appended offsets are shifted by the current advance. An incoming [0, 5] onto a
				// run with advance 20 becomes [20, 25].
				offsets.add(new Double(temp + advance));
				I++;
			}

			// end must be taken before advance grows, so it lands at the old advance plus the
			// appended run's own end.
			end = advance + runData.end;
			advance += runData.advance;
			rect = computeRect();
			text += runData.text;
		}

		private RectF computeRect() {
			if (vertical) {
				return new RectF(-(ascent + descent) / 2, (float) -advance, Math.abs(ascent), (float) advance);
			} else {
				return new RectF(0, -descent, (float) advance, Math.abs(ascent));
			}
		}

		private int[] horizontalHits(RectF inputRect) {
			int rope = offsets.size();

			int left = 0;
			int right = 0;

			for (int i = 0; i < rope; ++i) {
				float offs = ((Double) offsets.get(i)).floatValue();
				float nextOffs;
				if (i == rope - 1) {
					nextOffs = (float) advance;
				} else {
					nextOffs = ((Double) offsets.get(i + 1)).floatValue();
				}
				float width = nextOffs - offs;
				// A glyph starts the selection only if the rectangle's left edge is left of the
				// glyph's last third. The end index takes in a glyph once the right edge passes
				// its first third. For a glyph at 10 of width 6: left > 14 skips it, and right >
				// 12 includes it.
				if (inputRect.left > offs + 2f * width / 3f) {
					left = i + 1;
				}
				if (inputRect.right > offs + width / 3f) {
					right = i + 1;
				}
			}
			// The result is a half-open range, so [left, right) with left >= right means nothing
			// was hit.
			return new int[] { left, right };
		}

		private int[] verticalHits(RectF inputRect) {
			int rope = offsets.size();

			int left = 0;
			int right = 0;

			for (int i = 0; i < rope; ++i) {
				float offs = ((Double) offsets.get(i)).floatValue();
				float nextOffs;
				if (i == rope - 1) {
					nextOffs = (float) advance;
				} else {
					nextOffs = ((Double) offsets.get(i + 1)).floatValue();
				}
				float width = nextOffs - offs;
				// Vertical runs advance along negative y, so glyph i spans -offs down to
				// -nextOffs.
				if (inputRect.top > -offs - width / 3f) {
					left = i + 1;
				}
				if (inputRect.bottom > -offs) {
					right = i + 1;
				}
			}
			return new int[] { left, right };
		}

		public float getOffset(int abs) {
			if (abs < 0) {
				return 0;
			}
			// Indices past the last glyph map to the right edge of the run box.
			if (abs >= offsets.size()) {
				return rect.right;
			}
			return ((Double) offsets.get(abs)).floatValue();
		}

		/**
		 * The rect is computed once the vertical flag is set.
		 */
		RunData(String str, double advance, double end, Vector offsets, float ascent, float descent, float fontSize,
				boolean vertical) {
			this.text = str;
			this.advance = advance;
			this.end = end;
			this.ascent = ascent;
			this.descent = descent;
			this.fontSize = fontSize;
			this.offsets = new Vector(offsets);

			this.vertical = vertical;
			rect = computeRect();
		}

		/**
		 * This copies the run data from the 'from' to the 'to-1' param. Again, like all the other RunData objects, the from to to as to be increasing.
		 * @param from
		 * @param to
		 * @return
		 */
		RunData subRun(int from, int to) {
			Vector subOffsets = new Vector();
			// Offsets are rebased so the sub-run starts at 0. With offsets [0, 5, 12], advance 20
			// and subRun(1, 3), the result is [0, 7] with width 15.
			float offs = ((Double) offsets.get(from)).floatValue();
			subOffsets.add(new Double(0));
			for (int i = from + 1; i < to; ++i) {
				float temp = ((Double) offsets.get(i)).floatValue() - offs;
				subOffsets.add(new Double(temp));
			}
			float wid = (float) (advance - offs);
			// When a glyph follows the range, its offset ends the width. Otherwise the run's
			// advance ends it.
			if (offsets.size() >= to + 1) {
				wid = ((Double) offsets.get(to)).floatValue() - offs;
			}
			return new RunData(text.substring(from, to), wid, wid, subOffsets, ascent, descent, fontSize, this.vertical);
		}

		/**
		 * This is used only for printing to the console
		 */
		@Override
		public String toString() {
			return "m_Text=" + this.text + " ,m_StringWidth=" + this.advance + " ,m_OrigRect=" + rect;
		}
	}

	public int indexAt (PointF pt) {
		float[] pf = {pt.x, pt.y};
		Matrix inM = invertedMatrix();
		inM.mapPoints(pf);
		pt = new PointF(pf[0], pf[1]);
		return run.hitTest(pt);
	}

	public int clampIndex (int value) {
		return run.clampOffset(value);
	}

	/**
	 * Distance from the origin to the given glyph offset, in mapped coordinates.
	 *
	 * @param idx
	 * @return
	 */
	public float distanceTo (int idx) {
		// mapPoints includes the matrix translation, so the distance is measured from mapped
		// (0,0), not from the run's start.
		float [] pt = {run.getOffset(idx), 0};
		matrix.mapPoints(pt);
		return com.solvalio.android.geometry.GeometryUtil.distance(0, 0, pt[0], pt[1]);
	}
}
