/*
 * Stores an axis-aligned rectangle as two corner points, with inclusive containment and moves that
 * keep its size.
 */
package com.valvonex.libndy;

import java.awt.Point;
import java.awt.Rectangle;

public final class Rect
{
    public Point topLeft;
    public Point bottomRight;

/**
 * The given points are stored as they are, not copied, so later changes to them change this
 * rectangle.
 */
public Rect (Point origin, Point endpoint)
{
    topLeft = origin;
    bottomRight = endpoint;
}

public Rect (Rectangle r)
{
    topLeft = new Point (r.getLocation ());
    // Width and height become the far corner; (10,20) with size 5x3 gives corners (10,20) and
    // (15,23).
    bottomRight = new Point (r.x + r.width, r.y + r.height);
}

private Rect (Rect other)
{
    topLeft = new Point (other.topLeft);
    bottomRight = new Point (other.bottomRight);
}

    public final int getWidth ()
{
    return bottomRight.x - topLeft.x;
}

    public final int getHeight ()
{
    return bottomRight.y - topLeft.y;
}

public Rect ()
{
    topLeft = new Point ();
    bottomRight = new Point ();
}

/**
 * The coordinates are swapped per axis, so that topLeft holds the minima; widths from getWidth are
 * negative until this is done.
 */
public final void normalize ()
{
    int temp;
    if (topLeft.x > bottomRight.x)
    {
        temp = topLeft.x;
        topLeft.x = bottomRight.x;
        bottomRight.x = temp;
    }
    if (topLeft.y > bottomRight.y)
    {
        temp = topLeft.y;
        topLeft.y = bottomRight.y;
        bottomRight.y = temp;
    }
}

private Point getTopLeft ()
{
    return topLeft;
}

public final  boolean contains (Point p)
{
    // Both edges count as inside, so a point on bottomRight is contained.
    return topLeft.x <= p.x &&
             p.x <= bottomRight.x &&
           topLeft.y <= p.y &&
             p.y <= bottomRight.y;
}

private void moveTopLeft (Point dest)
{
    // The far corner must be computed before topLeft moves, because getWidth and getHeight read
    // topLeft; moving (0,0)-(4,3) to (10,10) gives (10,10)-(14,13).
    bottomRight.x = dest.x + getWidth ();
    bottomRight.y = dest.y + getHeight ();
    topLeft.x = dest.x;
    topLeft.y = dest.y;
}

    public final  void setLocation (int x, int y)
{
    moveTopLeft (new Point (x, y));
}

private boolean sameAs (Rect other)
{
    return topLeft.x == other.topLeft.x &&
           topLeft.y == other.topLeft.y &&
           bottomRight.x == other.bottomRight.x &&
           bottomRight.y == other.bottomRight.y;
}

    public final String toString ()
{
    return "" + topLeft.x + ";" +
                topLeft.y + ";" +
                bottomRight.x + ";" +
                bottomRight.y;
}

}
