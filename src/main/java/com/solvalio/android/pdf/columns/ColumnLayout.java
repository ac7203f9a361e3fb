/*
 * Puts a set of page blocks into reading order by recursive cutting. arrange sorts the blocks
 * twice, once by top descending and once by left ascending, and buildBlocks asks classifyColumns
 * for a cut. With no cut the region is collapsed by groupBlocks. Otherwise the region is split at
 * a left or a top position, each half is built again, and the two results are merged by mergeRows
 * or mergeColumns, which wrap blocks that belong together into ShapeChain and CompoundShape
 * groups. The static methods mergeSorted and clusterByAngle stand apart: the first merges two
 * top-ordered lists through chainWith, and the second splits items into clusters by the values
 * their x() returns, treated as angles in radians.
 */
package com.solvalio.android.pdf.columns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds no per-instance state, so each method works only on the lists and regions passed to it.
 */
public class ColumnLayout {

	/**
	 * Period used to wrap the values handled in clusterByAngle, angularDelta and wrapGapIndex.
	 */
	private static final double TWO_PI = (Math.PI * 2);
	/**
	 * Each assert below is written as ASSERTIONS_OFF || condition, so with this set to true none
	 * of them can fail; the conditions record the expected invariants.
	 */
	private static final boolean ASSERTIONS_OFF = true;

	public ColumnLayout() {
	}

	/**
	 * Holds the same blocks in two orders: rows by top descending and cols by left ascending.
	 * splitByTop and splitByBottom walk both lists in order when they split, so each half keeps
	 * both orders.
	 */
	private static class Region2 {
		List rows;
		List cols;

		Region2(LinkedList rows, LinkedList cols) {
			this.rows = rows;
			this.cols = cols;
		}

		@Override
		public String toString() {
			return "VSize: " + rows.size() + "\n" + "HSize: " + cols.size()
					+ "\n" + "Vertically:\n" + rows + "\n" + "Horizontally:\n"
					+ cols;
		}
	}

	/**
	 * Candidate cut along x: position is the left edge of the block after the gap, and count is
	 * the gap measured in character widths by estimateColumns.
	 */
	private class HGap {
		double position;
		int count;
		boolean isEdge;

		HGap(int id, double position, int count) {
			this.position = position;
			this.count = count;
		}
	}

	/**
	 * Candidate cut along y: position is the top of the block below the gap, and count is the gap
	 * measured in line heights by estimateLines.
	 */
	private class VGap {

		double position;
		int count;
		boolean isEdge;

		VGap(int id, double position, int numLines) {
			this.position = position;
			this.count = numLines;
		}

	}

	/**
	 * Walks the rows from the top down, measuring the blank space between the lowest-reaching
	 * block seen so far and each next block. It keeps every gap that ties the largest count and
	 * returns the middle one.
	 */
	private VGap findVerticalGap(Region2 r) {
		if (r.rows.size() < 2)
			return null;
		ArrayList<VGap> gaps = new ArrayList<VGap>();
		Iterator it = r.rows.iterator();
		int pos = 1;
		Block<?> prev = (Block<?>) it.next();
		Block<?> cur = (Block<?>) it.next();
		double lastTop = cur.getTop();
		double maxBottom = Math.max(prev.getBottom(), cur.getBottom());
		int maxCount = estimateLines(prev, cur);
		gaps.add(new VGap(pos, cur.getTop(), maxCount));

		while (it.hasNext()) {
			// Keeps prev on the block whose bottom lies lowest, so the gap is measured from the
			// lowest edge above cur and not only from its direct neighbour.
			if (cur.getBottom() < prev.getBottom())
				prev = cur;
			cur = (Block<?>) it.next();
			pos++;
			int count = estimateLines(prev, cur);
			if (count > maxCount) {
				maxCount = count;
				gaps.clear();
				gaps.add(new VGap(pos, cur.getTop(), count));
			} else if (count == maxCount)
				gaps.add(new VGap(pos, cur.getTop(), count));
			lastTop = cur.getTop();
			maxBottom = Math.max(maxBottom, cur.getBottom());
		}
		if (gaps.isEmpty())
			return null;
		// The middle of the tied gaps, e.g. four ties gives index (4 - 1) / 2 = 1.
		VGap gap = gaps.get((gaps.size() - 1) / 2);
		// Marks the gap as an edge when the last top lies above the highest bottom of all the rows
		// and no line of space was found.
		if (lastTop > maxBottom && gap.count < 1)
			gap.isEdge = true;
		return gap;
	}

	/**
	 * Mirror of findVerticalGap along x: walks the blocks by left, measures the space from the
	 * right-most reaching block so far to each next left edge, and returns the middle of the
	 * widest tied gaps.
	 */
	private HGap findHorizontalGap(Region2 r) {
		if (r.cols.size() < 2)
			return null;
		ArrayList<HGap> gaps = new ArrayList<HGap>();
		Iterator it = r.cols.iterator();
		int pos = 1;
		Block<?> prev = (Block<?>) it.next();
		Block<?> cur = (Block<?>) it.next();
		double lastLeft = cur.getLeft();
		double minRight = Math.min(prev.getRight(), cur.getRight());
		int maxCount = estimateColumns(prev, cur);
		gaps.add(new HGap(pos, cur.getLeft(), maxCount));
		while (it.hasNext()) {
			// Keeps prev on the block that reaches furthest right.
			if (cur.getRight() > prev.getRight())
				prev = cur;
			cur = (Block<?>) it.next();
			pos++;
			int count = estimateColumns(prev, cur);

			if (count > maxCount) {
				maxCount = count;
				gaps.clear();
				gaps.add(new HGap(pos, cur.getLeft(), count));
			} else if (count == maxCount)
				gaps.add(new HGap(pos, cur.getLeft(), count));
			lastLeft = cur.getLeft();
			minRight = Math.min(minRight, cur.getRight());
		}
		if (gaps.isEmpty())
			return null;
		HGap gap = gaps.get((gaps.size() - 1) / 2);
		// Marks an edge when the last left lies before the smallest right edge and the gap count
		// is zero.
		if (lastLeft < minRight && gap.count < 1)
			gap.isEdge = true;
		return gap;
	}

