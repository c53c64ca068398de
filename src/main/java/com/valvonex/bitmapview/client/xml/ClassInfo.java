package com.valvonex.bitmapview.client.xml;

/**
 * A CAD class from the properties XML, listed in the class table by its class name and sorted
 * there by order. Classes start visible.
 */
public class ClassInfo implements Displayable
{
    int classIndex;
    public int order;
    public boolean visible;

    public ClassInfo(int classIndex, int order)
    {
        this.classIndex = classIndex;
        this.order = order;
        visible = true;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final String getDisplayName()
    {
        return LayerNode.getClassName(classIndex);
    }
}
