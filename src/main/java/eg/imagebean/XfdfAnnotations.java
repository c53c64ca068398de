/*
 * Loads an XFDF annotation document into a Xerces DOM, then edits the annotation elements under
 * its annots element and writes the result back out. One of the parse methods must run first,
 * because every other method reads the parser's current document, which is null until a parse
 * succeeds. Annotations are matched by their name attribute, and replies and links point to other
 * annotations through inreplyto and linkedto. Top-level annotations get a title that starts with a
 * sequence number and a space, and replies reuse the number of the annotation they point to.
 * Output goes either through the Xerces serializer, which writes the whole document, or through
 * writeTo, which builds the XML by hand and filters it by known tag and page.
 */
package eg.imagebean;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XfdfAnnotations
{
    //
    // Private class data
    //

    private static String[] ANNOTATION_TAGS =
    {
        "annots",
        "square",
        "circle",
        "highlight",
        "line",
        "text",
        "ink",
        "contents-richtext",
        "contents",
        "popup",
        "inklist",
        "gesture",
    };

    /**
     * Built once from ANNOTATION_TAGS and shared by all instances; writeNode only ever calls
     * contains on it.
     */
    private static KnownTagList KNOWN_TAGS = new KnownTagList(ANNOTATION_TAGS);

    //
    // Instance data
    //

    private String filePath;
    /**
     * Each instance owns one parser, and the document from its last successful parse is the
     * instance's only DOM state, so a second parse replaces everything edited before.
     */
    private DOMParser parser = new DOMParser();

    //
    // Constructor
    //

    public XfdfAnnotations(String filePath)
    {
        this.filePath = filePath;

        // do not resolve external entities or DTDs while parsing
        try
        {
            // setFeature reports an unknown or unsupported feature by throwing a SAXException
            // subclass. All three calls share one try, so a failure here skips the two calls after
            // it.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e)
        {
            // feature not supported by this parser; keep its defaults
        }
    }

    /**
     * The caller's InputSource decides the encoding, unlike parseFile, which forces UTF-8.
     */
    public final void parseStream(org.xml.sax.InputSource source) throws org.xml.sax.SAXException, IOException
    {
        System.out.println("parsing xfdf stream");

        parser.parse(source);

        System.out.println("done");
    }

    public final void parseFile() throws org.xml.sax.SAXException, IOException

        {
            System.out.println("parsing xfdf file: " + filePath);

            // The stream is closed in the finally block even when parse throws, and the exception
            // still reaches the caller.
            java.io.FileInputStream stream = new java.io.FileInputStream(filePath);
            try
            {
                org.xml.sax.InputSource source = new org.xml.sax.InputSource(stream);

                // With an encoding set on the InputSource, the parser decodes the bytes as UTF-8
                // instead of detecting the encoding itself.
                source.setEncoding("UTF-8");

                parser.parse(source);
            }
            finally
            {
                stream.close();
            }

            System.out.println("done");
        }

    /**
     * Uses the same output format as writeFile and serialize (CRLF line ends, indenting, 80-column
     * lines, whitespace kept) but collects the text in memory.
     */
    private String serializeToString() throws java.io.IOException
    {
        System.out.println("writing xfdf to string");

        OutputFormat format = new OutputFormat((org.w3c.dom.Document)getDocument());
        format.setLineSeparator("\r\n");
        format.setIndenting(true);
        format.setLineWidth(80);
        format.setPreserveSpace(true);

        StringWriter writer = new StringWriter(1024);
        XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.asDOMSerializer();
        serializer.serialize((org.w3c.dom.Document)getDocument());

        System.out.println("done");
        return(writer.toString());
    }

    /**
     * Writes back to the path given to the constructor, so the parsed file is overwritten with the
     * edited DOM.
     */
    public final void saveFile() throws java.io.IOException
    {
        writeFile(filePath);
    }

    /**
     * Returns null until a parse has succeeded on this instance's parser.
     */
    private org.w3c.dom.Document getDocument()
    {
        return(parser.getDocument());
    }

    private void writeFile(String path) throws java.io.IOException
	{
        System.out.println("writing xfdf file: " + path);

        OutputFormat format = new OutputFormat((org.w3c.dom.Document)getDocument());
        format.setLineSeparator("\r\n");
        format.setIndenting(true);
        format.setLineWidth(80);
        format.setPreserveSpace(true);

        // The writer always encodes UTF-8 and is closed in finally, whether serialization succeeds
        // or not.
        OutputStreamWriter out = new OutputStreamWriter(new
		    FileOutputStream(path), "UTF-8");
        try
        {
            XMLSerializer serializer = new XMLSerializer(out, format);
            serializer.asDOMSerializer();
            serializer.serialize((org.w3c.dom.Document)getDocument());
        }
        finally
        {
            out.close();
        }

        System.out.println("done");
    }

    /**
     * Returns null in two cases: the node has no attribute map (the DOM gives none for non-element
     * nodes such as text), or the attribute is absent. Other code relies on this so it can pass
     * any child node without checking its type first.
     */
    private static String getAttribute(Node node, String name) throws DOMException
    {
        NamedNodeMap nodeMap = node.getAttributes();
        if (nodeMap == null)
        {
            return(null);
        }
        Node namedItem = nodeMap.getNamedItem(name);
        if (namedItem != null)
        {
            return(namedItem.getNodeValue());
        }
        return(null);
    }

    private static String getName(Node node) throws DOMException
    {
        return(getAttribute(node, "name"));
    }

    private static String getTitle(Node node) throws DOMException
    {
        return(getAttribute(node, "title"));
    }

    /**
     * Reads the number before the first space and returns -1 when there is none. For example "12
     * note" gives 12, "12" gives -1 (no space), "0 note" and "-3 note" give -1 (not positive), and
     * "x note" or " note" give -1 because parsing throws.
     */
    private static int parseLeadingInt(String value) throws DOMException
    {
        int sequence = -1;
        if (value != null && value.indexOf(' ') != -1) {
            try {
                sequence = Integer.parseInt(value.substring(0, value.indexOf(' ')));
                if (sequence <= 0) {
                    sequence = -1;
                }
            } catch (NumberFormatException nfe) {
                sequence = -1;
            }
        }
        return(sequence);
    }

    private static int getSequenceNumber(Node node) throws DOMException
    {
        String title = getTitle(node);
        return(parseLeadingInt(title));
    }

    /**
     * Overwrites an existing title attribute or adds one. Throws NOT_SUPPORTED_ERR when the node
     * has no attributes.
     */
    private static void setTitle(Node node, String title) throws DOMException
    {
        NamedNodeMap nodeMap = node.getAttributes();

        if (nodeMap == null)
        {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "setAnnotTitle: unexpected error: no attributes found");
        }

        // Only the title attribute is handled here. An existing one is updated in place, so its
        // position among the node's attributes is kept.
        Node titleAttr = nodeMap.getNamedItem("title");

        // Adding a new attribute needs an Element cast. Callers pass element children of annots or
        // imported copies of them.
        if (titleAttr == null)
        {
            ((org.w3c.dom.Element)node).setAttribute("title", title);
            return;
        }

        titleAttr.setNodeValue(title);
    }

    private static String getInReplyTo(Node node) throws DOMException
    {
        return(getAttribute(node, "inreplyto"));
    }

    private static String getLinkedTo(Node node) throws DOMException
    {
        return(getAttribute(node, "linkedto"));
    }

    /**
     * Gathers the sibling annotations under annots whose inreplyto equals name; linkedto is not
     * followed. With recurse set, each match is followed at once by its own replies. For example,
     * if B replies to A and C replies to B, collecting for A gives [B, C]. A null annots or name
     * gives null rather than an empty collection.
     */
    private static Collection collectReferencing(Node annots, String
        name, boolean recurse) throws DOMException
    {
        if (annots == null || name == null)
        {
            return(null);
        }

        Vector locals = new Vector(1);
        for (Node child = annots.getFirstChild(); child != null;
            child = child.getNextSibling())
        {
            NamedNodeMap nodeMap = child.getAttributes();
            String inReplyTo = getInReplyTo(child);
            if (name != null && name.equals(inReplyTo))
            {
                locals.add(child);
                if (recurse)
                {
                    locals.addAll(collectReferencing(annots, getAttribute(child,
                    "name"), recurse));
                }
            }
        }

        return(locals);
    }

    /**
     * Returns the first direct child of annots whose name attribute matches, so when names repeat,
     * the earliest one wins. Text and other non-element children never match, because their name
     * reads as null.
     */
    private static Node findByName(Node annots, String name) throws DOMException
    {
        if (annots == null || name == null)
        {
            return(null);
        }

        for (Node child = annots.getFirstChild(); child != null;
            child = child.getNextSibling())
        {
            NamedNodeMap nodeMap = child.getAttributes();
            String childName = getName(child);

            if (name != null && name.equals(childName))
            {
                return(child);
            }

        }

        return(null);
    }

    /**
     * Looks only at direct children of the root element and returns the first one named annots. It
     * returns null when there is no document or no such child.
     */
    private Node getAnnotsElement()
    {
        org.w3c.dom.Document document = getDocument();
        if (document == null)
        {
            return(null);
        }
        Node xfdf = document.getDocumentElement();
        Node child;
        for (child = xfdf.getFirstChild(); child != null && !child.getNodeName().equals("annots");
            child = child.getNextSibling())
        {
        }
        return(child);
    }

    public final void addAnnotations(XfdfAnnotations incomingFDF) throws DOMException
    {
        // The first pass finds the highest positive leading number among the existing titles, so
        // new top-level annotations keep counting from there. With titles "3 a" and "7 b" the base
        // becomes 7, and the next one added is numbered 8.
        int sequenceBase = 0;
        Node annots = getAnnotsElement();
        for (Node child = (annots != null) ? annots.getFirstChild() : null; child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            String title;
            if ((title = getTitle(child)) != null && title.indexOf(' ') != -1)
            {
                try
                {
                    int seq;
                    seq = Integer.parseInt(title.substring(0, title.indexOf(' ')));
                    if (seq > sequenceBase)
                    {
                        sequenceBase = seq;    // remember the highest base
                    }
                }
                catch (java.lang.NumberFormatException e)
                {
                    // title without a leading sequence number
                }
            }
        }
        // An empty annots element is created before the incoming document is checked, so it stays
        // in this DOM even when the incoming one has nothing to add.
        if (annots == null)
        {
            annots = getDocument().getDocumentElement().appendChild(getDocument().createElement("annots"));
        }
        // The incoming instance must already have been parsed, since its annots element is read
        // straight from its own parser.
        Node newAnnots = incomingFDF.getAnnotsElement();
        // if we got some
        if (newAnnots == null)
        {
            System.out.println("addAnnotations: No annots tag found in stream");
            return;
        }
        Node child;
        for (child = newAnnots.getFirstChild(); child != null; child = child.getNextSibling())
        {
            String nodeName, name, inReplyTo, linkedTo;
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            nodeName = child.getNodeName();
            name = getName(child);
            inReplyTo = getInReplyTo(child);
            linkedTo = getLinkedTo(child);
            // A reply or link is accepted only if its target is already under this annots. Targets
            // added earlier in this same loop count, so in the incoming file a target must come
            // before the annotations that point to it.
            if (inReplyTo != null)
            {
                if (findByName(annots, inReplyTo) == null)
                {
                    System.out.println("addAnnotations: ignoring " + nodeName + " annotation \"" +
                    name + "\" with reference (reply) to unknown annotation \"" + inReplyTo + "\".");
                    continue;
                }
            }
            if (linkedTo != null)
            {
                if (findByName(annots, linkedTo) == null)
                {
                    System.out.println("addAnnotations: ignoring " + nodeName + " annotation \"" +
                    name + "\" with reference (linked) to unknown annotation \"" + linkedTo + "\".");
                    continue;
                }
            }
            // An existing annotation with the same name is swapped for a deep copy at the same
            // position, and its title is taken as it comes, without renumbering. An incoming
            // annotation with no name never matches, so it is always added.
            Node oldChild = findByName(annots, name);
            if (oldChild != null)
            {
                System.out.println("addAnnotations: replacing " + nodeName + " annotation \"" +
                    name + "\"");
                annots.replaceChild(getDocument().importNode(child, true), oldChild);
            }
            else
            {
                // importNode makes a deep copy owned by this document, which appendChild needs,
                // because nodes from the incoming document cannot be inserted directly.
                Node importedChild = getDocument().importNode(child, true);
                String title = getTitle(importedChild);
                // A top-level annotation gets the next number as a prefix. With base 7, the title
                // "note" becomes "8 note", and a missing title becomes "8".
                if (inReplyTo == null && linkedTo == null)
                {
                    System.out.println("addAnnotations: adding " + nodeName + " annotation \"" +
                        name + "\" (" + ++sequenceBase + ")");
                    String newTitle = "" + sequenceBase;
                    if (title != null)
                    {
                        newTitle += " " + title;
                    }
                    setTitle(importedChild, newTitle);
                }
                else
                {
                    // A reply keeps the leading number already in its title. Otherwise it copies
                    // the number of its target, looked up by inreplyto first and then linkedto.
                    // Target "8 note" plus reply title "re" gives "8 re". If the target has no
                    // number, the title stays as it is.
                    int sequence = -1;
                    String lookup = (inReplyTo != null) ? inReplyTo : linkedTo;
                    sequence = parseLeadingInt(title);
                    if (sequence == -1)
                    {
                        Node referenced = findByName(annots, lookup);
                        if (referenced != null)
                        {
                            int oldSequence = getSequenceNumber(referenced);
                            if (oldSequence != -1)
                            {
                                sequence = oldSequence;
                                String newTitle = "" + sequence;
                                if (title != null)
                                {
                                    newTitle += " " + title;
                                }
                                setTitle(importedChild, newTitle);
                            }
                        }
                        else
                        {
                            System.out.println("addAnnotations: failed to locate annotation: \"" +
                                lookup + "\" needed for sequence lookup");
                        }
                    }
                    if (sequence == -1)
                    {
                        System.out.println("addAnnotations: adding reply " + nodeName + " annotation \"" +
                            name + "\" (unknown sequence!)");
                    }
                    else
                    {
                        System.out.println("addAnnotations: adding reply " + nodeName + " annotation \"" +
                            name + "\" (" + sequence + ")");
                    }
                }
                // New annotations, top-level or reply, always go at the end of annots, after
                // anything appended earlier in this call.
                annots.appendChild(importedChild);
            }

            // Printed once for each accepted incoming annotation; skipped ones leave the loop
            // before this line.
            System.out.println("done");
        }
    }

    /**
     * Puts baseNumber+1, baseNumber+2 and so on, in document order, before the title of each
     * top-level annotation; replies and links are left alone. Old prefixes are not removed, so a
     * second call with base 0 turns "1 note" into "1 1 note".
     */
    public final void numberAnnotations(int baseNumber)
    {
        int sequenceBase = baseNumber;
        Node annots = getAnnotsElement();
        if (annots == null)
        {
            return;
        }

        for (Node child = annots.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            String inReplyTo = getInReplyTo(child);
            String linkedTo = getLinkedTo(child);
            if ((inReplyTo != null) || (linkedTo != null))
            {
                continue;
            }
            String title = getTitle(child);
            String nodeName = child.getNodeName();
            String name = getName(child);
            System.out.println("enumerate: adding " + nodeName + " annotation \"" +
                name + "\" (" + ++sequenceBase + ")");
            String newTitle = "" + sequenceBase;
            if (title != null)
            {
                newTitle += " " + title;
            }
            setTitle(child, newTitle);
        }
    }

    /**
     * A negative page writes all pages. The root is written as a bare xfdf tag, so the attributes
     * of the parsed root are not carried over. The writer is flushed but left open for the caller.
     */
    public final void writeTo(int page, Writer writer) throws java.io.IOException
    {
        Node annots = getAnnotsElement();
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write("<xfdf>");
        if (annots != null)
        {
            // Output starts unforced, so annots and its children pass through the known-tag
            // filter.
            writeNode(page, writer, annots, false);
        }
        writer.write("</xfdf>");
        writer.flush();
    }

    /**
     * Same format as writeFile, but the caller owns the writer and must flush or close it.
     */
    private void serialize(OutputStreamWriter writer) throws java.io.IOException
    {
        OutputFormat format = new OutputFormat((org.w3c.dom.Document)getDocument());
        format.setLineSeparator("\r\n");
        format.setIndenting(true);
        format.setLineWidth(80);
        format.setPreserveSpace(true);

        XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.asDOMSerializer();

        serializer.serialize((org.w3c.dom.Document)getDocument());
    }

    /**
     * Each entry must be a String annotation name. The named annotation is removed along with its
     * whole chain of replies, but annotations that link to it through linkedto are kept. A name
     * that is not found is logged and skipped.
     */
    public final void removeAnnotations(java.util.Collection toDelete)
    {
        Node annots = getAnnotsElement();
        if (annots == null)
        {
            System.out.println("removeAnnotations: No annots tag found");
            return;
        }
        Iterator i = toDelete.iterator();
        while (i.hasNext())
        {
            String name = (String)i.next();
            Node child = findByName(annots, name);
            if (child == null)
            {
                System.out.println("removeAnnotations: failed to remove annotation: \"" + name + "\"");
                continue;
            }
            String nodeName = child.getNodeName();
            // Replies are gathered from the annots siblings by the removed annotation's name, and
            // the search goes through reply-to-reply chains.
            Collection locals = collectReferencing(annots, getAttribute(child, "name"), true);
            System.out.println("removeAnnotations: removing " + nodeName + " annotation: \"" +
                getAttribute(child, "name") + "\"");
            annots.removeChild(child);
            if (locals != null)
            {
                Iterator j = locals.iterator();
                while (j.hasNext())
                {
                    Node ref = (Node)j.next();
                    // A reply whose own name is also listed is not removed here. It is removed on
                    // its own turn in the outer loop, or was already removed if it came earlier.
                    if (!toDelete.contains(getAttribute(ref, "name")))
                    {
                        nodeName = ref.getNodeName();
                        System.out.println("removeAnnotations: removing " + nodeName + " annotation: \"" +
                            getAttribute(ref, "name") + "\" referencing \"" + getInReplyTo(ref) + "\"");
                        annots.removeChild(ref);
                    }
                }
            }
        }
    }

    /**
     * Writes one node and, for elements, its subtree, to the writer. Once forceOutput is true it
     * is passed on to every descendant.
     */
    private static void writeNode(int page, Writer writer, Node node, boolean forceOutput) throws IOException
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
            {

                String tagName = node.getNodeName();
                // A skipped element takes all of its descendants with it, even descendants whose
                // tags are known.
                if (!forceOutput && !KNOWN_TAGS.contains(tagName))
                {
                    return;
                }
                NamedNodeMap nodeMap = node.getAttributes();
                Node pageNumber;
                // The page filter applies only to elements that have a page attribute; elements
                // without one are always written. Asking for page 2 skips an element marked
                // page="3". The value is read with new Integer, so a non-numeric page throws
                // NumberFormatException. Forced output does not bypass this check.
                if (page >= 0 && (pageNumber = nodeMap.getNamedItem("page")) != null)
                {
                    String value = pageNumber.getNodeValue();
                    if (new Integer(value).intValue() != page)
                    {
                        return;
                    }
                }

                writer.write("<" + node.getNodeName());

                int nodeMapSize = nodeMap.getLength();
                for (int j = 0; j < nodeMapSize; j++)
                {
                    Attr attr = (Attr)nodeMap.item(j);
                    // Attribute values are escaped, so a value holding a quote or a non-ASCII char
                    // still gives a well-formed, ASCII-only attribute.
                    writer.write(" " + attr.getNodeName() + "=\"" +
                    escapeXml(attr.getNodeValue()) + "\"");
                }

                writer.write('>');

                // children
                NodeList children = node.getChildNodes();
                int numChildren = children.getLength();
                for (int j = 0; j < numChildren; j++)
                {
                    // Everything below contents-richtext is forced, so rich-text markup whose tags
                    // are not in the list is still written.
                    writeNode(page, writer, children.item(j), (forceOutput ||
                    node.getNodeName().equals("contents-richtext")));
                }

                writer.write("</" + node.getNodeName() + ">");
                break;
            }
            case Node.ENTITY_REFERENCE_NODE:
            {
                // An entity reference is written by name only, and its expanded children are not
                // written, so the reader sees the same reference again.
                writer.write("&" + node.getNodeName()  + ";");
                break;
            }
            case Node.CDATA_SECTION_NODE:
            {
                // CDATA content goes out raw and unescaped, which keeps the section as it was
                // parsed.
                writer.write("<![CDATA[" + node.getNodeValue() + "]]>");
                break;
            }
            case Node.TEXT_NODE:
            {
                writer.write(escapeXml(node.getNodeValue()));
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE:
            {
                writer.write("<?" + node.getNodeName());

                String data = node.getNodeValue();
                if ((data!= null) && (data.length() > 0))
                {
                    writer.write(" " + data);
                }
                writer.write("?>");
                break;
            }

            // Comments and every other node type not handled above produce no output.
            default:
            break;
        }
    }

    /**
     * Escapes < > & and " and writes every char above 127 as a hex reference, so 'é' (0xE9)
     * becomes "&#xe9;". The output is plain ASCII, and null gives an empty string.
     */
    private static String escapeXml(String in)
    {
        StringBuffer sb = new StringBuffer();
        char c;

        int len = in != null ? in.length() : 0;
        int i;

        for (i = 0; i < len; i++)
        {
            c = in.charAt(i);
            /* escape markup characters and non-ASCII characters */
            switch (c)
            {
                case '<':
                {
                    sb.append("&lt;");
                    break;
                }
                case '>':
                {
                    sb.append("&gt;");
                    break;
                }
                case '&':
                {
                    sb.append("&amp;");
                    break;
                }
                // Apostrophes are not escaped; writeNode always quotes attribute values with
                // double quotes, so escaping the double quote is enough there.
                case '\"':
                {
                    sb.append("&quot;");
                    break;
                }

                default:
                {

                    // Anything above 127 becomes a hex character reference, so the text stays
                    // ASCII whatever encoding the writer uses.
                    if ((int)c > 127)
                    {
                        sb.append("&#x" + Integer.toHexString((int)c) + ";");
                    }
                    else
                    {
                        sb.append(c);
                    }
                }
            }

        }
        return(sb.toString());
    }

    /**
     * Demo run: parses one file and prints it for all pages, merges a second file into it, prints
     * again, then saves the merged DOM to a third path. Any exception is printed rather than
     * thrown.
     */
    private static void runSample()
    {
        OutputStreamWriter writer = new OutputStreamWriter(System.out);

        try
		{
            XfdfAnnotations testFDF = new XfdfAnnotations("c:\\test2.xfdf");
			testFDF.parseFile();
            // A page of -1 turns off page filtering, so every annotation with a known tag is
            // printed.
            testFDF.writeTo(-1,writer);
            writer.write("\r\n");
            writer.flush();

		    XfdfAnnotations testFDF2 = new XfdfAnnotations("c:\\test0.xfdf");
    		testFDF2.parseFile();

            // The second document's annotations are added to the first, and the first document's
            // DOM changes in place.
            testFDF.addAnnotations(testFDF2);
            testFDF.writeTo(-1,writer);
            writer.write("\r\n");
            writer.flush();

            Vector toDelete = new Vector(1);
            toDelete.add(new String("UKWXUB1aPv4PefzMmYh7ID"));

		    testFDF.writeFile("c:\\testout.xfdf");
        }
        catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }

}