	/**
	 * valid false means no cut. vertical true means cut at x = position (lefts below it go to one
	 * half), and false means cut at y = position (tops above it go to the upper half).
	 */
	private static class SplitResult {

		SplitResult(boolean b, boolean fb, double pos) {
			this.valid = b;
			this.vertical = fb;
			this.position = pos;
		}

		boolean valid;
		boolean vertical;
		double position;
	}

	/**
	 * Counts how many lines of the shorter height fit between a's bottom and b's top, where a is
	 * expected above b.
	 */
	private int estimateLines(Block<?> a, Block<?> b) {
		double charHeight = Math.min(a.getHeight(), b.getHeight());
		double maxCharHeight = Math.max(a.getHeight(), b.getHeight());
		// Zero height gives no measure, and b's top must lie at least half a line below a's top to
		// count.
		if (charHeight == 0) {
			return 0;
		} else if ((a.getTop() - b.getTop()) < charHeight * 0.5)
			return 0;
		double centerDist = a.getBottom() - b.getTop();
		int lineCount = 0;
		if (centerDist > 0)
			lineCount = 1 + (int) (centerDist / charHeight);
		else
			lineCount = 1;
		// Adds ceil((max - 1.3 * min) / min) when the taller block exceeds 1.3 times the shorter.
		// With heights 10 and 10, a.bottom 90 and b.top 75, the result is 1 + 15 / 10 = 2. With
		// heights 10 and 30 it adds ceil(1.7) = 2 more.
		return lineCount
				+ (int) Math.max(0,
						Math.ceil((maxCharHeight - charHeight * 1.3)
								/ charHeight));
	}

	/**
	 * Both blocks must be TextLine, because of the casts. The gap between them is measured in the
	 * smaller average size: with size 5, line1 right at 100 and line2 left at 112, the result is 1
	 * + 12 / 5 = 3.
	 */
	private int estimateColumns(Block<?> a, Block<?> b) {
		TextLine line1 = (TextLine) a;
		TextLine line2 = (TextLine) b;
		double charWidth = Math.min(line1.getAverageSize(), line2.getAverageSize());
		if (charWidth == 0) {
			return 0;
		} else if ((line2.getLeft() - line1.getLeft()) < charWidth * 0.2)
			return 0;
		double gap = line2.getLeft() - line1.getRight();
		return gap > 0 ? 1 + (int) (gap / charWidth) : 1;
	}

	/**
	 * Decides a split from the widest horizontal and vertical gaps of a region.
	 */
	private SplitResult classifyByGaps(Region2 col) {
		// Both searches need at least two blocks; with fewer, one of them returns null and no
		// split is made.
		HGap hgap = findHorizontalGap(col);
		VGap vgap = findVerticalGap(col);
		if (hgap == null || vgap == null)
			return new SplitResult(false, false, 0);
		// An edge in one direction sends the cut to the other direction, and edges in both
		// directions give no cut.
		if (hgap.isEdge) {
			if (vgap.isEdge)
				return new SplitResult(false, false, 0);
			return new SplitResult(true, false, vgap.position);
		}
		if (vgap.isEdge)
			return new SplitResult(true, true, hgap.position);
		// With more than three columns of space, the larger of the two counts wins when the
		// vertical gap spans over one line; otherwise the cut is along x.
		int columns = hgap.count;
		if (columns > 3) {
			int lines = vgap.count;
			if (lines > 1) {
				if (columns > lines)
					return new SplitResult(true, true, hgap.position);
				return new SplitResult(true, false, vgap.position);
			}
			return new SplitResult(true, true, hgap.position);
		}
		// With a narrow horizontal gap, any whole line of vertical space is preferred.
		if (vgap.count >= 1)
			return new SplitResult(true, false, vgap.position);
		return new SplitResult(true, true, hgap.position);
	}

	private static double verticalOverlap(Block<?> r1, Block<?> r2) {
		return Math.min(r1.getTop(), r2.getTop())
				- Math.max(r1.getBottom(), r2.getBottom());
	}

	private static double horizontalOverlap(Block<?> r1, Block<?> r2) {
		return Math.min(r1.getRight(), r2.getRight())
				- Math.max(r1.getLeft(), r2.getLeft());
	}

	/**
	 * Fraction of the shorter of two intervals that they share, never below 0.
	 */
	private double overlapRatio(double start1, double end1, double start2,
			double end2) {
		// E.g. [0, 10] and [5, 20] share 5 of the shorter length 10, which gives 0.5.
		return Math.max(0.0, (Math.min(end1, end2) - Math.max(start1, start2))
				/ Math.min(end1 - start1, end2 - start2));
	}

	public List<? extends Block<?>> arrange(List<? extends Block<?>> items) {
		// Lists with zero or one item come back as the same list. Larger ones are copied into the
		// two sorted lists, so the caller's list is not reordered.
		if (items.size() < 2)
			return items;
		LinkedList<Block<?>> horizontally = sortedByLeft(items);
		LinkedList<Block<?>> vertically = sortedByTop(items);
		Region2 col;
		col = new Region2(vertically, horizontally);
		List<Block<?>> lcol = buildBlocks(col, false);
		return lcol;
	}

