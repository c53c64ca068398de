/*
 * Axis-aligned rectangle stored as two mutable corner points rather than origin plus size. Width,
 * height, emptiness and outcodes are all derived from min and max. The Rectangle2D hooks (setRect,
 * createIntersection, createUnion, outcode) are written in those terms, so inherited Rectangle2D
 * methods operate on the same corners.
 */
package com.valvonex.libndy;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Rectangle with double precision min and max corner points.
 */

public final class DoubleRect extends Rectangle2D
{
	public Point2D.Double min = new Point2D.Double();
	public Point2D.Double max = new Point2D.Double();

	public Rectangle2D createIntersection(Rectangle2D r)
	{
		DoubleRect d = new DoubleRect();
		d.min.x = Math.max(min.x, r.getMinX());
		d.min.y = Math.max(min.y, r.getMinY());
		d.max.x = Math.min(max.x, r.getMaxX());
		d.max.y = Math.min(max.y, r.getMaxY());

		// A disjoint result collapses to the zero rectangle; e.g. (0,0)-(2,2) against (3,0)-(5,2)
		// gives min.x 3 > max.x 2, so the result becomes (0,0,0,0).
		if (d.min.x > d.max.x || d.min.y > d.max.y)
			d.setRect(0, 0, 0, 0);
		return d;
	}

	public Rectangle2D createUnion(Rectangle2D r)
	{
		DoubleRect d = new DoubleRect();
		d.min.x = Math.min(min.x, r.getMinX());
		d.min.y = Math.min(min.y, r.getMinY());
		d.max.x = Math.max(max.x, r.getMaxX());
		d.max.y = Math.max(max.y, r.getMaxY());
		return d;
	}

	private boolean overlapsX(DoubleRect r)
	{
		// Comparisons are strict, so rectangles that only share an edge do not overlap.
		return min.x < r.max.x && max.x > r.min.x;
	}

	private boolean overlapsY(DoubleRect r)
	{
		return min.y < r.max.y && max.y > r.min.y;
	}

	public boolean overlaps(DoubleRect r)
	{
		return overlapsX(r) && overlapsY(r);
	}

	/**
	 * Only grows the bounds; a default rectangle starts at (0,0)-(0,0), so the origin stays inside
	 * whatever points are added.
	 */
	public void addPoint(Point2D p)
	{
		double px = p.getX();
		double py = p.getY();

		if (px > max.x)
			max.x = px;
		if (px < min.x)
			min.x = px;

		if (py > max.y)
			max.y = py;
		if (py < min.y)
			min.y = py;
	}

	private DoubleRect divideBy(Point2D p)
	{
		double x = p.getX();
		double y = p.getY();

		return new DoubleRect(getMinX() / x, getMinY() / y, getWidth() / x, getHeight() / y);
	}

	public double getHeight()
	{
		return max.y - min.y;
	}

	public double getArea()
	{
		return getHeight() * getWidth();
	}

	public double getWidth()
	{
		return max.x - min.x;
	}

	public double getX()
	{
		return min.x;
	}

	public double getY()
	{
		return min.y;
	}

	/**
	 * @see java.awt.geom.Rectangle2D#setRect(double, double, double, double)
	 */
	public void setRect(double x, double y, double w, double h)
	{
		// Converts size to a far corner: setRect(1,2,3,4) gives min (1,2) and max (4,6).
		min.x = x;
		min.y = y;
		max.x = x + w;
		max.y = y + h;
	}

	public boolean isEmpty()
	{
		// Zero or negative extent on either axis counts as empty.
		return (min.x >= max.x) || (min.y >= max.y);
	}

	/**
	 * Points exactly on an edge get no bit; top means a y smaller than min.y, in Java2D's
	 * downward-growing y axis.
	 */
	public int outcode(double x, double y)
	{
		// Compute the outcode
		int out = 0;
		if (x < min.x)
		{
			out |= OUT_LEFT;
		}
		else if (x > max.x)
		{
			out |= OUT_RIGHT;
		}
		if (y < min.y)
		{
			out |= OUT_TOP;
		}
		else if (y > max.y)
		{
			out |= OUT_BOTTOM;
		}
		return out;
	}

	public DoubleRect()
	{
		super();
	}

	public DoubleRect(DoubleRect source)
	{
		this(source.min.x, source.min.y, source.max.x, source.max.y);
	}

	/**
	 * The last two arguments are corner coordinates, not a width and height as in setRect.
	 */
	public DoubleRect(double x, double y, double maxX, double maxY)
	{
		min.x = x;
		min.y = y;
		max.x = maxX;
		max.y = maxY;
	}

	/**
	 * Keeps the given point objects themselves, so later changes to them move this rectangle.
	 */
	public DoubleRect(Point2D.Double min, Point2D.Double max)
	{
		this.min = min;
		this.max = max;
	}

	public void translateX(double dx)
	{
		min.x += dx;
		max.x += dx;
	}

	public void translateY(double dy)
	{
		min.y += dy;
		max.y += dy;
	}

	public void normalize()
	{
		if (min.x > max.x)
		{
			double temp = min.x;
			min.x = max.x;
			max.x = temp;
		}

		if (min.y > max.y)
		{
			double temp = min.y;
			min.y = max.y;
			max.y = temp;
		}
	}

	public String toString()
	{
		return "(" + min.x + "," + min.y + "," + max.x + "," + max.y + ")";
	}

	/**
	 * Null-safe comparison: two nulls are equal, and otherwise Rectangle2D.equals compares
	 * position and size.
	 */
	public static boolean rectEquals(DoubleRect a, DoubleRect b)
	{
		if (b != null)
			return b.equals(a);
		if (a == null)
			return true;
		return false;
	}

	public static DoubleRect copyRect(DoubleRect a)
	{
		if (a != null)
			return new DoubleRect(a);
		return null;
	}
}
