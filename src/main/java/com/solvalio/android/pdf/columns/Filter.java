package com.solvalio.android.pdf.columns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A block of Builders kept in non-increasing getMinY order. Every add path must keep the bounds,
 * size and weight totals in step with items.
 */
public class Filter extends CompositeSegment implements Block<Filter> {

	/**
	 * The {@code Builder}s that make up this {@code Filter}.
	 */
	protected List<Builder> items;

	/**
	 * The span of all builders included in this {@code Filter}.
	 */
	protected Bounds unionBounds;

	/**
	 * The span of the envelopes of all builders included in this
	 * {@code Filter}.
	 */
	protected Bounds bounds;

	/**
	 * The sum of the sizes of all of the added builders.
	 */
	protected double sizeSum;

	/**
	 * The largest size of all added items.
	 */
	protected double maxSize;

	/**
	 * The smallest size of all added items.
	 */
	protected double minSize;

	/**
	 * The sum of the {@link Builder#averageWeight average weights}
	 * of all added items.
	 */
	protected double weightSum;

	protected double leading;

	protected double trailing;

	/**
	 * Only copy uses this, and it fills every field itself.
	 */
	private Filter() {
		items = new ArrayList<Builder>();
	}

	/**
	 * Creates a new {@code Filter} with the given
	 * {@code head} builder.
	 *
	 * @param head the item to make into a singleton {@code Filter}.
	 */
	public Filter(Builder head) {

		items = new ArrayList<Builder>();

		items.add(head);
		unionBounds = head.getExtent().clone();
		bounds = head.getBounds().clone();
		sizeSum += head.averageWidth();
		maxSize = minSize =  head.averageWidth();
		weightSum += head.averageWeight();
	}

	private Filter(List<Builder> others) {
		// others must be non-empty. Its first element seeds the bounds and totals, and the rest
		// are appended in list order with no reordering or merging.
		this(others.get(0));
		Iterator<Builder> i = others.iterator();
		i.next();
		while (i.hasNext()) {
			appendItem(i.next());
		}
	}

	public boolean addMark(TextLine addend) {
		ListIterator<Builder> l = items.listIterator();

		/* Find where the addend belongs in the list. */
		while (l.hasNext()) {
			Builder next = l.next();
			// The cursor stops just before the first item whose getMinY does not exceed the
			// addend's top. With no such item it ends after the last one.
			if (addend.getTop() >= next.getMinY()) {
				l.previous();
				break;
			};
		}

		if (l.hasPrevious()) {

			Builder previous = l.previous();

			// The item before the cursor is tried first. On success the cursor sits just before
			// it, as normalizeAround requires.
			if (previous.tryAdd(addend, getBounds())) {
				normalizeAround(l);
				recomputeStats();

				return true;
			} else {
				// Step back over the failed item so the cursor returns to the insertion point.
				l.next();
			}
		}

		if (l.hasNext()) {

			Builder next = l.next();

			if (next.tryAdd(addend, getBounds())) {
				// Move back before the item that took the addend so normalizeAround starts on it.
				l.previous();
				normalizeAround(l);
				recomputeStats();

				return true;
			}
		}

		// No neighbour took the mark, so it becomes its own Builder and must pass the same
		// distance and alignment test as any word.
		Builder addendBlock = addend.newBuilder();

		return fitsWord(addendBlock);
	}

	/**
	 * Returns the mean average size of all the items in this {@code Filter}.
	 *
	 */
	public double getMeanSize() {
		// items is never empty, because every constructor adds a Builder and joins only replace
		// two items with one. The divisor is therefore never zero.
		return sizeSum / items.size();
	}

	private double meanSize() {
		return sizeSum / items.size();
	}

	/**
	 * Returns the mean average weight of all the items in this {@code Filter}.
	 *
	 */
	@Override
	public double getAverageWeight() {
		return weightSum / items.size();
	}

	/**
	 * Returns true if the candidate's vertical distance is less than 4 times
	 * the smaller of this {@code Filter}'s mean size and the candidate's size,
	 * and the horizontal alignment is significant.
	 *
	 * @param candidate a region on the page that hopefully delineates
	 * some lines of text.
	 */
	private boolean isCloseEnough(Builder candidate) {

		double rate = alignmentScore(candidate);
		double margin = Math.min(meanSize(), candidate.averageWidth());

		double c = getTop() > candidate.getMinY() ? getBottom() - candidate.getMinY() : candidate.getMaxY() - getTop();

		// With a mean size of 10, a candidate size of 12 and c of 35, the result is 35 / 10 = 3.5,
		// which is under the limit of 4.
		double size = c / margin;

		return size < 4 && rate > 0.8;
	}