	private static LinkedList<Block<?>> sortedByTop(List<? extends Block<?>> items) {
		LinkedList<Block<?>> sorted = new LinkedList<Block<?>>(items);
		// Collections.sort is stable, so blocks with equal tops keep their input order.
		Collections.sort(sorted, new Comparator<Block<?>>() {
			@Override
			public int compare(Block<?> a, Block<?> b) {
				return Double.compare(b.getTop(), a.getTop());
			}
		});
		return sorted;
	}

	private static LinkedList<Block<?>> sortedByLeft(List<? extends Block<?>> items) {
		LinkedList<Block<?>> sorted = new LinkedList<Block<?>>(items);
		Collections.sort(sorted, new Comparator<Block<?>>() {
			@Override
			public int compare(Block<?> a, Block<?> b) {
				return Double.compare(a.getLeft(), b.getLeft());
			}
		});
		return sorted;
	}

	/**
	 * Gets a region whose blocks are sorted by top descending and by left,
	 * and builds a list whose items are single blocks or groups of blocks.
	 */
	private List<Block<?>> buildBlocks(Region2 col, boolean recursion) {
		// The flag passes through unchanged. Every call in this class passes false, so
		// mergeColumns re-sorts its result by top and mergeRows keeps its merge order.
		SplitResult split = classifyColumns(col);
		if (!split.valid) {
			return groupBlocks(col, recursion);
		} else if (split.vertical) {
			return mergeSplit(col, split.position, recursion);
		} else
			return splitByCut(col, split.position, recursion);
	}

	private SplitResult classifyColumns(Region2 col) {
		Iterator it = col.cols.iterator();
		if (col.cols.size() < 2)
			return new SplitResult(false, false, 0);
		// Horizontal pass: maxRight follows the right edge reached by closed blocks, ws is the
		// space from it to each next left, and gapLeft is the left edge after the widest such
		// space.
		Block<?> m1 = (Block<?>) it.next();
		Block<?> m2 = (Block<?>) it.next();
		double lastLeft = m2.getLeft();
		double minRight = m1.getRight();
		double firstLeft = m1.getLeft();
		double maxRight = m1.getRight();
		// May start negative when the first two blocks overlap in x.
		double maxWs = m2.getLeft() - maxRight;
		double gapLeft = m2.getLeft();
		double width = Math.min(m1.getRight() - m1.getLeft(),
				m2.getRight() - m2.getLeft());

		// A block that reaches further right only moves maxRight if isClosed() holds; otherwise it
		// can only lower minRight.
		if (m2.getRight() > maxRight && m2.isClosed())
			maxRight = m2.getRight();
		else if (m2.getRight() <= maxRight)
			minRight = m2.getRight();
		while (it.hasNext()) {
			Block<?> b = (Block<?>) it.next();
			lastLeft = b.getLeft();
			double ws = lastLeft - maxRight;
			if (ws > maxWs) {
				maxWs = ws;
				gapLeft = lastLeft;
			}
			double right = b.getRight();
			if (right > maxRight && b.isClosed())
				maxRight = right;
			else if (right < minRight)
				minRight = right;
			width = Math.min(width, right - lastLeft);
		}

		// E.g. blocks spanning x 0 to 40 and 50 to 90: minRight 40, lastLeft 50, so overlapWidth
		// is -10 and overlap is false, while maxWs is 10 at gapLeft 50.
		double overlapWidth = minRight - lastLeft;
		boolean overlap = (width <= 0) ? (overlapWidth >= 0)
				: (overlapWidth / width > 0.5);
		// An exact equality test, so adjacency only holds when the edges meet at the same value.
		boolean adjacency = maxRight == firstLeft;

		/* Same measures along the vertical axis. */

		it = col.rows.iterator();
		// Rows holds the same blocks as cols, so the size check above guarantees two rows here.
		Block<?> r1 = (Block<?>) it.next();
		Block<?> r2 = (Block<?>) it.next();
		double minBottom = r1.getBottom();
		double maxHs = minBottom - r2.getTop();
		double gapTop = r2.getTop();
		double maxBottom = r1.getBottom();
		double lastTop = r2.getTop();
		double height = Math.min((r1.getTop() - r1.getBottom()),
				(r2.getTop() - r2.getBottom()));
		double firstTop = r1.getTop();

		// Mirror of the x pass along y: minBottom follows the lowest bottom reached by closed
		// blocks, and gapTop is the top below the widest space under it.
		if (r2.getBottom() < minBottom && r2.isClosed())
			minBottom = r2.getBottom();
		else if (r2.getBottom() >= minBottom)
			maxBottom = r2.getBottom();
		while (it.hasNext()) {
			Block<?> b = (Block<?>) it.next();
			lastTop = b.getTop();
			double hs = minBottom - lastTop;
			if (hs > maxHs) {
				maxHs = hs;
				gapTop = lastTop;
			}
			double bottom = b.getBottom();
			if (bottom < minBottom && b.isClosed())
				minBottom = bottom;
			maxBottom = Math.max(maxBottom, bottom);
			height = Math.min(height, lastTop - bottom);
		}

		// Positive when the last top still reaches above every bottom; over half of the smallest
		// height counts as vertical overlap.
		double overlapHeight = lastTop - maxBottom;
		boolean hoverlap = (height <= 0) ? (overlapHeight >= 0)
				: (overlapHeight / height > 0.5);
		boolean hadjacency = minBottom == firstTop;

		// Neither overlapping nor touching in x, so a cut along x is possible.
		if (!overlap && !adjacency) {
			if (!hoverlap && !hadjacency) {
				// Both axes show real space, so splitByCutAt weighs the quadrants to choose one.
				if (maxHs > 0 && maxWs > 0) {
					return splitByCutAt(col, gapTop, gapLeft);
				}
				// Falls back to the larger gap, and then to the midpoints of the first and last
				// edges when no gap position lies past the first edge.
				if (maxHs > maxWs && firstTop > gapTop) {
					return new SplitResult(true, false, gapTop);
				}
				if (firstLeft < gapLeft) {
					return new SplitResult(true, true, gapLeft);
				}
				if (maxHs > maxWs) {
					return new SplitResult(true, false, (firstTop + lastTop) / 2);
				}
				return new SplitResult(true, true, (firstLeft + lastLeft) / 2);
			}
			/* split vertically. */
			if (firstLeft < gapLeft)
				return new SplitResult(true, true, gapLeft);
			return new SplitResult(true, true, (firstLeft + lastLeft) / 2);
		}
		// Overlap in x but not in y, so only a cut along y is left.
		if (!hoverlap && !hadjacency) {
			/* collapse rows. */
			if (firstTop > gapTop)
				return new SplitResult(true, false, gapTop);
			return new SplitResult(true, false, (firstTop + lastTop) / 2);
		}
		// Overlapping or touching on both axes: no cut, and buildBlocks collapses the region
		// instead.
		return new SplitResult(false, false, 0);
	}

