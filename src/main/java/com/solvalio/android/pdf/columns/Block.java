/*
 * Double-dispatch hooks for merging text blocks, plus geometry, size and text-output defaults
 * derived from getBounds and getBoxes. Combination methods return null unless a kind of block
 * overrides them.
 */
package com.solvalio.android.pdf.columns;

/**
 * A block of laid-out text that {@link ColumnLayout} arranges: a line ({@link TextLine}), a
 * paragraph ({@link Builder}), a column ({@link Filter}), a row of blocks side by side
 * ({@link CompoundShape}) or a chain of blocks one below the other ({@link ShapeChain}).
 *
 * <p>Blocks combine in two directions: beside each other on the same line
 * ({@link #unionWith}, {@link #intersectWith}) and one below the other in the same column
 * ({@link #subtract}, {@link #difference}). Each combination returns the combined block, or null
 * when the two stay apart. The receiving block hands itself to a typed hook of the other block
 * ({@link #dispatch}, {@link #visitLine}, {@link #unionBlock}, ...), so the pair is decided by
 * both kinds. Every hook that a kind of block does not provide leaves the pair apart.
 *
 * <p>Vertical positions follow the page: top is the larger y.
 */
public interface Block<T extends Block<T>> extends Options {

	/**
	 * Joins the given block of the same kind into this one, for the given column bounds or null.
	 */
	T joinWith(T other, Bounds region);

	/**
	 * Joins the given block of the same kind, which follows this one in reading order.
	 */
	T chainWith(T other, Bounds region);

	/**
	 * Same-line joins default to the general join.
	 */
	default T joinLine(T other, Bounds region) {
		return joinWith(other, region);
	}

	// ////////// combinations beside each other on the same line //////////

	default Block<?> unionWith(Block<?> other) {
		return null;
	}

	/**
	 * Joins a block that follows this one on the same line.
	 */
	default Block<?> intersectWith(Block<?> next) {
		// By default a following block joins exactly like any other same-line block.
		return unionWith(next);
	}

	/**
	 * Typed hooks for same-line pairs; each kind of block overrides the ones matching the other
	 * kind it can absorb.
	 */
	default Block<?> dispatch(TextLine line) {
		return null;
	}

	default Block<?> subtractPoint(TextLine line) {
		return null;
	}

	default Block<?> intersectIndex(Builder paragraph) {
		return null;
	}

	default Block<?> subtractIndex(Builder paragraph) {
		return null;
	}

	default Block<?> subtractShape(Filter column) {
		return null;
	}

	default Block<?> intersectShape(Filter column) {
		return null;
	}

	// ////////// combinations one below the other in the same column //////////

	default Block<?> subtract(Block<?> other) {
		return null;
	}

	/**
	 * Joins a block that follows this one below it in the same column.
	 */
	default Block<?> difference(Block<?> below) {
		// By default a block below joins exactly like any other column block.
		return subtract(below);
	}

	/**
	 * Typed hooks for column pairs; the defaults keep every pair apart.
	 */
	default Block<?> visitLine(TextLine line) {
		return null;
	}

	default Block<?> tryAbsorbChunk(TextLine line) {
		return null;
	}

	default Block<?> joinMark(TextLine line) {
		return null;
	}

	default Block<?> applyHandle(TextLine line) {
		return null;
	}

	default Block<?> unionBlock(Builder paragraph) {
		return null;
	}

	default Block<?> joinBlock(Builder paragraph) {
		return null;
	}

	default Block<?> tryMergeBlock(Filter column) {
		return null;
	}

	default Block<?> rejectBlock(Filter column) {
		return null;
	}

	// ////////// geometry //////////

	default double getLeft() {
		return getBounds().getLeft();
	}

	default double getRight() {
		return getBounds().getRight();
	}

	/**
	 * getTop maps to the bounds' bottom and getBottom to the bounds' top; distanceFromLast,
	 * minDistance and headOrder depend on this pairing.
	 */
	default double getTop() {
		return getBounds().getBottom();
	}

	default double getBottom() {
		return getBounds().getTop();
	}

	default double getMinX() {
		return getBounds().getLeft();
	}

	default double getMaxX() {
		return getBounds().getRight();
	}

	/**
	 * getMinY equals getBottom and getMaxY equals getTop.
	 */
	default double getMinY() {
		return getBounds().getTop();
	}

	default double getMaxY() {
		return getBounds().getBottom();
	}

	/**
	 * Blocks are flat, so depth, z range and curvature are always 0 unless overridden.
	 */
	default double getMinZ() {
		return 0;
	}

	default double getMaxZ() {
		return 0;
	}

	default double getDepth() {
		return 0;
	}

	default double getCurvature() {
		return 0;
	}

	/**
	 * Whole heights of this block from its bottom down to the top of a block below it; 0 when
	 * they touch or overlap.
	 */
	default int distanceFromLast(Block<?> below) {
		// With bottom 100, a lower block's top 76 and height 12, d is 24 and the result is 2.
		double d = getBottom() - below.getTop();
		// A zero height makes the ratio infinite, which the int cast turns into Integer.MAX_VALUE.
		return d <= 0 ? 0 : (int) (d / getHeight());
	}

	/**
	 * Whole heights of this block from its top up to the bottom of a block above it; 0 when they
	 * touch or overlap.
	 */
	default int minDistance(Block<?> above) {
		double d = above.getBottom() - getTop();
		return d <= 0 ? 0 : (int) (d / getHeight());
	}

	/**
	 * Orders this block against another one from top to bottom: negative when this one is higher.
	 */
	default int headOrder(Block<?> other) {
		// Arguments are swapped so the larger top sorts first; top 80 against top 50 gives -1.
		return Double.compare(other.getTop(), getTop());
	}

	default int orderAgainst(Block<?> other) {
		return headOrder(other);
	}

	// ////////// sizes //////////

	default double getSpacingTolerance() {
		// A tenth of the bounds height, so 12 gives 1.2; getTolerance and getHalfMinSize return
		// this same value.
		return getBoundsHeight() * 0.1;
	}

	default double getTolerance() {
		return getSpacingTolerance();
	}

	default double getHalfMinSize() {
		return getSpacingTolerance();
	}

	/**
	 * The bounds height serves as the scale and the average weight.
	 */
	default double getScale() {
		return getBoundsHeight();
	}

	default double averageWeight() {
		return getScale();
	}

	default double getAverageWeight() {
		return averageWeight();
	}

	// ////////// plain text //////////

	/**
	 * Writes the break that ends this block.
	 */
	default void appendTo(Appendable appendable) {
		// Delegates to the one-argument Options.writeTo.
		writeTo(appendable);
	}

	/**
	 * Writes the break between the previous block and this one; nothing before the first block.
	 */
	default void appendToIfVisible(Appendable appendable, Options previous) {
		// The break is written by the previous block, which sees this block as its next.
		if (previous != null)
			previous.writeTo(appendable, this);
	}
}
