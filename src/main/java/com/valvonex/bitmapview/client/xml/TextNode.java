package com.valvonex.bitmapview.client.xml;

import org.xml.sax.Attributes;

/**
 * A text element. Its children are the TspanNodes, which take position and size from it.
 */
public final class TextNode extends XmlNode
{
    /**
     * Key into VectorResult.styles.
     */
    public String type;
    public double x;
    public double y;
    public double size;

    /**
     * Key into VectorResult.colors; 0 when the text has none.
     */
    public int color;

    public TextNode(Attributes attrs)
    {
        type = attrs.getValue("type");
        x = parseDoubleAttr(attrs, "x");
        y = parseDoubleAttr(attrs, "y");
        size = parseDoubleAttr(attrs, "size");
        color = parseIntAttr(attrs, "color");
    }
}
