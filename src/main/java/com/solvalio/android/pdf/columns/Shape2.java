/*
 * Serves as an abstract base for shapes and adds geometry helpers built on getBox, getBounds and
 * an optional transform. Subclasses supply path building, text collection and index lookup. The
 * matrix hooks return null by default, so hitTest and intersects work on the untransformed box
 * unless a subclass overrides them. A static block picks the platform line separator once for all
 * shapes.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.Vector;
import java.util.regex.Pattern;

public abstract class Shape2 implements Options
{
	/**
	 * CompoundShape.writeTo reads this field.
	 */
	static String lineSeparator;
	
	
	static
	{
		String temp;
		// Falls back to "\n" whether the lookup throws or returns null.
		try {
			temp = System.getProperty("line.separator");
		} catch (Exception e) {
			temp = "\n";
		}
		if (temp != null)
		{
			lineSeparator = temp;
		}
		else
		{
			lineSeparator = "\n";
		}
}

	/**
	 * Index is a non-static inner class, so each instance belongs to a Shape2. isBefore and
	 * equalsIndex both return false for a null argument.
	 */
	public class Index
	{
		int value;

		public Index copy()
		{
			return new Index(value);
		}

		public boolean isBefore(Index i2)
		{
			if (i2 == null) return false;
			return value < i2.value;
		}

		public Index(int v)
		{
			value = v;
		}

		public boolean equalsIndex(Index i2)
		{
			return i2 != null && i2.value == value;
		}
		
		@Override
		public String toString()
		{
			return new String("" + value);
		}
	}
	
	@Override
	public abstract Index indexAt(double x, double y);

	@Override
	public double getWidth()
	{
		// Width and height come from getBox, while getBoundsHeight and getStrokeWidth come from
		// getBounds.
		return getBox().getWidth();
	}
	
	@Override
	public double getBoundsHeight()
	{
		return getBounds().getHeight();
	}

	@Override
	public double getHeight()
	{
		return getBox().getHeight();
	}

	/**
	 * Returns the squared length of the offset from the given point to the box.
	 */
	@Override
	public double distanceSquared(double x, double y)
	{
		PointF p = getOffsetTo(x, y);
		// An offset of (3, -4) gives 25.
		return p.x * p.x + p.y * p.y;
	}
	
	@Override
	public double getStrokeWidth()
	{
		return getBounds().getWidth();
	}
	
	/**
	 * Returns the offset between the given point and the nearest edge or corner
	 * of the box; zero when the point lies inside the box.
	 */
	@Override
	public PointF getOffsetTo(double x, double y)
	{
		Bounds bounds = getBox();
		// The x component is the point minus the edge, and the y component is the edge minus the
		// point. With box left 0, right 10, top 0 and bottom 20, the point (15, 30) gives (5,
		// -10).
		if (x >= bounds.getLeft() && x <= bounds.getRight())
		{
			if (y > bounds.getBottom())
			{
				return new PointF(0, (float)(bounds.getBottom() -y));
			}
			else if (y < bounds.getTop())
			{
				return new PointF(0, (float)(bounds.getTop() - y));
			}
			else return new PointF(0, 0);
		}
		else if (y >= bounds.getTop() && y <= bounds.getBottom())
		{
			
			if (x < bounds.getLeft())
			{
				return new PointF((float)(x - bounds.getLeft()), 0);
			}
			else if (x > bounds.getRight())
			{
				return new PointF((float)(x - bounds.getRight()), 0);
			}
			else return new PointF(0, 0);
		}
		else
		{
			if (x < bounds.getLeft())
			{
				if (y > bounds.getBottom())
				{
					return new PointF((float)(x - bounds.getLeft()), (float)(bounds.getBottom() - y));
				}
				else
				{
					return new PointF((float)(x - bounds.getLeft()), (float)(bounds.getTop() - y));
				}
			}
			else
			{
				if (y > bounds.getBottom())
				{
					return new PointF((float)(x - bounds.getRight()), (float)(bounds.getBottom() - y));
				}
				else
				{
					return new PointF((float)(x - bounds.getRight()), (float)(bounds.getTop() - y));
				}
			}
		}
	}
	
	@Override
	public boolean hitTest(double x, double y)
	{
		float xy[] = new float[2];
		xy[0] = (float)x;
		xy[1] = (float)y;
		// The point is mapped through the matrix, when there is one, before containment is tested
		// against the box.
		Matrix matrix = getMatrix();
		if (matrix != null)
			matrix.mapPoints(xy);
		return getBox().containsCoords(xy);
	}
	
	@Override
	public boolean containsPoint(double x, double y)
	{
		return hitTest(x, y);
	}

	@Override
	public boolean intersects(Bounds b2)
	{
		Bounds bounds = getBox();
		Matrix matrix = getMatrix();
		Matrix inverse = getInverseMatrix();

		// Both matrices are required. It tests each x,y corner pair of b2, mapped into this
		// shape's space, against the box, and then each box corner, mapped back, against b2.
		if (matrix != null && inverse != null)
		{
			float b2Outer[] = b2.getCorners();
			
			matrix.mapPoints(b2Outer);
			for (int i = 0; i < b2Outer.length - 1; i += 2)
			{
				if (bounds.containsPoint(b2Outer[i], b2Outer[i + 1]))
				{
					return true;
				}
			}
			
			float b1Outer[] = bounds.getCorners();
			inverse.mapPoints(b1Outer);
			for (int i = 0; i < b1Outer.length - 1; i += 2)
			{
				if (b2.containsPoint(b1Outer[i], b1Outer[i + 1]))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			// With no transform, the test is delegated to b2.intersects on the plain box.
			return b2.intersects(getBox());
		}
	}
	@Override
	public abstract void addToPath(Path path, Index start, Index end);
	@Override
	public abstract void appendTo(StringBuffer path);
	@Override
	public abstract void appendRange(StringBuffer path, Index start,
			Index end);
	protected abstract void collectText(Vector<TextPosition> list, Matrix matrix);
	@Override
	public abstract void collectPoints(Vector<PointF[]> points, Index start,
			Index end);
	@Override
	public abstract PointF pointOf(Index i);
	@Override
	public abstract boolean isClosed();
	protected abstract void searchText(Vector<TextPosition> hilites, Pattern regex);
	protected abstract void searchContext(Vector<TextPositionWithContext> hilites, Pattern regex, int documentIndex);
	@Override
	public abstract Bounds getBounds();
	@Override
	public abstract Bounds getBox();
	
	@Override
	public Matrix getMatrix()
	{
		return null;
	}


	@Override
	public Matrix getInverseMatrix()
	{
		return null;
	}
	
	@Override
	public boolean isNonNegative()
	{
		// A zero width or height still counts as non-negative.
		return getWidth() >= 0 && getHeight() >= 0;
	}
	
	@Override
	public String toString()
	{
		StringBuffer path = new StringBuffer();
		// Passes null for both ends of the range, and the subclass decides what that covers.
		appendRange(path, null, null);
		return path.toString();
	}
	
	/**
	 * By default this writes nothing, and subclasses override it to produce output.
	 */
	@Override
	public void writeTo(Appendable appendable)
	{		
	}
	
	@Override
	public void writeTo(Appendable appendable, Options style)
	{
	}
}
