/*
 * A tree element holding a tag name, an attribute set and ordered child nodes, which can be
 * rendered as HTML or as plain text. The tokenizer constructor reads the current tag's name and
 * attributes, then keeps reading tokens. It recurses into nested Element and TextNode constructors
 * until a stop token appears, so one call reads a whole subtree. appendHtml threads a shared
 * WrapState through every child so that line-wrapping state carries across text nodes.
 */
package com.valvonex.libndy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;

/**
 * children holds Node objects (Element or TextNode) and is edited directly by callers.
 */
public final class Element extends Node
{
    public String tagName;
    public SimpleAttributeSet attributes;
    public Vector children = new Vector ();

/**
 * Crée un noeud d'élément, sans contenu.
 */
    public Element (String tag)
{
    tagName = tag;
    attributes = new SimpleAttributeSet ();
}

    /**
     * Searches direct children only, not deeper, and returns the first element whose tagName
     * matches, or null.
     */
    public final Element findChild(String tagName)
{
    for (Enumeration children = this.children.elements ();
	 children.hasMoreElements ();)
    {
        Node nextNode = (Node) children.nextElement ();
	if (nextNode instanceof Element)
	{
	    Element nextElement = (Element) nextNode;
	    if (nextElement.tagName.equals (tagName))
		return nextElement;
	}
    }
    return null;
}

    /**
     * Matches like findChild but collects every hit in order; when nothing matches it returns
     * null, not an empty Vector.
     */
    public final Vector findChildren(String tagName)
{
    Vector result = null;
    for (Enumeration children = this.children.elements ();
	 children.hasMoreElements ();)
    {
        Node nextNode = (Node) children.nextElement ();
	if (nextNode instanceof Element)
	{
	    Element nextElement = (Element) nextNode;
	    if (nextElement.tagName.equals (tagName))
	    {
		if (result == null) result = new Vector ();
		result.add (nextNode);
	    }
	}
    }
    return result;
}

    /**
     * An element with no children still gets an end tag, e.g. "<br></br>". A p's inner HTML is
     * trimmed, so "<p> a </p>" comes out as "<p>a</p>".
     */
    public final String toHtml()
{
    StringBuffer result = new StringBuffer ();
    result.append ("<" + tagName);
    for (Enumeration it = attributes.getAttributeNames (); it.hasMoreElements();)
    {
        Object attrName = it.nextElement ();
        Object attrValue = attributes.getAttribute (attrName);

         result.append (" " + attrName + "=" + '"'+attrValue+'"');
    }
    if (children.size () == 0)
    {
        result.append ("></" + tagName + ">");
    }
    else
    {
        result.append (">");
        StringBuffer innerHtml = new StringBuffer ();
        for (Enumeration it = children.elements (); it.hasMoreElements ();)
        {
            Node child = (Node) it.nextElement ();
            innerHtml.append (child.toHtml ());
        }

        if (tagName.equals ("p"))
            result.append (innerHtml.toString().trim());
        else
        result.append (innerHtml.toString ());

        result.append ("</" + tagName + ">");
    }
    return result.toString();
}


/**
 * Writes into the caller's buffer, or a new one when sb is null, and returns the text of the whole
 * buffer, not only this element's part.
 */
public final String appendHtml(StringBuffer sb, WrapState x)
{
    if (sb == null) sb = new StringBuffer ();
    sb.append ("<" + tagName);
    for (Enumeration it = attributes.getAttributeNames (); it.hasMoreElements();)
    {
        Object attrName = it.nextElement ();
        Object attrValue = attributes.getAttribute (attrName);

         sb.append (" " + attrName + "=" + '"'+attrValue+'"');
    }
    if (children.size () == 0)
    {
        sb.append ("></" + tagName + ">");
    }
    else
    {
        sb.append (">");
        StringBuffer sb2 = sb;
        // Children of p and br go to a fresh buffer so that p content can be trimmed. lastSpace is
        // reset because it is a position in the buffer being written and would be wrong in the new
        // one.
        if (tagName.equals("p") || tagName.equals ("br"))
        {
	    x.lastSpace = -1;
	    x.lineLength = 0;
            sb2 = new StringBuffer ();
	}
        for (Enumeration it = children.elements (); it.hasMoreElements ();)
        {
            Node child = (Node) it.nextElement ();
            child.appendHtml (sb2, x);
        }

        // Resetting again makes the text after this element start a new line count; an empty br
        // still gets an end tag at 113.
        if (tagName.equals ("p") || tagName.equals ("br"))
        {
	    x.lastSpace = -1;
	    x.lineLength = 0;
            if (tagName.equals ("p"))
                sb.append (sb2.toString().trim());
            else
                sb.append (sb2.toString());
        }

        if (!tagName.equals ("br"))
            sb.append ("</" + tagName + ">");
    }
    return sb.toString();
}

/**
 * Each p is trimmed and followed by one space, so adjacent paragraphs stay apart, e.g. " a " gives
 * "a ".
 */
public final String toText ()
{
    StringBuffer innerText = new StringBuffer ();
    for (Enumeration it = children.elements (); it.hasMoreElements ();)
    {
	Node child = (Node) it.nextElement ();
	innerText.append (child.toText ());
    }
    if (tagName.equals ("p"))
    {
        return (innerText.toString ()).trim() + " ";
    }
    else
        return innerText.toString ();
}


/*
 * Read out 'tokenizer' and creates a new node.
 */
public Element (HtmlTokenizer tokenizer)
    throws IOException
{
    this.tagName = tokenizer.name;
    attributes = tokenizer.readAttributes ();
    if (tokenizer.closing)
    {
	// simple, isolated tag
	tokenizer.nextToken ();
    }
    else
    {
	// read until end tag
	for (tokenizer.nextToken ();;)
	{
	    Node node = null;
	    switch (tokenizer.tokenType)
	    {
		case 1 : return;
		case 3 :
		    // A closing type-3 token ends this element whatever its name and is consumed; a
		    // non-closing one starts a nested Element.
		    if (tokenizer.closing)
		    {
			tokenizer.nextToken ();
			return;
		    }
		    else
		    {
			node = new Element (tokenizer);
		    }
		    break;
		case 4 :
		case 2 :
		// TextNode reads on until a type 1 or 3 token, so the loop resumes at the token that
		// stopped it.
		case 5 : node = new TextNode (tokenizer);
		    break;
		case 6 :
		    tokenizer.nextToken ();
		    return;
            }
	    if (node != null) children.add (node);
	}
    }
}

}
