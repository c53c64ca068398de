/*
 * Tests printing and help against a local image server, on a viewer that shows an image the checks
 * expect as red on the left and blue on the right. MadeJob acts as the printer: it calls the
 * viewer's Printable page by page onto a white sheet image, or throws at once when made to fail.
 * The print test opens the header's print window once the print button is enabled, prints through
 * a working job and checks the colours and margins of the sheet, then prints through a failing job
 * and reads the error dialog. The help test presses F1 in an applet started by AppletHost and
 * looks for the showDocument line in captured standard output. It then calls openHelp on an
 * application-mode MainApplet and reads the redirect page written to the temp directory.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.find;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static com.valvonex.bitmapview.client.ViewerTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;

import javax.swing.SwingUtilities;

import host.AppletHost;
import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The header's print window on a made printer job, and help from F1 as applet and as client-server
 * application, against the image-server stand-in on a free loopback port.
 */
public class PrintHelpTest {
    /**
     * Each test creates its own viewer in app, and stop closes it, stops the server and deletes
     * the image.
     */
    private ImageServer server;
    private File image;
    private MainApplet app;

    @Before
    public void start() throws Exception {
        Messages.load("en", "BitmapViewer", null, false);
        image = writeImage(File.createTempFile("print", ".png"), 1600, 1200, Color.red, Color.blue,
            new Rectangle(800, 0, 800, 1200));
        server = startServer();
    }

    @After
    public void stop() throws Exception {
        close(app);
        // The viewer is closed before the server it talks to is stopped.
        stopServer(server);
        image.delete();
    }

    /** A printer job that prints page after page of its printable into an image; or fails. */
    static class MadeJob extends PrinterJob {
        /**
         * When set, print throws before anything is drawn, so page stays null and pages stays
         * zero.
         */
        final boolean fails;
        Printable printable;
        PageFormat format;
        /**
         * The last sheet the printable drew; pages counts the sheets drawn.
         */
        BufferedImage page;
        int pages;

        MadeJob(boolean fails) { this.fails = fails; }
        /**
         * PrinterJob.defaultPage() calls defaultPage(new PageFormat()), so the sheet has the
         * PageFormat default: 612 x 792 points of Letter paper with one-inch margins.
         */
        public void setPrintable(Printable p) { setPrintable(p, defaultPage()); }
        public void setPrintable(Printable p, PageFormat f) { printable = p; format = f; }
        /**
         * The rest of the PrinterJob contract only answers fixed values, and printDialog returns
         * true as if the user had confirmed.
         */
        public void setPageable(Pageable document) { }
        public boolean printDialog() { return true; }
        public PageFormat pageDialog(PageFormat f) { return f; }
        public PageFormat defaultPage(PageFormat f) { return (PageFormat) f.clone(); }
        public PageFormat validatePage(PageFormat f) { return f; }
        public void setCopies(int copies) { }
        public int getCopies() { return 1; }
        public String getUserName() { return "test"; }
        public void setJobName(String name) { }
        public String getJobName() { return "test"; }
        public void cancel() { }
        public boolean isCancelled() { return false; }

        /**
         * pages is both the page index and the count: with one page, index 0 draws and is kept and
         * pages becomes 1, index 1 answers NO_SUCH_PAGE and the loop returns, leaving pages at 1.
         */
        public void print() throws PrinterException {
            if (fails) throw new PrinterException("out of paper");
            for (;; pages++) {
                // One pixel per point: the sheet is as many pixels as the format has points.
                BufferedImage sheet = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = sheet.createGraphics();
                // A white ground means only the printed view can add red or blue pixels.
                g.setColor(Color.white);
                g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
                int result = printable.print(g, format, pages);
                g.dispose();
                // The return comes before the assignment, so page keeps the last printed sheet and
                // not the empty one.
                if (result == Printable.NO_SUCH_PAGE) return;
                page = sheet;
            }
        }
    }

    /** The window the print button opens once the view is complete. */
    private UiFlags openPrintWindow() throws Exception {
        final UiFlags[] window = new UiFlags[1];
        waitFor("the print button", new Step() {
            public Object run() {
                // The click and the search for the UiFlags window under the main panel happen only
                // once the button is enabled.
                if (app.mainPanel.documentView.printButton.isEnabled()) {
                    app.mainPanel.documentView.printButton.doClick();
                    window[0] = (UiFlags) find(app.mainPanel, UiFlags.class);
                }
                return Boolean.valueOf(window[0] != null);
            }
        });
        return window[0];
    }

