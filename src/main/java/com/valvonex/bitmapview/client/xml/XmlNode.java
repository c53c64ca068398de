/*
 * Serves as the base for nodes in the parsed drawing tree. Each node knows its parent and keeps an
 * ordered list of child nodes and text strings, and static helpers read typed values from SAX
 * attributes, with defaults for missing ones.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;
import java.util.Vector;

import org.xml.sax.Attributes;

public abstract class XmlNode
{
    XmlNode parent;
    public Vector children = new Vector();

    final void addChild(Object item)
    {
        // Adjacent text is merged: appending cd right after a string child ab turns that child
        // into abcd instead of adding a second string.
        if (item instanceof String && children.size() > 0 && children.lastElement() instanceof String)
        {
            String concatenate;
            concatenate = (String) children.lastElement();
            concatenate = concatenate + (String) item;
            children.setElementAt(concatenate, children.size() - 1);
        }
        else
            children.add(item);
    }

    /**
     * A missing attribute reads as 0; a malformed value throws NumberFormatException.
     */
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

    /**
     * Reads hex pairs from characters 1 to 6, skipping the first character and anything past the
     * seventh, so #FF8000 gives 255, 128, 0. A missing value, NONE, or a value shorter than seven
     * characters gives null.
     */
    static Color parseColorAttr(Attributes attrs, String name)
    {
        String val;
        if ((val = attrs.getValue(name)) == null)
            return null;

        if (val.equals("NONE"))
            return null;
        else if (val.length() < 7)
            return null;
        else
        {
            int red = Integer.parseInt(val.substring(1, 3), 16);
            int green = Integer.parseInt(val.substring(3, 5), 16);
            int blue = Integer.parseInt(val.substring(5, 7), 16);

            return new Color(red, green, blue);
        }
    }
}
