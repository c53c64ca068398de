package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvonex.libndy.UrlReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import host.ImageServer;

/**
 * What the viewer's tests share: work on the event thread, waiting for a state, and the
 * application as MainApplet.main builds it, against the image-server stand-in on a free loopback port.
 */
class ViewerTestSupport {
    private static int retryCount;
    private static MainApplet last;

    interface Step {
        Object run() throws Exception;
    }

    /** Runs the step on the event thread and gives back its result; what it throws fails the test. */
    static Object onEdt(final Step step) throws Exception {
        final Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = step.run();
                } catch (Throwable t) {
                    result[1] = t;
                }
            }
        });
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return result[0];
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs the condition on the event thread every 50 ms until it gives Boolean.TRUE; fails after 20 s. */
    static void waitFor(String what, Step condition) throws Exception {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long millis, Step condition) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !Boolean.TRUE.equals(onEdt(condition)); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
        }
    }

    /** Until the view shows only images at the resolution it asked for, and they are all in. */
    static void waitForTiles(final ViewHost view) throws Exception {
        waitFor("tiles", new Step() {
            public Object run() {
                Vector views = view.documentView;
                return Boolean.valueOf(views != null && view.getProgress() == 100
                        && view.countMatches(true) > 0 && view.countMatches(false) == views.size());
            }
        });
    }

    /** The image-server stand-in on a free loopback port; one try per request, as the application makes. */
    static ImageServer startServer() throws Exception {
        ImageServer server = new ImageServer(0);
        retryCount = UrlReader.retryCount;
        UrlReader.setRetryCount(1);
        return server;
    }

    static void stopServer(ImageServer server) {
        server.stop();
        UrlReader.setRetryCount(retryCount);
    }

    /** The application as MainApplet.main builds it with the file, if any, connected to the stand-in. */
    static MainApplet startViewer(ImageServer server, String user, File file, int width, int height) throws Exception {
        MainApplet app = new MainApplet();
        app.application = true;
        app.protocol = "http";
        app.host = "127.0.0.1:" + server.getPort();
        app.userName = user;
        if (file != null) {
            app.arguments = new Vector();
            app.arguments.add(file.getPath());
        }
        JFrame frame = new JFrame();
        app.frame = frame;
        frame.getContentPane().add(app);
        assertTrue(MainApplet.connect2(app, false, false, true));
        app.init();
        assertNotNull(app.mainPanel);
        app.start();
        frame.setSize(width, height);
        frame.setVisible(true);
        last = app;
        return app;
    }

    /** Closes the viewer (application or applet) as its window does, and disposes the window. */
    static void close(final MainApplet app) throws Exception {
        if (app == null) {
            return;
        }
        final Window window = SwingUtilities.getWindowAncestor(app);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app.destroy();
                if (window != null) {
                    window.dispose();
                }
            }
        });
    }

    /** The page view and the document of the viewer started last. */
    static ViewHost view() {
        return last.mainPanel.pageView;
    }

    static CadDocument document() {
        return last.mainPanel.session;
    }

    /** A PNG in the background colour with a rectangle in the other colour. */
    static File writeImage(File file, int width, int height, Color background, Color colour, Rectangle r)
            throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(colour);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.dispose();
        ImageIO.write(picture, "png", file);
        return file;
    }

    /** The first component of the type inside c, depth first, and with the text where one is given (a button's). */
    static Component find(Container c, Class type, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Component find(Container c, Class type) {
        return find(c, type, null);
    }

    /** Clicks the first button with the text inside c; whether there was one. */
    static boolean click(Container c, String text) {
        AbstractButton button = (AbstractButton) find(c, AbstractButton.class, text);
        if (button != null) {
            button.doClick();
        }
        return button != null;
    }

    /** The option pane of a shown dialog, or null. */
    static JOptionPane optionPane() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i].isShowing()
                    && ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) windows[i]).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    /** Waits for an option pane and gives its message; answers it with the button, or closes it where that is null. */
    static String answerDialog(final String button, long millis) throws Exception {
        final String[] message = new String[1];
        waitFor("a dialog", millis, new Step() {
            public Object run() {
                JOptionPane pane = optionPane();
                if (pane != null) {
                    message[0] = String.valueOf(pane.getMessage());
                    if (button == null) {
                        SwingUtilities.getWindowAncestor(pane).dispose();
                    } else {
                        click(pane, button);
                    }
                }
                return Boolean.valueOf(pane != null);
            }
        });
        return message[0];
    }
}
