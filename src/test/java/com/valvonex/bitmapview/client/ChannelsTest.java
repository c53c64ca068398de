/*
 * Writes two CMYK TIFFs, one with flat inks and one with a cyan halftone, and drives one viewer,
 * started once for the whole class, through keyboard shortcuts, synthetic mouse events and direct
 * calls on the event thread. Before each test wholePage reopens the inks file and resets the page
 * setting, paper colour and view, so a test relies only on that state and on what it restores
 * itself. Checks read rendered tile colours at page points in mm, the labels of the Channels
 * section, the viewer's settings and the system clipboard. The last test calls
 * CadDocument.filterComponents by itself, without the viewer.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.click;
import static com.valvonex.bitmapview.client.ViewerTestSupport.document;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.view;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitForTiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import host.ImageServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channels and the densitometer on made CMYK TIFFs against the image-server stand-in on a free
 * loopback port: the channel list and mask, channel frames, readings at a point and over the
 * visible area, the screen estimate, the channel editor and the paper colour.
 */
public class ChannelsTest {
    private static ImageServer server;
    // 600 x 400 pixels, no resolution given: 300 dpi, 50.8 x 33.9 mm
    private static File inks;     // left half 100 % cyan, right half 50 % magenta + 20 % black
    private static File halftone; // cyan dots at 45 degrees every 8 pixels, the rest empty
    /**
     * Shared by every test, so a setting one test changes stays for the next unless it is put
     * back.
     */
    private static MainApplet app;

    /** The device CMYK the TIFF writer needs to write separated samples. */
    private static final class Cmyk extends ColorSpace {
        Cmyk() {
            super(TYPE_CMYK, 4);
        }

        public float[] toRGB(float[] v) {
            // Each RGB value is (1 - ink) x (1 - black): 50 % magenta with 20 % black gives (0.8,
            // 0.4, 0.8).
            return new float[] { (1 - v[0]) * (1 - v[3]), (1 - v[1]) * (1 - v[3]), (1 - v[2]) * (1 - v[3]) };
        }

        public float[] fromRGB(float[] rgb) {
            // Black is always 0 here; the ink goes into cyan, magenta and yellow only.
            return new float[] { 1 - rgb[0], 1 - rgb[1], 1 - rgb[2], 0 };
        }

        public float[] toCIEXYZ(float[] v) {
            return ColorSpace.getInstance(CS_sRGB).toCIEXYZ(toRGB(v));
        }

        public float[] fromCIEXYZ(float[] v) {
            return fromRGB(ColorSpace.getInstance(CS_sRGB).fromCIEXYZ(v));
        }
    }

    private static File cmykTiff(boolean dots) throws Exception {
        // Four byte samples per pixel and no alpha, so a raster pixel is set as four ink values
        // from 0 to 255.
        ComponentColorModel cm = new ComponentColorModel(new Cmyk(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        WritableRaster raster = cm.createCompatibleWritableRaster(600, 400);
        // p makes the cosines repeat every 8 pixels along the axes turned by 45 degrees.
        double a = Math.toRadians(45), p = 2 * Math.PI / 8;
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 600; x++) {
                if (dots) {
                    // The sum of the two cosines is positive around the centres of an 8-pixel grid
                    // turned by 45 degrees, so those pixels get full cyan and the rest no ink.
                    double s = Math.cos((x * Math.cos(a) + y * Math.sin(a)) * p) + Math.cos((y * Math.cos(a) - x * Math.sin(a)) * p);
                    raster.setPixel(x, y, new int[] { s > 0 ? 255 : 0, 0, 0, 0 });
                } else {
                    // Of 255, 128 is the 50 % magenta and 51 the 20 % black named on the field.
                    raster.setPixel(x, y, x < 300 ? new int[] { 255, 0, 0, 0 } : new int[] { 0, 128, 0, 51 });
                }
            }
        }
        File file = File.createTempFile(dots ? "halftone" : "inks", ".tif");
        ImageIO.write(new BufferedImage(cm, raster, false, null), "tiff", file);
        // Nothing in the tests removes these files, so they go when the JVM exits.
        file.deleteOnExit();
        return file;
    }

    @BeforeClass
    public static void openInks() throws Exception {
        inks = cmykTiff(false);
        halftone = cmykTiff(true);
        server = startServer();
        Messages.load("en", "BitmapViewer", null, false);
        app = startViewer(server, "channels", null, 1000, 750);
    }

