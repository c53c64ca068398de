package com.valvonex.bitmapview.client.xml;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Root of a parsed ESVG document. Its children are the layers; styles and colours are kept in
 * maps so that nodes can refer to them by key.
 */
public final class VectorResult extends XmlNode
{
    /**
     * StyleNode per "type" attribute. A HashMap, so a Style without a type is kept under null.
     */
    public HashMap styles = new HashMap();

    /**
     * java.awt.Color per Integer colour index.
     */
    public HashMap colors = new HashMap();

    /**
     * 1 shows user-defined layers with their class name and has no one-up names.
     */
    int layerMode;

    /**
     * Maps document (image) coordinates to CAD coordinates. The identity unless the header gives one.
     */
    public AffineTransform transform = new AffineTransform();

    /**
     * ClassInfo entries read from the properties XML, or null. SvgParser does not fill it.
     */
    public Vector classInfos;

    /**
     * Reads "layermode" and "transform" ("m00 m10 m01 m11 m02 m12", as AffineTransform(double[])
     * takes them) from the ESVG element.
     */
    void parseHeader(Attributes attrs)
    {
        layerMode = parseIntAttr(attrs, "layermode");

        String val;
        if ((val = attrs.getValue("transform")) != null)
        {
            StringTokenizer tokens = new StringTokenizer(val, " ,");
            double matrix[] = new double[6];
            for (int i = 0; i < 6; i++)
                matrix[i] = Double.parseDouble(tokens.nextToken());

            transform = new AffineTransform(matrix);
        }
    }

    public int getMode()
    {
        return layerMode;
    }

    /**
     * Lists in classInfos each class that a layer belongs to, ordered by class index. Text that
     * stood between the layers is dropped, so that only layers remain as children.
     */
    public void collectClasses()
    {
        TreeMap found = new TreeMap();
        for (int i = children.size() - 1; i >= 0; i--)
        {
            if (!(children.get(i) instanceof LayerNode))
            {
                children.remove(i);
                continue;
            }
            Integer index = new Integer(((LayerNode) children.get(i)).classIndex);
            found.put(index, new ClassInfo(index.intValue(), index.intValue()));
        }
        classInfos = new Vector(found.values());
    }

    /**
     * True when the layer is shown and so is its class.
     */
    public boolean isShown(LayerNode layer)
    {
        if (!layer.visible)
            return false;
        for (int i = 0; classInfos != null && i < classInfos.size(); i++)
        {
            ClassInfo info = (ClassInfo) classInfos.get(i);
            if (info.classIndex == layer.classIndex)
                return info.visible;
        }
        return true;
    }
}
