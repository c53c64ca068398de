/*
 * Makes a 2000 x 1500 PNG with a red 500 x 500 block at its top left (the pixel checks find red
 * there) and starts a server and one viewer on it for the whole class. Before each test it resets
 * the view to the whole page and waits for its tiles. Tests change the view on the event thread
 * through onEdt and then read its RenderSettings, where posX, posY, width and height give the
 * shown area in page units and resX the pixels per page unit, with centre giving its middle. The
 * viewer is static and shared, so the test that changes the tool puts it back in finally.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.document;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.view;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitForTiles;
import static com.valvonex.bitmapview.client.ViewerTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import host.ImageServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A made 2000 x 1500 image opened at the start against the image-server stand-in on a free
 * loopback port, then viewed: first tiles, zoom, pan, navigator, view history, rotation.
 */
public class ViewHostTest {
    /**
     * Static so the server, image and viewer are made once and shared by all tests.
     */
    private static ImageServer server;
    private static File image;
    private static MainApplet app;

    @BeforeClass
    public static void openMadeImage() throws Exception {
        // The file from createTempFile is filled by writeImage and deleted in close.
        image = writeImage(File.createTempFile("made", ".png"), 2000, 1500, Color.white, Color.red,
                new Rectangle(0, 0, 500, 500));
        server = startServer();
        Messages.load("en", "BitmapViewer", null, false);
        app = startViewer(server, "canvas", image, 1000, 750);
    }

    @AfterClass
    public static void close() throws Exception {
        ViewerTestSupport.close(app);
        stopServer(server);
        image.delete();
    }

    /**
     * The middle of the shown area in page units; for the whole page, posX 0 and width w give w /
     * 2.
     */
    private static Point2D.Double centre(RenderSettings rs) {
        return new Point2D.Double(rs.posX + rs.width / 2, rs.posY + rs.height / 2);
    }

