package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two viewers of one made image on the image-server stand-in share their view: the handshake
 * toggle of one starts a collaboration, the other joins it in the collaboration dialog, and a
 * zoom or pan in either shows in the other.
 */
public class CollaborationTest {
    private ImageServer server;
    private File image;
    private int retryCount;
    private MainApplet alice, bob;
    private JFrame aliceFrame, bobFrame;

    @Before
    public void start() throws Exception {
        Messages.load("en", "BitmapViewer", null, false);
        image = File.createTempFile("shared", ".png");
        BufferedImage picture = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 1600, 1200);
        g.setColor(Color.blue);
        g.fillOval(400, 300, 800, 600);
        g.dispose();
        ImageIO.write(picture, "png", image);
        server = new ImageServer(0);
        retryCount = UrlReader.retryCount;
        UrlReader.setRetryCount(1);
        aliceFrame = new JFrame();
        alice = startViewer("alice", aliceFrame, 900);
        bobFrame = new JFrame();
        bob = startViewer("bob", bobFrame, 700);
    }

    @After
    public void stop() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (alice != null && alice.mainPanel != null) alice.destroy();
                if (bob != null && bob.mainPanel != null) bob.destroy();
                aliceFrame.dispose();
                bobFrame.dispose();
            }
        });
        server.stop();
        UrlReader.setRetryCount(retryCount);
        image.delete();
    }

    private MainApplet startViewer(String user, JFrame frame, int width) throws Exception {
        MainApplet app = new MainApplet();
        app.application = true;
        app.protocol = "http";
        app.host = "127.0.0.1:" + server.getPort();
        app.userName = user;
        app.arguments = new Vector();
        app.arguments.add(image.getPath());
        app.frame = frame;
        frame.getContentPane().add(app);
        assertTrue(MainApplet.connect2(app, false, false, true));
        app.init();
        app.start();
        frame.setSize(width, 600);
        frame.setVisible(true);
        for (long end = System.currentTimeMillis() + 20000; app.mainPanel.pageView.imageState.view == null; Thread.sleep(50)) {
            assertTrue("no page for " + user, System.currentTimeMillis() < end);
        }
        return app;
    }

    private interface Step {
        void run(ViewHost view) throws Exception;
    }

    private static void onEdt(final MainApplet app, final Step step) throws Exception {
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run(app.mainPanel.pageView);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    private static Point2D.Double centre(ViewHost view) {
        RenderSettings rs = view.getRenderSettings();
        return new Point2D.Double(rs.posX + rs.width / 2, rs.posY + rs.height / 2);
    }

    /** Waits until the follower shows the leader's zoom and centre. */
    private static void waitInStep(final ViewHost leader, final ViewHost follower) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(50)) {
            final boolean[] same = new boolean[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    same[0] = Math.abs(leader.getRenderSettings().resX - follower.getRenderSettings().resX) < 1e-9
                        && centre(leader).distance(centre(follower)) < 0.5;
                }
            });
            if (same[0]) return;
            if (System.currentTimeMillis() > end) {
                fail("not in step: " + leader.getRenderSettings() + " / " + follower.getRenderSettings());
            }
        }
    }

    /** The collaboration dialog that comes up; its preselected entry is taken with OK. */
    private static String acceptCollaborationDialog() throws Exception {
        final String[] chosen = new String[1];
        for (long end = System.currentTimeMillis() + 15000; chosen[0] == null; Thread.sleep(50)) {
            assertTrue("no collaboration dialog", System.currentTimeMillis() < end);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        if (windows[i] instanceof CollectionDialog && windows[i].isShowing()) {
                            JList list = (JList) find((CollectionDialog) windows[i], JList.class, null);
                            chosen[0] = String.valueOf(list.getSelectedValue());
                            ((AbstractButton) find((CollectionDialog) windows[i], AbstractButton.class, "OK")).doClick();
                        }
                    }
                }
            });
        }
        return chosen[0];
    }

    private static java.awt.Component find(java.awt.Container c, Class type, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            java.awt.Component child = c.getComponent(i);
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return child;
            if (child instanceof java.awt.Container) {
                java.awt.Component found = find((java.awt.Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void twoViewersOfOneImageFollowEachOther() throws Exception {
        final ViewHost a = alice.mainPanel.pageView;
        final ViewHost b = bob.mainPanel.pageView;
        onEdt(alice, new Step() {
            public void run(ViewHost view) throws Exception {
                view.zoomIn();
                view.document.toggleCollectionChanged();
            }
        });
        assertNotNull(a.collaborationThread);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    bob.mainPanel.session.toggleCollectionChanged();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // alice's collaboration, the newest, is offered first
        String chosen = acceptCollaborationDialog();
        assertTrue(chosen, chosen.startsWith("Session ") && chosen.indexOf(" initiated by user " + alice.mainPanel.settings.getUserId()) > 0);
        waitInStep(a, b);

        onEdt(alice, new Step() {
            public void run(ViewHost view) throws Exception {
                view.zoomIn();
                Point2D.Double origin = view.imageState.getOrigin();
                view.moveView(new java.awt.Point((int) origin.x - 120, (int) origin.y - 80), true);
                view.flushPending();
            }
        });
        waitInStep(a, b);
        // and back: bob leads
        onEdt(bob, new Step() {
            public void run(ViewHost view) throws Exception {
                view.zoomOutStep();
            }
        });
        waitInStep(b, a);

        // leaving: bob's polling ends, alice stays
        onEdt(bob, new Step() {
            public void run(ViewHost view) throws Exception {
                view.document.setCollectionChanged(false);
            }
        });
        assertNull(b.collaborationThread);
        assertEquals(false, ViewHost.isCollaborationEnabled(b));
        assertTrue(ViewHost.isCollaborationEnabled(a));
    }
}
