/*
 * Starts MainApplet through AppletHost with a server URL as code base and name=value parameters,
 * then checks how the started applet applied each one: the file, rotation, offsets, margins,
 * colour model, annotation mode and the user settings strings. The applet is closed in an inner
 * finally, and the server is stopped and the image deleted in the outer one.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;

import host.AppletHost;
import host.ImageServer;
import org.junit.Test;

/**
 * The plain applet (no review session) started by the applet host with the image-server stand-in
 * as code base: its parameters reach the page, and a bad number in one is ignored.
 */
public class AppletStartTest {
    @Test(timeout = 60000)
    public void theParametersReachThePageAndABadNumberIsIgnored() throws Exception {
        Messages.load("en", "BitmapViewer", null, false);
        // A 1600 x 1000 landscape image, so the quarter turn below shows as swapped width and
        // height.
        File image = writeImage(File.createTempFile("applet", ".png"), 1600, 1000, Color.white, Color.red,
            new Rectangle(0, 0, 400, 400));
        // The server's port is put into the code-base URL the applet is given.
        ImageServer server = new ImageServer(0);
        final MainApplet applet;
        try {
            // The first argument names the applet class and the second is the code base; the rest
            // are the applet parameters.
            AppletHost host = new AppletHost(new String[] { MainApplet.class.getName(),
                "http://127.0.0.1:" + server.getPort() + "/", "username=plain", "file=" + image.getPath(),
                "orientation=1", "offsetx=12.5", "offsety=1,5", "margin_top=2", "margin_left=3",
                "margin_right=100", "margin_bot=60", "colormodel=7", "annotationmode=2",
                "userdefaults=131int7|bad", "userpreferences=130int555", "debug=0" });
            applet = (MainApplet) host.getApplets().nextElement();
            try {
                assertNotNull(applet.mainPanel);
                DocumentItem page = applet.mainPanel.session.currentPage;
                assertEquals(image.getPath(), page.getUrl());
                assertEquals(1, page.getRotation());
                // offsety is no number: only offsetx is taken
                assertEquals(12.5, page.offset.x, 0.0);
                assertEquals(0.0, page.offset.y, 0.0);
                // Margins map top to min.y, left to min.x, right to max.x and bot to max.y of the
                // crop rectangle.
                DoubleRect crop = page.getCropRect();
                assertEquals(2.0, crop.min.y, 0.0);
                assertEquals(3.0, crop.min.x, 0.0);
                assertEquals(100.0, crop.max.x, 0.0);
                assertEquals(60.0, crop.max.y, 0.0);
                assertEquals(1, applet.mainPanel.session.colorModel); // 7 is out of range
                UserSettings settings = applet.mainPanel.settings;
                assertTrue(settings.isModeTwo());
                // From "131int7|bad" only key 131 with value 7 is taken; the second entry is
                // ignored. 0 is the default when a key is missing.
                assertEquals(7, settings.getIntSetting(131, 0));
                assertEquals(555, settings.getIntSetting(130, 0));
                // the page is shown turned a quarter: the landscape image stands upright
                final ViewHost view = applet.mainPanel.pageView;
                // Waits up to 20 s for the view to get a render filter, failing with "no page"
                // otherwise.
                for (long end = System.currentTimeMillis() + 20000; view.imageState.getFilter() == null; Thread.sleep(50)) {
                    assertTrue("no page", System.currentTimeMillis() < end);
                }
                RenderSettings shown = view.imageState.getFilter();
                // Turned a quarter, the rendered width comes from the image's 1000-pixel height
                // and the height from its 1600-pixel width, each divided by the filter's
                // resolution.
                assertEquals(1000 / shown.resX, shown.width, 0.01);
                assertEquals(1600 / shown.resY, shown.height, 0.01);
            } finally {
                close(applet);
            }
        } finally {
            server.stop();
            image.delete();
        }
    }
}
