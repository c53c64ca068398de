/*
 * Builds a vector drawing model from SAX events for an XML format whose root element is ESVG.
 * startElement turns Layer, TextGroup, Text, Tspan, Oneup and OneupLayer elements into nodes
 * attached under current and makes them current. Path, Nicks, Style, Name and Color elements only
 * add children, styles or colors and leave current where it is. endElement climbs back to the
 * parent, and pushedFlags pairs each tracked start with its end so the climb happens only when
 * that start descended. Character data goes to whichever node is current, and exceptions in
 * startElement are printed while parsing carries on.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.Color;
import java.awt.Shape;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class SvgParser extends DefaultHandler
{
    /**
     * Node that receives new child nodes and text; null until an ESVG element starts, so earlier
     * content is dropped.
     */
    XmlNode current = null;

    /**
     * Root of the built tree; ESVG start makes it current and its styles and colors tables collect
     * Style, Name and Color entries.
     */
    public VectorResult model = new VectorResult();

    /**
     * Codes start at 1 because tagTypeOf returns 0 for an unknown name, which matches no case
     * below.
     */
    private static final int TAG_ESVG = 1;
    private static final int TAG_LAYER = 2;
    private static final int TAG_TEXT_GROUP = 3;
    private static final int TAG_TEXT = 4;
    private static final int TAG_TSPAN = 5;
    private static final int TAG_PATH = 6;
    private static final int TAG_COLOR = 7;
    private static final int TAG_NAME = 8;
    private static final int TAG_STYLE = 9;
    private static final int TAG_ONEUP = 10;
    private static final int TAG_ONEUP_LAYER = 11;
    private static final int TAG_NICKS = 12;

    /**
     * Maps an element's qualified name, matched case-sensitively, to its TAG code as an Integer.
     */
    private HashMap tagTypes = new HashMap();

    /**
     * One entry per open Layer, Text, Tspan, Oneup or OneupLayer element: whether its start made a
     * new node current.
     */
    private Stack pushedFlags = new Stack();

    public SvgParser()
    {
        tagTypes.put("ESVG", new Integer(TAG_ESVG));
        tagTypes.put("Layer", new Integer(TAG_LAYER));
        tagTypes.put("TextGroup", new Integer(TAG_TEXT_GROUP));
        tagTypes.put("Text", new Integer(TAG_TEXT));
        tagTypes.put("Tspan", new Integer(TAG_TSPAN));
        tagTypes.put("Path", new Integer(TAG_PATH));
        tagTypes.put("Style", new Integer(TAG_STYLE));
        tagTypes.put("Name", new Integer(TAG_NAME));
        tagTypes.put("Color", new Integer(TAG_COLOR));
        tagTypes.put("Oneup", new Integer(TAG_ONEUP));
        tagTypes.put("OneupLayer", new Integer(TAG_ONEUP_LAYER));
        tagTypes.put("Nicks", new Integer(TAG_NICKS));
    }

    /**
     * Unknown elements yield 0, so both startElement and endElement ignore them, though their text
     * still reaches current.
     */
    private int tagTypeOf(String tagName)
    {
        Integer val;
        if ((val = (Integer) tagTypes.get(tagName)) == null)
            return 0;

        return val.intValue();
    }

    /**
     * Exactly these five tags push a flag in startElement and pop it in endElement; ESVG and
     * TextGroup do neither.
     */
    private static boolean isTrackedTag(int tagType)
    {
        return tagType == TAG_LAYER || tagType == TAG_TEXT || tagType == TAG_TSPAN
            || tagType == TAG_ONEUP || tagType == TAG_ONEUP_LAYER;
    }

    private static String stripControlChars(String str)
    {
        StringBuffer buf = new StringBuffer(str);

        // Walks backwards so a deletion never shifts a character not yet visited; "a\nb" becomes
        // "ab".
        for (int i = buf.length() - 1; i >= 0; i--)
        {
            if (buf.charAt(i) < 32)
                buf.deleteCharAt(i);
        }
        return buf.toString();
    }

    public final void characters(char[] chars, int startIndex, int count)
    {
        // A lone control character such as a single newline is skipped, but a run like a newline
        // plus indentation still reaches current as the remaining spaces.
        if (count == 0 || current == null || (count == 1 && chars[startIndex] < 32))
            return;

        String value = new String(chars, startIndex, count);
        current.addChild(stripControlChars(value));
    }

    public final void endDocument()
    {

    }

    public final void endElement(String uri, String name, String qualifiedName)
    {
        int tagType = tagTypeOf(qualifiedName);
        // A false flag means the start did not make a new node current, so moving to the parent
        // here would leave the wrong node open.
        if (isTrackedTag(tagType) && !((Boolean) pushedFlags.pop()).booleanValue())
            return;

        if (current == null)
            return;

        switch (tagType)
        {
            case TAG_ESVG:
            case TAG_LAYER:
            case TAG_TEXT:
            case TAG_TSPAN:
            case TAG_ONEUP_LAYER:
                current = current.parent;
                break;

            // Every child of the group must be a TextNode and every child of those a TspanNode, or
            // the casts below throw.
            case TAG_TEXT_GROUP:
                // Horizontal extent of all spans in the group
                double minX = 0, maxX = 0;
                boolean first = true;

                Enumeration texts = current.children.elements();
                while (texts.hasMoreElements())
                {
                    TextNode textNode = (TextNode) texts.nextElement();
                    Enumeration tspans = textNode.children.elements();

                    while (tspans.hasMoreElements())
                    {
                        TspanNode tspanNode = (TspanNode) tspans.nextElement();
                        double x = tspanNode.bounds.getX();
                        // first makes the first span seed both bounds; with no spans, minX and
                        // maxX stay 0 and no offsets are set.
                        if (first || x < minX)
                            minX = x;

                        x += tspanNode.width;
                        if (first || x > maxX)
                            maxX = x;
                        first = false;
                    }
                }

                // Move the texts up to the group's parent and drop the group node
                texts = current.children.elements();
                while (texts.hasMoreElements())
                {
                    TextNode textNode = (TextNode) texts.nextElement();
                    Enumeration tspans = textNode.children.elements();

                    while (tspans.hasMoreElements())
                    {
                        TspanNode tspanNode = (TspanNode) tspans.nextElement();
                        // x plus offset equals minX + maxX - x, the span's x mirrored about the
                        // group's midpoint; with spans at x 10 width 20 and x 40 width 10, minX is
                        // 10, maxX is 50, and the offsets are 40 and -20.
                        tspanNode.offset = maxX + minX - 2 * tspanNode.bounds.getX();
                    }

                    current.parent.addChild(textNode);
                }

                // Unlinks the group after its texts were appended to the parent, so the texts end
                // up after any earlier siblings of the group.
                current.parent.children.remove(current);
                current = current.parent;
                break;

            case TAG_ONEUP:
                OneupNode oneupNode = (OneupNode) current;
                // finish runs before the check below, so pendingText is judged after the node has
                // processed its content.
                oneupNode.finish();
                current = current.parent;

                // An Oneup that ends with no pending text is removed from its parent entirely.
                if (oneupNode.pendingText == null)
                   current.children.removeElement(oneupNode);
                break;
        }
    }

    public final void endPrefixMapping(String prefix)
    {
        
    }
    
    /**
     * Overrides DefaultHandler's default, which would rethrow the exception, with a method that
     * does nothing.
     */
    public final void error(SAXParseException exception)
    {
        
    }
    
    public final void fatalError(SAXParseException exception)
    {
        
    }
    
    public final void ignorableWhitespace(char[] chars, int startIndex, int count)
    {
        
    }
    
    public final void notationDecl(String name, String publicID, String systemID)
    {
        
    }
    
    public final void processingInstruction(String target, String data)
    {
        
    }
    
    public final InputSource resolveEntity(String publicID, String systemID)
    {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }
    
    public final void setDocumentLocator(Locator locator)
    {
        
    }
    
    public final void skippedEntity(String name)
    {
        
    }
    
    public final void startDocument()
    {
        
    }
    
    public final void startElement(String uri, String name, String qualifiedName, Attributes attrs)
    {
        int tagType = tagTypeOf(qualifiedName);
        // Kept so the finally block can tell whether this element made a new node current.
        XmlNode before = current;
        try
        {
            if (tagType == TAG_ESVG)
            {
                // Any ESVG element resets current to the model, even a nested one.
                model.parseHeader(attrs);
                current = model;
                return;
            }

            if (model == null)
                return;

            XmlNode newNode;

            switch (tagType)
            {
                case TAG_LAYER: newNode = new LayerNode(attrs); break;
                case TAG_TEXT_GROUP: newNode = new TextGroupNode(); break;
                case TAG_TEXT: newNode = new TextNode(attrs); break;
                // Fails with a ClassCastException, caught below, if the enclosing node is not a
                // TextNode; the pushed flag is then false.
                case TAG_TSPAN: newNode = new TspanNode(attrs, (TextNode) current); break;
                case TAG_ONEUP: newNode = new OneupNode(attrs); break;
                // Receives the model's top-level children rather than current's.
                case TAG_ONEUP_LAYER: newNode = new OneupLayerNode(attrs, model.children); break;

                case TAG_PATH:
                    PathNode pathNode = new PathNode(attrs);
                    // Paths with zero-width bounds are discarded before they are attached.
                    if (pathNode.bounds.getWidth() == 0)
                        return;
                    current.addChild(pathNode);
                    return;

                case TAG_STYLE:
                {
                    String type = attrs.getValue("type");
                    // Style and Name share one StyleNode per type attribute, created on first use
                    // by whichever element comes first.
                    Object styleObj = model.styles.get(type);
                    if (styleObj == null)
                    {
                        styleObj = new StyleNode();
                        model.styles.put(type, styleObj);
                    }
                    StyleNode styleNode = (StyleNode) styleObj;
                    styleNode.applyStyle(attrs);
                    return;
                }

                case TAG_NAME:
                {
                    String type = attrs.getValue("type");
                    Object styleObj = model.styles.get(type);
                    if (styleObj == null)
                    {
                        styleObj = new StyleNode();
                        model.styles.put(type, styleObj);
                    }
                    StyleNode styleNode = (StyleNode) styleObj;
                    styleNode.applyName(attrs);
                    return;
                }

                case TAG_COLOR:
                {
                    Integer idx = new Integer(XmlNode.parseIntAttr(attrs, "color"));
                    int red = XmlNode.parseIntAttr(attrs, "red");
                    int green = XmlNode.parseIntAttr(attrs, "green");
                    int blue = XmlNode.parseIntAttr(attrs, "blue");

                    // Components outside 0 to 255 make the Color constructor throw; the catch
                    // below reports it and no color is stored.
                    Color color = new Color(red, green, blue);
                    model.colors.put(idx, color);
                    return;
                }

                case TAG_NICKS:
                {
                    String spec = attrs.getValue("d");
                    PathParser parser = new PathParser(new StringReader(spec));
                    Shape shape;

                    // Each parsed shape adds two children to current: its PathShapeNode and the
                    // node returned by getNode.
                    while ((shape = parser.nextShape()) != null)
                    {
                        PathShapeNode shapeNode = new PathShapeNode(shape, parser);
                        current.addChild(shapeNode);
                        current.addChild(shapeNode.getNode());
                    }
                    return;
                }

                default:
                    return;
            }

            // With no open node the new node is discarded, and the flag pushed below becomes
            // false.
            if (current == null)
                return;

            // parent is set here so endElement can climb back from this node.
            newNode.parent = current;
            current.addChild(newNode);
            current = newNode;
        }
        catch (Throwable error)
        {
            // Any failure in this element is printed and parsing continues with current unchanged.
            error.printStackTrace();
        }
        finally
        {
            // finally runs on every return and exception, so each tracked start pushes exactly one
            // flag for endElement to pop.
            if (isTrackedTag(tagType))
                pushedFlags.push(Boolean.valueOf(current != before));
        }
    }
    
    public final void startPrefixMapping(String prefix, String uri)
    {
        
    }
    
    public final void unparsedEntityDecl(String name, String publicID, String systemID, String notationName)
    {
        
    }
    
    public final void warning(SAXParseException exception)
    {

    }
}
