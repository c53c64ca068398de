/*
 * Checks one full change cycle of XfdfAnnotations. A stored XFDF file is parsed, posted
 * annotations are merged into it, one is removed, and the file is saved. The file is then parsed
 * again, and the written XML must show the merge by name, the renumbered titles, the removal and
 * the dropped unknown tag. Title prefixes such as "1 Alice" and "2 Bob" are the numbers the
 * assertions look for.
 */
package eg.imagebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;
import org.xml.sax.InputSource;

public class XfdfAnnotationsTest {
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>";

    @Test
    public void addRemoveAndWriteRoundTrip() throws Exception {
        File file = File.createTempFile("annots", ".xfdf");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write((HEAD + "<square name=\"a1\" page=\"0\" title=\"1 Alice\"><contents>Logo</contents></square>"
                + "<text name=\"a2\" page=\"0\" title=\"2 Bob\"/></annots></xfdf>").getBytes("UTF-8"));
        out.close();

        XfdfAnnotations store = new XfdfAnnotations(file.getPath());
        store.parseFile();
        // The posted set has no file path; it is filled only through parseStream.
        XfdfAnnotations posted = new XfdfAnnotations(null);
        posted.parseStream(new InputSource(new StringReader(HEAD
                + "<circle name=\"a3\" page=\"0\" title=\"Carol\"/>"
                + "<text name=\"a4\" page=\"0\" inreplyto=\"a1\" title=\"Dave\"/>"
                + "<square name=\"a1\" page=\"0\" title=\"1 Alice\"><contents>Bigger logo</contents></square>"
                + "<stamp name=\"a5\" page=\"0\" title=\"Zed\"/></annots></xfdf>")));
        store.addAnnotations(posted);
        store.removeAnnotations(Collections.singleton("a2"));
        store.saveFile();

        XfdfAnnotations reread = new XfdfAnnotations(file.getPath());
        reread.parseFile();
        StringWriter written = new StringWriter();
        reread.writeTo(-1, written);
        String xml = written.toString();
        // Carol comes after the stored 1 and 2, so her title is expected to read 3 Carol.
        assertTrue(xml, xml.contains("title=\"3 Carol\""));
        // Dave replies to a1, and his title is expected to begin with 1.
        assertTrue(xml, xml.contains("title=\"1 Dave\""));
        assertTrue(xml, xml.contains("Bigger logo"));
        // The pattern "Logo<" is case-sensitive, so "Bigger logo<" does not match it; it finds
        // only the replaced contents.
        assertEquals(xml, -1, xml.indexOf("Logo<"));
        assertEquals(xml, -1, xml.indexOf("\"a2\""));
        assertEquals("unknown tags are not written", -1, xml.indexOf("stamp"));
    }
}
