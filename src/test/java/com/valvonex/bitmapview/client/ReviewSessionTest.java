/*
 * Starts the viewer as an applet inside AppletHost with the parameters of a review session. The
 * ImageServer also serves the review application under /wc/ from a properties file. start writes
 * six small PNGs and that file, which defines one user, session S1, approval states and two
 * documents with their versions and page files. startApplet passes four of those pages as the
 * pagelist parameter. The tests then work on the resulting CadDocument and its DocumentSession
 * directly: page lists and spreads, approval with a password, history, comparing with a version or
 * a document, and a lost session.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import host.AppletHost;
import host.ImageServer;
import host.ReviewServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The viewer started as an applet in a review session (AppletHost with a session id and a page
 * list) against the image-server and review-server stand-ins on a free loopback port.
 */
public class ReviewSessionTest {
    private ImageServer server;
    private MainApplet app;
    private File dir;

    @Before
    public void start() throws Exception {
        Messages.load("en", "BitmapViewer", null, false);
        // createTempFile reserves a unique name; deleting it and making a directory of that name
        // gives a fresh folder.
        dir = File.createTempFile("review", "");
        dir.delete();
        dir.mkdir();
        String[] names = {"c1a", "c1b", "c2a", "c2b", "c2c", "l1"};
        for (int i = 0; i < names.length; i++) {
            BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
            // Image i gets a 100 x 100 square starting at x = 10 * i: c1a at 0, c1b at 10, c2a at
            // 20 and so on. The pages can then be told apart by where the square begins.
            image.createGraphics().fillRect(10 * i, 10, 100, 100);
            ImageIO.write(image, "png", new File(dir, names[i] + ".png"));
        }
        FileWriter w = new FileWriter(new File(dir, "review.properties"));
        // Session S1 belongs to u1, Ann with password pw. Cover (d1) has version v11 with two
        // pages and v12 with three. Leaflet (d2) has one version of one page. The sessionlost and
        // wrongpassword texts are the messages the tests expect in exceptions.
        w.write("sessionlost=Session lost\nwrongpassword=Wrong password\nuser.u1.name=Ann\nuser.u1.password=pw\n"
            + "session.S1=u1\nstates=00001_0000000003,00001_0000000001,00001_0000000002\n"
            + "status.open=Open\nstatus.done=Done\nstate.00001_0000000003=Approved\nstate.00001_0000000001=Rejected\nstate.00001_0000000002=Comment\n"
            + "project.p1.name=Catalogue\ndoc.d1.project=p1\ndoc.d1.name=Cover\ndoc.d1.approvers=u1\ndoc.d1.password=1\n"
            + "doc.d1.versions=v11,v12\ndoc.d2.project=p1\ndoc.d2.name=Leaflet\ndoc.d2.versions=v21\n"
            + "version.v11.doc=d1\nversion.v11.number=1\nversion.v11.author=u1\nversion.v11.pages=c1a.png,c1b.png\n"
            + "version.v12.doc=d1\nversion.v12.number=2\nversion.v12.author=u1\nversion.v12.pages=c2a.png,c2b.png,c2c.png\n"
            + "version.v21.doc=d2\nversion.v21.number=1\nversion.v21.author=u1\nversion.v21.pages=l1.png\n");
        w.close();
        server = startServer();
        // The review handler sits under /wc/, matching the webappwc=wc parameter the applet is
        // given.
        server.createContext("/wc/", new ReviewServer(new File(dir, "review.properties").getPath()));
    }

    @After
    public void stop() throws Exception {
        close(app);
        stopServer(server);
    }

    /**
     * Builds one page element. pageno and pagecount are added only when no > 0, with pagecount
     * fixed at 3. With no = 0, as for the leaflet below, the page belongs to no multi-page list.
     */
    private static String page(String doc, String name, String ver, String number, String file, int no) {
        return "<page><projectid>p1</projectid><projectname>Catalogue</projectname><docid>" + doc + "</docid><docname>"
            + name + "</docname><docversionid>" + ver + "</docversionid><docversion>" + number + "</docversion><file>"
            + file + "</file>" + (no > 0 ? "<pageno>" + no + "</pageno><pagecount>3</pagecount>" : "") + "</page>";
    }

