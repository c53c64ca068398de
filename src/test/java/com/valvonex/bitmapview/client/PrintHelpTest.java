package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlReader;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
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

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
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
    private ImageServer server;
    private File image;
    private int retryCount;
    private MainApplet app;
    private JFrame frame;

    @Before
    public void start() throws Exception {
        Messages.load("en", "BitmapViewer", null, false);
        image = File.createTempFile("print", ".png");
        BufferedImage picture = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 800, 1200);
        g.setColor(Color.blue);
        g.fillRect(800, 0, 800, 1200);
        g.dispose();
        ImageIO.write(picture, "png", image);
        server = new ImageServer(0);
        retryCount = UrlReader.retryCount;
        UrlReader.setRetryCount(1);
    }

    @After
    public void stop() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (app != null && app.mainPanel != null) app.destroy();
                if (frame != null) frame.dispose();
            }
        });
        server.stop();
        UrlReader.setRetryCount(retryCount);
        image.delete();
    }

    /** A printer job that prints page after page of its printable into an image; or fails. */
    static class MadeJob extends PrinterJob {
        final boolean fails;
        Printable printable;
        PageFormat format;
        BufferedImage page;
        int pages;

        MadeJob(boolean fails) { this.fails = fails; }
        public void setPrintable(Printable p) { setPrintable(p, defaultPage()); }
        public void setPrintable(Printable p, PageFormat f) { printable = p; format = f; }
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

        public void print() throws PrinterException {
            if (fails) throw new PrinterException("out of paper");
            for (;; pages++) {
                BufferedImage sheet = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = sheet.createGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
                int result = printable.print(g, format, pages);
                g.dispose();
                if (result == Printable.NO_SUCH_PAGE) return;
                page = sheet;
            }
        }
    }

    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child)) return child;
            if (child instanceof Container && (child = find((Container) child, type)) != null) return child;
        }
        return null;
    }

    /** The message of the option pane that comes up, answered with OK. */
    private static String answerDialog() throws Exception {
        final String[] message = new String[1];
        for (long end = System.currentTimeMillis() + 15000; message[0] == null; Thread.sleep(50)) {
            assertTrue("no dialog", System.currentTimeMillis() < end);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        if (windows[i] instanceof JDialog && windows[i].isShowing()) {
                            JOptionPane pane = (JOptionPane) find(((JDialog) windows[i]).getContentPane(), JOptionPane.class);
                            if (pane != null) {
                                message[0] = String.valueOf(pane.getMessage());
                                windows[i].dispose();
                            }
                        }
                    }
                }
            });
        }
        return message[0];
    }

    /** The window the print button opens once the view is complete. */
    private UiFlags openPrintWindow() throws Exception {
        final UiFlags[] window = new UiFlags[1];
        for (long end = System.currentTimeMillis() + 20000; window[0] == null; Thread.sleep(50)) {
            assertTrue("print stays disabled", System.currentTimeMillis() < end);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    if (app.mainPanel.documentView.printButton.isEnabled()) {
                        app.mainPanel.documentView.printButton.doClick();
                        window[0] = (UiFlags) find(app.mainPanel, UiFlags.class);
                    }
                }
            });
        }
        return window[0];
    }

    @Test(timeout = 60000)
    public void thePrintWindowPrintsTheViewOnOnePageAndReportsAFailure() throws Exception {
        app = new MainApplet();
        app.application = true;
        app.protocol = "http";
        app.host = "127.0.0.1:" + server.getPort();
        app.userName = "printer";
        frame = new JFrame();
        app.frame = frame;
        frame.getContentPane().add(app);
        assertTrue(MainApplet.connect2(app, false, false, true));
        app.init();
        app.start();
        frame.setSize(900, 650);
        frame.setVisible(true);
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
                window.print(job);
            }
        });
        assertEquals(1, job.pages);
        assertFalse(window.isVisible());
        // The page shows the view: red left of blue, all inside the printable area.
        int redRight = -1, blueLeft = Integer.MAX_VALUE, red = 0, blue = 0;
        for (int y = 0; y < job.page.getHeight(); y++) {
            for (int x = 0; x < job.page.getWidth(); x++) {
                int rgb = job.page.getRGB(x, y) & 0xffffff;
                if (rgb == 0xff0000 || rgb == 0x0000ff) {
                    assertTrue(x >= job.format.getImageableX() && x <= job.format.getImageableX() + job.format.getImageableWidth());
                    assertTrue(y >= job.format.getImageableY() && y <= job.format.getImageableY() + job.format.getImageableHeight());
                }
                if (rgb == 0xff0000) { red++; redRight = Math.max(redRight, x); }
                if (rgb == 0x0000ff) { blue++; blueLeft = Math.min(blueLeft, x); }
            }
        }
        assertTrue(red + " red, " + blue + " blue", red > 10000 && Math.abs(red - blue) < red / 20);
        assertTrue(redRight < blueLeft);

        final UiFlags second = openPrintWindow();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                second.print(new MadeJob(true));
            }
        });
        assertEquals(Messages.getString("PrintError"), answerDialog());
    }

    @Test(timeout = 60000)
    public void helpOpensTheBundlePageFromTheCodeBaseOrWritesARedirectToTheServer() throws Exception {
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppletHost host = new AppletHost(new String[] { MainApplet.class.getName(), base, "username=helper" });
        final MainApplet applet = (MainApplet) host.getApplets().nextElement();
        try {
            assertNotNull(applet.mainPanel);
            System.setOut(new PrintStream(out, true));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    applet.mainPanel.shortcuts.dispatchKey(new KeyEvent(applet.mainPanel, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
                }
            });
        } finally {
            System.setOut(saved);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    applet.destroy();
                    SwingUtilities.getWindowAncestor(applet).dispose();
                }
            });
        }
        assertTrue(out.toString(), out.toString().indexOf("showDocument " + Messages.getString("HelpTitle") + " "
            + base + Messages.getString("HelpJsp")) >= 0);

        // The client-server application writes a page that sends the browser to the server's help.
        app = new MainApplet();
        app.application = true;
        app.protocol = "http";
        app.host = "127.0.0.1:" + server.getPort();
        app.installDir = System.getProperty("java.io.tmpdir");
        long before = System.currentTimeMillis() - 1000;
        app.openHelp(null);
        File written = null;
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().startsWith("help") && files[i].getName().endsWith(".html")
                && files[i].lastModified() >= before) {
                written = files[i];
            }
        }
        assertNotNull(written);
        char[] text = new char[1000];
        Reader in = new FileReader(written);
        String page = new String(text, 0, in.read(text));
        in.close();
        written.delete();
        assertTrue(page, page.indexOf("window.location = '" + base + "ViewServer/" + Messages.getString("HelpBs") + "'") >= 0);
    }
}