    @Test(timeout = 60000)
    public void thePrintWindowPrintsTheViewOnOnePageAndReportsAFailure() throws Exception {
        app = startViewer(server, "printer", null, 900, 650);
        // invokeAndWait makes sure openFiles has run before the test waits for the print button.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app.mainPanel.documentView.openFiles(new File[] {image});
            }
        });

        final UiFlags window = openPrintWindow();
        assertNotNull(window);
        final MadeJob job = new MadeJob(false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // invokeAndWait makes the job finish printing before the assertions read it.
                window.print(job);
            }
        });
        assertEquals(1, job.pages);
        assertFalse(window.isVisible());
        // The page shows the view: red left of blue, all inside the printable area.
        int redRight = -1, blueLeft = Integer.MAX_VALUE, red = 0, blue = 0;
        for (int y = 0; y < job.page.getHeight(); y++) {
            for (int x = 0; x < job.page.getWidth(); x++) {
                // The mask drops alpha so that exact colour values can be compared.
                int rgb = job.page.getRGB(x, y) & 0xffffff;
                if (rgb == 0xff0000 || rgb == 0x0000ff) {
                    // Every red or blue pixel has to lie within the imageable area of the format,
                    // that is inside the margins.
                    assertTrue(x >= job.format.getImageableX() && x <= job.format.getImageableX() + job.format.getImageableWidth());
                    assertTrue(y >= job.format.getImageableY() && y <= job.format.getImageableY() + job.format.getImageableHeight());
                }
                if (rgb == 0xff0000) { red++; redRight = Math.max(redRight, x); }
                if (rgb == 0x0000ff) { blue++; blueLeft = Math.min(blueLeft, x); }
            }
        }
        // More than 10000 red pixels and counts within a twentieth of each other: with 20000 red,
        // blue has to differ by less than 1000.
        assertTrue(red + " red, " + blue + " blue", red > 10000 && Math.abs(red - blue) < red / 20);
        // Every red pixel lies left of every blue one.
        assertTrue(redRight < blueLeft);

        final UiFlags second = openPrintWindow();
        // invokeLater, because the failed print raises the PrintError dialog, whose message
        // answerDialog returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                second.print(new MadeJob(true));
            }
        });
        assertEquals(Messages.getString("PrintError"), answerDialog(null, 15000));
    }

    @Test(timeout = 60000)
    public void helpOpensTheBundlePageFromTheCodeBaseOrWritesARedirectToTheServer() throws Exception {
        // The loopback server is the code base given to the applet, so the expected help URL
        // starts with it.
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppletHost host = new AppletHost(new String[] { MainApplet.class.getName(), base, "username=helper" });
        final MainApplet applet = (MainApplet) host.getApplets().nextElement();
        try {
            assertNotNull(applet.mainPanel);
            // Output is captured only around the key press and is restored in finally, even when
            // the press throws.
            System.setOut(new PrintStream(out, true));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // F1 goes through the panel's shortcut dispatcher on the Swing thread, as a
                    // key press would.
                    applet.mainPanel.shortcuts.dispatchKey(new KeyEvent(applet.mainPanel, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
                }
            });
        } finally {
            System.setOut(saved);
            close(applet);
        }
        // As an applet, help opens in the HelpTitle window at HelpJsp relative to the code base.
        assertTrue(out.toString(), out.toString().indexOf("showDocument " + Messages.getString("HelpTitle") + " "
            + base + Messages.getString("HelpJsp")) >= 0);

        // The client-server application writes a page that sends the browser to the server's help.
        app = new MainApplet();
        // The fields are set directly to make an application-mode MainApplet without starting it.
        app.application = true;
        app.protocol = "http";
        app.host = "127.0.0.1:" + server.getPort();
        app.installDir = System.getProperty("java.io.tmpdir");
        // One second earlier, so a coarse file clock still counts the new page as written after
        // this point.
        long before = System.currentTimeMillis() - 1000;
        app.openHelp(null);
        File written = null;
        // The temp directory is scanned for help*.html files not older than before; the last one
        // found is taken.
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().startsWith("help") && files[i].getName().endsWith(".html")
                && files[i].lastModified() >= before) {
                written = files[i];
            }
        }
        assertNotNull(written);
        // The page is read with a single read of up to 1000 characters.
        char[] text = new char[1000];
        Reader in = new FileReader(written);
        String page = new String(text, 0, in.read(text));
        in.close();
        written.delete();
        // The page sets window.location to the server's ViewServer path plus HelpBs.
        assertTrue(page, page.indexOf("window.location = '" + base + "ViewServer/" + Messages.getString("HelpBs") + "'") >= 0);
    }
}
