package com.valvonex.bitmapview.client.xml;

import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * The part of a one-up that belongs to one layer. It is linked to the layer of the same "type"
 * parsed before it and is shown while that layer is shown.
 */
public final class OneupLayerNode extends XmlNode
{
    private LayerNode layer;

    public OneupLayerNode(Attributes attrs, Vector layers)
    {
        String type = attrs.getValue("type");
        Enumeration items = layers.elements();
        while (items.hasMoreElements())
        {
            Object item = items.nextElement();
            if (item instanceof LayerNode && type.equals(((LayerNode) item).type))
            {
                layer = (LayerNode) item;
                break;
            }
        }
    }

    /**
     * Without a matching layer the part is always shown.
     */
    public boolean isVisible()
    {
        return layer == null || layer.visible;
    }
}
