/*
 * Groups text segments that share one horizontal line and tracks their union bounds, union box,
 * total character count, character-weighted average size and mean rotation. joinWith calls
 * tryMerge on whichever line starts further left; tryMerge asks isSameLine, which averages a
 * horizontal gap score, a vertical overlap score and a height ratio score against 0.9, and on
 * success a copy absorbs the other line's segments in left-edge order. The Block callbacks
 * (subtract, unionWith, dispatch, joinBlock, rejectBlock) pass the line to a Builder, a Filter or
 * tryMerge. collectText emits the whole line as one TextPosition, while searchText and
 * searchContext match a regex against the line's text, turn match offsets into segment indexes
 * with toTextOffset and locateIndex, and build selection outlines from the quads the segments
 * report through collectPoints.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLine extends CompositeSegment implements Block<TextLine> {
    /**
     * Because this is true, the count check in gapCost never throws; the loop there only exits
     * through a branch that has just incremented count, so count is at least 1 anyway.
     */
    private static final boolean assertionsOff = true;
    /**
     * Items of this line; absorb rebuilds the list ordered by left edge, and copy gives a new list
     * holding the same Item objects.
     */
    protected List<Item> segments;
    /**
     * Character-weighted mean of the items' scaled widths; isSameLine uses the smaller of two
     * lines' values as the spacing unit for gap scores.
     */
    protected double averageSize;
    protected int length;
    protected double angle;
    /**
     * Union of the items' boxes, returned by both getBox and getAnchor.
     */
    protected Bounds origin;
    protected Bounds bounds;

    /**
     * Leaves origin and bounds null; only copy calls it, and copy fills them straight away.
     */
    private TextLine() {
        this.segments = new ArrayList<>();
        this.averageSize = 0.0D;
        this.length = 0;
        this.angle = 0.0D;
    }

    /**
     * Returns 1.0 at once when a column is given, spacing is positive and the lines' shared
     * horizontal span reaches more than spacing in from both column edges. Otherwise it averages
     * ratioScore over the gaps found by walking both lines' segments, so gaps scoring 1.0, 0.9 and
     * 0.5 give 0.8.
     */
    private double gapCost(TextLine other, double spacing, Bounds column) {
        double total = 0.0D;
        if (column != null) {
            double right = Math.min(other.getRight(), this.getRight());
            double left = Math.max(other.getLeft(), this.getLeft());
            if (right - column.getLeft() > spacing && column.getRight() - left > spacing && spacing > 0.0D) {
                return 1.0D;
            }
        }

        Iterator<Item> mine = this.segments.iterator();
        Iterator<Item> theirs = other.segments.iterator();
        // Both lines must hold at least one segment, or next() throws NoSuchElementException; the
        // public constructor always adds one.
        Item current = mine.next();
        Item otherCurrent = theirs.next();
        int count = 0;

        // Walk both segment lists in left-to-right order and score each gap between them
        while (current != null && otherCurrent != null) {
            Item next;
            // The side whose current segment starts further left advances, as in a merge of two
            // sorted lists.
            if (current.getBounds().getLeft() < otherCurrent.getBounds().getLeft()) {
                if (mine.hasNext()) {
                    next = mine.next();
                    // A gap is scored only when the other line's segment starts between this
                    // segment and the next one, so segments with nothing of the other line between
                    // them add no score.
                    if (next.getBounds().getLeft() > otherCurrent.getBounds().getLeft()) {
                        total += this.ratioScore(otherCurrent.getBounds().getLeft() - current.getBounds().getRight(), spacing);
                        ++count;
                    }

                    current = next;
                } else {
                    // This side has no more segments, so the gap to the other line's current
                    // segment is scored once and the walk ends.
                    total += this.ratioScore(otherCurrent.getBounds().getLeft() - current.getBounds().getRight(), spacing);
                    ++count;
                    current = null;
                }
            } else if (theirs.hasNext()) {
                next = theirs.next();
                if (next.getBounds().getLeft() > current.getBounds().getLeft()) {
                    total += this.ratioScore(current.getBounds().getLeft() - otherCurrent.getBounds().getRight(), spacing);
                    ++count;
                }

                otherCurrent = next;
            } else {
                total += this.ratioScore(current.getBounds().getLeft() - otherCurrent.getBounds().getRight(), spacing);
                ++count;
                otherCurrent = null;
            }
        }

        if (!assertionsOff && count <= 0) {
            throw new AssertionError();
        } else {
            return total / (double) count;
        }
    }

    /**
     * Since getBottom returns bounds.top and getTop returns bounds.bottom, overlap is the smaller
     * bounds bottom minus the larger bounds top, divided by the smaller height. Overlap 4 on a
     * smaller height of 10 gives ratio 0.4 and score 0.9; ratio 0.15 gives 0.15 / 0.3 * 0.9 =
     * 0.45; lines that do not overlap get a negative score.
     */
    private double overlapScore(TextLine first, TextLine second) {
        double bottom1 = first.getBottom();
        double top1 = first.getTop();
        double bottom2 = second.getBottom();
        double top2 = second.getTop();
        double lower = Math.max(bottom1, bottom2);
        double upper = Math.min(top1, top2);
        double overlap = upper - lower;
        double height1 = top1 - bottom1;
        double height2 = top2 - bottom2;
        double smallerHeight = Math.min(height1, height2);
        double ratio = overlap / smallerHeight;
        double score;
        if (ratio >= 0.5D) {
            score = 1.0D;
        } else if (ratio >= 0.3D) {
            score = 0.9D;
        } else {
            score = ratio / 0.3D * 0.9D;
        }

        return score;
    }

    @Override
    public double getBoundsHeight() {
        return this.getBounds().getHeight();
    }

    @Override
    public int minDistance(Block<?> other) {
        double distance = other.getBottom() - this.getTop();
        if (distance <= 0.0D) {
            return 0;
        } else {
            double lines = distance / this.getBoxHeight();
            return (int) lines;
        }
    }

    /**
     * Takes the item's box, bounds and rotation; updateStats then sets the angle again as the mean
     * over the single segment.
     */
    public TextLine(Item item) {
        this.segments = new ArrayList<>();
        this.averageSize = 0.0D;
        this.length = 0;
        this.angle = 0.0D;
        this.segments.add(item);
        this.origin = item.getBox();
        this.bounds = item.getBounds();
        this.angle = item.getRotation();
        this.updateStats();
    }

    /**
     * Compares the two heights, not widths: heights 6 and 12 give ratio 0.5, which fails the
     * strict > 0.5 test and scores 0.9, and ratio 0.2 scores 0.6.
     */
    private double widthRatioScore(TextLine first, TextLine second) {
        double bottom1 = first.getBottom();
        double top1 = first.getTop();
        double bottom2 = second.getBottom();
        double top2 = second.getTop();
        double height1 = top1 - bottom1;
        double height2 = top2 - bottom2;
        double ratio = Math.min(height1, height2) / Math.max(height1, height2);
        double score;
        if (ratio > 0.5D) {
            score = 1.0D;
        } else if (ratio > 0.3D) {
            score = 0.9D;
        } else {
            score = ratio / 0.3D * 0.9D;
        }

        return score;
    }

    /**
     * Converts an offset in the appended text into a running character count across segments,
     * which locateIndex then splits into segment and local index. Offsets past the last segment
     * return the total count.
     */
    private int toTextOffset(int offset) {
        int position = 0;
        Item previous = null;

        for (Item item : this.segments) {
            // a separator between two segments takes one character in the text
            if (previous != null && previous.isContinuationOf(item)) {
                --offset;
            }

            // position advances by charCount while offset is consumed by the text length, so the
            // two counts may differ per segment; mapOffset bridges them inside each item.
            int mapped = item.mapOffset(offset);
            if (mapped < item.charCount()) {
                return position + mapped;
            }

            position += item.charCount();
            offset -= item.getText().length();
            previous = item;
        }

        return position;
    }

    /**
     * Counts 4 and 6 with offset 7 give child 1, local index 3. An offset at or past the total
     * gives null, which collectPoints treats as an open end.
     */
    private Shape2.Index locateIndex(int offset) {
        int childIndex = 0;

        for (Item item : this.segments) {
            int count = item.charCount();
            if (offset < count) {
                return new CompositeSegment.NestedPosition(childIndex, new Shape2.Index(offset));
            }

            ++childIndex;
            offset -= count;
        }

        return null;
    }

    public TextLine joinWith(TextLine other, Bounds column) {
        // Ties go to the other line, and the result is a new merged line or null; neither input is
        // changed.
        return other.getLeft() <= this.getLeft() ? other.tryMerge(this, column) : this.tryMerge(other, column);
    }

    @Override
    public int distanceFromLast(Block<?> other) {
        // Mirror of minDistance: this bounds' top minus the other block's bounds bottom, in this
        // line's heights, truncated and floored at 0.
        double distance = this.getBottom() - other.getTop();
        if (distance <= 0.0D) {
            return 0;
        } else {
            double lines = distance / this.getBoxHeight();
            return (int) lines;
        }
    }

    @Override
    public TextLine joinLine(TextLine other, Bounds column) {
        return this.joinWith(other, column);
    }

    @Override
    public Block<?> subtract(Block<?> other) {
        // The other block decides through visitLine, which hands this line to Builder.tryJoin.
        return other.visitLine(this);
    }

    /**
     * start and end are character counts from toTextOffset. The outline comes from addToPath and
     * the quad from quadBetween, and the angle in radians follows the edge from quad[2] to
     * quad[3]; null when the range yields no quads.
     */
    private TextPosition makePosition(String text, int start, int end) {
        Shape2.Index startIndex = this.locateIndex(start);
        Shape2.Index endIndex = this.locateIndex(end);
        Path selectionPath = new Path();
        this.addToPath(selectionPath, startIndex, endIndex);
        PointF[] quad = this.quadBetween(startIndex, endIndex);
        if (quad == null) {
            return null;
        } else {
            float angle = (float) Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
            RectF selBounds = new RectF();
            selectionPath.computeBounds(selBounds, false);
            PathShape pathShape = new PathShape(selectionPath, selBounds.width(), selBounds.height());
            return new TextPosition(text, pathShape, quad, angle);
        }
    }

    @Override
    public Block<?> joinBlock(Builder builder) {
        return builder.tryAdd(this, null) ? builder : null;
    }

    /**
     * Standard merge of two left-sorted lists; previous() puts back the element that lost the
     * comparison so it is compared again. Equal left edges take the other line's item first, and
     * the method always returns true.
     */
    public boolean absorb(TextLine other) {
        List<Item> merged = new ArrayList<>();
        ListIterator<Item> mine = this.segments.listIterator();
        ListIterator<Item> theirs = other.getSegments().listIterator();

        // merge both segment lists ordered by their left edge
        while (mine.hasNext() && theirs.hasNext()) {
            Item item = mine.next();
            Item otherItem = theirs.next();
            if (item.getBounds().getLeft() < otherItem.getBounds().getLeft()) {
                merged.add(item);
                theirs.previous();
            } else {
                merged.add(otherItem);
                mine.previous();
            }
        }

        while (mine.hasNext()) {
            merged.add(mine.next());
        }

        while (theirs.hasNext()) {
            merged.add(theirs.next());
        }

        this.segments = merged;
        // Both origins must be non-null; only the public constructor and copy set them.
        this.origin = this.origin.union(other.getAnchor());
        this.bounds = this.bounds.union(other.getBounds());
        this.updateStats();
        return true;
    }

    private boolean isSameLine(TextLine other, Bounds column) {
        if (other == null) {
            return false;
        } else {
            // average of gap, vertical overlap and height similarity scores
            double spacing = Math.min(this.getAverageSize(), other.getAverageSize());
            double gap = this.gapCost(other, spacing, column);
            double overlap = this.overlapScore(this, other);
            double heightRatio = this.widthRatioScore(this, other);
            // Scores 1.0, 0.9 and 0.9 average 0.933 and pass; a gap score of 0.5 with the other
            // two at 1.0 averages 0.833 and fails, so the gap score alone must reach 0.9 for lines
            // that otherwise match perfectly.
            double score = gap / 3.0D + overlap / 3.0D + heightRatio / 3.0D;
            return score >= 0.9D;
        }
    }

    @Override
    public TextLine chainWith(TextLine other, Bounds column) {
        return this.joinWith(other, column);
    }

    @Override
    public Block<?> visitLine(TextLine other) {
        return Builder.tryJoin(other, this);
    }

    @Override
    public Bounds getBounds() {
        return this.bounds;
    }

    @Override
    public Block<?> unionWith(Block<?> other) {
        // For a TextLine, a.unionWith(b) becomes b.dispatch(a) and then a.tryMerge(b, null): no
        // column check, and unlike joinWith no left-edge ordering.
        return other.dispatch(this);
    }

    @Override
    public Block<?> unionBlock(Builder builder) {
        return builder.tryAdd(this, null) ? builder : null;
    }

    @Override
    public Block<?> dispatch(TextLine other) {
        return other.tryMerge(this, null);
    }

    @Override
    public Block<?> rejectBlock(Filter filter) {
        // rejectBlock and tryMergeBlock both return the filter when it accepts the mark, otherwise
        // null.
        return filter.addMark(this) ? filter : null;
    }

    /**
     * Takes up to 10 characters before the match and drops everything through the first space so
     * the context starts on a word. With start 25 the slice is text[15, 25); when start is 10 or
     * less the whole prefix is kept untrimmed.
     */
    private static String tailContext(String text, int start) {
        int startpos = start - 10;
        if (startpos <= 0) {
            return text.substring(0, start);
        } else {
            String context = text.substring(startpos, start);
            int space = context.indexOf(" ");
            if (space >= 0) {
                context = context.substring(space + 1);
            }

            return context;
        }
    }

    @Override
    public Block<?> tryMergeBlock(Filter filter) {
        return filter.addMark(this) ? filter : null;
    }

    /**
     * Takes up to 30 characters after the match and cuts back to the last space; when the rest of
     * the text is that short it is kept whole.
     */
    private static String headContext(String text, int end) {
        int endpos = end + 30;
        if (endpos >= text.length()) {
            return text.substring(end, text.length());
        } else {
            String context = text.substring(end, endpos);
            int space = context.lastIndexOf(" ");
            if (space >= 0) {
                context = context.substring(0, space);
            }
            return context;
        }
    }

    @Override
    public void addToPath(Path path, Shape2.Index start, Shape2.Index end) {
        Path localpath = new Path();
        Vector<PointF[]> quads = new Vector<>();
        this.collectPoints(quads, start, end);
        ListIterator<PointF[]> rects = quads.listIterator();
        if (!rects.hasNext()) {
            return;
        }
        // trace the top edges forward, then the bottom edges backward
        PointF[] quad = rects.next();
        localpath.moveTo(quad[0].x, quad[0].y);
        localpath.lineTo(quad[1].x, quad[1].y);
        while (rects.hasNext()) {
            quad = rects.next();
            localpath.lineTo(quad[0].x, quad[0].y);
            localpath.lineTo(quad[1].x, quad[1].y);
        }
        localpath.lineTo(quad[3].x, quad[3].y);
        localpath.lineTo(quad[2].x, quad[2].y);
        // The first previous() returns the quad last read by next(), so the walk back starts at
        // the final quad and ends at the first.
        while (rects.hasPrevious()) {
            quad = rects.previous();
            localpath.lineTo(quad[3].x, quad[3].y);
            localpath.lineTo(quad[2].x, quad[2].y);
        }
        localpath.close();
        path.addPath(localpath);
    }

    @Override
    public void writeTo(Appendable appendable) {
        try {
            // Any IOException from the appendable is discarded and nothing is reported.
            appendable.append(Shape2.lineSeparator);
        } catch (IOException ex) {
        }
    }

    @Override
    public void writeTo(Appendable appendable, Options options) {
        try {
            // Without blank lines this writes nothing at all; with them it writes two separators.
            if (options.useBlankLines())
                appendable.append(String.valueOf(Shape2.lineSeparator) + Shape2.lineSeparator);
        } catch (IOException ex) {
        }
    }

    @Override
    public void collectValues(List<Float> values) {
        values.add((float) this.getBoundsHeight());
    }

    @Override
    protected void collectText(Vector<TextPosition> collector, Matrix matrix) {
        StringBuffer text = new StringBuffer();
        this.appendTo(text);
        Path path = new Path();
        this.addToPath(path, null, null);
        if (matrix != null) {
            path.transform(matrix);
        }
        RectF pathBounds = new RectF();
        path.computeBounds(pathBounds, false);
        PathShape shape = new PathShape(path, pathBounds.width(), pathBounds.height());

        PointF[] quad = new PointF[4];
        quad[0] = new PointF((float) this.bounds.getLeft(), (float) this.bounds.getBottom());
        quad[1] = new PointF((float) this.bounds.getRight(), (float) this.bounds.getBottom());
        quad[2] = new PointF((float) this.bounds.getLeft(), (float) this.bounds.getTop());
        quad[3] = new PointF((float) this.bounds.getRight(), (float) this.bounds.getTop());
        Matrix rotMatrix = matrix != null ? new Matrix(matrix) : new Matrix();
        // preRotate takes degrees and applies the line's mean rotation about (0, 0) before the
        // given matrix; the quad points are then changed in place.
        rotMatrix.preRotate((float) this.angle);
        for (int i = 0; i < quad.length; ++i) {
            PointF pt = quad[i];
            float[] mapped = new float[]{pt.x, pt.y};
            rotMatrix.mapPoints(mapped);
            quad[i].set(mapped[0], mapped[1]);
        }

        float lineAngle = (float) Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
        collector.add(new TextPosition(text.toString(), shape, quad, lineAngle));
    }

    @Override
    public void collectPoints(Vector<PointF[]> collector, Shape2.Index start, Shape2.Index end) {
        List<? extends Segment> children = this.getChildren();
        int last = children.size() - 1;
        int first;
        Shape2.Index startChild;
        if (start != null) {
            first = start.value;
            startChild = start instanceof CompositeSegment.NestedPosition ? ((CompositeSegment.NestedPosition) start).child : null;
        } else {
            first = 0;
            startChild = null;
        }

        Shape2.Index endChild;
        if (end != null) {
            last = end.value;
            endChild = end instanceof CompositeSegment.NestedPosition ? ((CompositeSegment.NestedPosition) end).child : null;
        } else {
            endChild = null;
        }

        if (first != last) {
            ((Item) children.get(first)).collectPoints(collector, startChild, null);

            while (++first < last) {
                ((Item) children.get(first)).collectPoints(collector, null, null);
            }

            ((Item) children.get(last)).collectPoints(collector, null, endChild);
        } else {
            ((Item) children.get(first)).collectPoints(collector, startChild, endChild);
        }
    }

    @Override
    protected void searchText(Vector<TextPosition> collector, Pattern pattern) {
        StringBuffer text = new StringBuffer();
        this.appendRange(text, null, null);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            int textStart = this.toTextOffset(start);
            int textEnd = this.toTextOffset(end);
            TextPosition position = this.makePosition(matcher.group(), textStart, textEnd);
            if (position != null)
                collector.add(position);
        }
    }

    @Override
    protected void searchContext(Vector<TextPositionWithContext> collector, Pattern pattern, int pageNumber) {
        StringBuffer charBuf = new StringBuffer();
        this.appendRange(charBuf, null, null);
        String text = charBuf.toString();
        Matcher matcher = pattern.matcher(charBuf);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String tailText = "(P" + pageNumber + ") " + tailContext(text, start);
            String headText = headContext(text, end);
            String match = matcher.group();
            int tailStart = this.toTextOffset(start);
            int tailEnd = this.toTextOffset(end);
            TextPosition position = this.makePosition(match, tailStart, tailEnd);
            if (position != null) {
                collector.add(new TextPositionWithContext(pageNumber, tailText, match, headText,
                        position.getSelectionShape(), position.getQuadrilateral(), position.getAngle()));
            }
        }
    }

    /**
     * Corners 0 and 2 come from the first quad and 1 and 3 from the last, so the result spans the
     * whole selection; null when no points were collected.
     */
    private PointF[] quadBetween(Shape2.Index idx1, Shape2.Index idx2) {
        Vector<PointF[]> vec = new Vector<>();
        this.collectPoints(vec, idx1, idx2);
        if (vec.isEmpty()) return null;
        PointF[] start = vec.get(0);
        PointF[] end = vec.get(vec.size() - 1);
        return new PointF[]{start[0], end[1], start[2], end[3]};
    }

    private TextLine tryMerge(TextLine other, Bounds column) {
        if (this.isSameLine(other, column)) {
            // Merging into a copy keeps this line unchanged, because absorb replaces the copy's
            // segment list rather than adding to the shared one.
            TextLine merged = this.copy();
            merged.absorb(other);
            return merged;
        } else {
            return null;
        }
    }

    /**
     * Gap is measured in units of spacing. With spacing 4, a gap of 8 gives ratio 2 and 0.9, and a
     * gap of -1.5 gives -0.375 and 1.0. Zero spacing gives an infinite or NaN ratio, which fails
     * every band and scores 0.0.
     */
    private double ratioScore(double gap, double spacing) {
        double ratio = gap / spacing;
        double score;
        if (ratio > -0.25D && ratio < 1.5D) {
            score = 1.0D;
        } else if (ratio > -0.5D && ratio < 2.5D) {
            score = 0.9D;
        } else if (ratio > -2.0D && ratio < 5.0D) {
            score = 0.5D;
        } else {
            score = 0.0D;
        }

        return score;
    }

    /**
     * length is the total character count. Items with 2 characters of width 5 and 8 characters of
     * width 10 give (10 + 80) / 10 = 9, while the angle is a plain mean per segment. When every
     * segment has zero characters, averageSize becomes NaN.
     */
    private void updateStats() {
        Iterator<Item> iterator = this.segments.iterator();
        this.length = 0;
        double weightedSize = 0.0D;
        double angleSum = 0.0D;

        while (iterator.hasNext()) {
            Item item = iterator.next();
            int count = item.charCount();
            this.length += count;
            weightedSize += (double) count * item.getScaledWidth();
            angleSum += item.getRotation();
        }

        this.angle = angleSum / (double) this.segments.size();
        this.averageSize = weightedSize / (double) this.length;
    }

    /**
     * Returns the live list, so changes made through it change this line.
     */
    private List<Item> getSegments() {
        return this.segments;
    }

    @Override
    public List<? extends Item> getChildren() {
        return this.segments;
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }

    public double getAverageSize() {
        return this.averageSize;
    }

    @Override
    public double getStrokeWidth() {
        return this.getBounds().getWidth();
    }

    /**
     * Seeds a Builder with this line, then converts it with toColumn.
     */
    public Filter toSegmentSelection() {
        return this.newBuilder().toColumn();
    }

    @Override
    public Bounds getBox() {
        return this.origin;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public double getLeft() {
        return this.bounds.getLeft();
    }

    /**
     * The segment list is new but holds the same Item objects; origin and bounds are cloned, so
     * later unions on the copy do not touch this line.
     */
    public TextLine copy() {
        TextLine line = new TextLine();
        line.segments.addAll(this.segments);
        line.origin = this.origin.clone();
        line.bounds = this.bounds.clone();
        line.averageSize = this.averageSize;
        line.length = this.length;
        line.angle = this.angle;
        return line;
    }

    @Override
    public double getRight() {
        return this.bounds.getRight();
    }

    public Bounds getAnchor() {
        return this.origin;
    }

    /**
     * getBottom returns the top of bounds and getTop returns the bottom. distanceFromLast,
     * minDistance and overlapScore all use this pairing.
     */
    @Override
    public double getBottom() {
        return this.bounds.getTop();
    }

    public double getAngle() {
        return this.angle;
    }

    @Override
    public double getTop() {
        return this.bounds.getBottom();
    }

    public int getLength() {
        return this.length;
    }

    @Override
    public double getSpacingTolerance() {
        return this.bounds.getHeight() * 0.1D;
    }

    /**
     * Measured on bounds, not origin; minDistance and distanceFromLast use it as their unit.
     */
    public double getBoxHeight() {
        return this.bounds.getHeight();
    }

    @Override
    public double getScale() {
        return this.averageSize;
    }

    @Override
    public String toString() {
        // Wraps the parent's text in start and end markers and ends with a newline.
        return "<<<T>>>" + super.toString() + "<<</T>>>\n";
    }
}