	/**
	 * Try to add the candidate line region to this {@code Filter}.
	 *
	 * @param candidate a region on the page that hopefully delineates
	 * some lines of text.
	 *
	 * @return {@code true} if the candidate is close enough to this
	 * {@code Filter}, which is then extended to include the candidate.
	 */
	public boolean fitsWord(Builder candidate) {

		if (!isCloseEnough(candidate)) {
			return false;
		}

		return insertWord(candidate);
	}

	private boolean insertWord(Builder word) {
		ListIterator<Builder> l = items.listIterator();

		/* Find where the word belongs in the list. */
		while (l.hasNext()) {
			Builder next = l.next();
			if (word.getMinY() >= next.getMinY()) {
				l.previous();
				break;
			};
		}

		if (l.hasPrevious()) {

			Builder previous = l.previous();

			// The merged item replaces a neighbour in place, so the totals are rebuilt from items
			// rather than adjusted.
			Builder merged = word.joinWith(previous, getBounds());

			if (merged != null) {
				l.set(merged);
				normalizeAround(l);
				recomputeStats();

				return true;
			} else {
				l.next();
			}
		}

		if (l.hasNext()) {

			Builder next = l.next();

			Builder merged = next.joinWith(word, getBounds());

			if (merged != null) {
				l.set(merged);
				l.previous();
				normalizeAround(l);
				recomputeStats();

				return true;
			} else {
				// Return to the insertion point after a failed join with the next item.
				l.previous();
			}
		}

		// At the end or the start, the word sorts outside every current item. Otherwise it goes
		// between the two neighbours the search found.
		if (!l.hasNext()) {
			appendItem(word);
			return true;
		}

		if (!l.hasPrevious()) {
			prependItem(word);
			return true;
		}

		insertAt(word, l);

		return true;
	}


	private void recomputeStats() {
		Iterator<Builder> i = items.iterator();
		unionBounds = null;
		sizeSum = maxSize = minSize = weightSum = 0;

		while (i.hasNext()) {
			Builder next = i.next();

			// unionBounds doubles as the first-item flag, and bounds is replaced together with it.
			if (unionBounds == null) {
				unionBounds = next.getExtent().clone();
				bounds = next.getBounds().clone();
				maxSize = minSize = next.averageWidth();
			} else {
				unionBounds.unionWith(next.getExtent());
				bounds.unionWith(next.getBounds());
			}

			sizeSum += next.averageWidth();
			maxSize = Math.max(maxSize, next.averageWidth());
			minSize = Math.min(minSize, next.averageWidth());
			weightSum += next.averageWeight();

		}
	}


	/**
	 * Merges the item at the iterator's position with its neighbours
	 * for as long as they join.
	 *
	 * @param l
	 */
	private void normalizeAround(ListIterator<Builder> l) {

		// Precondition: the cursor sits just before the item to normalize, so next() returns it.
		Builder newComposite = l.next();

		while (l.hasNext()) {
			Builder next = l.next();
			Builder compo = next.joinWith(newComposite, getBounds());
			if (compo == null) {
				// Undo the failed step so the cursor rests just after newComposite.
				l.previous();
				break;
			}
			l.remove();
			// set is not allowed directly after remove, so the cursor first steps back onto
			// newComposite's slot, which then takes the combined item.
			l.previous();
			l.set(compo);
			newComposite = compo;
			l.next();
		}

		W:
			while (true) {
				// Step back before newComposite so previous() reaches the item in front of it.
				l.previous();

				if (!l.hasPrevious()) {
					break W;
				}

				Builder previous = l.previous();

				Builder compo = newComposite.joinWith(previous, getBounds());

				if (compo == null) {
					break W;
				}

				l.remove();
				// remove drops the item in front. next() then reselects newComposite so that set
				// may replace it.
				l.next();
				l.set(compo);
				newComposite = compo;
			}
	}

	private void insertAt(Builder word, ListIterator<Builder> l) {
		// add inserts at the cursor, and the totals are then adjusted incrementally.
		l.add(word);
		unionBounds.unionWith(word.getExtent());
		bounds.unionWith(word.getBounds());
		sizeSum += word.averageWidth();
		maxSize = Math.max(maxSize, word.averageWidth());
		minSize = Math.min(minSize, word.averageWidth());
		weightSum += word.averageWeight();
	}


