/*
 * Drives two viewers of one generated PNG, logged in as alice and bob against a locally started
 * ImageServer, and checks that a collaboration keeps their zoom and centre in step. Setup writes
 * the image, starts the server and then both viewers, and waits until each has a page. Viewer
 * actions run on the EDT through onEdt. The test thread polls with waitFor for the collaboration
 * dialog and for the follower to catch up, because the follower changes later than the leader.
 * Order matters: alice must start her collaboration before bob toggles his, so that the dialog bob
 * gets offers alice's session.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.find;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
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
    /**
     * The viewers are 900 and 700 pixels wide, so their render rectangles start at different posX
     * even when they show the same centre; that is why waitInStep compares centres and not
     * positions.
     */
    private MainApplet alice, bob;

    @Before
    public void start() throws Exception {
        // Loads the English messages before any viewer is built, so labels read by the test, such
        // as the session text checked below, come out in English.
        Messages.load("en", "BitmapViewer", null, false);
        image = File.createTempFile("shared", ".png");
        // A 1600 x 1200 white picture with an 800 x 600 blue oval centred in it, so a zoom or pan
        // changes what each viewer shows.
        BufferedImage picture = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 1600, 1200);
        g.setColor(Color.blue);
        g.fillOval(400, 300, 800, 600);
        g.dispose();
        ImageIO.write(picture, "png", image);
        server = startServer();
        alice = startViewer("alice", 900);
        bob = startViewer("bob", 700);
    }

    @After
    public void stop() throws Exception {
        // Both viewers are closed before the server is stopped, and the temporary image is deleted
        // last.
        close(alice);
        close(bob);
        stopServer(server);
        image.delete();
    }

    /**
     * Starts the viewer at the given width and a height of 600, then polls until
     * pageView.imageState.view is set. Returning earlier would let a test zoom or toggle a viewer
     * that has no page yet.
     */
    private MainApplet startViewer(final String user, int width) throws Exception {
        final MainApplet app = ViewerTestSupport.startViewer(server, user, image, width, 600);
        waitFor("a page for " + user, new Step() {
            public Object run() {
                return Boolean.valueOf(app.mainPanel.pageView.imageState.view != null);
            }
        });
        return app;
    }

    /**
     * Centre of the rendered rectangle in view coordinates, for example posX 100 with width 900
     * gives x 550.
     */
    private static Point2D.Double centre(ViewHost view) {
        RenderSettings rs = view.getRenderSettings();
        return new Point2D.Double(rs.posX + rs.width / 2, rs.posY + rs.height / 2);
    }

    /** Waits until the follower shows the leader's zoom and centre. */
    private static void waitInStep(final ViewHost leader, final ViewHost follower) throws Exception {
        // Polls for up to 15000 ms. Both resolutions must agree within 1e-9, and the centres must
        // lie within half a unit of each other.
        waitFor("the follower in step", 15000, new Step() {
            public Object run() {
                return Boolean.valueOf(Math.abs(leader.getRenderSettings().resX - follower.getRenderSettings().resX) < 1e-9
                    && centre(leader).distance(centre(follower)) < 0.5);
            }
        });
    }

    /** The collaboration dialog that comes up; its preselected entry is taken with OK. */
    private static String acceptCollaborationDialog() throws Exception {
        // A one-element array carries the chosen label out of the anonymous Step. Each poll scans
        // every window for a showing CollectionDialog, records its selected entry and presses OK.
        final String[] chosen = new String[1];
        waitFor("the collaboration dialog", 15000, new Step() {
            public Object run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof CollectionDialog && windows[i].isShowing()) {
                        JList list = (JList) find((CollectionDialog) windows[i], JList.class);
                        // String.valueOf turns a null selection into the text "null", so the wait
                        // ends as soon as any dialog shows. A wrong or empty choice then fails the
                        // label check below instead of running into the timeout.
                        chosen[0] = String.valueOf(list.getSelectedValue());
                        ((AbstractButton) find((CollectionDialog) windows[i], AbstractButton.class, "OK")).doClick();
                    }
                }
                return Boolean.valueOf(chosen[0] != null);
            }
        });
        return chosen[0];
    }

    @Test(timeout = 60000)
    public void twoViewersOfOneImageFollowEachOther() throws Exception {
        final ViewHost a = alice.mainPanel.pageView;
        final ViewHost b = bob.mainPanel.pageView;
        // alice zooms once before she starts the collaboration, so bob has a zoom to catch up
        // with. The assertNotNull that follows expects the toggle itself to have created alice's
        // collaborationThread.
        onEdt(new Step() {
            public Object run() throws Exception {
                a.zoomIn();
                a.document.toggleCollectionChanged();
                return null;
            }
        });
        assertNotNull(a.collaborationThread);
        // Posted with invokeLater rather than onEdt, so the test thread is free to find and answer
        // the collaboration dialog that bob's toggle brings up.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    bob.mainPanel.session.toggleCollectionChanged();
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so any failure is rethrown
                    // unchecked on the EDT.
                    throw new RuntimeException(e);
                }
            }
        });
        // alice's collaboration, the newest, is offered first
        String chosen = acceptCollaborationDialog();
        // The label must start with "Session " and contain " initiated by user " followed by
        // alice's user id after its first character. The label itself is the failure message.
        assertTrue(chosen, chosen.startsWith("Session ") && chosen.indexOf(" initiated by user " + alice.mainPanel.settings.getUserId()) > 0);
        waitInStep(a, b);

        // A second zoom, and a pan to a point 120 and 80 units before alice's origin, are done in
        // one EDT step with flushPending. waitInStep then requires bob to follow both the zoom and
        // the pan.
        onEdt(new Step() {
            public Object run() throws Exception {
                a.zoomIn();
                Point2D.Double origin = a.imageState.getOrigin();
                a.moveView(new java.awt.Point((int) origin.x - 120, (int) origin.y - 80), true);
                a.flushPending();
                return null;
            }
        });
        waitInStep(a, b);
        // and back: bob leads
        onEdt(new Step() {
            public Object run() throws Exception {
                b.zoomOutStep();
                return null;
            }
        });
        waitInStep(b, a);

        // leaving: bob's polling ends, alice stays
        onEdt(new Step() {
            public Object run() throws Exception {
                b.document.setCollectionChanged(false);
                return null;
            }
        });
        assertNull(b.collaborationThread);
        assertEquals(false, ViewHost.isCollaborationEnabled(b));
        assertTrue(ViewHost.isCollaborationEnabled(a));
    }
}
