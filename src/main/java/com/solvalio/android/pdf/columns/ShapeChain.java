/*
 * Keeps an ordered list of child blocks as one composite block, with bounds and measure holding
 * the union of the children's boxes and bounds. Adding, subtracting or intersecting with another
 * block first looks for a child it can combine with through subtract or difference. It then keeps
 * folding neighbouring children into that result while those calls succeed, and puts the result
 * back at the same place in the list. When nothing combines, the block is either inserted in
 * descending max y order or the operation returns null. An operation that leaves one child returns
 * that child in place of the chain, and most operations change the child list in place.
 */
package com.solvalio.android.pdf.columns;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ShapeChain extends CompositeSegment implements Block<ShapeChain> {
    /**
     * Each constructor creates a new LinkedList, so ListIterator removal and insertion during
     * merges stay cheap.
     */
    protected List<Block<?>> children;
    /**
     * bounds is the union of the children's getBox values and measure the union of their getBounds
     * values. This class only ever widens them and never recomputes them from the children that
     * remain.
     */
    protected Bounds bounds;
    protected Bounds measure;

    public ShapeChain(Block<?> block, Block<?> block2) {
        // Both blocks must be non-null, otherwise IllegalArgumentException is thrown. A ShapeChain
        // argument contributes its children rather than itself, so a chain [A,B] joined with C
        // gives [A,B,C].
        if (block != null && block2 != null) {
            children = new LinkedList<>();
            List<Block<?>> list;
            if (block instanceof ShapeChain) {
                list = ((ShapeChain) block).children;
                children.addAll(list);
            } else {
                children.add(block);
            }
            if (block2 instanceof ShapeChain) {
                children.addAll(((ShapeChain) block2).children);
            } else {
                children.add(block2);
            }
            // Starts from the values returned by clone and then widens them with the second block.
            bounds = block.getBox().clone();
            measure = block.getBounds().clone();
            bounds.unionWith(block2.getBox());
            measure.unionWith(block2.getBounds());
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int distanceFromLast(Block<?> block) {
        return children.get(children.size() - 1).distanceFromLast(block);
    }

    @Override
    public ShapeChain joinWith(ShapeChain block, Bounds bounds) {
        return null;
    }

    public ShapeChain(List<Block<?>> list) {
        Bounds b;
        children = new LinkedList<>();
        for (Block<?> s : list) {
            children.add(s);
            // An empty list leaves bounds and measure null. The first child seeds both by cloning,
            // and later children widen them.
            b = bounds;
            if (b == null) {
                bounds = s.getBox().clone();
                measure = s.getBounds().clone();
            } else {
                b.unionWith(s.getBox());
                measure.unionWith(s.getBounds());
            }
        }
    }

    @Override
    public ShapeChain chainWith(ShapeChain block, Bounds bounds) {
        return null;
    }

    @Override
    public Block<?> joinBlock(Builder section) {
        // joinBlock, applyHandle and rejectBlock route to intersect, while unionBlock, visitLine
        // and tryMergeBlock route to add.
        return intersect(section);
    }

    /**
     * Merges two chains by walking both child lists together. A pair in the same column is
     * combined with subtract, or wrapped in a CompoundShape when subtract returns null; otherwise
     * the child with the smaller min x is copied first. Returns a new chain only if at least one
     * subtract succeeded, else null, and neither input list is modified. Both chains need at least
     * one child, since next() is called on each unconditionally.
     */
    private Block<?> unionWith(ShapeChain block) {
        LinkedList<Block<?>> list = new LinkedList<>();
        ListIterator<Block<?>> listIterator = children.listIterator();
        ListIterator<Block<?>> listIterator2 = block.children.listIterator();
        assert (listIterator.hasNext() && listIterator2.hasNext());

        Block<?> b = listIterator.next();
        Block<?> b2 = listIterator2.next();

        boolean t = false;
        while (b != null && b2 != null) {
            if (ColumnLayout.isSameColumn(b, b2)) {
                Block<?> s = b.subtract(b2);
                if (s == null) {
                    s = new CompoundShape(b, b2);
                } else {
                    t = true;
                }

                list.add(s);

                // Both children are consumed, so each side advances.
                b = b2 = null;
            } else if (b.getMinX() < b2.getMinX()) {
                list.add(b);
                b = null;
            } else {
                list.add(b2);
                b2 = null;
            }

            // Example: this [A,B] and the other [C], with A and C in the same column and
            // A.subtract(C) giving X. X is added, b advances to B, b2 stays null, the loop ends
            // and B is appended below, giving a new chain [X,B].
            if (b == null && listIterator.hasNext()) {
                b = listIterator.next();
            }

            if (b2 == null && listIterator2.hasNext()) {
                b2 = listIterator2.next();
            }
        }

        assert (b != null || !listIterator.hasNext());
        assert (b2 != null || !listIterator2.hasNext());
        assert (b == null || b2 == null);

        // One of the two lists is exhausted here.
        if (b == null) {
            // Whichever side still holds an element is added. Then the rest of whichever iterator
            // has elements left is copied in order.
            b = b2;
        }

        if (b != null) {
            list.add(b);
        }

        if (!listIterator.hasNext()) {
            listIterator = listIterator2;
        }

        while (listIterator.hasNext()) {
            list.add(listIterator.next());
        }

        // Without a successful subtract, null tells the caller the two chains did not combine.
        if (t) {
            return new ShapeChain(list);
        }

        return null;
    }

    @Override
    public Bounds getBounds() {
        return measure;
    }

    @Override
    public Block<?> unionBlock(Builder section) {
        return add(section);
    }

    @Override
    public Block<?> applyHandle(TextLine arrow) {
        return intersect(arrow);

    }

    /**
     * Joins the end of this chain to the start of the given chain by taking the difference of this
     * chain's last child with the other chain's first child. If that returns null, nothing is
     * changed and null is returned. Otherwise both children are removed, and the result absorbs
     * earlier children of this chain and then later children of the other chain while difference
     * succeeds. The other chain's remaining children are then appended here. The other chain's
     * list loses the children merged into the result.
     */
    private Block<?> intersectWith(ShapeChain block) {
        ListIterator<Block<?>> listIterator = children.listIterator(children.size());
        ListIterator<Block<?>> listIterator2 = block.children.listIterator();

        Block<?> s2 = listIterator2.next();
        s2 = listIterator.previous().difference(s2);

        if (s2 == null) {
            return null;
        }

        listIterator2.remove();
        listIterator.remove();

        Block<?> s1;

        while (listIterator.hasPrevious()) {

            // The earlier child is always the receiver of difference, here the preceding child of
            // this chain.
            s1 = listIterator.previous().difference(s2);

            if (s1 != null) {
                listIterator.remove();
                s2 = s1;
            } else {
                // Steps back over the child that did not merge, so the add below places the result
                // after it.
                listIterator.next();
                break;
            }
        }

        while (listIterator2.hasNext()) {

            s1 = s2.difference(listIterator2.next());

            if (s1 != null) {
                listIterator2.remove();
                s2 = s1;
            } else {
                // Leaves the non-merging child for the append loop below.
                listIterator2.previous();
                break;
            }
        }

        listIterator.add(s2);
        bounds.unionWith(s2.getBox());
        measure.unionWith(s2.getBounds());

        while (listIterator2.hasNext()) {

            s2 = listIterator2.next();

            listIterator.add(s2);
            bounds.unionWith(s2.getBox());
            measure.unionWith(s2.getBounds());
        }

        // Collapses to the single child when every child merged into one.
        return simplify();
    }

    @Override
    public Block<?> subtract(Block<?> block) {
        // A chain argument is combined through unionWith, which builds a new chain and leaves this
        // one unchanged.
        if (block instanceof ShapeChain) {
            return unionWith((ShapeChain) block);
        }

        // For a single block, the first same-column child whose subtract with the block succeeds
        // is replaced by the result. That result then merges with following children and then
        // preceding ones through difference.
        ListIterator<Block<?>> listIterator = children.listIterator();
        boolean overlap = false;
        while (listIterator.hasNext()) {
            Block<?> s = listIterator.next();
            if (ColumnLayout.isSameColumn(s, block)) {
                Block<?> s2 = s.subtract(block);
                if (s2 != null) {
                    listIterator.remove();
                    bounds.unionWith(s2.getBox());
                    measure.unionWith(s2.getBounds());
                } else {
                    // A same-column child that cannot take the block is noted, and the scan goes
                    // on in case another child can.
                    overlap = true;
                    continue;
                }

                Block<?> s3;

                while (listIterator.hasNext()) {

                    s3 = s2.difference(listIterator.next());

                    if (s3 != null) {
                        listIterator.remove();
                        s2 = s3;
                    } else {
                        // previous() undoes the last next(), so the backward loop starts from the
                        // child before the replaced one.
                        listIterator.previous();
                        break;
                    }
                }

                while (listIterator.hasPrevious()) {

                    s3 = listIterator.previous().difference(s2);

                    if (s3 != null) {
                        listIterator.remove();
                        s2 = s3;
                    } else {
                        listIterator.next();
                        break;
                    }
                }

                listIterator.add(s2);
                return simplify();
            }
        }

        // Null means the block shares a column with some child but merges with none. A block
        // sharing no column with any child is inserted, and the chain itself is returned.
        if (overlap) {
            return null;
        }

        insertSorted(block);
        return this;
    }

    @Override
    public Block<?> visitLine(TextLine arrow) {
        return add(arrow);
    }

    @Override
    public Block<?> tryMergeBlock(Filter line) {
        return add(line);
    }

    @Override
    public Block<?> rejectBlock(Filter line) {
        return intersect(line);
    }

    @Override
    public void writeTo(Appendable writer, Options setup) {
        try {
            // Writes two line separators when the options ask for separation; no child content is
            // written here.
            if (setup.isSeparated()) {
                writer.append(Shape2.lineSeparator + Shape2.lineSeparator);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Puts a block in front of this chain by merging it with the first child through
     * block.difference(first). With two or more children, the block must be no farther from the
     * first child than the first child is from the second. Example: with a gap of 12, minDistance
     * 8 goes on and minDistance 15 returns null. After a merge, the result absorbs following
     * children while difference succeeds.
     */
    private Block<?> tryMergeFirst(Block<?> block) {
        ListIterator<Block<?>> listIterator = children.listIterator();
        Block<?> s2 = listIterator.next();
        if (listIterator.hasNext()) {
            int gap = s2.distanceFromLast(listIterator.next());

            if (s2.minDistance(block) <= gap) {
                // Move the cursor back to just after the first child
                listIterator.previous();
                listIterator.previous();
                listIterator.next();
            } else {
                return null;
            }
        }

        Block<?> s3 = block.difference(s2);

        if (s3 == null) {
            return null;
        }

        // remove() acts on the element last returned, which after the repositioning above, or with
        // a single child, is the first child.
        listIterator.remove();

        while (listIterator.hasNext()) {
            Block<?> s4 = s3.difference(listIterator.next());
            if (s4 != null) {
                listIterator.remove();
                s3 = s4;
            } else {
                listIterator.previous();
                break;
            }
        }

        listIterator.add(s3);
        bounds.unionWith(s3.getBox());
        measure.unionWith(s3.getBounds());

        return simplify();
    }

    /**
     * A chain with one child is replaced by that child; any other size, including zero, returns
     * the chain.
     */
    private Block<?> simplify() {
        if (children.size() == 1) {
            return children.get(0);
        }
        return this;
    }

    /**
     * Merges a block onto the end: the last child takes difference with the block, then each
     * earlier child takes difference with the result while that succeeds. Returns null, leaving
     * the chain unchanged, when the last child does not take the block.
     */
    private Block<?> trimLast(Block<?> last) {
        ListIterator<Block<?>> listIterator = children.listIterator(children.size());
        Block<?> s2 = listIterator.previous();
        s2 = s2.difference(last);
        if (s2 == null) {
            return null;
        }
        Block<?> s3;
        listIterator.remove();
        while (listIterator.hasPrevious()) {
            s3 = listIterator.previous().difference(s2);
            if (s3 != null) {
                listIterator.remove();
                s2 = s3;
            } else {
                listIterator.next();
                break;
            }
        }

        listIterator.add(s2);
        bounds.unionWith(s2.getBox());
        measure.unionWith(s2.getBounds());
        return simplify();
    }

    @Override
    public Block<?> difference(Block<?> block) {
        if (block instanceof ShapeChain) {
            return intersectWith((ShapeChain) block);
        }
        return trimLast(block);
    }

    @Override
    public List<? extends Options> getChildren() {
        // Returns the live child list, so changes to it change this chain.
        return children;
    }

    @Override
    public int minDistance(Block<?> b3) {
        // Uses the first child, mirroring distanceFromLast, which uses the last.
        return children.get(0).minDistance(b3);
    }

    public Block<?> intersect(Block<?> section) {
        if (section instanceof ShapeChain) {
            // The roles are swapped: the given chain is treated as coming first and this chain as
            // following it, so the given chain's list receives the merged result.
            return ((ShapeChain) section).intersectWith(this);
        }
        return tryMergeFirst(section);
    }

    /**
     * Example: children with max y 30, 20, 10 and a block at 25 give 30, 25, 20, 10. A block at 20
     * lands after the existing 20, and a block below every child goes at the end.
     */
    protected void insertSorted(Block<?> block) {
        ListIterator<Block<?>> listIterator = children.listIterator();

        // Insert before the first child with a smaller max y
        while (listIterator.hasNext()) {
            Block<?> s = listIterator.next();

            if (block.getMaxY() > s.getMaxY()) {
                // previous() steps back so add inserts before the smaller child instead of after
                // it.
                listIterator.previous();
                break;
            }
        }

        listIterator.add(block);
        bounds.unionWith(block.getBox());
        measure.unionWith(block.getBounds());
    }

    public Block<?> add(Block<?> block) {
        if (block instanceof ShapeChain) {
            // Mirrors the chain case of subtract with the roles swapped: the given chain runs
            // unionWith against this one.
            return ((ShapeChain) block).unionWith(this);
        }

        ListIterator<Block<?>> listIterator = children.listIterator();
        boolean overlap = false;
        while (listIterator.hasNext()) {
            Block<?> s = listIterator.next();
            if (ColumnLayout.isSameColumn(s, block)) {
                // Unlike subtract, the block is the receiver here: block.subtract(child).
                Block<?> s2 = block.subtract(s);
                if (s2 != null) {
                    listIterator.remove();
                    bounds.unionWith(s2.getBox());
                    measure.unionWith(s2.getBounds());
                } else {
                    overlap = true;
                    continue;
                }

                Block<?> s3;

                while (listIterator.hasNext()) {

                    s3 = s2.difference(listIterator.next());

                    if (s3 != null) {
                        listIterator.remove();
                        s2 = s3;
                    } else {
                        listIterator.previous();
                        break;
                    }

                }

                while (listIterator.hasPrevious()) {
                    s3 = listIterator.previous().difference(s2);
                    if (s3 != null) {
                        listIterator.remove();
                        s2 = s3;
                    } else {
                        listIterator.next();
                        break;
                    }
                }
                listIterator.add(s2);
                return simplify();
            }
        }

        if (overlap) {
            return null;
        }
        insertSorted(block);
        return this;
    }

    @Override
    public Bounds getBox() {
        return bounds;
    }

    @Override
    public double getMinX() {
        return measure.getLeft();
    }

    /**
     * The min and max getters read the left, top, right and bottom values of measure.
     */
    @Override
    public double getMinY() {
        return measure.getTop();
    }

    @Override
    public double getMaxX() {
        return measure.getRight();
    }

    @Override
    public double getMaxY() {
        return measure.getBottom();
    }

    @Override
    public double getMinZ() {
        // Both z values of a chain are 0.
        return 0;
    }

    @Override
    public double getMaxZ() {
        return 0;
    }
}
