/*
 * Groups text lines into a vertical block. Each incoming TextLine gets a slot index from the
 * block's line spacing, and is then merged into an existing line, prepended or appended after
 * scoring, or rejected. Running sums of the lines' box heights, average sizes, scales and gaps
 * feed the averages that drive that scoring, so they must change together with the chunk list and
 * both bounds. Two blocks are merged by interleaving their lines into a new Builder, and joinBlock
 * and unionBlock fall back to Filter.mergePair when that fails. The block writes its lines as
 * text, choosing between a plain space and a paragraph break.
 */
package com.solvalio.android.pdf.columns;

import android.text.SpannableStringBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Builder extends CompositeSegment implements Block<Builder> {
    /**
     * Lines of the block in slot order; index 0 is the slot insertIndexFor counts from, and
     * getChildren hands out this same list.
     */
    protected LinkedList<TextLine> chunks = new LinkedList<TextLine>();
    /**
     * Union of every line's getBox, returned by getBox.
     */
    protected Bounds extentBounds;
    /**
     * Union of every line's getBounds; all min/max X and Y getters read it, so it must already
     * include a line before the next insertion is scored.
     */
    protected Bounds bounds;
    /**
     * Sum of the lines' getBoxHeight values; averageWidth divides it by the line count.
     */
    protected double widthSum;
    /**
     * Sum of the lines' getAverageSize values, read by averageHeight.
     */
    protected double heightSum;
    protected double weightSum;
    /**
     * Sum of the gaps added at each prepend or append; averageGap divides it by one less than the
     * line count.
     */
    protected double gapSum;

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public Block<?> joinBlock(Builder wb) {
        // The merged block is returned as is; only a failed merge hands both blocks to Filter in
        // the order wb, this.
        Builder b2 = merge(wb, null);
        if (b2 == null)
            return Filter.mergePair(wb, this);
        return b2;
    }

    @Override
    public Block<?> unionBlock(Builder wb) {
        Builder b2 = merge(wb, null);
        if (b2 == null) {
            // The block whose bottom is higher goes first to Filter.mergePair.
            if (getMinY() < wb.getMinY())
                return Filter.mergePair(wb, this);
            return Filter.mergePair(this, wb);
        }
        return b2;
    }

    @Override
    public Block<?> visitLine(TextLine item) {
        if (tryAdd(item, null))
            return this;
        else
            return null;
    }

    @Override
    public Block<?> tryAbsorbChunk(TextLine item) {
        if (tryAdd(item, null))
            return this;
        return null;
    }

    @Override
    public Block<?> difference(Block<?> block) {
        // Double dispatch: the other block's joinBlock picks the code for this Builder as its
        // argument.
        return block.joinBlock(this);
    }

    @Override
    public Block<?> subtract(Block<?> block) {
        return block.unionBlock(this);
    }

    @Override
    public Block<?> rejectBlock(Filter w) {
        return w.fitsWord(this) ? w : null;
    }

    @Override
    public Block<?> tryMergeBlock(Filter w) {
        return w.fitsWord(this) ? w : null;
    }

    /**
     * idx -1 prepends and idx equal to the size appends, both only for lines with text; any other
     * index folds the line into the existing line there and leaves sums and bounds unchanged.
     */
    private boolean insertChunk(TextLine item, int idx) {
        if (idx == -1) {
            if (!item.hasText())
                return false;
            chunks.add(0, item);
            widthSum += item.getBoxHeight();
            // Gap is measured against the block's bottom before bounds grows to include the line,
            // so these lines must stay ahead of the unionWith calls.
            gapSum += item.getBottom() - getMinY();
        } else if (idx == chunks.size()) {
            if (!item.hasText())
                return false;
            chunks.add(item);
            widthSum += item.getBoxHeight();
            gapSum += getMaxY() - item.getTop();
        } else
            return chunks.get(idx).absorb(item);

        weightSum += item.getScale();
        heightSum += item.getAverageSize();

        extentBounds.unionWith(item.getBox());
        bounds.unionWith(item.getBounds());
        return true;
    }

    private boolean replaceAt(TextLine item, int idx) {
        // The block's current bounds are passed to joinLine. The line count and running sums do
        // not change, so the averages count the slot once.
        TextLine merged = chunks.get(idx).joinLine(item, getBounds());
        if (merged != null) {
            chunks.set(idx, merged);
            extentBounds.unionWith(merged.getBox());
            bounds.unionWith(merged.getBounds());
            return true;
        }
        return false;
    }

    @Override
    public void appendSpanned(SpannableStringBuilder sb, float scale) {
        Options prev = null;

        // Starting at Float.MAX_VALUE makes 1.2f times it overflow to infinity, so only the indent
        // test can start a break at the first pair of lines.
        float lastHeight = Float.MAX_VALUE;
        for (TextLine chunk : (List<TextLine>) (List) getChildren()) {
            if (prev != null) {
                // Vertical step between the bottoms of consecutive lines.
                float h2 = (float) (prev.getBounds().getBottom() - chunk.getBounds().getBottom());
                // A break is written when the line is indented by more than its average size or
                // the step grows by 20%; with steps of 12 and then 15, 15 is at least 14.4 and
                // breaks.
                if (chunk.getBounds().getLeft() - prev.getBounds().getLeft() > chunk.getAverageSize() || h2 >= 1.2f * lastHeight) {
                    prev.appendSpace(sb, chunk);
                } else {
                    // A line without text gets no separator at all.
                    if (chunk.hasText()) {
                        java.util.List<? extends Item> items = chunk.getChildren();
                        assert (!items.isEmpty());
                        String text = ((Item) items.get(0)).getText();
                        // A first item that starts with whitespace also gets the previous line's
                        // separator instead of a single space.
                        if (text.matches("\\s.*"))
                            prev.appendSpace(sb, chunk);
                        else
                            sb.append(' ');
                    }
                }
                lastHeight = h2;
            }
            chunk.appendSpanned(sb, scale);
            prev = chunk;
        }
    }

    @Override
    public void appendSpace(Appendable sb, Options curr) {
        try {
            // Two line separators, and only when the following item has text.
            if (curr.hasText())
                sb.append(String.valueOf(Item.lineSeparator) + Item.lineSeparator);
        } catch (IOException ioe) {
        }
    }

    @Override
    public void appendTo(StringBuffer sb) {
        Options prev = null;

        for (Options chunk : getChildren()) {
            if (prev != null)
                sb.append(' ');

            chunk.appendTo(sb);
            prev = chunk;
        }
    }

    // Index of the line slot the given line falls into, counted from the first line.
    protected int insertIndexFor(TextLine emb) {
        // If the line spacing is smaller than the first line's height, the block's height divided
        // by its line count is used as the slot size.
        double avgSize = lineSpacing();
        if (avgSize < chunks.getFirst().getBoundsHeight())
            avgSize = getBoundsHeight() / chunks.size();

        int isz = (int) Math.floor((getMinY() - emb.getTop()) / avgSize);
        int ibsz = (int) Math.floor((getMinY() - emb.getBottom()) / avgSize);
        // A line's top is never below its bottom, so the top slot cannot exceed the bottom slot.
        assert (isz <= ibsz);

        // A line spanning more than two slots is treated as if it touched only the last two.
        if (ibsz - isz > 1)
            isz = ibsz - 1;

        if (ibsz == isz)
            return ibsz;
        // The line straddles the boundary baseY. With slot 10, minY 100, top 97 and bottom 88:
        // slots 0 and 1, baseY 90, 0.2 below and 0.7 above, so slot 0 wins.
        double baseY = getMinY() - ibsz * avgSize;
        double distBottom = (baseY - emb.getBottom()) / avgSize;
        if (distBottom > .75)
            return ibsz;
        double distTop = (emb.getTop() - baseY) / avgSize;
        if (distTop > distBottom)
            return isz;
        return ibsz;
    }

    @Override
    public int minDistance(Block<?> other) {
        double gap = other.getMaxY() - getMinY();
        if (gap <= 0)
            return 0;
        return (int) (gap / lineSpacing());
    }

    @Override
    public int distanceFromLast(Block<?> other) {
        // Same count measured from the other block's bottom up to this block's top.
        double gap = getMaxY() - other.getMinY();
        if (gap <= 0)
            return 0;
        return (int) (gap / lineSpacing());
    }

    /**
     * Starts a one-line block from clones of the line's boxes. gapSum stays 0 because there is no
     * gap yet.
     */
    public Builder(TextLine w) {
        chunks.add(w);
        extentBounds = w.getBox().clone();
        bounds = w.getBounds().clone();
        widthSum += w.getBoxHeight();
        weightSum += w.getScale();
        heightSum += w.getAverageSize();
    }

    /**
     * Needs a non-empty list; the remaining lines are appended in order, so the list must already
     * be in slot order.
     */
    private Builder(List<TextLine> items) {
        this(items.get(0));
        Iterator<TextLine> iter = items.iterator();
        iter.next();
        while (iter.hasNext())
            appendChunk(iter.next());
    }

    /**
     * Used only by copy, which sets every field itself; both bounds are null until then.
     */
    private Builder() {

    }

    private boolean canInsertAt(TextLine w, int idx) {
        // Mean of three scores that must reach 0.8. spanScore is 0 or 1, so a 0 caps the mean at
        // two thirds and always rejects; scores 1, 1 and 0.4 reach exactly 0.8.
        double score = widthScore(w.getBoxHeight()) / 3 + spanScore(w) / 3 + lineGapScore(w) / 3;
        return score >= 0.8 && insertChunk(w, idx);
    }

    private double widthScore(double width) {
        // 1 minus twice the relative difference, clamped to 0..1; average 10 and width 12 gives
        // 0.6, and width 15 or more gives 0.
        double score = -2 * Math.abs(averageWidth() - width) / averageWidth() + 1;
        if (score < 0)
            return 0;
        if (score > 1)
            return 1;
        return score;
    }

    protected double averageWidth() {
        return widthSum / chunks.size();
    }

    private double lineGapScore(TextLine w) {
        // Gap is first measured from the block's bottom and, if negative, from the block's top. If
        // both are negative the line overlaps the block vertically and scores 1.
        double gap = w.getBottom() - getMinY();
        if (gap < 0)
            gap = getMaxY() - w.getTop();
        if (gap < 0)
            return 1;
        return sizeDeviation(averageWidth(), gap, averageGap(), chunks.size() > 1);
    }

    private double sizeDeviation(double target, double value, double tolerance, boolean exp) {
        double score;
        if (exp) {
            // With more than one line, the score is 1 minus the gap's difference from the average
            // gap, relative to the target: target 10, gap 14 and average 12 give 0.8.
            score = 1d - Math.abs(value - tolerance) / target;
            if (score < 0)
                return 0;
        } else {
            // With a single line there is no average gap, so the score is 1 minus value over ten
            // targets: target 10 and gap 20 give 0.8.
            score = value / target / -10d + 1;
            if (score < 0)
                return 0;
        }
        return score;
    }

    private boolean tryInsertAt(TextLine item, int idx, Bounds pageBounds) {
        // The line that sits higher is passed first, so gapScore measures from its bottom to the
        // other line's top.
        if (getMinY() >= item.getTop()) {
            if (sameLine(chunks.get(0), item, pageBounds))
                return insertChunk(item, idx);
        } else {
            if (sameLine(item, chunks.get(0), pageBounds))
                return insertChunk(item, idx);
        }
        return false;
    }

    public boolean tryAdd(TextLine item, Bounds pageBounds) {
        int idx = insertIndexFor(item);

        // With fewer than two lines the index is clamped to -1..1, and the pair must pass
        // sameLine; index 0 folds the line into the single existing line.
        if (chunks.size() < 2) {
            if (idx < -1)
                idx = -1;
            else if (idx > 1)
                idx = 1;
            return tryInsertAt(item, idx, pageBounds);
        }

        // Once there are two or more lines, a slot inside the block joins the line there, a slot
        // just outside is scored by canInsertAt, and anything farther away is refused.
        if (idx >= 0 && idx < chunks.size())
            return replaceAt(item, idx);
        else if (idx == -1 || idx == chunks.size())
            return canInsertAt(item, idx);

        return false;
    }

    protected double spanScore(TextLine w) {
        // Horizontal ranges may miss each other by up to 1.6 times the smaller text size and still
        // count as overlapping.
        double wiggle = Math.min(w.getAverageSize(), averageHeight()) * 1.6;
        return (Math.min(w.getRight(), getMaxX()) - Math.max(w.getLeft(), getMinX()) + wiggle >= 0) ? 1 : 0;
    }

    protected static boolean sameLine(TextLine a, TextLine b, Bounds pageBounds) {
        double score = 0;
        score += ratioScore(a.getBoxHeight(), b.getBoxHeight()) / 3;
        score += overlapScore(a, b, pageBounds) / 3;
        score += gapScore(a, b) / 3;
        // 0.9 needs a perfect gapScore: ratio and overlap at 1 with gap 0.5 give only 0.833, so
        // the other two must sum to at least 1.7.
        return score >= 0.9;
    }

    private static double ratioScore(double ah, double bh) {
        double score = Math.min(ah, bh) / Math.max(ah, bh);
        // Height ratios of 0.9 or more count as equal; below that they are scaled down, so 8
        // against 10 gives 0.72.
        if (score >= 0.9)
            return 1;
        return score * 0.9;
    }

    private static double overlapScore(TextLine a, TextLine b, Bounds pageBounds) {
        if (pageBounds != null) {
            double l0 = pageBounds.getLeft(), r0 = pageBounds.getRight();
            double l1 = Math.min(a.getLeft(), b.getLeft()), r1 = Math.max(a.getRight(), b.getRight());
            // With page bounds, the score is the share of the pair's combined width that lies
            // inside the page, and shares under 0.75 score 0.
            double score = (Math.min(r0, r1) - Math.max(l0, l1)) / (r1 - l1);
            if (score < 0.75)
                return 0;
            return score;
        }

        // Without page bounds, left edges, right edges or centres that line up within the smaller
        // text size score 1; otherwise the overlap is taken relative to the narrower line.
        double xs = Math.abs(a.getLeft() - b.getLeft());
        double wiggle = Math.min(a.getAverageSize(), b.getAverageSize());
        if (xs <= wiggle)
            return 1;

        xs = Math.abs(b.getRight() - a.getRight());
        if (xs <= wiggle)
            return 1;

        double w2 = 0.5 * (a.getRight() - a.getLeft());
        double wb2 = 0.5 * (b.getRight() - b.getLeft());
        xs = Math.abs((w2 + a.getLeft()) - (wb2 + b.getLeft()));
        if (xs <= wiggle)
            return 1;

        double os = Math.min(a.getRight(), b.getRight()) - Math.max(a.getLeft(), b.getLeft());
        if (os < 0)
            return 0;

        double wmin = Math.min(a.getRight() - a.getLeft(), b.getRight() - b.getLeft());
        if (wmin <= 0)
            return 0;
        return os / wmin;
    }

    private static double gapScore(TextLine a, TextLine b) {
        double gap = a.getBottom() - b.getTop();
        // Gap relative to the first line's box height: height 10, bottom 100 and top 96 give 0.4
        // and score 1; top 92 gives 0.8 and scores 0.5.
        double rel = gap / a.getBoxHeight();

        if (rel > -1.5 && rel < 0.5)
            return 1;
        if (rel > -2.0 && rel < 1.0)
            return 0.5;
        if (rel > -3.0 && rel < 2.0)
            return 0.1;

        return 0.0;
    }

    double averageHeight() {
        return heightSum / chunks.size();
    }

    private double averageGap() {
        if (chunks.size() > 1)
            return gapSum / (chunks.size() - 1);
        return 0;
    }

    @Override
    public List<? extends TextLine> getChildren() {
        return chunks;
    }

    private void appendChunk(TextLine chunk) {
        // The gap is taken from the top before bounds grows, so this must precede the unionWith
        // calls.
        gapSum += getMaxY() - chunk.getTop();
        chunks.add(chunk);
        extentBounds.unionWith(chunk.getBox());
        bounds.unionWith(chunk.getBounds());
        widthSum += chunk.getBoxHeight();
        weightSum += chunk.getScale();
        heightSum += chunk.getAverageSize();
    }

    /**
     * The copy has its own list and cloned bounds, but holds the same TextLine objects.
     */
    public Builder copy() {
        Builder ret = new Builder();
        ret.chunks.addAll(chunks);
        ret.extentBounds = extentBounds.clone();
        ret.bounds = bounds.clone();
        ret.widthSum = widthSum;
        ret.gapSum = gapSum;
        ret.weightSum = weightSum;
        ret.heightSum = heightSum;
        return ret;
    }

    @Override
    public Builder joinWith(Builder other, Bounds pageBounds) {
        return merge(other, pageBounds);
    }

    @Override
    public Builder chainWith(Builder other, Bounds pageBounds) {
        return merge(other, pageBounds);
    }

    public static Block<?> tryJoin(TextLine a, TextLine b) {
        // Both lines need text and must pass sameLine before the second is offered to a block
        // built from the first.
        if (a.hasText() && b.hasText()) {
            if (!sameLine(a, b, null))
                return null;

            Builder cml = new Builder(a);
            if (cml.tryAdd(b, null))
                return cml;
        }
        return null;
    }

    double overlapRatio(Builder other, Bounds clip) {
        if (clip != null)
            return (other.getBounds().intersection(clip).getWidth() / Math.min(other.getBounds().getWidth(), clip.getWidth()));
        double xl1 = getMinX(), xl2 = other.getMinX();
        double xr1 = getMaxX(), xr2 = other.getMaxX();
        double w1 = xr1 - xl1, w2 = xr2 - xl2;

        // 1 minus the smallest offset among left edges, centres and right edges, relative to the
        // narrower block; widths 100 at 0 and 80 at 10 have centres aligned, so os is 1 and the
        // score is 0.8.
        double os = 1 - (Math.min(Math.abs(xl2 - xl1), Math.min(Math.abs((w2 * 0.5 + xl2) - (xl1 + w1 * 0.5)), Math.abs(xr2 - xr1))) / Math.min(w1, w2));

        double score = Math.min(w1, w2) / Math.max(w1, w2) * os;
        if (score < 0)
            return 0;
        return score;
    }

    private double spacingRatio(Builder other) {
        double jm = lineSpacing(), jt = other.lineSpacing();
        return Math.min(jm, jt) / Math.max(jm, jt);
    }

    public Builder merge(Builder other, Bounds pageBounds) {
        Builder up, down;
        // The block with the higher bottom becomes up, with ties going to this. Neither input is
        // changed and the result is a new Builder.
        if (getMinY() < other.getMinY()) {
            up = other;
            down = this;
        } else {
            up = this;
            down = other;
        }

        // Slot of down's first line in up; it must lie between 0 and up's line count, or the merge
        // is refused.
        int ii = insertIndex(up, down);
        if (ii < 0 || ii > up.chunks.size())
            return null;

        double overlap = other.getBounds().intersects(getBounds()) ? 1 : up.overlapRatio(down, pageBounds);
        // Line spacings must agree within 25%, or the merge is refused.
        if (up.spacingRatio(down) > 0.75) {
            double avgSize = Math.min(up.chunks.get(0).getAverageSize(), down.chunks.get(0).getAverageSize());

            // blocks separated horizontally by a column gap
            if (Math.max(up.getMinX(), down.getMinX()) - Math.min(down.getMaxX(), up.getMaxX()) > 2 * avgSize && overlap < 0.9) {
                return null;
            }

            Iterator<TextLine> uit = up.chunks.iterator();
            int idx;
            List<TextLine> lst = new ArrayList<TextLine>();
            // up's lines above the slot are copied unchanged.
            for (idx = 0; uit.hasNext() && idx < ii; ++idx)
                lst.add(uit.next());

            Iterator<TextLine> dit = down.chunks.iterator();
            // The two blocks' lines are paired slot by slot from that point; any pair that cannot
            // be chained cancels the whole merge.
            for (; uit.hasNext() && dit.hasNext() && idx == ii; ++idx, ++ii) {
                TextLine u = uit.next();
                TextLine d = dit.next();
                // The line with the larger left edge calls chainWith.
                if (!(u.getLeft() >= d.getLeft())) {
                    TextLine tmp = u;
                    u = d;
                    d = tmp;
                }
                TextLine merge = u.chainWith(d, up.getBounds().union(down.getBounds()));
                if (merge == null) {
                    return null;
                }
                lst.add(merge);
            }
            // At most one of these loops adds lines: the leftover tail of the longer block.
            while (uit.hasNext())
                lst.add(uit.next());
            while (dit.hasNext())
                lst.add(dit.next());

            // The new block rebuilds every running sum from the combined list.
            return new Builder(lst);
        }
        return null;
    }

    private int insertIndex(Builder up, Builder down) {
        int idx = up.insertIndexFor(down.chunks.get(0));
        return idx;
    }

    public Filter toColumn() {
        return new Filter(this);
    }

    public double lineSpacing() {
        // Average box height plus average gap; with a single line it is just the average box
        // height.
        return averageWidth() + averageGap();
    }

    @Override
    public Bounds getBox() {
        return extentBounds;
    }

    @Override
    public double getMinX() {
        return bounds.getLeft();
    }

    @Override
    public double getMaxX() {
        return bounds.getRight();
    }

    @Override
    public double getMaxY() {
        return bounds.getTop();
    }

    @Override
    public double getMinY() {
        return bounds.getBottom();
    }

    @Override
    public double getTolerance() {
        // 20% of the line spacing.
        return 0.2 * lineSpacing();
    }

    @Override
    public double averageWeight() {
        return weightSum / chunks.size();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<<<P>>>\n").append(chunks).append("\n<<</P>>>\n");
        return buf.toString();
    }
}