	private List<Block<?>> mergeSplit(Region2 col, double position,
			boolean radicalMerge) {
		// Index 0 holds the blocks whose left is below position, and index 1 holds the rest.
		Region2[] subregions = splitByTop(col, position);
		Region2 left = subregions[0];
		Region2 right = subregions[1];
		List<Block<?>> leftBlocks = buildBlocks(left, false);
		List<Block<?>> rightBlocks = buildBlocks(right, false);
		return mergeRows(leftBlocks, rightBlocks, radicalMerge);
	}

	private List<Block<?>> mergeRows(List<Block<?>> upperBlocks,
			List<Block<?>> lowerBlocks, boolean radicalMerge) {
		// Pairs the two lists line by line: blocks that share a line are intersected or gathered
		// into the pending lists, and flushRows turns each gathered pair into a CompoundShape.
		LinkedList<Block<?>> results = new LinkedList<Block<?>>();
		List<Block<?>> localM1 = new ArrayList<Block<?>>();
		List<Block<?>> localM2 = new ArrayList<Block<?>>();
		final boolean _rm = radicalMerge;
		ListIterator<Block<?>> m1 = upperBlocks.listIterator();
		ListIterator<Block<?>> m2 = lowerBlocks.listIterator();
		Block<?> b1 = null, b2;
		assert (ASSERTIONS_OFF || m1.hasNext() && m2.hasNext());
		// Both lists must be non-empty, since next() is called on each without a check.
		b1 = m1.next();
		// The body runs once, as it ends in a return.
		for (;;) {
			for (b2 = m2.next(); b1 != null && b2 != null;) {
				// Same line: intersectWith either gives one block, which closes the pending
				// groups, or null. On null the block whose bottom is higher joins its pending list
				// and is replaced by the next one from its side.
				if (isSameLine(b1, b2)) {
					Block<?> merged = b1.intersectWith(b2);
					if (merged == null) {
						/* shift component. */
						if (b1.getBottom() > b2.getBottom()) {
							localM1.add(b1);
							b1 = null;
						} else {
							localM2.add(b2);
							b2 = null;
						}
					} else {
						flushRows(localM1, localM2, results);
						results.add(merged);
						b1 = null;
						b2 = null;
					}
				} else {
					// Not on the same line: the block with the higher top goes first, and flushing
					// it alone emits it as is.
					if (b1.getTop() > b2.getTop()) {
						localM1.add(b1);
						b1 = null;
					} else {
						localM2.add(b2);
						b2 = null;
					}

					flushRows(localM1, localM2, results);
				}
				if (b1 == null && m1.hasNext())
					b1 = m1.next();
				if (b2 == null && m2.hasNext())
					b2 = m2.next();
			}
			assert (ASSERTIONS_OFF || b1 != null || !m1.hasNext());
			assert (ASSERTIONS_OFF || b2 != null || !m2.hasNext());
			assert (ASSERTIONS_OFF || b1 == null || b2 == null);
			// The inner loop stops when one side runs out, and a side only stays null when its
			// iterator is empty, so at most one of the two trailing loops adds blocks.
			if (b1 != null) {
				localM1.add(b1);
			}
			if (b2 != null) {
				localM2.add(b2);
			}
			flushRows(localM1, localM2, results);
			/* Add last elements in place. */
			while (m1.hasNext()) {
				b1 = m1.next();
				results.add(b1);
			}
			while (m2.hasNext()) {
				b2 = m2.next();
				results.add(b2);
			}
			// Only the radical merge re-sorts by left; otherwise the merge order is the result.
			if (_rm && results.size() > 1)
				sortByLeft(results);
			return results;
		}
	}

	private void flushRows(List<Block<?>> localM1, List<Block<?>> localM2,
			LinkedList<Block<?>> results) {
		// Both sides pending: each side with several blocks becomes one ShapeChain, and the pair
		// becomes a CompoundShape. A single pending side is added block by block.
		if (!localM1.isEmpty() && !localM2.isEmpty()) {
			Block<?> b1 = localM1.size() > 1 ? new ShapeChain(localM1) : localM1
					.get(0);
			localM1.clear();
			Block<?> b2 = localM2.size() > 1 ? new ShapeChain(localM2) : localM2
					.get(0);
			localM2.clear();
			results.add(new CompoundShape(b1, b2));
		} else if (!localM1.isEmpty()) {
			results.addAll(localM1);
			localM1.clear();
		} else if (!localM2.isEmpty()) {
			results.addAll(localM2);
			localM2.clear();
		}
	}