	private void prependItem(Builder word) {
		items.add(0, word);
		unionBounds.unionWith(word.getExtent());
		bounds.unionWith(word.getBounds());
		sizeSum += word.averageWidth();
		maxSize = Math.max(maxSize, word.averageWidth());
		minSize = Math.min(minSize, word.averageWidth());
		weightSum += word.averageWeight();
	}

	private void appendItem(Builder word) {
		items.add(word);
		unionBounds.unionWith(word.getExtent());
		bounds.unionWith(word.getBounds());
		sizeSum += word.averageWidth();
		maxSize = Math.max(maxSize, word.averageWidth());
		minSize = Math.min(minSize, word.averageWidth());
		weightSum += word.averageWeight();
	}


	public Filter copy() {
		Filter dryCleaned = new Filter();
		// The new list holds the same Builder objects. The Bounds are cloned so later unionWith
		// calls on one copy leave the other alone.
		dryCleaned.items.addAll(items);
		dryCleaned.unionBounds = unionBounds.clone();
		dryCleaned.bounds = bounds.clone();
		dryCleaned.sizeSum = sizeSum;
		dryCleaned.maxSize = maxSize;
		dryCleaned.minSize = minSize;
		dryCleaned.trailing = trailing;
		dryCleaned.weightSum = weightSum;

		dryCleaned.leading = leading;

		return dryCleaned;
	}

	public static Block<?> mergePair(Builder left, Builder right) {

		double rate = left.overlapRatio(right, null);
		double margin = Math.min(left.averageWidth(), right.averageWidth());

		double c = left.getMaxY() - right.getMinY();

		double size = c / margin;

		// This is stricter than isCloseEnough, requiring a distance under 2 sizes. Sizes 8 and 10
		// with c of 14 give 14 / 8 = 1.75. probe is discarded when the join fails.
		if (size < 2 && rate > 0.8) {
			Filter probe = new Filter(left);
			if (probe.fitsWord(right)) {
				return probe;
			}
		}

		return null;
	}

	public double getBottomEdge() {
		return getBottom();
	}

	public double getTopEdge() {
		return getTop();
	}

	@Override
	public double getHalfMinSize() {
		return minSize * 0.5;
	}

	@Override
	public Block<?> joinMark(TextLine addend) {
		return addMark(addend) ? this : null;
	}

	@Override
	public Block<?> unionBlock(Builder addend) {
		return fitsWord(addend) ? this : null;
	}

	@Override
	public Block<?> joinBlock(Builder addend) {
		return fitsWord(addend) ? this : null;
	}

	@Override
	public Bounds getBox() {
		return unionBounds;
	}