    private MainApplet startApplet(String sessionId) throws Exception {
        // The three pages of version 2 of Cover come first, then the leaflet with no page number.
        String list = page("d1", "Cover", "v12", "2", new File(dir, "c2a.png").getPath(), 1)
            + page("d1", "Cover", "v12", "2", new File(dir, "c2b.png").getPath(), 2)
            + page("d1", "Cover", "v12", "2", new File(dir, "c2c.png").getPath(), 3)
            + page("d2", "Leaflet", "v21", "1", new File(dir, "l1.png").getPath(), 0);
        // The first argument is the applet class and the second the base URL on the server's port.
        // The rest are name=value applet parameters.
        AppletHost host = new AppletHost(new String[] {MainApplet.class.getName(), "http://127.0.0.1:" + server.getPort() + "/",
            "sessionid=" + sessionId, "userid=1", "loginid=u1", "webappwc=wc", "returnurl=http://127.0.0.1/back",
            "pagelist=" + list});
        app = (MainApplet) host.getApplets().nextElement();
        // A null mainPanel means the applet did not finish starting.
        assertNotNull("the applet started", app.mainPanel);
        return app;
    }

    /** Open a session: the page list gives the pages, the document information names them. */
    @Test
    public void openSessionFromPageList() throws Exception {
        CadDocument doc = startApplet("S1").mainPanel.session;
        // Four pages: the three of Cover plus the leaflet.
        assertEquals(4, doc.pages.size());
        ApprovableDocumentPage first = (ApprovableDocumentPage) doc.currentPage;
        assertEquals("Catalogue", first.getProjectName(true, 0));
        assertEquals("Cover", first.getDisplayTitle(true, 0, -1));
        assertEquals("2", first.getVersionText(0, -1));
        assertTrue(first.isLoaded());
        // Page list: the pages of the document share one list; the leaflet has none.
        TileLevels list = first.getPageList();
        assertNotNull(list);
        // Pages 1 and 2 hold the same TileLevels object, and its entry 1 is the second page
        // itself.
        assertSame(list, ((DocumentItem) doc.pages.get(1)).getPageList());
        assertSame(doc.pages.get(1), list.entries.get(1));
        // The leaflet was given no page number, so it has no page list.
        assertEquals(null, ((DocumentItem) doc.pages.get(3)).getPageList());
        // Showing the second page loads its information in the session.
        doc.switchPage((DocumentItem) doc.pages.get(1), false);
        assertSame(doc.pages.get(1), doc.session.document);
        assertTrue(((ApprovableDocumentPage) doc.pages.get(1)).isLoaded());
    }

    /** Approve with the password: a wrong one is refused with the server's message; the state is read back. */
    @Test
    public void approvalIsSentAndReadBack() throws Exception {
        DocumentSession session = startApplet("S1").mainPanel.session.session;
        session.refreshStates();
        // Approving this document asks for a password.
        assertTrue(session.isPasswordRequired());
        session.currentState.setTarget(session.findState("00001_0000000003"));
        session.currentState.setComment("fine");
        session.currentState.setAllPages(true);
        // pendingPassword is the password sent with the next save. A wrong one comes back as a
        // ParseException carrying the server's wrongpassword text.
        session.pendingPassword = "nope";
        try {
            session.saveCurrentState();
            fail("a wrong password passed");
        } catch (ParseException e) {
            assertEquals("Wrong password", e.getMessage());
        }
        session.pendingPassword = "pw";
        session.saveCurrentState();
        // The states are read again, so the target and comment asserted below are the server's
        // copies.
        session.refreshStates();
        assertEquals("00001_0000000003", session.currentState.getTarget().key);
        assertEquals("fine", session.currentState.getComment());
        // The status stays Open until updateApprovalState fetches it again, which then gives Done.
        assertEquals("Open", app.mainPanel.session.approval.approvalStatus.getApprovalStatusCode());
        app.mainPanel.session.updateApprovalState();
        assertEquals("Done", app.mainPanel.session.approval.approvalStatus.getApprovalStatusCode());
    }

    /** The history lists the versions and the comment just sent. */
    @Test
    public void historyShowsTheComment() throws Exception {
        CadDocument doc = startApplet("S1").mainPanel.session;
        doc.session.updateApprovalState(null, "move the logo", false);
        doc.session.loadDocumentHistory();
        ActivityListResponse history = ((ApprovableDocumentPage) doc.currentPage).activityList;
        // Cover has two versions, v11 and v12. Index 1 is version 2.
        assertEquals(2, history.versions.size());
        VersionRecord v2 = (VersionRecord) history.versions.get(1);
        assertEquals("2", v2.toString());
        HistoryEntry entry = (HistoryEntry) v2.history.get(0);
        // The participant's id u1 is resolved to the name Ann from the properties.
        assertEquals("Ann", entry.participant.getDisplayName());
        assertEquals("move the logo", ((CommentEntry) entry.comments.get(0)).text);
        assertSame(entry.participant, ((CommentEntry) entry.comments.get(0)).author);
        // The merged views add comments to the expanded rows, not to the history itself.
        ((HistoryEntry) entry.expand(history).get(0)).comments.add(new CommentEntry());
        assertEquals(1, entry.comments.size());
    }