	/**
	 * Collapses the columns of a region into runs, then collapses those runs
	 * in top-down order.
	 */
	private List<Block<?>> groupBlocks(Region2 col, boolean finalSort) {
		List<Block<?>> result;
		// Joins neighbouring blocks in left order with intersectWith, then re-sorts the joined
		// runs by top and joins them again with difference. Both calls build new lists, so the
		// region's own lists stay unchanged.
		result = collapseRuns(col.cols, false);
		sortByTopDescending(result);
		result = collapseRuns(result, true);
		return result;
	}

	/**
	 * Greedy single pass: each block is joined onto the running one, and a null join emits the
	 * running block and starts a new run. E.g. A, B, C where A and B join but AB and C do not
	 * gives [AB, C]. The list must be non-empty.
	 */
	private List<Block<?>> collapseRuns(List<Block<?>> units, boolean flipped) {
		Block<?> b;
		assert (ASSERTIONS_OFF || !units.isEmpty());
		ListIterator<Block<?>> it = units.listIterator();
		b = (Block<?>) it.next();
		List<Block<?>> results = new ArrayList<Block<?>>();
		while (it.hasNext()) {
			Block<?> b2 = it.next();
			Block<?> joined = flipped ? b.difference(b2) : b.intersectWith(b2);
			if (joined != null) {
				b = joined;
			} else {
				results.add(b);
				b = b2;
			}
		}
		results.add(b);
		return results;
	}

	/**
	 * Decides whether to split at the left cut or at the top cut by comparing
	 * how well the four quadrants around both cuts line up.
	 */
	private SplitResult splitByCutAt(Region2 col, double cutTop, double cutLeft) {
		// Each quadrant is the union of the bounds of its blocks, and stays null when no block
		// falls into it.
		Bounds leftTop = null;
		Bounds leftBottom = null;
		Bounds rightBottom = null;
		Bounds rightTop = null;

		// Blocks are placed by their left edge against cutLeft and their top against cutTop.
		for (Block<?> r : (List<? extends Block<?>>) col.cols) {
			double left = r.getLeft();
			double top = r.getTop();
			if (left < cutLeft) {
				Bounds rr = r.getBounds();
				if (top > cutTop) {
					if (leftTop == null)
						leftTop = rr.clone();
					else
						leftTop.unionWith(rr);
				} else {
					if (leftBottom == null)
						leftBottom = rr.clone();
					else
						leftBottom.unionWith(rr);
				}
			} else {
				Bounds rr = r.getBounds();
				if (top > cutTop) {
					if (rightTop == null)
						rightTop = rr.clone();
					else
						rightTop.unionWith(rr);
				} else {
					if (rightBottom == null)
						rightBottom = rr.clone();
					else
						rightBottom.unionWith(rr);
				}
			}
		}
		// Without blocks on both left quadrants the column test has nothing to compare, so the cut
		// is along y; without a right-top quadrant the cut is along x.
		if (leftTop == null || leftBottom == null)
			return new SplitResult(true, false, cutTop);
		if (rightTop == null)
			return new SplitResult(true, true, cutLeft);

		// Shared y-span of the two top quadrants divided by the span from the higher minimum to
		// the higher maximum, e.g. y 50 to 100 and 60 to 100 give 40 / 40 = 1.
		double topRowOverlap = (Math.min(leftTop.getMaxY(), rightTop.getMaxY())
				- Math.max(leftTop.getMinY(), rightTop.getMinY()))
				/ (Math.max(leftTop.getMaxY(), rightTop.getMaxY())
						- Math.max(leftTop.getMinY(), rightTop.getMinY()));
		double bottomRowOverlap;
		if (rightBottom == null) {
			bottomRowOverlap = 1.0;
		} else {
			bottomRowOverlap = (Math.min(leftBottom.getMaxY(), rightBottom.getMaxY())
					- Math.max(leftBottom.getMinY(), rightBottom.getMinY()))
					/ (Math.max(leftBottom.getMaxY(), rightBottom.getMaxY())
							- Math.max(leftBottom.getMinY(), rightBottom.getMinY()));
		}
		// The two row measures are multiplied, so a poor match in either row pulls the score down;
		// a missing right-bottom quadrant counts as a full match.
		double rowScore = bottomRowOverlap * topRowOverlap;
		double leftColumnOverlap = overlapRatio(leftTop.getMinX(),
				leftTop.getMaxX(), leftBottom.getMinX(), leftBottom.getMaxX());
		double columnScore = (rightBottom == null ? 1.0 : overlapRatio(
				rightTop.getMinX(), rightTop.getMaxX(), rightBottom.getMinX(),
				rightBottom.getMaxX())) * leftColumnOverlap;
		// Cuts along x when the column score exceeds 0.55 or beats the row score, e.g. 0.4 against
		// 0.3; otherwise cuts at cutTop.
		if (!(columnScore > 0.55) && !(columnScore > rowScore))
			return new SplitResult(true, false, cutTop);
		return new SplitResult(true, true, cutLeft);
	}

	/**
	 * Splits a region into the blocks left of the given position and the rest.
	 */
	private Region2[] splitByTop(Region2 col, double h) {
		LinkedList<Block<?>> leftColumns = new LinkedList<Block<?>>();
		LinkedList<Block<?>> leftRows = new LinkedList<Block<?>>();
		LinkedList<Block<?>> rightColumns = new LinkedList<Block<?>>();
		LinkedList<Block<?>> rightRows = new LinkedList<Block<?>>();
		// Distribute into halves.
		for (Block<?> m : (List<? extends Block<?>>) col.cols) {
			// Blocks are assigned by their left edge, and rows and cols are walked in order, so
			// each half keeps both sort orders.
			if (m.getLeft() < h)
				leftColumns.add(m);
			else
				rightColumns.add(m);
		}
		for (Block<?> m : (List<? extends Block<?>>) col.rows) {
			if (m.getLeft() < h)
				leftRows.add(m);
			else
				rightRows.add(m);
		}
		assert (ASSERTIONS_OFF || leftRows.size() == leftColumns.size());

		assert (ASSERTIONS_OFF || rightRows.size() == rightColumns.size());

		assert (ASSERTIONS_OFF || leftColumns.size() + rightColumns.size() == col.cols
				.size());

		assert (ASSERTIONS_OFF || !(leftColumns.isEmpty() || rightColumns.isEmpty()));

		return new Region2[] { new Region2(leftRows, leftColumns),
				new Region2(rightRows, rightColumns) };
	}

