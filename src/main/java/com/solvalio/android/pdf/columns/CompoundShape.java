/*
 * Keeps an ordered list of blocks plus two running unions, one of their boxes and one of their
 * bounds. A single block comes in through absorb or unionWith. If it lies on the same line as a
 * part and the two merge, the parts next to it are folded in with intersectWith in both
 * directions. If no part shares its line, it is placed by left edge instead. A compound argument
 * goes to combineWith, which walks both part lists together. removeShape, intersectWith and
 * intersectParts fold parts from one end, and simplify hands back the lone part when only one is
 * left.
 */
package com.solvalio.android.pdf.columns;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CompoundShape extends CompositeSegment implements Block<CompoundShape>
{
	/**
	 * Parts are stored left to right by insertSorted. The two-argument constructor flattens a
	 * compound argument by one level, copying its parts instead of nesting it.
	 */
	protected List<Block<?>> parts;
	/**
	 * A running union of every added part's getBox. It is only ever grown with unionWith and is
	 * not recomputed when parts are removed.
	 */
	protected Bounds outline;
	/**
	 * A running union of every added part's getBounds, kept the same way as outline.
	 */
	protected Bounds bounds;
	
	/**
	 * Rejects a null argument with IllegalArgumentException. The unions start from clones of
	 * shape1's box and bounds and are then grown by shape2's.
	 */
	public CompoundShape(Block<?> shape1, Block<?> shape2)
	{
		parts = new LinkedList<Block<?>>();
		if (shape1 == null || shape2 == null)
		{
			throw new IllegalArgumentException();
		}
		if (shape1 instanceof CompoundShape)
		{
			parts.addAll(((CompoundShape)shape1).parts);
		}
		else
		{
			parts.add(shape1);
		}
		
		if (shape2 instanceof CompoundShape)
		{
			parts.addAll(((CompoundShape)shape2).parts);
		}
		else
		{
			parts.add(shape2);
		}
		outline = shape1.getBox().clone();
		bounds = shape1.getBounds().clone();
		outline.unionWith(shape2.getBox());
		bounds.unionWith(shape2.getBounds());
	}

	@Override
	public int distanceFromLast(Block<?> other)
	{
		// Gives the vertical gap, counted in whole multiples of this shape's height, and 0 when
		// the shapes overlap or touch. For example, getBottom 130, other top 100 and height 12
		// give 30/12 = 2.5, which truncates to 2.
		double d = getBottom() - other.getTop();
		if (d <= 0)
			return 0;
		else
			return (int)(d/getHeight());
	}

	@Override
	public CompoundShape joinWith(CompoundShape pageBounds, Bounds box)
	{
		return null;
	}

	@Override
	public Bounds getBox()
	{
		return outline;
	}

	@Override
	public double getLeft()
	{
		return bounds.getLeft();
	}

	@Override
	public double getRight()
	{
		return bounds.getRight();
	}

	@Override
	public double getBottom()
	{
		return bounds.getTop();
	}

	/**
	 * combineWith uses this constructor to wrap a run of parts, and it does not flatten them. The
	 * first element seeds both unions, so an empty list leaves outline and bounds null.
	 */
	CompoundShape(List<Block<?>> following)
	{
		parts = new LinkedList<Block<?>>();
		for (Block<?> shape: following)
		{
			parts.add(shape);
			if (outline == null)
			{
				outline = shape.getBox().clone();
				bounds = shape.getBounds().clone();
			}
			else
			{
				outline.unionWith(shape.getBox());
				bounds.unionWith(shape.getBounds());
			}
		}
	}

	@Override
	public CompoundShape chainWith(CompoundShape factor, Bounds box)
	{
		return null;
	}

	@Override
	public Block<?> intersectIndex(Builder appendable)
	{
		return absorb(appendable);
	}

	/**
	 * Hands a compound argument to combineWith with this shape as its argument. Otherwise it finds
	 * the first same-line part whose union with b is non-null, removes that part, and folds later
	 * parts forward and earlier parts backward. The result goes into the vacated slot. It returns
	 * null when same-line parts exist but none merge, and inserts b by left edge when no part
	 * shares its line.
	 */
	public Block<?> absorb(Block<?> b)
	{
		boolean overlap = false;
		if (b instanceof CompoundShape)
		{
			CompoundShape shape = (CompoundShape)b;
			return shape.combineWith(this);
		}
		ListIterator<Block<?>> it = parts.listIterator();
		while (it.hasNext())
		{
			Block<?> item = it.next();
			if (ColumnLayout.isSameLine(item, b))
			{
				overlap = true;
				Block<?> merge = b.unionWith(item);
				if (merge != null)
				{
					it.remove();
					b = merge;
					outline.unionWith(b.getBox());
					bounds.unionWith(b.getBounds());
					while (it.hasNext())
					{
						// b stays on the left in the forward sweep and on the right in the
						// backward sweep, so each fold keeps the left-to-right order of its
						// operands.
						Block<?> next = b.intersectWith(it.next());
						if (next != null)
						{
							it.remove();
							b = next;
						}
						else
						{
							// Steps back over the part that would not fold, so the backward sweep
							// starts at the part just before the merged block's slot.
							it.previous();
							break;
						}
					}
					while (it.hasPrevious())
					{
						Block<?> prev = it.previous().intersectWith(b);
						if (prev != null)
						{
							it.remove();
							b = prev;
						}
						else
						{
							// Moves forward past the part that would not fold, so add places b
							// right after it.
							it.next();
							break;
						}
					}
					it.add(b);
					return simplify();
				}
			}
		}
		if (!overlap)
		{
			insertSorted(b);
			return this;
		}
		return null;
	}
	
	/**
	 * Appends at the end without any ordering and grows both unions.
	 */
	public void append2(Block<?> shape)
	{
		parts.add(shape);
		outline.unionWith(shape.getBox());
		bounds.unionWith(shape.getBounds());
	}

	/**
	 * Inserts before the first part with a larger left edge, so a tie goes after the existing
	 * parts. Lefts 10 and 50 with 30 inserted give 10, 30, 50.
	 */
	protected void insertSorted(Block<?> shape)
	{
		ListIterator<Block<?>> it = parts.listIterator();
		while (it.hasNext())
		{
			Block<?> item = it.next();
			if (shape.getLeft() < item.getLeft())
			{
				it.previous();
				break;
			}
		}
		it.add(shape);
		outline.unionWith(shape.getBox());
		bounds.unionWith(shape.getBounds());
	}

	/**
	 * A compound argument makes its own intersectParts run against this shape. Otherwise b is
	 * folded with the first part, and a null result returns null with nothing changed. Each
	 * successful fold removes a part, and the result goes in at the front. parts must be
	 * non-empty, or it.next throws.
	 */
	public Block<?> removeShape(Block<?> b)
	{
		if (b instanceof CompoundShape)
		{
			CompoundShape shape = (CompoundShape)b;
			return shape.intersectParts(this);
		}
		ListIterator<Block<?>> it = parts.listIterator();
		Block<?> next = b.intersectWith(it.next());
		if (next == null)
		{
			return null;
		}
		it.remove();
		while (it.hasNext())
		{
			Block<?> temp = next.intersectWith(it.next());
			if (temp != null)
			{
				it.remove();
				next = temp;
			}
			else
			{
				it.previous();
				break;
			}
		}
		it.add(next);
		outline.unionWith(next.getBox());
		bounds.unionWith(next.getBounds());
		return simplify();
	}

	@Override
	public Bounds getBounds()
	{
		return bounds;
	}
	
	@Override
	public Block<?> dispatch(TextLine b)
	{
		return absorb(b);
	}

	// Walks both part lists side by side and merges parts on the same line;
	// returns null when no pair of parts could be merged.
	private Block<?> combineWith(CompoundShape shape)
	{
		boolean overlap = false;
		// This local list shadows the field, so this and shape are left untouched when null is
		// returned. b1 and b2 collect the unmatched parts still pending from this and from shape.
		LinkedList<Block<?>> parts = new LinkedList<Block<?>>();
		List<Block<?>> b1 = new LinkedList<Block<?>>();
		List<Block<?>> b2 = new LinkedList<Block<?>>();
		ListIterator<Block<?>> it1 = this.parts.listIterator();
		ListIterator<Block<?>> it2 = shape.parts.listIterator();
		assert(it1.hasNext() && it2.hasNext());
		Block<?> a1 = it1.next(), a2 = it2.next();
		while (a1 != null && a2 != null)
		{
			// Same-line parts that cannot merge park the one that ends further left. Parts on
			// different lines park the one that starts further left.
			if (ColumnLayout.isSameLine(a1, a2))
			{
				Block<?> f = a1.unionWith(a2);
				if (f == null)
				{
					if (a1.getRight() < a2.getRight())
					{
						b1.add(a1);
						a1 = null;
					}
					else
					{
						b2.add(a2);
						a2 = null;
					}
				}
				else
				{
					if (!b2.isEmpty() && !b1.isEmpty())
					{
						// When both sides have pending runs, each run is wrapped as a
						// CompoundShape if it holds more than one part, and the two are paired in
						// a ShapeChain.
						Block<?> b = b2.size() > 1? new CompoundShape(b2) : b2.get(0);
						b2.clear();
						Block<?> a = b1.size() > 1? new CompoundShape(b1) : b1.get(0);
						b1.clear();
						parts.add(new ShapeChain(a, b));
					}
					else if (!b2.isEmpty())
					{
						parts.addAll(b2);
						b2.clear();
					}
					else if (!b1.isEmpty())
					{
						parts.addAll(b1);
						b1.clear();
					}
					// Both current parts are consumed by the merge, so each side advances.
					a1 = a2 = null;
					parts.add(f);
					overlap = true;
				}
			}
			else
			{
				if (a1.getLeft() < a2.getLeft())
				{
					b1.add(a1);
					a1 = null;
				}
				else
				{
					b2.add(a2);
					a2 = null;
				}
				if (!b2.isEmpty() && !b1.isEmpty())
				{
					Block<?> b = b2.size() > 1? new CompoundShape(b2) : b2.get(0);
					b2.clear();
					Block<?> a = b1.size() > 1? new CompoundShape(b1) : b1.get(0);
					b1.clear();
					parts.add(new ShapeChain(a, b));
				}
				else if (!b2.isEmpty())
				{
					parts.addAll(b2);
					b2.clear();
				}
				else if (!b1.isEmpty())
				{
					parts.addAll(b1);
					b1.clear();
				}
			}
			if (a1 == null && it1.hasNext())
				a1 = it1.next();
			if (a2 == null && it2.hasNext())
				a2 = it2.next();
		}
		assert(a1 != null || !it1.hasNext());
		assert(a2 != null || !it2.hasNext());
		// The loop stops once one side runs out, leaving at most one current part.
		assert(a1 == null || a2 == null);
		if (!overlap) return null;
		if (a1 != null)
			b1.add(a1);
		else if (a2 != null)
			b2.add(a2);
		if (!b2.isEmpty() && !b1.isEmpty())
		{
			Block<?> b = b2.size() > 1? new CompoundShape(b2) : b2.get(0);
			b2.clear();
			Block<?> a = b1.size() > 1? new CompoundShape(b1) : b1.get(0);
			b1.clear();
			parts.add(new ShapeChain(a, b));
		}
		else if (!b2.isEmpty())
		{
			parts.addAll(b2);
			b2.clear();
		}
		else if (!b1.isEmpty())
		{
			parts.addAll(b1);
			b1.clear();
		}
		// The exhausted side adds nothing here, so only the other side's remaining parts are
		// appended, in order.
		while (it1.hasNext())
			parts.add(it1.next());
		while (it2.hasNext())
			parts.add(it2.next());
		if (parts.size() == 1)
			return parts.get(0);
		return new CompoundShape(parts);
	}

	@Override
	public Block<?> subtractIndex(Builder appendable)
	{
		return removeShape(appendable);
	}

	@Override
	public Block<?> subtractPoint(TextLine b)
	{
		return removeShape(b);
	}

	/**
	 * Folds this shape's last part with shape's first part and removes both when that succeeds. It
	 * continues backward through this shape's parts and then forward through shape's parts. The
	 * result and the rest of shape's parts are then added at that position. The folded parts are
	 * also removed from shape's own list.
	 */
	private Block<?> intersectParts(CompoundShape shape)
	{
		Block<?> next;
		ListIterator<Block<?>> it1 = parts.listIterator(parts.size());
		ListIterator<Block<?>> it2 = shape.parts.listIterator();
		next = it2.next();
		next = it1.previous().intersectWith(next);
		if (next == null)
		{
			return null;
		}
		it2.remove();
		it1.remove();
		while (it1.hasPrevious())
		{
			Block<?> temp = it1.previous().intersectWith(next);
			if (temp != null)
			{
				it1.remove();
				next = temp;
			}
			else
			{
				it1.next();
				break;
			}
		}
		while (it2.hasNext())
		{
			Block<?> temp = next.intersectWith(it2.next());
			if (temp != null)
			{
				it2.remove();
				next = temp;
			}
			else
			{
				it2.previous();
				break;
			}
		}
		while (true)
		{
			it1.add(next);
			outline.unionWith(next.getBox());
			bounds.unionWith(next.getBounds());
			if (!it2.hasNext())
				break;
			next = it2.next();
		}
		return simplify();
	}

	@Override
	public Block<?> intersectShape(Filter b)
	{
		return removeShape(b);
	}

	/**
	 * Folds the last part with block and then works backward. For parts A, B, C: if C with block
	 * gives D and B with D gives null, the list becomes A, B, D.
	 */
	@Override
	public Block<?> intersectWith(Block<?> block)
	{
		Block<?> next;
		if (block instanceof CompoundShape)
		{
			CompoundShape shape = (CompoundShape)block;
			return intersectParts(shape);
		}
		ListIterator<Block<?>> it = parts.listIterator(parts.size());
		next = it.previous();
		next = next.intersectWith(block);
		if (next == null)
		{
			return null;
		}
		it.remove();
		while (it.hasPrevious())
		{
			Block<?> temp = it.previous().intersectWith(next);
			if (temp != null)
			{
				it.remove();
				next = temp;
			}
			else
			{
				it.next();
				break;
			}
		}
		it.add(next);
		outline.unionWith(next.getBox());
		bounds.unionWith(next.getBounds());
		return simplify();
	}

	/**
	 * Works like absorb, but the operands are swapped. Each part is the receiver of unionWith
	 * here, and this shape is the receiver of combineWith.
	 */
	@Override
	public Block<?> unionWith(Block<?> block)
	{
		boolean overlap = false;
		if (block instanceof CompoundShape)
		{
			CompoundShape shape = (CompoundShape)block;
			return combineWith(shape);
		}
		ListIterator<Block<?>> it = parts.listIterator();
		while (it.hasNext())
		{
			Block<?> item = it.next();
			if (ColumnLayout.isSameLine(item, block))
			{
				overlap = true;
				Block<?> merge = item.unionWith(block);
				if (merge != null)
				{
					it.remove();
					block = merge;
					outline.unionWith(block.getBox());
					bounds.unionWith(block.getBounds());
					while (it.hasNext())
					{
						Block<?> next = block.intersectWith(it.next());
						if (next != null)
						{
							it.remove();
							block = next;
						}
						else
						{
							it.previous();
							break;
						}
					}
					while (it.hasPrevious())
					{
						Block<?> prev = it.previous().intersectWith(block);
						if (prev != null)
						{
							it.remove();
							block = prev;
						}
						else
						{
							it.next();
							break;
						}
					}
					it.add(block);
					return simplify();
				}
			}
		}
		if (!overlap)
		{
			insertSorted(block);
			return this;
		}
		return null;
	}


	@Override
	public List<? extends Options> getChildren()
	{
		// Returns the live part list, so changes to it reach this shape directly.
		return parts;
	}

	@Override
	public int minDistance(Block<?> other)
	{
		// Mirrors distanceFromLast, using other's bottom minus this shape's top.
		double d = other.getBottom() - getTop();
		if (d <= 0)
			return 0;
		else
			return (int)(d/getHeight());
	}

	@Override
	protected boolean isHorizontal()
	{
		return true;
	}
	
	@Override
	public double getTop()
	{
		return bounds.getBottom();
	}
	
	@Override
	public double getDepth()
	{
		return 0;
	}
	
	@Override
	public double getCurvature()
	{
		return 0;
	}

	@Override
	public Block<?> subtractShape(Filter b)
	{
		return absorb(b);
	}

	@Override
	public void writeTo(Appendable appendable, Options style)
	{
		try 
		{
			// Writes two line separators only for a closed style, and ignores an IOException.
			if (style.isClosed())
			{
				appendable.append(Shape2.lineSeparator + Shape2.lineSeparator);
			}
		} catch (IOException e) 
		{
		}
	}
	
	/**
	 * Called after each structural change, so a single remaining part replaces the wrapper in the
	 * caller's result.
	 */
	private Block<?> simplify()
	{
		if (parts.size() == 1)
		{
			return parts.get(0);
		}
		return this;
	}
}
