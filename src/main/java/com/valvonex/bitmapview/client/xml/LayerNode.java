/*
 * Models one layer element of the parsed drawing and turns its attributes into a user-facing
 * label. The constructor reads the type, name and numeric class attributes and starts the layer
 * visible. getDisplayName maps known type codes to localized strings from Messages. User-defined
 * layers use their own name and, when the owning VectorResult's layerMode is 1, append a localized
 * class name from getClassName. Both label tables are static, filled from Messages on first use,
 * and then shared by every instance.
 */
package com.valvonex.bitmapview.client.xml;

import org.xml.sax.Attributes;

import com.valvonex.libndy.Messages;

public final class LayerNode extends XmlNode implements Displayable
{
    /**
     * Type code such as MAIN or USERDEFINED, which getDisplayName compares against fixed codes.
     */
    String type;
    String name;
    /**
     * Index into the class-name table; a missing class attribute gives 0, which selects the first
     * entry.
     */
    int classIndex;
    public boolean visible;

    /**
     * Null until the first getClassName call fills it, together with undefinedClassName.
     */
    private static String classNames[] = null;
    private static String undefinedClassName;

    /**
     * Null until the first getDisplayName call fills it; its positions match the order of the type
     * codes tested there.
     */
    private static String layerNames[] = null;

    public LayerNode(Attributes attrs)
    {
        type = attrs.getValue("type");
        name = attrs.getValue("name");
        classIndex = XmlNode.parseIntAttr(attrs, "class");
        visible = true;
    }

    /**
     * The table has 22 entries, so an index of 22 or more returns the undefined-class message
     * instead. For example, getClassName(2) returns the ClassCutouts message and getClassName(30)
     * returns the ClassUndefined one.
     */
    public static String getClassName(int ndx)
    {
        if (classNames == null)
        {
            undefinedClassName = Messages.getString("ClassUndefined");

            classNames = new String [ ] {
                Messages.getString("ClassMain"),
                Messages.getString("ClassManufacturing"),
                Messages.getString("ClassCutouts"),
                Messages.getString("ClassDimensions"),
                Messages.getString("ClassOverall"),
                Messages.getString("ClassAnnotation"),
                Messages.getString("ClassRegistration"),
                Messages.getString("ClassBleed"),
                Messages.getString("ClassGraphics"),
                Messages.getString("ClassCounter"),
                Messages.getString("ClassCoating1"),
                Messages.getString("ClassDiagram"),
                Messages.getString("ClassOutsideGraphics"),
                Messages.getString("ClassOutputLayer"),
                Messages.getString("ClassCoating2"),
                Messages.getString("ClassCoating3"),
                Messages.getString("ClassInsideBleed"),
                Messages.getString("ClassInsideGraphics"),
                Messages.getString("ClassInsideCoating"),
                Messages.getString("ClassCross"),
                Messages.getString("ClassLabelGraphics"),
                Messages.getString("ClassShrinkWrapGraphics"),
            };
        }

        if (ndx < classNames.length)
            return classNames[ndx];
        else
            return undefinedClassName;
    }
    
    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    
    public final boolean isVisible()
    {
        return visible;
    }
    
    /**
     * True only for class indices 3 and 4, whose entries in getClassName's table are the
     * ClassDimensions and ClassOverall messages.
     */
    public final boolean isTextClass()
    {
        if (classIndex == 3 || classIndex == 4)
            return true;
        else
            return false;
    }
    
    /**
     * Each recognized type code selects a fixed entry of layerNames; an unrecognized code is
     * returned unchanged as its own label.
     */
    public final String getDisplayName()
    {
        if (layerNames == null)
            layerNames = new String [] {
                Messages.getString("LayerMain"),
                Messages.getString("LayerSheet"),
                Messages.getString("LayerL1"),
                Messages.getString("LayerDie"),
                Messages.getString("LayerStrip"),
                Messages.getString("LayerFStrip"),
                Messages.getString("LayerMStrip"),
                Messages.getString("LayerGuill"),
                Messages.getString("LayerVarnish"),
                Messages.getString("LayerFingers"),
                Messages.getString("LayerBlank"),
                Messages.getString("LayerUser1"),
                Messages.getString("LayerUser2"),
                Messages.getString("LayerUser3"),
                Messages.getString("LayerRulepath")
            };

        String displayName;
        
        if (type.equals("MAIN"))
            displayName = layerNames[0];
        else if (type.equals("USERDEFINED"))
        {
            displayName = name;
            // Casts the parent to VectorResult, so a user-defined layer must be attached under one
            // before this is called. For example, name Glue with classIndex 2 and layerMode 1
            // gives Glue followed by the ClassCutouts message in parentheses; any other layerMode
            // gives just Glue.
            if (((VectorResult) parent).layerMode == 1)
                displayName = displayName + " (" + getClassName(classIndex) + ")";
        }
        else if (type.equals("SHEET"))
            displayName = layerNames[1];
        else if (type.equals("L1"))
            displayName = layerNames[2];
        else if (type.equals("DIE"))
            displayName = layerNames[3];
        else if (type.equals("STRIP"))
            displayName = layerNames[4];
        else if (type.equals("FSTRIP"))
            displayName = layerNames[5];
        else if (type.equals("MSTRIP"))
            displayName = layerNames[6];
        else if (type.equals("GUILL"))
            displayName = layerNames[7];
        else if (type.equals("VARNISH"))
            displayName = layerNames[8];
        else if (type.equals("FINGERS"))
            displayName = layerNames[9];
        else if (type.equals("BLANK"))
            displayName = layerNames[10];
        else if (type.equals("USER1"))
            displayName = layerNames[11];
        else if (type.equals("USER2"))
            displayName = layerNames[12];
        else if (type.equals("USER3"))
            displayName = layerNames[13];
        else if (type.equals("RULEPATH"))
            displayName = layerNames[14];
        else
            displayName = type;
        
        return displayName;    
    }
}