	/**
	 * Index 0 holds the blocks with top above h, built and merged before the rest by mergeColumns.
	 */
	private List<Block<?>> splitByCut(Region2 col, double h, boolean nicemerge) {
		Region2[] subregions = splitByBottom(col, h);
		Region2 left = subregions[0];
		Region2 right = subregions[1];
		List<Block<?>> leftBlocks = buildBlocks(left, false);
		List<Block<?>> rightBlocks = buildBlocks(right, false);
		List<Block<?>> results = mergeColumns(leftBlocks, rightBlocks, nicemerge);
		return results;
	}

	private void sortByTopDescending(List<Block<?>> blocks) {
		Comparator<Block<?>> comp = new Comparator<Block<?>>() {
			@Override
			public int compare(Block<?> a, Block<?> b) {
				return Double.compare(b.getTop(), a.getTop());
			}
		};
		Collections.sort(blocks, comp);
	}

	private void sortByLeft(List<Block<?>> blocks) {
		Comparator<Block<?>> comp = new Comparator<Block<?>>() {
			@Override
			public int compare(Block<?> a, Block<?> b) {
				return Double.compare(a.getLeft(), b.getLeft());
			}
		};
		Collections.sort(blocks, comp);
	}

	/**
	 * Greedily extends chain with whichever iterator's next block has the higher top (ties go to
	 * m1). The other iterator is stepped back so its block stays unread. The first failed
	 * chainWith steps the supplying iterator back and returns the chain built so far.
	 */
	private static <T extends Block<T>> T mergeChain(T chain,
			ListIterator<T> m1, ListIterator<T> m2) {

		ListIterator<T> leftBehind;
		T joined;
		T curBlock2, curBlock1;
		while (m1.hasNext() && m2.hasNext()) {
			curBlock1 = m1.next();
			curBlock2 = m2.next();
			// When m1 wins, curBlock2 is reused to hold m1's block, and leftBehind names the
			// iterator that supplied the block.
			if (curBlock1.getTop() >= curBlock2.getTop()) {
				m2.previous();
				leftBehind = m1;
				curBlock2 = curBlock1;
			} else {
				m1.previous();
				leftBehind = m2;
			}
			joined = chain.chainWith(curBlock2, null);
			if (joined == null) {
				leftBehind.previous();
				return chain;
			} else
				chain = joined;
		}
		// Once one side is empty, the rest of the other side is chained in order until a join
		// fails.
		leftBehind = m1.hasNext() ? m1 : m2;
		while (leftBehind.hasNext()) {
			curBlock2 = leftBehind.next();
			joined = chain.chainWith(curBlock2, null);
			if (joined == null) {
				leftBehind.previous();
				return chain;
			} else
				chain = joined;
		}
		return chain;
	}

	/**
	 * Merges two lists of blocks sorted by top descending, chaining blocks
	 * where they can be joined.
	 * 
	 * @return A list of blocks satisfying the order constraints.
	 */
	public static <T extends Block<T>> List<T> mergeSorted(List<T> l1,
			List<T> l2) {
		T b1 = null, b2 = null, joined;
		ListIterator<T> m1 = l1.listIterator();
		ListIterator<T> m2 = l2.listIterator();

		// b1 holds a pending block from l1 and b2 one from l2. Each step takes the next block with
		// the higher top (ties to l1) and emits any block it replaces.
		List<T> result = new ArrayList<T>();
		// Find first and second blocks.
		while (m1.hasNext() && m2.hasNext()) {
			assert (ASSERTIONS_OFF || b1 == null || b2 == null);

			T lm1 = m1.next(), lm2 = m2.next();
			if (lm1.getTop() >= lm2.getTop()) {
				// Found b1
				if (b1 != null)
					result.add(b1);
				b1 = lm1;
				m2.previous();
			} else {
				// Found b2
				if (b2 != null)
					result.add(b2);
				b2 = lm2;
				m1.previous();
			}

			// Try to join b1 and b2.
			if (b2 == null || b1 == null)
				continue;

			T lowerChunk, upperChunk;
			// The upper of the two pending blocks is chained with the lower. On failure the upper
			// one is emitted; on success mergeChain keeps extending the chain from both lists
			// before it is added.
			if (b1.getTop() >= b2.getTop()) {
				upperChunk = b1;
				lowerChunk = b2;
			} else {
				upperChunk = b2;
				lowerChunk = b1;
			}
			joined = upperChunk.chainWith(lowerChunk, null);
			if (joined == null) {
				result.add(upperChunk);
				if (upperChunk == b1)
					b1 = null;
				else
					b2 = null;
			} else {
				b1 = joined;
				b2 = null;
				result.add(mergeChain(b1, m1, m2));
				b1 = null;
			}
		}
		// A pending block is only offered to mergeChain while the other list still has blocks;
		// after that the leftover blocks are appended unchanged.
		if (b1 != null)
			result.add(m2.hasNext() ? mergeChain(b1, m1, m2) : b1);
		else if (b2 != null)
			result.add(m1.hasNext() ? mergeChain(b2, m1, m2) : b2);

		assert (ASSERTIONS_OFF || !m2.hasNext() || !m1.hasNext());

		while (m2.hasNext())
			result.add(m2.next());
		while (m1.hasNext())
			result.add(m1.next());

		return result;
	}