    /** Document list: version 1 of the page is compared; its row's thumbnail is version 1's page, from the review server. */
    @Test
    public void compareWithOtherVersion() throws Exception {
        CadDocument doc = startApplet("S1").mainPanel.session;
        final ApprovableDocumentPage page = (ApprovableDocumentPage) doc.currentPage;
        assertEquals(2, page.getVersions().size()); // compare off, version 1
        final ListEntry v1 = (ListEntry) page.getVersions().get(1);
        // Comparing with version 1 of the same page is allowed.
        assertTrue(page.acceptDiff(page, v1.version));
        page.setDiffVersion(v1.version);
        // The current page is page 1, so the compare file is page 1 of v11, c1a.png.
        assertEquals(new File(dir, "c1a.png").getPath(), page.getDiffPath());
        page.setDiffVersion(null);
        assertEquals(null, page.getDiffPath());
        // The row's icon as DocumentListPanel asks for it; c1a's square starts at x 0, c2a's at x 20.
        assertTrue(doc.session.getThumbnailUrl(page, v1.source).endsWith("&docversionid=v11&pageno=1"));
        assertTrue(doc.session.getThumbnailUrl(page, page.getPreviewSource()).endsWith("&docversionid=v12&pageno=1"));
        final IconCache cache = new IconCache(null, doc, 50, 50, null);
        // The row always wants its icon and ignores delivery, since the wait below polls getIcon
        // itself.
        final IconCallback row = new IconCallback() {
            public boolean isWanted(Object target) {
                return true;
            }

            public void deliver(Object target) {
            }
        };
        waitFor("version 1's thumbnail", new Step() {
            public Object run() {
                // getIcon starts a fetch and returns null until the icon has arrived.
                return Boolean.valueOf(cache.getIcon(v1.source, page, row) != null);
            }
        });
        BufferedImage icon = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        icon.createGraphics().drawImage(((ImageIcon) cache.getIcon(v1.source, page, row)).getImage(), 0, 0, null);
        // The fetcher is stopped once the icon is taken.
        cache.stopFetcher();
        // Scaled from 300 x 400 into 50 x 50, pixel (1, 5) maps to about x 6–8, y 30–40. That is
        // inside c1a's square (x 0–100, y 10–110) but left of c2a's, which starts at x 20. White
        // therefore means version 1's page.
        assertEquals(0xffffff, icon.getRGB(1, 5) & 0xffffff);
    }

    /**
     * Reader spread of a review document, whose pages are files of their own: the page list pairs
     * 2 | 3, and page 2's spread asks for page 3's file beside its own and is drawn from both.
     */
    @Test
    public void readerSpreadOfPagesInTheirOwnFiles() throws Exception {
        final CadDocument doc = startApplet("S1").mainPanel.session;
        DocumentItem second = (DocumentItem) doc.pages.get(1);
        TileLevels list = second.getPageList();
        // Row 0 has an empty left slot and page 1 on the right. Row 1 pairs page 2 on the left
        // with page 3 on the right.
        assertEquals(null, list.getEntryAt(0, true));
        assertSame(doc.pages.get(0), list.getEntryAt(0, false));
        assertSame(second, list.getEntryAt(1, true));
        assertSame(doc.pages.get(2), list.getEntryAt(1, false));
        doc.switchPage(second, false);
        doc.setOrientation(1);
        // The URL asks for page 2's file with spread=3 and page 3's file as spreadfile, both paths
        // URL-encoded.
        assertEquals("file=" + DocumentItem.urlEncode(new File(dir, "c2b.png").getPath()) + "&spread=3&spreadfile="
            + DocumentItem.urlEncode(new File(dir, "c2c.png").getPath()), doc.buildPageUrl());
        waitFor("the spread", new Step() {
            public Object run() {
                // One page is 300 px at the default 300 dpi, 25.4 mm wide, so a width above 50
                // means the spread has arrived.
                return Boolean.valueOf(doc.getImageInfo().width > 50);
            }
        });
        // Two pages side by side: 600 px at 300 dpi = 2 in = 50.8 mm.
        assertEquals(2 * 25.4, doc.getImageInfo().width, 1e-6);
    }

