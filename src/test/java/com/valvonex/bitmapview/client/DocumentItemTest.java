/*
 * Checks that a DocumentItem survives its own XML form and that the file information in a server
 * status answer is read. The first test writes an item whose paths hold &, <, > and a non-ASCII
 * letter. It parses the XML back and compares both the XML text and single getters. It then pushes
 * that item and an older one into the history of a locally started ImageServer and reads them back
 * through a fresh UserSettings login. The second test parses a fixed status document.
 */
package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.UrlReader;

import java.awt.geom.Point2D;
import java.io.StringReader;
import java.util.Vector;

import host.ImageServer;
import org.junit.Test;

/**
 * The XML form of a page: read back as written, also as the recent-files list in the user
 * settings (ids 201-220) and as the file information inside a server answer.
 */
public class DocumentItemTest {

    @Test
    public void recentFilesComeBackAfterARestartThroughTheSettings() throws Exception {
        DocumentItem page = new DocumentItem("/images/a & b <1>.png", "/images/diff \u00e9.tif", "/cad/x.xml",
            "/style/s", new Point2D.Double(1.5, -2.25), new Integer(5), new DoubleRect(1, 2, 30, 40),
            new DoubleRect(0.5, 0.25, 10, 20), true, true, true, false, null, null);
        page.setLocalPath("/local/a & b <1>.png");
        page.setLocalDiffPath("/local/diff \u00e9.tif");
        page.setDiffVisible(false);

        // Comparing the whole XML text of the copy with the original covers every field, and the
        // getters below check that the special characters and flags really come back.
        DocumentItem back = new DocumentItem(new HtmlTokenizer(new StringReader(page.toXmlString())));
        assertEquals(page.toXmlString(), back.toXmlString());
        assertEquals("/images/a & b <1>.png", back.getUrl());
        assertEquals("/local/diff \u00e9.tif", back.getLocalDiffPath());
        assertEquals(1, back.getRotation());
        assertTrue(back.isMirrored());
        assertEquals(40.0, back.getCropRect().max.y, 0);
        assertFalse(back.isDiffVisible());

        // Port 0 is passed and the real port is read back with getPort, so the test does not
        // depend on a fixed port.
        ImageServer server = new ImageServer(0);
        // The retry count is static and shared, so it is saved, set to 1 for this test, and
        // restored in finally.
        int retryCount = UrlReader.retryCount;
        UrlReader.setRetryCount(1);
        try {
            ClientBase client = new ImageServerClient("ViewServer", "http", "127.0.0.1:" + server.getPort(), 8080, false);
            UserSettings settings = new UserSettings();
            settings.login(client, "recent");
            // The older item is pushed first. The list read back has the last one pushed, page, at
            // index 0.
            settings.pushHistory(new DocumentItem("/images/older.png", null, null, null, null, null, null, null,
                true, true, true, false, null, null));
            settings.pushHistory(page);
            settings.saveSettings();

            // A second UserSettings with the same login stands for a restart: it can only know the
            // history that saveSettings stored on the server.
            UserSettings again = new UserSettings();
            again.login(client, "recent");
            Vector list = new Vector();
            again.appendHistory(list);
            assertEquals(2, list.size());
            assertEquals(page.toXmlString(), ((DocumentItem) list.get(0)).toXmlString());
            assertEquals("/images/older.png", ((DocumentItem) list.get(1)).getUrl());
        } finally {
            server.stop();
            UrlReader.setRetryCount(retryCount);
        }
    }

    @Test
    public void fileInformationIsReadInsideAServerAnswer() throws Exception {
        // The file id and file version come back as strings, the page count as an Integer, and the
        // page box as a DoubleRect whose maximum y is 297.
        ImageStatusParser answer = new ImageStatusParser(new StringReader(
            "<status><value>0</value><fileinfo><url>/images/x.tif</url><fileid>7</fileid>"
            + "<filetype>tif</filetype><fileversion>2</fileversion><pagecount>3</pagecount>"
            + "<pagebox><min><x>0.0</x><y>0.0</y></min><max><x>210.0</x><y>297.0</y></max></pagebox>"
            + "</fileinfo><layout>2</layout></status>"));
        DocumentItem info = answer.fileInfo;
        assertEquals("/images/x.tif", info.getUrl());
        assertEquals("7", info.getFileId());
        assertEquals("tif", info.getFileType());
        assertEquals("2", info.getFileVersion());
        assertEquals(new Integer(3), info.getPageCount());
        assertEquals(297.0, info.getPageBox().max.y, 0);
        assertFalse(info.hasDiff());
        // The page ends at its closing tag, so the rest of the answer is still read.
        assertEquals(2, answer.layout);
    }
}