    /** Each test starts from the whole page, unturned, with its tiles in. */
    @Before
    public void wholePage() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // Runs on the event thread, like every other view change here.
                view().resetView(true, true, false);
                return null;
            }
        });
        // Waits for tiles so no test starts while tiles are still coming in.
        waitForTiles(view());
    }

    @Test
    public void theOpenedImageGetsItsTilesToTheViewAndTheNavigator() throws Exception {
        RenderSettings page = document().getImageInfo();
        // The page's width is its 2000 pixels divided by its resolution.
        assertEquals(2000 / page.resX, page.width, 1e-6);
        RenderSettings shown = view().getRenderSettings();
        assertEquals(page.width, shown.width, 1e-6);
        assertEquals(page.height, shown.height, 1e-6);
        // tiles at the fitted zoom, which is below the image's own resolution
        assertTrue(shown.resX < page.resX);
        // The first ImageView in documentView is one tile, rendered at the view's own resX.
        ImageView first = (ImageView) view().documentView.get(0);
        assertEquals(shown.resX, first.viewport.resX, 1e-12);
        BufferedImage tile = (BufferedImage) first.getImage();
        // Pixel 2,2 of the first tile lies in the red block at the image's top left.
        assertEquals(Color.red.getRGB(), tile.getRGB(2, 2));
        // The navigator gets tiles of its own.
        waitForTiles(app.mainPanel.layoutPanel.navigatorView);
    }

    @Test
    public void zoomInDoublesTheScaleAndBringsTilesAtIt() throws Exception {
        // fitted is the zoom of the whole page, which zoomIn doubles.
        final double fitted = view().getZoomValue();
        onEdt(new Step() {
            public Object run() throws Exception {
                view().zoomIn();
                return null;
            }
        });
        assertEquals(2 * fitted, view().getZoomValue(), 1e-6);
        waitForTiles(view());
        ImageView tile = (ImageView) view().documentView.get(0);
        // The new tiles come at the doubled zoom.
        assertEquals(2 * fitted, tile.viewport.resX, 1e-6);
        // the view shows half the page each way, around the centre
        RenderSettings page = document().getImageInfo();
        // With the scale doubled only about half the width shows; 0.75 leaves room for rounding.
        assertTrue(view().getRenderSettings().width < page.width * 0.75);
        // The centre stays within half a page unit of the page's middle.
        assertEquals(page.width / 2, centre(view().getRenderSettings()).x, 0.5);
    }

    @Test
    public void theHandToolDragsThePage() throws Exception {
        final UserSettings settings = app.mainPanel.settings;
        // The current tool value is kept so finally can restore it.
        final int tool = settings.getPage();
        try {
            onEdt(new Step() {
                public Object run() throws Exception {
                    // With 5 set, a left-button drag pans the view, as the asserts below show.
                    settings.setPage(5);
                    view().zoomIn();
                    return null;
                }
            });
            waitForTiles(view());
            final Point2D.Double before = (Point2D.Double) onEdt(new Step() {
                public Object run() throws Exception {
                    return centre(view().getRenderSettings());
                }
            });
            onEdt(new Step() {
                public Object run() throws Exception {
                    ViewHost v = view();
                    long now = System.currentTimeMillis();
                    // Press at 300,300, drag to 250,280, release: the mouse moves 50 pixels left
                    // and 20 up, the page follows it, and the view's centre moves 50 / zoom right
                    // and 20 / zoom down in page units.
                    v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, now,
                            InputEvent.BUTTON1_DOWN_MASK, 300, 300, 1, false, MouseEvent.BUTTON1));
                    v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, now,
                            InputEvent.BUTTON1_DOWN_MASK, 250, 280, 0, false, MouseEvent.NOBUTTON));
                    v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, now, 0, 250, 280, 1,
                            false, MouseEvent.BUTTON1));
                    return null;
                }
            });
            double zoom = view().getZoomValue();
            Point2D.Double after = centre(view().getRenderSettings());
            // The tolerance is 1.5 screen pixels, turned into page units by dividing by zoom.
            assertEquals(before.x + 50 / zoom, after.x, 1.5 / zoom);
            assertEquals(before.y + 20 / zoom, after.y, 1.5 / zoom);
            waitForTiles(view());
        } finally {
            settings.setPage(tool);
        }
    }

    @Test
    public void draggingInTheNavigatorMovesTheView() throws Exception {
        final ViewHost navigator = app.mainPanel.layoutPanel.navigatorView;
        final RenderSettings page = document().getImageInfo();
        onEdt(new Step() {
            public Object run() throws Exception {
                view().zoomIn();
                // The point at 35 % of the width and 40 % of the height, in navigator screen
                // pixels.
                Point p = navigator.imageState.toScreen(
                        new Point2D.Double(page.width * 0.35, page.height * 0.4));
                // A press alone is enough: the main view is centred on that point without a drag
                // or release.
                navigator.dispatchEvent(new MouseEvent(navigator, MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false,
                        MouseEvent.BUTTON1));
                return null;
            }
        });
        // one navigator pixel is about one millimetre of this page
        Point2D.Double shown = centre(view().getRenderSettings());
        assertEquals(page.width * 0.35, shown.x, 1.5);
        assertEquals(page.height * 0.4, shown.y, 1.5);
        waitForTiles(view());
    }

    @Test
    public void backAndForwardGoThroughTheViewsShown() throws Exception {
        // Five snapshots: fitted, after zoomIn, after zoomInStep, after goBack, after goToStart.
        final RenderSettings[] shown = new RenderSettings[5];
        onEdt(new Step() {
            public Object run() throws Exception {
                ViewHost v = view();
                // Each state is copied at once, so the array keeps that moment's values whatever
                // the view later does with its settings.
                shown[0] = v.getRenderSettings().copy(null);
                v.zoomIn();
                shown[1] = v.getRenderSettings().copy(null);
                v.zoomInStep();
                shown[2] = v.getRenderSettings().copy(null);
                v.goBack();
                shown[3] = v.getRenderSettings().copy(null);
                v.goToStart();
                shown[4] = v.getRenderSettings().copy(null);
                return null;
            }
        });
        // goBack returns to the state after zoomIn and goToStart to the fitted page, with no back
        // history left.
        assertSameView(shown[1], shown[3]);
        assertSameView(shown[0], shown[4]);
        assertFalse(view().backHistory.size() > 0);
        onEdt(new Step() {
            public Object run() throws Exception {
                // Forward from the start reaches the zoomIn state again and goToEnd the zoomInStep
                // state, with nothing left ahead.
                view().goForward();
                shown[3] = view().getRenderSettings().copy(null);
                view().goToEnd();
                shown[4] = view().getRenderSettings().copy(null);
                return null;
            }
        });
        assertSameView(shown[1], shown[3]);
        assertSameView(shown[2], shown[4]);
        assertEquals(0, view().forwardHistory.size());
        waitForTiles(view());
    }

    /** Same zoom and centre, give or take the pixel the layout rounds to. */
    private static void assertSameView(RenderSettings expected, RenderSettings actual) {
        // The zoom must match exactly; centres may differ by 1.5 screen pixels, 1.5 / resX in page
        // units.
        assertEquals(expected.resX, actual.resX, 1e-9);
        assertEquals(centre(expected).x, centre(actual).x, 1.5 / actual.resX);
        assertEquals(centre(expected).y, centre(actual).y, 1.5 / actual.resX);
    }

    @Test
    public void rotatingAndMirroringTurnThePageOnTheScreen() throws Exception {
        final RenderSettings page = document().getImageInfo();
        final Point2D.Double topLeft = new Point2D.Double(0.0, 0.0);
        final Point2D.Double middle = new Point2D.Double(page.width / 2, page.height / 2);
        final Object[] seen = (Object[]) onEdt(new Step() {
            public Object run() throws Exception {
                ViewHost.ImageState s = view().imageState;
                // The transform before turning, so the assert below can show that turning changes
                // it.
                AffineTransform before = s.getTransform(null);
                document().rotatePage(false);
                // imageState is read again rather than reusing s, so the values below come from
                // the state the view holds after rotatePage.
                s = view().imageState;
                // Slot 5 stays null until mirroring fills it in.
                Object[] r = new Object[] { before, s.getTransform(null), new Integer(s.rotation),
                        s.toScreen(topLeft), s.toScreen(middle), null };
                document().toggleMirror();
                r[5] = view().imageState.toScreen(topLeft);
                return r;
            }
        });
        assertFalse(seen[0].equals(seen[1]));
        // One quarter turn from the unturned page gives rotation 1.
        assertEquals(new Integer(1), seen[2]);
        Point corner = (Point) seen[3], centre = (Point) seen[4];
        // turned clockwise, the page's top-left corner is at the top right
        assertTrue(corner.x > centre.x && corner.y < centre.y);
        // then mirrored, at the top left
        Point mirrored = (Point) seen[5];
        assertTrue(mirrored.x < centre.x && mirrored.y < centre.y);
        assertNotNull(view().documentView);
    }
}
