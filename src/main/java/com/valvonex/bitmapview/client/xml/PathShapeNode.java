package com.valvonex.bitmapview.client.xml;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * One subpath of a Nicks element. The node itself is the bridge, the piece of rule it marks; the
 * node from getNode() is the nick marker, a circle through the bridge's two ends. A marker node
 * has marker set.
 */
public final class PathShapeNode
{
    public Shape shape;
    public boolean marker;

    private PathShapeNode nickNode;

    public PathShapeNode(Shape shape, PathParser parser)
    {
        this.shape = shape;

        Point2D.Double start = parser.getStartPoint();
        Point2D.Double end = parser.getEndPoint();
        double radius = start.distance(end) / 2;
        nickNode = new PathShapeNode(new Ellipse2D.Double((start.x + end.x) / 2 - radius,
            (start.y + end.y) / 2 - radius, 2 * radius, 2 * radius));
    }

    private PathShapeNode(Shape markerShape)
    {
        shape = markerShape;
        marker = true;
    }

    public PathShapeNode getNode()
    {
        return nickNode;
    }
}
