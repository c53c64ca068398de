package com.valvonex.bitmapview.client.xml;

import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * A run of text inside a TextNode. The text itself arrives as String children. Its width comes
 * from the "width" attribute, so the bounds are known when the element starts.
 */
public final class TspanNode extends XmlNode
{
    /**
     * The span's box: left edge x, the text size high, ending on the baseline y.
     */
    public Rectangle2D bounds;
    public double width;

    /**
     * Set for spans in a TextGroup: x + offset is the span's left edge mirrored across the group.
     */
    public double offset;

    public TspanNode(Attributes attrs, TextNode text)
    {
        double x = attrs.getValue("x") == null ? text.x : parseDoubleAttr(attrs, "x");
        double y = attrs.getValue("y") == null ? text.y : parseDoubleAttr(attrs, "y");
        width = parseDoubleAttr(attrs, "width");
        bounds = new Rectangle2D.Double(x, y - text.size, width, text.size);
    }
}
