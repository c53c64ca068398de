package com.valvonex.bitmapview.client.xml;

import java.awt.Color;

import org.xml.sax.Attributes;

/**
 * How elements of one type are drawn (from Style) and what that type is called (from Name). The
 * two elements may come in either order.
 */
public final class StyleNode
{
    /**
     * Line and fill colours; null means none.
     */
    public Color stroke;
    public Color fill;
    public double width;
    public String font;
    public double size;
    public String name;

    void applyStyle(Attributes attrs)
    {
        stroke = XmlNode.parseColorAttr(attrs, "stroke");
        fill = XmlNode.parseColorAttr(attrs, "fill");
        width = XmlNode.parseDoubleAttr(attrs, "width");
        font = attrs.getValue("font");
        size = XmlNode.parseDoubleAttr(attrs, "size");
    }

    void applyName(Attributes attrs)
    {
        name = attrs.getValue("name");
    }
}
