package com.valvonex.bitmapview.client.xml;

import java.util.Enumeration;

import org.xml.sax.Attributes;

/**
 * One copy (one-up) on the sheet. Its text is its name, shown at x, y; its children are
 * OneupLayerNodes.
 */
public final class OneupNode extends XmlNode
{
    public double x;
    public double y;

    /**
     * The name, taken from the text children at the end tag; null if there is none.
     */
    public String pendingText;

    public OneupNode(Attributes attrs)
    {
        x = parseDoubleAttr(attrs, "x");
        y = parseDoubleAttr(attrs, "y");
    }

    /**
     * Called at the end tag: joins the text children and trims them into pendingText.
     */
    void finish()
    {
        StringBuffer text = new StringBuffer();
        Enumeration items = children.elements();
        while (items.hasMoreElements())
        {
            Object item = items.nextElement();
            if (item instanceof String)
                text.append((String) item);
        }

        pendingText = text.toString().trim();
        if (pendingText.length() == 0)
            pendingText = null;
    }
}