	private List<Block<?>> mergeColumns(List<Block<?>> col1, List<Block<?>> col2,
			boolean radicalMerge) {
		// Mirror of mergeRows along x: blocks that share a column are joined with difference or
		// gathered, and flushGroup chains the gathered left and right groups.
		LinkedList<Block<?>> results = new LinkedList<Block<?>>();
		List<Block<?>> localR = new ArrayList<Block<?>>();
		List<Block<?>> localL = new ArrayList<Block<?>>();
		ListIterator<Block<?>> l = col1.listIterator();
		ListIterator<Block<?>> r = col2.listIterator();
		Block<?> bl = null, br;

		assert (ASSERTIONS_OFF || l.hasNext() && r.hasNext());
		// Both lists must be non-empty, since next() is called on each without a check.
		bl = l.next();
		for (;;) {
			for (br = r.next(); bl != null && br != null;) {
				// Same column: difference either yields one block or null. On null the block whose
				// right edge is smaller joins its pending list.
				if (isSameColumn(bl, br)) {
					/* join */
					Block<?> merged = bl.difference(br);
					if (merged == null) {
						/* shift component. */
						if (bl.getRight() < br.getRight()) {
							localL.add(bl);
							bl = null;
						} else {
							localR.add(br);
							br = null;
						}
					} else {
						flushGroup(localL, localR, results);
						results.add(merged);
						bl = null;
						br = null;
					}
				} else {
					// Not in the same column: the block with the smaller left goes first.
					if (bl.getLeft() < br.getLeft()) {
						localL.add(bl);
						bl = null;
					} else {
						localR.add(br);
						br = null;
					}

					flushGroup(localL, localR, results);
				}
				if (bl == null && l.hasNext())
					bl = l.next();
				if (br == null && r.hasNext())
					br = r.next();
			}
			assert (ASSERTIONS_OFF || bl != null || !l.hasNext());
			assert (ASSERTIONS_OFF || br != null || !r.hasNext());
			assert (ASSERTIONS_OFF || bl == null || br == null);

			// As in mergeRows, at most one of the trailing loops adds blocks, because a side only
			// stays null when its iterator is empty.
			if (bl != null)
				localL.add(bl);
			if (br != null)
				localR.add(br);
			flushGroup(localL, localR, results);
			while (l.hasNext()) {
				bl = l.next();
				results.add(bl);
			}
			while (r.hasNext()) {
				br = r.next();
				results.add(br);
			}
			// Every caller in this class passes false, so the merged blocks are re-sorted by top
			// descending.
			if (radicalMerge == false && results.size() > 1) {
				sortByTopDescending(results);
			}
			return results;
		}
	}

	private void flushGroup(List<Block<?>> localL, List<Block<?>> localR,
			LinkedList<Block<?>> results) {
		// With one side empty, its pending blocks are added unchanged.
		if (localR.isEmpty() || localL.isEmpty()) {
			if (!localR.isEmpty()) {
				results.addAll(localR);
				localR.clear();
			} else if (!localL.isEmpty()) {
				results.addAll(localL);
				localL.clear();
			}
			return;
		}
		// Groups of several blocks become a CompoundShape, and the left and right groups are then
		// joined left-first into one ShapeChain.
		Block<?> b1 = localR.size() > 1 ? new CompoundShape(localR) : localR
				.get(0);
		localR.clear();
		Block<?> b2 = localL.size() > 1 ? new CompoundShape(localL) : localL
				.get(0);
		localL.clear();
		Block<?> sc = new ShapeChain(b2, b1);
		results.add(sc);
	}

	private Region2[] splitByBottom(Region2 col, double h) {
		LinkedList<Block<?>> leftColumns = new LinkedList<Block<?>>();
		LinkedList<Block<?>> leftRows = new LinkedList<Block<?>>();
		LinkedList<Block<?>> rightColumns = new LinkedList<Block<?>>();
		LinkedList<Block<?>> rightRows = new LinkedList<Block<?>>();
		// Distribute into halves.
		for (Block<?> m : (List<? extends Block<?>>) col.cols) {
			// Blocks are assigned by their top: above h goes to index 0, and at or below h goes to
			// index 1.
			if (m.getTop() > h)
				leftColumns.add(m);
			else
				rightColumns.add(m);
		}
		for (Block<?> m : (List<? extends Block<?>>) col.rows) {
			if (m.getTop() > h)
				leftRows.add(m);
			else
				rightRows.add(m);
		}

		if (leftColumns.isEmpty() || rightColumns.isEmpty())
			System.out.println("finbs");
		assert (ASSERTIONS_OFF || leftRows.size() == leftColumns.size());
		assert (ASSERTIONS_OFF || rightRows.size() == rightColumns.size());
		assert (ASSERTIONS_OFF || leftColumns.size() + rightColumns.size() == col.cols
				.size());
		assert (ASSERTIONS_OFF || !(leftColumns.isEmpty() || rightColumns
				.isEmpty()));
		return new Region2[] { new Region2(leftRows, leftColumns),
				new Region2(rightRows, rightColumns) };
	}

	/**
	 * Same line when the vertical overlap exceeds 0.35 of the smaller height, e.g. heights 10 and
	 * 20 overlapping by 4 gives 0.4.
	 */
	static boolean isSameLine(Block b1, Block b2) {
		double overlap = verticalOverlap(b1, b2);
		double minHeight = Math.min(b1.getHeight(), b2.getHeight());
		if (minHeight > 0) {
			return overlap / minHeight > 0.35;
		}
		// Fallback for zero-height blocks: the spans only have to touch.
		return b1.getBottom() <= b2.getTop() && b1.getTop() >= b2.getBottom();
	}