    @AfterClass
    public static void close() throws Exception {
        ViewerTestSupport.close(app);
        stopServer(server);
    }

    private static ChannelPanel panel() {
        return app.mainPanel.layoutPanel.channelsPanel;
    }

    /** The colour at the page point (mm) in the sharpest of the view's images that holds it. */
    private static int tileColour(ViewHost view, double x, double y) throws Exception {
        // Several views can hold the point; the one with the largest resX, the finest, is read.
        ImageView best = null;
        for (int i = 0; i < view.documentView.size(); i++) {
            RenderSettings at = ((ImageView) view.documentView.get(i)).viewport;
            if (x >= at.posX && x < at.posX + at.width && y >= at.posY && y < at.posY + at.height
                    && (best == null || at.resX > best.viewport.resX)) {
                best = (ImageView) view.documentView.get(i);
            }
        }
        BufferedImage image = (BufferedImage) best.getImage();
        RenderSettings at = best.viewport;
        // The mm offset inside the viewport is scaled to the image's pixels, and & 0xffffff drops
        // alpha so results compare with 0xRRGGBB; a point outside every view leaves best null and
        // ends in a NullPointerException.
        return image.getRGB((int) ((x - at.posX) / at.width * image.getWidth()),
                (int) ((y - at.posY) / at.height * image.getHeight())) & 0xffffff;
    }

    /** The text of column 1 (value) or 2 (screen) of a channel row in the Channels section. */
    private static String cell(int row, int column) throws Exception {
        // The section holds two leading components, then three per channel: the row's button at
        // column 0, the value at 1 and the screen at 2; row 3 column 0 is index 11, the Black
        // button clicked in the first test.
        return ((JLabel) panel().getComponent(2 + 3 * row + column)).getText();
    }

