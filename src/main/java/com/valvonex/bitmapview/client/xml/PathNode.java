package com.valvonex.bitmapview.client.xml;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;

/**
 * A Path element: all subpaths of its "d" attribute in one shape.
 */
public final class PathNode
{
    /**
     * Key into VectorResult.styles.
     */
    public String type;

    /**
     * Key into VectorResult.colors; 0 when the path has none.
     */
    public int color;
    public GeneralPath shape = new GeneralPath();
    public Rectangle2D bounds;

    public PathNode(Attributes attrs) throws IOException
    {
        type = attrs.getValue("type");
        color = XmlNode.parseIntAttr(attrs, "color");

        PathParser parser = new PathParser(new StringReader(attrs.getValue("d")));
        Shape subpath;
        while ((subpath = parser.nextShape()) != null)
            shape.append(subpath, false);

        bounds = shape.getBounds2D();
    }
}