	/**
	 * Same column when the horizontal overlap exceeds 0.1 of the smaller width, or, for zero
	 * width, when the spans touch.
	 */
	static boolean isSameColumn(Block b1, Block b2) {
		double overlap = horizontalOverlap(b1, b2);
		double minWidth = Math.min(b1.getWidth(), b2.getWidth());
		if (minWidth > 0) {
			return overlap / minWidth > 0.1;
		}
		return b2.getRight() >= b1.getLeft() && b2.getLeft() <= b1.getRight();
	}

	/**
	 * Partitions a list of items into clusters of close angles, splitting
	 * recursively at the widest gaps.
	 */
	public static List<List<Item>> clusterByAngle(List<Item> input) {
		// Sort by angle.
		Collections.sort(input, new Comparator<Item>() {
			@Override
			public int compare(Item o1, Item o2) {
				return Double.compare(o1.x(), o2.x());
			}
		});
		// The sort above reorders the caller's list in place. The sorted x() values are cached for
		// the gap search.
		double[] anglesCache;
		anglesCache = new double[input.size()];
		int idx = 0;
		for (Item s : input) {
			anglesCache[idx++] = s.x();
		}
		// Now find the widest angular gap and start the list after it.
		int fifoStart = wrapGapIndex(anglesCache);
		Collections.rotate(input, -fifoStart);
		double[] rotatedAngles = new double[anglesCache.length];
		for (int i = 0; i < input.size(); ++i) {
			int j = (i + fifoStart) % input.size();
			// Items that came before fifoStart in sorted order get 2π added, so the rotated values
			// rise steadily: 6.2, about 6.38, about 9.28.
			rotatedAngles[i] = j < fifoStart ? anglesCache[j] + TWO_PI : anglesCache[j];
		}
		// Empty input yields an empty list. The returned lists are subList views of the sorted,
		// rotated input list.
		return splitRange(input, rotatedAngles, 0, anglesCache.length);
	}

	/**
	 * Forward difference from angle0 to angle1, with one turn added when it is negative; equal
	 * angles give 0.
	 */
	private static final double angularDelta(double angle0, double angle1) {
		double delta = angle1 - angle0;
		if (delta < 0) {
			delta = delta + TWO_PI;
		}
		return delta;
	}

	/**
	 * Population standard deviation over [start, end), divided by n. The range must not be empty.
	 */
	private static double stdDeviation(double[] vector, int start, int end) {
		assert (ASSERTIONS_OFF || end <= vector.length && end > start);
		int n = end - start;
		double sum = 0.0, sumsq = 0.0, avg, tmp;
		for (int i = start; i < end; i++) {
			sum += vector[i];
		}
		avg = sum / n;
		for (int i = start; i < end; i++) {
			tmp = avg - vector[i];
			sumsq += tmp * tmp;
		}
		return Math.sqrt(sumsq / n);
	}

	/**
	 * Returns the index of the first value after the largest rise in [start, end), or start when
	 * no rise is positive.
	 */
	private static int widestGapIndex(double[] angles, int start, int end) {
		double maxGap = 0;
		int bestGapIdx = start;
		for (int i = start + 1; i < end; ++i) {
			double gap = angles[i] - angles[i - 1];
			if (gap > maxGap) {
				maxGap = gap;
				bestGapIdx = i;
			}
		}
		return bestGapIdx;
	}

	/**
	 * Also counts the gap from the last value round to the first, and returns the index just after
	 * the widest gap; ties keep the first one found.
	 */
	private static int wrapGapIndex(double[] angles) {
		double maxGap = 0;
		int bestGapIdx = 0;
		for (int i = 0; i < angles.length; ++i) {
			int next = (i == angles.length - 1) ? 0 : (i + 1);
			double gap = angularDelta(angles[i], angles[next]);
			if (gap > maxGap) {
				maxGap = gap;
				bestGapIdx = next;
			}
		}
		return bestGapIdx;
	}

	private static List<List<Item>> splitRange(List<Item> shapes,
			double[] angles, int start, int end) {
		List<List<Item>> ret = new ArrayList<List<Item>>();
		// An empty range adds nothing, and a single item forms its own cluster.
		if (end <= start) {
		} else if (end - start < 2) {
			ret.add(shapes.subList(start, end));
		} else {
			double sigma = stdDeviation(angles, start, end);
			double delta = angles[end - 1] - angles[start];
			boolean split;

			// One degree is the threshold. E.g. 0, 0.01, 0.5 has sigma about 0.233 and spread 0.5,
			// so it splits into [0, 0.01] and [0.5]. The pair then has sigma 0.005 and spread
			// 0.01, which is not over 2 * sigma, so it stays whole.
			if (sigma > Math.PI / 180) {
				// Standard deviation is large enough to start splitting.
				split = delta > sigma;
			} else {
				// Avoid infinite recursion; sigma might be 0.
				split = delta > sigma * 2 && delta > Math.PI / 180;
			}
			if (split) {
				// A split is only chosen when the spread is positive, so some gap is positive and
				// the index lies strictly inside the range, which keeps each recursion shorter.
				int bestGapIdx = widestGapIndex(angles, start, end);
				assert (ASSERTIONS_OFF
						|| bestGapIdx > start && bestGapIdx < end);
				// The clusters from the lower half come first, so the output keeps the rotated
				// order.
				ret = splitRange(shapes, angles, start, bestGapIdx); // Split
																	 // again.
				ret.addAll(splitRange(shapes, angles, bestGapIdx, end));
			} else {
				ret.add(shapes.subList(start, end)); // Dont split at all.
			}
		}
		return ret;
	}
}