    /**
     * Document list: compare with the leaflet, then the "Turn compare off" row (the page itself, no
     * version); then again. The list itself is not opened: its icon fetcher can deadlock with the
     * painting of the list (see the issue note).
     */
    @Test
    public void compareWithAnotherDocumentThenOff() throws Exception {
        CadDocument doc = startApplet("S1").mainPanel.session;
        ApprovableDocumentPage page = (ApprovableDocumentPage) doc.currentPage;
        ApprovableDocumentPage leaflet = (ApprovableDocumentPage) doc.pages.get(3);
        page.setDiffPage(leaflet, false);
        assertEquals(new File(dir, "l1.png").getPath(), page.getDiffPath());
        // Turning compare off with no version is allowed.
        assertTrue(page.acceptDiff(page, null));
        page.setDiffVersion(null);
        // Comparing the page with itself turns compare off.
        page.setDiffPage(page, false);
        assertEquals(null, page.getDiffPath());
        // what the list's compare row shows "Compare off" by (DocumentListPanel's renderer)
        assertFalse(page.hasDiffPage());
        page.setDiffPage(leaflet, false);
        assertEquals(new File(dir, "l1.png").getPath(), page.getDiffPath());
        // closing the compared document turns compare off, with the version it had
        page.clearDiffPage();
        assertEquals(null, page.getDiffPath());
    }

    /** Document list: closing the compare of a page of several, Cancel in the prompt keeps the compare. */
    @Test
    public void cancellingTheCloseOfACompareKeepsIt() throws Exception {
        final CadDocument doc = startApplet("S1").mainPanel.session;
        ApprovableDocumentPage page = (ApprovableDocumentPage) doc.currentPage;
        // Compare with the leaflet, so there is a compare for the button to close.
        page.setDiffPage((ApprovableDocumentPage) doc.pages.get(3), false);
        final DiffPanel diff = (DiffPanel) app.mainPanel.documentView;
        final JButton close = (JButton) onEdt(new Step() {
            public Object run() throws Exception {
                // The panel is built on the event thread but never shown.
                DocumentListPanel list = new DocumentListPanel(diff.toolbarHandler, diff.printHandler, diff.secondaryView,
                    diff.secondaryOrientation, doc, new PanelListener() {
                        public void onPanelResized(JPanel panel) {
                        }

                        public void onPanelClosed(JPanel panel) {
                        }
                    }, true, false);
                // The close button is private, so reflection reaches it.
                Field button = DocumentListPanel.class.getDeclaredField("closeCurrentButton");
                button.setAccessible(true);
                return button.get(list);
            }
        });
        // The click is posted with invokeLater, because it opens a prompt that this thread must
        // answer.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                close.doClick();
            }
        });
        assertEquals(Messages.getString("FileCloseDiffMultipage"), answerDialog("Cancel", 20000));
        // After Cancel, the leaflet is still the compare file.
        assertEquals(new File(dir, "l1.png").getPath(), page.getDiffPath());
    }

    /** parsePages on a made list, and an unknown session is reported lost. */
    @Test
    public void pageListParameterAndLostSession() throws Exception {
        // The list is parsed straight from a tokenizer, with no applet involved.
        Vector pages = ApprovableDocumentPage.parsePages(new HtmlTokenizer(new StringReader(
            page("d1", "Cover", "v11", "1", "a.png", 1) + page("d1", "R&D &apos;26", "v11", "1", "b.png", 2))));
        assertEquals(2, pages.size());
        ApprovableDocumentPage second = (ApprovableDocumentPage) pages.get(1);
        assertEquals("R&D '26", second.getDocumentName());
        assertEquals("b.png", second.getUrl());
        // The query parameters are built from the project, document and version ids and the page
        // number.
        assertEquals("&projectid=p1&docid=d1&docversionid=v11&pageno=2", second.getQueryParams());
        DocumentSession known = startApplet("S1").mainPanel.session.session;
        // Same connection and port, but the session id "gone" appears nowhere in the properties.
        DocumentSession session = new DocumentSession(known.connection, "wc", "gone", "http", "127.0.0.1", server.getPort(), app);
        try {
            // The known session passes first, so the failure comes from the id alone.
            known.keepSessionAlive();
            session.keepSessionAlive();
            fail("a forgotten session was kept");
        } catch (ParseException e) {
            assertEquals("Session lost", e.getMessage());
        } finally {
            // The new session is stopped even when the assert fails.
            session.stop();
        }
    }
}