    private static void key(int code, int modifiers) throws Exception {
        // The event goes straight to the shortcut dispatcher, so no component needs keyboard
        // focus.
        app.mainPanel.shortcuts.dispatchKey(new KeyEvent(view(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    private static void open(final File file) throws Exception {
        onEdt(new Step() {
            public Object run() {
                app.mainPanel.documentView.openFiles(new File[] { file });
                return null;
            }
        });
        waitFor("the page of " + file, new Step() {
            public Object run() {
                // Four listed channels show the page's CMYK separations have been read, not only
                // that the file is open.
                return Boolean.valueOf(file.getPath().equals(document().currentPage.getLocalPath())
                        && document().currentPage.isLoaded() && panel().channelList.size() == 4);
            }
        });
    }

    /** Each test starts from the inks file, whole page, all channels, no tool, white paper. */
    @Before
    public void wholePage() throws Exception {
        open(inks);
        onEdt(new Step() {
            public Object run() throws Exception {
                app.mainPanel.settings.setPage(1);
                document().setPageBackground(Color.white);
                view().resetView(true, true, true);
                return null;
            }
        });
        // Every test reads pixels or readings, so it starts only after the tiles are done.
        waitForTiles(view());
    }

    @Test
    public void theListNamesTheInksAndCtrlDigitsShowOneChannelWhoseCoverageTheTilesCarry() throws Exception {
        Vector list = panel().channelList;
        assertEquals("Cyan", ((SpotColor) list.get(0)).getLabel());
        assertEquals("Black", ((SpotColor) list.get(3)).getLabel());
        assertEquals(Color.cyan, ((SpotColor) list.get(0)).color);

        key(KeyEvent.VK_2, InputEvent.CTRL_MASK);
        // One bit per channel in list order: Ctrl+2 shows magenta alone, bit 1, which is 2.
        assertEquals(2L, view().getComponentMask());
        waitForTiles(view());
        ImageView tile = (ImageView) view().documentView.get(0);
        assertEquals(2L, tile.viewport.computeColorMask());
        // magenta alone: none on the left, half of it on the right
        assertEquals(0xffffff, tileColour(view(), 10, 15));
        // Magenta alone shows as grey: none at x = 10 leaves white; 128 of 255 at x = 40 gives 255
        // - 128 = 127, so 0x7f7f7f.
        assertEquals(0x7f7f7f, tileColour(view(), 40, 15));

        key(KeyEvent.VK_N, InputEvent.CTRL_MASK);
        // Ctrl+N steps to the next channel, yellow, bit 2 = 4; F9 brings back all four bits, 15.
        assertEquals(4L, view().getComponentMask());
        key(KeyEvent.VK_F9, 0);
        assertEquals(15L, view().getComponentMask());
        // the list's own click: one channel, and again for all
        onEdt(new Step() {
            public Object run() {
                ((AbstractButton) panel().getComponent(2 + 3 * 3)).doClick();
                return null;
            }
        });
        assertEquals(8L, view().getComponentMask());
        onEdt(new Step() {
            public Object run() {
                ((AbstractButton) panel().getComponent(2 + 3 * 3)).doClick();
                return null;
            }
        });
        assertEquals(15L, view().getComponentMask());
    }

    @Test
    public void theDensitometerReadsAPointAndTheVisibleAreaIntoTheListTheReadoutAndTheClipboard() throws Exception {
        onEdt(new Step() {
            public Object run() {
                app.mainPanel.settings.setPage(6);
                Point p = view().imageState.toScreen(new Point2D.Double(10, 15));
                // A left click at page (10, 15), inside the cyan half, takes a reading at that
                // point.
                view().dispatchEvent(new MouseEvent(view(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        p.x, p.y, 1, false, MouseEvent.BUTTON1));
                return null;
            }
        });
        waitFor("the point's values", new Step() {
            public Object run() throws Exception {
                // The reading arrives later, so the test polls the Cyan row's value label.
                return Boolean.valueOf("100.0 %".equals(cell(0, 1)));
            }
        });
        assertEquals("0.0 %", cell(1, 1));
        assertEquals("0.0 %", cell(3, 1));
        assertTrue(panel().getTooltipHtml(false).indexOf("Cyan</td><td align=\"right\">100.0 %") > 0);

        // a double click on the tool: the visible area, the whole page here
        onEdt(new Step() {
            public Object run() throws Exception {
                document().measureDots(view().getZoomRegion(false, 0), view().getZoomValue(), view());
                return null;
            }
        });
        waitFor("the area's values", new Step() {
            public Object run() throws Exception {
                return Boolean.valueOf("50.0 %".equals(cell(0, 1)));
            }
        });
        // Over the whole page: cyan covers half, 50 %; magenta 128 of 255 over half is 25.1 %;
        // black 51 of 255 over half is 10 %.
        assertEquals("25.1 %", cell(1, 1));
        assertEquals("0.0 %", cell(2, 1));
        assertEquals("10.0 %", cell(3, 1));
        final ReadoutDialog readout = (ReadoutDialog) findAll(app.mainPanel.desktop, ReadoutDialog.class).get(0);
        assertTrue(readout.isVisible());
        assertEquals(1, findLabels(readout, "25.1 %"));
        // 85.1 % is the sum 50.0 + 25.1 + 0.0 + 10.0.
        assertEquals(1, findLabels(readout, "85.1 %"));

        key(KeyEvent.VK_A, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
        // Ctrl+Shift+A copies the same HTML the tooltip shows, read back from the system
        // clipboard.
        String copied = (String) app.frame.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(panel().getTooltipHtml(false), copied);
        assertTrue(copied.indexOf("Black</td><td align=\"right\">10.0 %") > 0);

        // "save as annotation": the readout becomes a note on the page
        final Vector notes = (Vector) onEdt(new Step() {
            public Object run() throws Exception {
                ((JButton) findAll(readout, JButton.class).get(0)).doClick();
                return document().listAnnotationsWithChildren(true);
            }
        });
        assertEquals(1, notes.size());
        assertEquals(Annotation.NOTE, ((Annotation) notes.get(0)).subtype);
        assertTrue(((Annotation) notes.get(0)).contents.toText().indexOf("Black") >= 0);

        // "Hide readout pop-up": the next reading hides it
        onEdt(new Step() {
            public Object run() {
                app.mainPanel.settings.setIntSetting(36, 0);
                Point p = view().imageState.toScreen(new Point2D.Double(40, 15));
                view().dispatchEvent(new MouseEvent(view(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        p.x, p.y, 1, false, MouseEvent.BUTTON1));
                return null;
            }
        });
        waitFor("the second point's values", new Step() {
            public Object run() throws Exception {
                // (40, 15) has no cyan, so 0.0 % in the Cyan row marks that the second reading has
                // come in.
                return Boolean.valueOf("0.0 %".equals(cell(0, 1)));
            }
        });
        assertFalse(readout.isVisible());
        // Put back by hand because the shared viewer keeps the setting for the tests that follow.
        app.mainPanel.settings.setIntSetting(36, 1);
    }

    @Test
    public void theScreenToolEstimatesRulingAndAnglePerChannelShownInTheChosenUnits() throws Exception {
        open(halftone);
        onEdt(new Step() {
            public Object run() throws Exception {
                document().estimateScreenAsync(view().getZoomRegion(false, 512), view());
                return null;
            }
        });
        waitFor("the screen values", new Step() {
            public Object run() throws Exception {
                return Boolean.valueOf(cell(0, 2).length() > 0);
            }
        });
        // 8 pixels at 300 dpi: 1.48 lines per mm, read to the pixel grid
        assertEquals(1.48, Double.parseDouble(cell(0, 2)), 0.1);
        // no screen in the empty channels
        assertEquals(Messages.getString("ChanNoValue"), cell(1, 2));
        // the unit menu's last entry: lines per inch and the angle
        onEdt(new Step() {
            public Object run() throws Exception {
                // The menu is built without being shown; select(6) picks its last entry, and
                // setVisible(false) removes it again.
                ModeSelectListener menu = new ModeSelectListener(new UnitMenuListener(panel()), new Vector(), panel(), 0, 0);
                menu.select(6);
                menu.setVisible(false);
                return null;
            }
        });
        assertEquals(2, document().params.getIntSetting(11, 0));
        String screen = cell(0, 2);
        assertTrue(screen, screen.endsWith(" 45.0" + Messages.getString("UnitDegreeShort")));
        // 300 dpi over 8 px is 37.5 lines per inch, and the dots lie at 45 degrees.
        assertEquals(37.5, Double.parseDouble(screen.substring(0, screen.indexOf(' '))), 2.5);
        // Ctrl+Shift+U: the next measure unit (mm to cm) takes the list along at once
        key(KeyEvent.VK_U, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
        assertEquals(Messages.getString("UnitScreencm"), document().params.settingsHandler.getScreenUnitName());
        screen = cell(0, 2);
        // 1.48 lines per mm makes 14.8 per cm.
        assertEquals(14.8, Double.parseDouble(screen.substring(0, screen.indexOf(' '))), 1);
    }

    @Test
    public void theChannelEditorsNewColourAndNameReachTheChannelAndTheList() throws Exception {
        final ChannelEditor editor = (ChannelEditor) onEdt(new Step() {
            public Object run() {
                // Opens the editor for channel 1, magenta, and returns it for the steps below.
                return panel().editChannel((SpotColor) panel().channelList.get(1));
            }
        });
        assertTrue(editor.isVisible());
        onEdt(new Step() {
            public Object run() {
                // The colour goes onto the edited channel as a colour chooser would set it; the
                // name is typed into whichever combo box is editable.
                editor.currentChannel.color = new Color(200, 0, 120);
                Vector combos = findAll(editor, JComboBox.class);
                for (int i = 0; i < combos.size(); i++) {
                    if (((JComboBox) combos.get(i)).isEditable()) {
                        ((JComboBox) combos.get(i)).getEditor().setItem("Rubine");
                    }
                }
                assertTrue(click(editor, Messages.getString("OkButton")));
                return null;
            }
        });
        SpotColor magenta = (SpotColor) document().getColorComponents().get(1);
        assertEquals(new Color(200, 0, 120), magenta.color);
        assertEquals("Rubine", magenta.getLabel());
        assertFalse(editor.isVisible());
        AbstractButton row = (AbstractButton) panel().getComponent(2 + 3);
        // The row shows the new name followed by " *".
        assertEquals("Rubine *", row.getText());
        // the image is drawn with it: 50 % of (200, 0, 120) and 20 % black on white
        waitFor("tiles in the new colour", new Step() {
            public Object run() throws Exception {
                // Waits until every tile matches the current settings and progress reaches 100, so
                // no tile still in the old colour is read.
                return Boolean.valueOf(view().countMatches(false) == view().documentView.size() && view().getProgress() == 100);
            }
        });
        Color shown = new Color(tileColour(view(), 40, 15));
        assertEquals(182, shown.getRed(), 1);
        assertEquals(102, shown.getGreen(), 1);
        // 50 % of (200, 0, 120) on white is 255 - 0.502 x (255 - c), about (227, 127, 187); 20 %
        // black then scales by 0.8 to (182, 102, 150).
        assertEquals(150, shown.getBlue(), 1);
    }

    @Test
    public void thePaperColourTintsTheTilesAndCtrlHTogglesItWithWhite() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // what the colour chooser's OK does
                document().setPageBackground(new Color(255, 240, 200));
                return null;
            }
        });
        waitForTiles(view());
        int tinted = tileColour(view(), 10, 15);
        // cyan (0, 255, 255) on paper (255, 240, 200)
        assertEquals(0x00f0c8, tinted & 0xffffff);
        key(KeyEvent.VK_H, InputEvent.CTRL_MASK);
        assertEquals(Color.white, document().getBackgroundColor());
        waitForTiles(view());
        assertEquals(0x00ffff, tileColour(view(), 10, 15));
        // A second Ctrl+H brings the tinted paper back, so the key swaps between the chosen colour
        // and white.
        key(KeyEvent.VK_H, InputEvent.CTRL_MASK);
        assertEquals(new Color(255, 240, 200), document().getBackgroundColor());
    }

    @Test
    public void aTiledLayoutGivesEachChannelAFrameThatFollowsTheMainView() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // Rotation 1 makes the layout that opens a frame per channel; the finally block
                // sets 0 again so the shared viewer is back to one view even when an assertion
                // fails.
                document().setDisplayRotation(1);
                return null;
            }
        });
        try {
            Vector panes = findAll(app.mainPanel.desktop, ChildImagePane.class);
            ChildImagePane found = null;
            for (int i = 0; i < panes.size(); i++) {
                // Frames are named by their channel's mask; 8 is black.
                if (((Component) panes.get(i)).getName().equals("ChildImagePane 8")) {
                    found = (ChildImagePane) panes.get(i);
                }
            }
            final ChildImagePane black = found;
            waitFor("the black frame", new Step() {
                public Object run() {
                    return Boolean.valueOf(black.isShowing());
                }
            });
            waitForTiles(black);
            assertEquals(8L, ((ImageView) black.documentView.get(0)).viewport.computeColorMask());
            // 20 % black on the right
            assertEquals(0xcccccc, tileColour(black, 40, 15));
            onEdt(new Step() {
                public Object run() throws Exception {
                    view().zoomIn();
                    return null;
                }
            });
            // The frame takes the main view's zoom within the same event-thread call, so no wait
            // is needed.
            assertEquals(view().getZoomValue(), black.getZoomValue(), 1e-9);
        } finally {
            onEdt(new Step() {
                public Object run() throws Exception {
                    document().setDisplayRotation(0);
                    return null;
                }
            });
        }
    }