	public Bounds getAccumulatedBounds() {
		return unionBounds;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	private double verticalOverlap(Filter cand) {
		double overlap = Math.max(getBottom() - cand.getTop(), cand.getBottom() - getTop());
		// When neither difference is positive the blocks meet or overlap and score 1. Otherwise
		// the score drops by the gap over the shorter height, floored at 0: a gap of 5 with
		// heights 20 and 40 gives 0.75.
		if (overlap <= 0) {
			return 1;
		}
		double len = Math.min(getTop() - getBottom(), cand.getTop() - cand.getBottom());
		double r = 1.0 - overlap / len;
		return r < 0 ? 0 : r;
	}

	private double overlapScore(Filter cand) {
		double ll = getLeft();
		double rl = cand.getLeft();
		double lr = getRight();
		double rr = cand.getRight();
		double lw = lr - ll;
		double rw = rr - rl;
		double dl = Math.abs(rl - ll);
		double dr = Math.abs(rr - lr);
		double cl = rl + rw / 2;
		double cr = ll + lw / 2;
		double center = Math.abs(cl - cr);

		// The closest of the left-edge, centre and right-edge offsets counts, scaled by the width
		// ratio. Widths 100 and 80 with aligned left edges give 1 * 0.8 = 0.8.
		double edge = Math.min(dl, Math.min(center, dr));
		double overlap = 1 - edge / Math.min(lw, rw);

		double widthSim = Math.min(lw, rw) / Math.max(lw, rw);
		double r = widthSim * overlap;

		return r < 0 ? 0 : r;
	}

	double alignmentScore(Builder cand) {
		Bounds isect = getBounds().intersection(cand.getBounds());

		// There are two shortcuts to a full score. A narrower candidate passes when the
		// intersection covers over 90% of its width. Otherwise the intersection must cover over
		// 95% of the wider width.
		if (cand.getBounds().getWidth() < getBounds().getWidth()) {
			if (isect.getWidth() / Math.min(cand.getBounds().getWidth(), getBounds().getWidth()) > 0.9) {
				return 1.0;
			}
		} else {
			if (isect.getWidth() / Math.max(cand.getBounds().getWidth(), getBounds().getWidth()) > 0.95) {
				return 1.0;
			}
		}

		double ll = getLeft();
		double rl = cand.getMinX();
		double lr = getRight();
		double rr = cand.getMaxX();
		double lw = lr - ll;
		double rw = rr - rl;
		double dl = Math.abs(rl - ll);
		double dr = Math.abs(rr - lr);
		double cl = rl + rw / 2;
		double cr = ll + lw / 2;
		double center = Math.abs(cl - cr);

		double edge = Math.min(dl, Math.min(center, dr));
		double overlap = 1 - edge / Math.min(lw, rw);

		double widthSim = Math.min(lw, rw) / Math.max(lw, rw);
		double r = widthSim * overlap;

		return r < 0 ? 0 : r;
	}

	private double sizeRatio(Filter cand) {
		// Each side is represented by the midpoint of its size range. Midpoints 10 and 12 give 10
		// / 12, about 0.83, and equal midpoints give 1.
		double sizeL = minSize + (maxSize - minSize) / 2;
		double sizeR = cand.minSize + (cand.maxSize - cand.minSize) / 2;

		return Math.min(sizeL, sizeR) / Math.max(sizeL, sizeR);
	}

	protected boolean canMerge(Filter other) {
		// This takes the mean of the three scores in 0..1. For example, 1, 0.9 and 0.85 give about
		// 0.92, which merges.
		double score = overlapScore(other) / 3 + verticalOverlap(other) / 3 + sizeRatio(other) / 3;

		return score >= 0.9;
	}

	public double getStart() {
		return getLeft();
	}

	public double getEnd() {
		return getRight();
	}

	@Override
	public double getLeft() {
		return bounds.getLeft();
	}

	@Override
	public double getRight() {
		return bounds.getRight();
	}

	/**
	 * Top and bottom are swapped against Bounds, as in the other blocks, so the top is the larger
	 * y.
	 */
	@Override
	public double getTop() {
		return bounds.getBottom();
	}

	@Override
	public double getBottom() {
		return bounds.getTop();
	}

	@Override
	public String toString() {
		return "<<<C>>>\n" + items + "\n<<</C>>>\n";
	}

	/**
	 * Combine {@code this} with {@code other} if they are similar enough.
	 */
	@Override
	public Filter joinWith(Filter other, Bounds region) {

		return mergeBlocks(other);
	}

	@Override
	public int headOrder(Block<?> other) {
		// Head ordering uses the first item, while orderAgainst uses the last one.
		return items.get(0).headOrder(other);
	}

	/**
	 * Combine {@code this} with {@code other} if they are similar enough.
	 */
	@Override
	public Filter chainWith(Filter other, Bounds region) {

		return mergeBlocks(other);
	}

	@Override
	public int orderAgainst(Block<?> other) {
		return items.get(items.size() - 1).orderAgainst(other);
	}

	@Override
	public Block<?> difference(Block<?> other) {
		// Double dispatch: the other block decides, receiving this Filter as the typed argument.
		return other.rejectBlock(this);
	}

	@Override
	public Block<?> tryMergeBlock(Filter other) {
		if (!canMerge(other)) {
			return null;
		}

		// A new Filter is built from the merged list, so its totals come from appending the whole
		// list.
		List<Builder> merged = ColumnLayout.mergeSorted(other.items, items);
		return new Filter(merged);
	}

	private Filter mergeBlocks(Filter other) {
		if (!canMerge(other)) {
			return null;
		}

		List<Builder> merged = ColumnLayout.mergeSorted(other.items, items);
		return new Filter(merged);
	}

	@Override
	public Block<?> subtract(Block<?> other) {
		return other.tryMergeBlock(this);
	}

	@Override
	public Block<?> visitLine(TextLine mark) { return joinMark(mark); }

	@Override
	public Block<?> rejectBlock(Filter other) { return null; }

	@Override
	public void appendTo(Appendable stream) {
		try {
			stream.append(lineSeparator + lineSeparator);
		} catch (IOException e) { /* Nothing */ }
	}

	@Override
	public void appendToIfVisible(Appendable stream, Options previous) {
		try {
			// Nothing is written before the first block or after one whose isClosed is false.
			// IOExceptions are dropped.
			if (previous == null || !previous.isClosed()) {
				return;
			}

			stream.append(lineSeparator + lineSeparator);
		} catch (IOException e) { /* Nothing */ }
	}

	@Override
	public List<? extends Shape2> getChildren() {
		// This returns the live list, and changes made through it are not reflected in the bounds
		// or totals.
		return items;
	}
}
