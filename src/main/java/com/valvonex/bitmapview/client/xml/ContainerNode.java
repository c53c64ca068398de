/*
 * Provides a base tree node with a parent link and an ordered child list, plus attribute readers
 * that return 0 when the attribute is absent.
 */
package com.valvonex.bitmapview.client.xml;

import java.util.Vector;

import org.xml.sax.Attributes;

public abstract class ContainerNode
{
    ContainerNode parent;
    public Vector children = new Vector();

    /**
     * Appends every item as a separate child and does no merging of adjacent text.
     */
    final void addChild(Object item)
    {
        children.add(item);
    }

    static double parseDoubleAttr(Attributes attrs, String name)
    {
        String val;
        if ((val = attrs.getValue(name)) == null)
            return 0;

        return Double.parseDouble(val);
    }

    static int parseIntAttr(Attributes attrs, String name)
    {
        String val;
        if ((val = attrs.getValue(name)) == null)
            return 0;

        return Integer.parseInt(val);
    }
}