    @Test
    public void theListKeepsTheChannelsTheDisplayModeShowsAndDropsTheHiddenOnes() {
        SpotColor first = new SpotColor("Cyan", 0x00ffff, false, 0);
        SpotColor second = new SpotColor("Cyan", 0x00ffff, false, 1);
        first.flagMask = 1;
        // Different flag bits mark the two channels as coming from different files.
        second.flagMask = 2;
        Vector both = new Vector();
        both.add(first);
        both.add(second);
        // mode 0 shows the first file's channels (colour mode 0), mode 1 the second file's
        assertEquals(first, CadDocument.filterComponents(both, 3, 0, true, false).get(0));
        assertEquals(1, CadDocument.filterComponents(both, 3, 0, true, false).size());
        assertEquals(second, CadDocument.filterComponents(both, 3, 1, true, false).get(0));
    }

    private static Vector findAll(Container c, Class type) {
        // Depth first: a matching container is listed before any matching component inside it.
        Vector found = new Vector();
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    private static int findLabels(Container c, String text) {
        int n = 0;
        Vector labels = findAll(c, JLabel.class);
        for (int i = 0; i < labels.size(); i++) {
            // Only exact text matches count, so "25.1 %" does not also match "85.1 %".
            if (text.equals(((JLabel) labels.get(i)).getText())) {
                n++;
            }
        }
        return n;
    }
}
