package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;

import com.valvonex.libndy.Rect;

import java.awt.Point;
import java.awt.geom.Point2D;

import org.junit.Test;

/**
 * The page canvas maps page units to screen pixels through ViewHost.ImageState: the page turned
 * clockwise by its rotation and then flipped left to right when mirrored, centred where it is
 * smaller than the canvas and covering it where it is larger.
 */
public class ImageStateTest {

    private static ViewHost.ImageState state(double zoom) {
        RenderSettings page = new RenderSettings();
        page.width = 200.0;
        page.height = 100.0;
        page.resX = 10.0;
        page.resY = 10.0;
        ViewHost.ImageState state = new ViewHost.ImageState();
        state.setFilter(page);
        state.view = page.copy(null);
        state.view.resX = zoom;
        state.view.resY = zoom;
        return state;
    }

    @Test
    public void screenAndImageConvertBothWaysUnderRotationAndMirror() {
        // where the page's top-left corner goes: 0 top-left, 1 top-right, 2 bottom-right,
        // 3 bottom-left of the turned page on the screen
        int[] cornerOf = { 0, 1, 2, 3 };
        int[] mirroredCornerOf = { 1, 0, 3, 2 };
        ViewHost.ImageState state = state(2.0);
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int m = 0; m < 2; m++) {
                String name = "rotation " + rotation + (m == 1 ? " mirrored" : "");
                state.rotation = rotation;
                state.mirror = m == 1;
                state.layout(1000, 1000);

                // the page, 400 x 200 pixels turned or not, sits in the middle of the canvas
                Rect box = state.toRect(state.getFilter().getBounds());
                box.normalize();
                boolean turned = rotation % 2 == 1;
                assertEquals(name, new Point(turned ? 400 : 300, turned ? 300 : 400), box.topLeft);
                assertEquals(name, new Point(turned ? 600 : 700, turned ? 700 : 600), box.bottomRight);

                Point[] corners = { box.topLeft, new Point(box.bottomRight.x, box.topLeft.y),
                        box.bottomRight, new Point(box.topLeft.x, box.bottomRight.y) };
                int corner = m == 1 ? mirroredCornerOf[rotation] : cornerOf[rotation];
                assertEquals(name, corners[corner], state.toScreen(new Point2D.Double(0.0, 0.0)));

                Point2D.Double p = new Point2D.Double(30.0, 70.0);
                Point2D.Double back = state.toImage(state.toScreen(p));
                assertEquals(name, 30.0, back.x, 0.5);
                assertEquals(name, 70.0, back.y, 0.5);
                // the whole page is visible
                assertEquals(name, 200.0, state.view.width, 1e-9);
                assertEquals(name, 100.0, state.view.height, 1e-9);
            }
        }
    }

    @Test
    public void aPageLargerThanTheCanvasCoversItAndTheViewIsTheVisiblePart() {
        ViewHost.ImageState state = state(20.0);
        state.view.posX = 10.0; // centre wanted at (35, 50)
        state.view.width = 50.0;
        state.layout(1000, 500);
        assertEquals(new Point(500, 250), state.toScreen(new Point2D.Double(35.0, 50.0)));
        assertEquals(10.0, state.view.posX, 1e-9);
        assertEquals(37.5, state.view.posY, 1e-9);
        assertEquals(50.0, state.view.width, 1e-9);
        assertEquals(25.0, state.view.height, 1e-9);

        // moved past the page's left edge, the page stays at the canvas edge
        assertEquals(true, state.moveTo(300.0, -700.0, 1000, 500));
        assertEquals(new Point(0, -700), state.toScreen(new Point2D.Double(0.0, 0.0)));
        assertEquals(0.0, state.view.posX, 1e-9);
        assertEquals(35.0, state.view.posY, 1e-9);
    }
}
