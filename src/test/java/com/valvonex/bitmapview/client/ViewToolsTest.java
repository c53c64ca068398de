/*
 * Writes a five-page TIFF whose pages carry a trim box in their ImageDescription tag and opens it
 * once for the whole class in a viewer connected to a local image server. The tests then drive the
 * view tools with simulated mouse and key events. Before each test the view returns to page 1 at
 * whole-page zoom with no selection. Checks read the info panel's labels through reflection, or
 * sample the view's own painting at page points in millimetres, mapped to screen pixels by
 * imageState.toScreen. Swing work runs through onEdt, and tests that change shared settings
 * restore them in finally blocks, since every test shares one viewer.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.document;
import static com.valvonex.bitmapview.client.ViewerTestSupport.find;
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
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import host.ImageServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view tools on a made five-page TIFF opened through the file header against the
 * image-server stand-in: 600 x 400 pixels at 300 dpi (50.8 x 33.87 mm), trim box 5,5 - 20,30 mm,
 * each page white with a square at 100..300 pixels in its own colour (red, green, blue, yellow, magenta).
 */
public class ViewToolsTest {
    /**
     * 11.811 pixels per millimetre, so file pixel p is at p / RES mm: the squares' centre, pixel
     * 200, is at 16.93 mm, and the page is 600 / RES = 50.8 mm wide.
     */
    private static final double RES = 300 / 25.4; // pixels per mm
    /**
     * Index i holds page i + 1's square colour; waitForPage reads it to tell that a page has
     * arrived.
     */
    private static final Color[] PAGE_COLORS = { Color.red, Color.green, Color.blue, Color.yellow, Color.magenta };

    private static ImageServer server;
    private static File image;
    private static MainApplet app;

    @BeforeClass
    public static void openMadeDocument() throws Exception {
        image = File.createTempFile("pages", ".tif");
        // Takes the first TIFF writer ImageIO offers; prepareWriteSequence, one writeToSequence
        // per page and endWriteSequence make one multi-page file.
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(image);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < PAGE_COLORS.length; i++) {
            BufferedImage page = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 600, 400);
            g.setColor(PAGE_COLORS[i]);
            g.fillRect(100, 100, 200, 200);
            g.dispose();
            // The default metadata for the page's type is extended by merging a tree in the
            // standard TIFF metadata format that adds tag 270, ImageDescription, holding the trim
            // box text.
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(page),
                    writer.getDefaultWriteParam());
            IIOMetadataNode ascii = new IIOMetadataNode("TIFFAscii");
            // The tests read this as a trim box from 5,5 to 20,30 mm, which the margins test
            // relies on.
            ascii.setAttribute("value", "TrimBox 5 5 20 30");
            IIOMetadataNode asciis = new IIOMetadataNode("TIFFAsciis");
            asciis.appendChild(ascii);
            IIOMetadataNode field = new IIOMetadataNode("TIFFField");
            field.setAttribute("number", "270");
            field.setAttribute("name", "ImageDescription");
            field.appendChild(asciis);
            IIOMetadataNode ifd = new IIOMetadataNode("TIFFIFD");
            ifd.appendChild(field);
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_tiff_image_1.0");
            root.appendChild(ifd);
            meta.mergeTree("javax_imageio_tiff_image_1.0", root);
            writer.writeToSequence(new IIOImage(page, null, meta), writer.getDefaultWriteParam());
        }
        writer.endWriteSequence();
        // The stream is closed before the viewer opens the file, so every page has been written.
        out.close();

        server = startServer();
        Messages.load("en", "BitmapViewer", null, false);
        app = startViewer(server, "tools", null, 1000, 750);
        // openFiles is handed to the event thread with invokeLater, and the class then waits for
        // page 1 rather than blocking on the call.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                app.mainPanel.documentView.openFiles(new File[] { image });
            }
        });
        waitForPage(1);
    }

    @AfterClass
    public static void close() throws Exception {
        ViewerTestSupport.close(app);
        stopServer(server);
        image.delete();
    }

    @Before
    public void firstPageFitted() throws Exception {
        // Goes to page 1 first, then clears the selection and fits the page, so each test starts
        // from the same state whatever the test before left.
        onEdt(new Step() {
            public Object run() throws Exception {
                app.mainPanel.documentView.navigator.goFirst();
                return null;
            }
        });
        onEdt(new Step() {
            public Object run() throws Exception {
                view().deselectAll();
                view().revertChange(new Selection(Selection.TYPE_ELLIPSE), true);
                view().zoomFitPage();
                return null;
            }
        });
        waitForPage(1);
    }

    private static void waitForPage(final int pageNo) throws Exception {
        waitFor("page " + pageNo, new Step() {
            public Object run() {
                // The page counts as shown only when it has the wanted number, is loaded and the
                // view has a filter; the colour check that follows waits for the painted tiles,
                // which can lag behind the page object.
                DocumentItem page = document().currentPage;
                return Boolean.valueOf(page != null && page.getPageNumber() != null
                        && page.getPageNumber().intValue() == pageNo && page.isLoaded()
                        && view().imageState.getFilter() != null);
            }
        });
        // the view has the page when its square shows the page's colour
        waitForColor(PAGE_COLORS[pageNo - 1], 200 / RES, 200 / RES);
    }

    /** The view as it paints now, on the event thread. */
    private static BufferedImage paintView() {
        // Paints the whole view into an RGB image of the view's size; callers run it inside onEdt,
        // as painting reads Swing state.
        BufferedImage shot = new BufferedImage(view().getWidth(), view().getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        view().paint(g);
        g.dispose();
        return shot;
    }

    /** The view as it paints, read at page point x, y (mm). */
    private static Color pixelAt(final double x, final double y) throws Exception {
        return (Color) onEdt(new Step() {
            public Object run() {
                BufferedImage shot = paintView();
                // toScreen maps a page point in mm to view pixels, so the sample follows the
                // current zoom and scroll.
                Point p = view().imageState.toScreen(new java.awt.geom.Point2D.Double(x, y));
                return new Color(shot.getRGB(p.x, p.y));
            }
        });
    }

    /** Some pixel within one of page point x, y (mm) has the colour. */
    private static void assertNear(final Color expected, final double x, final double y) throws Exception {
        Boolean found = (Boolean) onEdt(new Step() {
            public Object run() {
                BufferedImage shot = paintView();
                Point p = view().imageState.toScreen(new java.awt.geom.Point2D.Double(x, y));
                // Looks at the 3 x 3 pixels around the point and compares RGB exactly, alpha
                // masked off; margin and seam lines are thin, so the computed pixel can be one off
                // the line.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((shot.getRGB(p.x + dx, p.y + dy) & 0xffffff) == (expected.getRGB() & 0xffffff)) {
                            return Boolean.TRUE;
                        }
                    }
                }
                return Boolean.FALSE;
            }
        });
        assertTrue(expected + " not near " + x + ", " + y, found.booleanValue());
    }

    private static void waitForColor(final Color color, final double x, final double y) throws Exception {
        // Polls every 50 ms for up to 20 s; the assertion holds until the deadline and then fails
        // naming the colour found. waitForTiles afterwards lets no tile still be loading when the
        // caller samples other points.
        for (long end = System.currentTimeMillis() + 20000; !near(color, pixelAt(x, y)); Thread.sleep(50)) {
            assertTrue(color + " not at " + x + ", " + y + ": " + pixelAt(x, y), System.currentTimeMillis() < end);
        }
        waitForTiles(view());
    }

    private static void drag(final Point from, final Point to) throws Exception {
        onEdt(new Step() {
            public Object run() {
                ViewHost v = view();
                long now = System.currentTimeMillis();
                // Press, two drags and release share one time stamp; the midpoint drag gives the
                // tool a move between press and end, and only press and release carry click count
                // 1.
                v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
                        from.x, from.y, 1, false, MouseEvent.BUTTON1));
                v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK,
                        (from.x + to.x) / 2, (from.y + to.y) / 2, 0, false, MouseEvent.NOBUTTON));
                v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK,
                        to.x, to.y, 0, false, MouseEvent.NOBUTTON));
                v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, now, 0, to.x, to.y, 1, false,
                        MouseEvent.BUTTON1));
                return null;
            }
        });
    }

    private static void key(final int code, final int modifiers) throws Exception {
        onEdt(new Step() {
            public Object run() {
                // Keys go straight to the shortcut handler with the view as source, so they act
                // whichever component holds the focus.
                app.mainPanel.shortcuts.dispatchKey(new KeyEvent(view(), KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
                return null;
            }
        });
    }

    private static String infoText(String name) throws Exception {
        // Reads a private field of the info panel by reflection; it is either a JLabel or a
        // button, and its text is returned as shown, leading space included.
        Field field = ImageInfoPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        Object label = field.get(app.mainPanel.layoutPanel.infoPanel);
        return label instanceof JLabel ? ((JLabel) label).getText() : ((javax.swing.AbstractButton) label).getText();
    }

    private static boolean near(Color expected, Color actual) {
        // Each channel may differ by at most 39: cc0000 against ff0000 differs by 51 in red and is
        // not near, while shades within that margin still match.
        return Math.abs(expected.getRed() - actual.getRed()) < 40 && Math.abs(expected.getGreen() - actual.getGreen()) < 40
                && Math.abs(expected.getBlue() - actual.getBlue()) < 40;
    }

    private static void assertColor(Color expected, Color actual) {
        assertTrue("expected " + expected + " but was " + actual, near(expected, actual));
    }

    @Test
    public void aMarqueeGivesTheImageRectangleUnderTheZoomAndCtrlADSelectAllAndNone() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // Setting page 6 is the state in which the drag below makes a marquee; zooming in
                // first makes the scale differ from the fitted one.
                view().zoomIn();
                app.mainPanel.settings.setPage(6);
                return null;
            }
        });
        waitForTiles(view());
        // zoom is screen pixels per mm: the drag spans 200 x 150 screen pixels, so the marquee
        // must be 200 / zoom by 150 / zoom mm.
        final double zoom = view().getZoomValue();
        Point from = new Point(300, 200);
        Point to = new Point(500, 350);
        drag(from, to);
        DoubleRect selection = view().getSelection(false);
        assertNotNull(selection);
        assertEquals(200 / zoom, selection.getWidth(), 1e-9);
        assertEquals(150 / zoom, selection.getHeight(), 1e-9);
        // the readout tool measures the marquee, and the info section shows its size
        assertEquals(selection.getWidth(), view().getZoomRegion(false, 0).getWidth(), 1e-9);
        assertEquals(" " + document().params.settingsHandler.formatLength(200 / zoom, RES, false) + " "
                + document().params.settingsHandler.getShortUnitName(), infoText("widthValue"));

        // Ctrl+A selects the whole page, 50.8 mm by 400 / RES = 33.87 mm; Ctrl+D clears it and
        // empties the width label.
        key(KeyEvent.VK_A, InputEvent.CTRL_MASK);
        selection = view().getSelection(false);
        assertEquals(50.8, selection.getWidth(), 1e-6);
        assertEquals(400 / RES, selection.getHeight(), 1e-6);
        key(KeyEvent.VK_D, InputEvent.CTRL_MASK);
        assertFalse(view().hasSelection());
        assertEquals("", infoText("widthValue"));
    }

    @Test
    public void theRulerMeasuresItsDragInTheDisplayUnit() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // With page 8 a drag draws the ruler, not a marquee; the unit is set to mm and
                // setting 25 to 0, the angle mode checked first.
                app.mainPanel.settings.setPage(8);
                app.mainPanel.settings.settingsHandler.setUnitIndex(UnitConverter.UNIT_MM);
                app.mainPanel.settings.setIntSetting(25, 0);
                return null;
            }
        });
        double zoom = view().getZoomValue();
        // From 300,300 to 400,200 is 100 right and 100 up on screen, so the length is √2 x 100 /
        // zoom mm and, with setting 25 at 0, the angle reads -45 degrees.
        drag(new Point(300, 300), new Point(400, 200));
        assertFalse("the ruler is no marquee", view().hasSelection());
        double length = Math.sqrt(2) * 100 / zoom;
        assertEquals(" " + document().params.settingsHandler.formatLength(length, zoom, false) + " mm",
                infoText("firstValue"));
        assertEquals(" -45.00" + Messages.getString("UnitDegreeShort2"), infoText("secondValue"));
        // counter-clockwise angles
        onEdt(new Step() {
            public Object run() throws Exception {
                // Setting 25 at 1 flips the sign, so the same drag reads 45 degrees.
                app.mainPanel.settings.setIntSetting(25, 1);
                return null;
            }
        });
        drag(new Point(300, 300), new Point(400, 200));
        assertEquals(" 45.00" + Messages.getString("UnitDegreeShort2"), infoText("secondValue"));
    }

    @Test
    public void theInfoSectionCountsTheFilesPixelsAtEveryZoom() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // With pixels as the display unit, the info panel counts file pixels.
                app.mainPanel.settings.setPage(8);
                app.mainPanel.settings.settingsHandler.setUnitIndex(UnitConverter.UNIT_PIXELS);
                return null;
            }
        });
        // Two passes: the zoomIn at the end of the first makes the second pass run the same checks
        // at a larger zoom.
        for (int i = 0; i < 2; i++) {
            final double zoom = view().getZoomValue();
            drag(new Point(300, 300), new Point(400, 300));
            // A 100-screen-pixel drag is 100 / zoom mm, times RES file pixels, rounded: at zoom 2
            // that is round(50 x 11.811) = 591 pixels.
            assertEquals(" " + Math.round(100 / zoom * RES) + " pixels", infoText("firstValue"));
            // the pointer over the file's pixel 300, 200
            onEdt(new Step() {
                public Object run() throws Exception {
                    Point p = view().imageState.toScreen(new java.awt.geom.Point2D.Double(300 / RES, 200 / RES));
                    view().dispatchEvent(new MouseEvent(view(), MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false));
                    view().zoomIn();
                    return null;
                }
            });
            // The readouts are taken after the zoomIn and must still give 300 and 200 within one;
            // the number is the text before the first space.
            assertEquals(300, Double.parseDouble(infoText("xValue").split(" ")[0]), 1);
            assertEquals(200, Double.parseDouble(infoText("yValue").split(" ")[0]), 1);
        }
    }

    @Test
    public void ctrlUStepsThroughTheDisplayUnitsAndCtrlShiftUTheMeasureUnits() throws Exception {
        final UnitConverter units = document().params.settingsHandler;
        // count is the number of display units; the display unit starts at index 0 and the measure
        // unit at the last, so both wrap in the steps below.
        final int count = UnitConverter.getUnitLabels(false).length;
        onEdt(new Step() {
            public Object run() {
                units.setUnitIndex(0);
                units.setResolutionUnit(count - 1);
                return null;
            }
        });
        for (int i = 1; i <= count; i++) {
            key(KeyEvent.VK_U, InputEvent.CTRL_MASK);
            // After press i the index is i % count, so the last press wraps back to 0; each time
            // the size check box's text ends with the unit's short name.
            assertEquals(i % count, units.getUnitIndex());
            assertTrue(infoText("sizeCheckBox"), infoText("sizeCheckBox").endsWith(" " + units.getShortUnitName()));
        }
        // the measure unit skips the first unit when it wraps
        key(KeyEvent.VK_U, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
        assertEquals(1, units.getResolutionUnit());

        // the info section's unit pop-ups
        chooseFromInfoPopup("sizeCheckBox", Messages.getString("Unitcm"));
        // cm from the size pop-up sets the display unit, and inch from the resolution pop-up the
        // measure unit; each shows at the end of its check box's text.
        assertEquals(UnitConverter.UNIT_CM, units.getUnitIndex());
        assertTrue(infoText("sizeCheckBox"), infoText("sizeCheckBox").endsWith(" " + units.getShortUnitName()));
        chooseFromInfoPopup("resolutionCheckBox", Messages.getString("UnitResInch"));
        assertEquals(UnitConverter.UNIT_INCH, units.getResolutionUnit());
        assertTrue(infoText("resolutionCheckBox"),
                infoText("resolutionCheckBox").endsWith(" " + units.getResolutionUnitName()));
    }

    /** Clicks the info section's check box by that name and chooses the entry from its pop-up. */
    private static void chooseFromInfoPopup(final String name, final String entry) throws Exception {
        final Field field = ImageInfoPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        // doClick opens the check box's pop-up, which is then the first element of the
        // MenuSelectionManager's selected path; each item whose text equals the entry is clicked,
        // and the menu is hidden so it does not stay open into later tests.
        onEdt(new Step() {
            public Object run() throws Exception {
                ((javax.swing.AbstractButton) field.get(app.mainPanel.layoutPanel.infoPanel)).doClick();
                javax.swing.JPopupMenu menu = (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager
                        .defaultManager().getSelectedPath()[0];
                for (int i = 0; i < menu.getComponentCount(); i++) {
                    if (entry.equals(((javax.swing.JMenuItem) menu.getComponent(i)).getText())) {
                        ((javax.swing.JMenuItem) menu.getComponent(i)).doClick();
                    }
                }
                menu.setVisible(false);
                return null;
            }
        });
    }

    @Test
    public void nextAndPreviousPageRequestTheirPagesAndThePageFieldRefusesAnOutOfRangeNumber() throws Exception {
        // PageDown, End and PageUp step 1 to 2, 2 to 5 and 5 to 4; each page is recognised by its
        // square's colour.
        key(KeyEvent.VK_PAGE_DOWN, 0);
        waitForPage(2);
        assertColor(Color.green, pixelAt(200 / RES, 200 / RES));
        key(KeyEvent.VK_END, 0);
        waitForPage(5);
        assertColor(Color.magenta, pixelAt(200 / RES, 200 / RES));
        key(KeyEvent.VK_PAGE_UP, 0);
        waitForPage(4);

        final Field field = PageNavigator.class.getDeclaredField("pageField");
        field.setAccessible(true);
        // invokeLater rather than onEdt: Enter on a number past the last page opens a dialog, and
        // the test thread must stay free to read and close it with answerDialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    JTextField pageField = (JTextField) field.get(app.mainPanel.documentView.navigator);
                    pageField.setText("6");
                    pageField.dispatchEvent(new KeyEvent(pageField, KeyEvent.KEY_PRESSED,
                            System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The dialog names the page count, 5, and the page stays 4.
        assertEquals(Messages.format("PagesNumberError2", new Object[] { new Integer(5) }), answerDialog(null, 20000));
        assertEquals(4, document().currentPage.getPageNumber().intValue());
        onEdt(new Step() {
            public Object run() {
                // refreshState resets the field from the current page before the focus moves, so
                // what the field applies on losing the focus is page 4, not the refused 6.
                app.mainPanel.documentView.navigator.refreshState();
                view().requestFocus();
                return null;
            }
        });
        // the field applies its text when it loses the focus
        waitFor("the page field to lose the focus", new Step() {
            public Object run() throws Exception {
                return Boolean.valueOf(!((JTextField) field.get(app.mainPanel.documentView.navigator)).isFocusOwner());
            }
        });
        // An empty step on the event thread, run after the focus change was queued, lets that
        // change be handled before the test goes on.
        onEdt(new Step() {
            public Object run() {
                return null;
            }
        });

        // the page index selector offers the five pages; the third is chosen
        final Object[] menu = new Object[1];
        // The page index's first component is the button that opens the page list; the entry whose
        // text ends with PagesNumber formatted for 3 and 5, in brackets, is clicked.
        onEdt(new Step() {
            public Object run() {
                ((javax.swing.AbstractButton) app.mainPanel.documentView.pageIndex.getComponent(0)).doClick();
                menu[0] = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
                PageIndexBinder pages = (PageIndexBinder) menu[0];
                assertEquals(5, pages.getComponentCount());
                String third = "(" + Messages.format("PagesNumber", new Object[] { new Integer(3), new Integer(5) }) + ")";
                for (int i = 0; i < 5; i++) {
                    if (((javax.swing.JMenuItem) pages.getComponent(i)).getText().endsWith(third)) {
                        ((javax.swing.JMenuItem) pages.getComponent(i)).doClick();
                    }
                }
                return null;
            }
        });
        waitForPage(3);
        assertColor(Color.blue, pixelAt(200 / RES, 200 / RES));
    }

    @Test
    public void theReaderSpreadShowsTheFacingPageBeside() throws Exception {
        key(KeyEvent.VK_PAGE_DOWN, 0);
        waitForPage(2);
        // The spread doubles the image: page 2 and its facing page 3 side by side make 2 x 50.8 =
        // 101.6 mm, green on the left and blue 50.8 mm further right.
        onEdt(new Step() {
            public Object run() {
                app.mainPanel.documentView.spreadButton.doClick();
                return null;
            }
        });
        try {
            waitFor("the spread", new Step() {
                public Object run() {
                    // Both the document's image info and the view's filter must be wide, so the
                    // view has taken the spread too, not only the document.
                    return Boolean.valueOf(document().getImageInfo().width > 100 && view().imageState.getFilter().width > 100);
                }
            });
            waitForTiles(view());
            assertEquals(2 * 50.8, document().getImageInfo().width, 1e-6);
            assertColor(Color.green, pixelAt(200 / RES, 200 / RES));
            assertColor(Color.blue, pixelAt(50.8 + 200 / RES, 200 / RES));
        } finally {
            // The spread is switched off in finally so that a failure does not leave later tests
            // on a two-page image.
            onEdt(new Step() {
                public Object run() {
                    app.mainPanel.documentView.spreadButton.doClick();
                    return null;
                }
            });
        }
        waitFor("the single page", new Step() {
            public Object run() {
                return Boolean.valueOf(document().getImageInfo().width < 60 && view().imageState.getFilter().width < 60);
            }
        });
    }

    /** The toolbar's page group steps by spreads: from 2 | 3 Next shows 4 | 5, Previous 2 | 3 and then page 1. */
    @Test
    public void thePageGroupStepsByReaderSpreads() throws Exception {
        // find looks the panel up in the applet's component tree; its private buttons are pressed
        // by reflection through the click helper below.
        final SpreadNavigationPanel group = (SpreadNavigationPanel) find(app, SpreadNavigationPanel.class);
        key(KeyEvent.VK_PAGE_DOWN, 0);
        waitForPage(2);
        click(group, "spreadToggle");
        try {
            // Page numbers seen: 2 after the toggle, 4 after Next, 3 after Previous and 1 after
            // the second Previous.
            waitForPageNumber(2);
            click(group, "forwardButton");
            waitForPageNumber(4);
            click(group, "backButton");
            waitForPageNumber(3);
            click(group, "backButton");
            waitForPageNumber(1);
        } finally {
            // on page 1, alone, the spread buttons show spreads off
            onEdt(new Step() {
                public Object run() throws Exception {
                    document().setOrientation(0);
                    return null;
                }
            });
        }
    }

    private static void click(final SpreadNavigationPanel group, final String button) throws Exception {
        final Field field = SpreadNavigationPanel.class.getDeclaredField(button);
        field.setAccessible(true);
        onEdt(new Step() {
            public Object run() throws Exception {
                ((javax.swing.AbstractButton) field.get(group)).doClick();
                return null;
            }
        });
    }

    private static void waitForPageNumber(final int pageNo) throws Exception {
        waitFor("page " + pageNo, new Step() {
            public Object run() {
                DocumentItem page = document().currentPage;
                // Also needs imageParamThread to be null, so each step waits until that field is
                // cleared, not only for the number.
                return Boolean.valueOf(page.getPageNumber().intValue() == pageNo && document().imageParamThread == null);
            }
        });
    }

    @Test
    public void marginsShowTheTrimBoxAndClippingTrimsTheTiles() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // Overprint level 1 holds for the margin checks and is put back to 0 before the
                // trimmed reload.
                document().setOverprintLevel(1);
                return null;
            }
        });
        // only the page box: the button takes the trim box as the margins
        assertTrue(((EditToolsPanel) find(app.mainPanel, EditToolsPanel.class)).marginsButton.isEnabled());
        // the trim box's top edge in the first margin colour, outside it the page
        assertNear(document().getMarginColor1(), 12, 5);
        // 2,2 mm lies above and to the left of the trim box, which starts at 5,5, so it shows the
        // plain white page.
        assertColor(Color.white, pixelAt(2, 2));
        // a crop rectangle given at start is the margins instead, drawn and clipped to
        document().currentPage.cropRect = new DoubleRect(10, 10, 15, 15);
        // With the crop rectangle the margin's top edge is at y = 10; setting 46 at 2 clips to it,
        // so 17,17, inside the red square (8.47 to 25.4 mm) but outside the crop, reads white
        // while 12,12 stays red.
        try {
            assertNear(document().getMarginColor1(), 12, 10);
            document().params.setIntSetting(46, 2);
            assertColor(Color.white, pixelAt(17, 17));
            assertColor(Color.red, pixelAt(12, 12));
        } finally {
            // cropRect is cleared in finally because the page object is shared with later tests.
            document().params.setIntSetting(46, 0);
            document().currentPage.cropRect = null;
        }
        onEdt(new Step() {
            public Object run() throws Exception {
                document().setOverprintLevel(0);
                document().params.setIntSetting(46, 2);
                // switchPage reloads the page so its URL picks up setting 46; with overprint level
                // 0 the page URL then ends with &trimmed=1.
                document().switchPage(document().currentPage, false);
                return null;
            }
        });
        try {
            assertTrue(document().buildPageUrl().endsWith("&trimmed=1"));
            // the page comes again: the trim box's right edge at 20 mm cuts the square (8.5 to 25.4 mm)
            waitForColor(Color.white, 23, 15);
            // 23 mm lies past the trim box's right edge at 20 but inside the square, so white
            // there shows the tiles came trimmed; 15,15, inside both, stays red.
            assertColor(Color.red, pixelAt(15, 15));
        } finally {
            onEdt(new Step() {
                public Object run() throws Exception {
                    document().params.setIntSetting(46, 0);
                    document().switchPage(document().currentPage, false);
                    return null;
                }
            });
        }
        // After the reset and reload, 23,15 must be red again, so later tests see the untrimmed
        // page.
        waitForColor(Color.red, 23, 15);
    }

    @Test
    public void theFirstZoomFromTheWholePageCentresOnTheStartOffset() throws Exception {
        // The first zoom from the fitted page must centre on the offset: posX + width / 2 and posY
        // + height / 2 each within 0.2 mm of 20 and 14.
        document().currentPage.offset = new java.awt.geom.Point2D.Double(20, 14);
        try {
            onEdt(new Step() {
                public Object run() throws Exception {
                    view().zoomIn();
                    return null;
                }
            });
            RenderSettings shown = view().imageState.view;
            assertEquals(20, shown.posX + shown.width / 2, 0.2);
            assertEquals(14, shown.posY + shown.height / 2, 0.2);
        } finally {
            document().currentPage.offset = null;
        }
    }

    @Test
    public void stepAndRepeatRepeatsTheAreaFromTheSelectionWithSeamLines() throws Exception {
        // the repeat area: the square's top-left quarter and the white above and left of it
        final DoubleRect area = new DoubleRect(0, 0, 200 / RES, 200 / RES);
        // Selects 0 to 200 pixels each way (0 to 16.93 mm), makes it the seam area and turns
        // repeating on.
        onEdt(new Step() {
            public Object run() throws Exception {
                view().applyChange(new Selection(Selection.TYPE_RECTANGLE).withBounds(area), true);
                app.mainPanel.layoutPanel.viewPanel.onSeamSet();
                document().toggleSeamless();
                return null;
            }
        });
        try {
            // The tile URL carries seamless=1 and the area's x bounds. With a 200-pixel period,
            // 250 maps to 50, white, and 350 to 150, inside the square at 100 to 300, so red;
            // 350,350 maps to 150,150, red as well.
            waitForTiles(view());
            assertTrue(view().getRenderSettings().toUrlParams(1, null)
                    .indexOf("&seamless=1&mx1=0.0&mx2=" + (200 / RES)) > 0);
            // 200..300 pixels shows 0..100 again: white; 300..400 shows 100..200: red
            assertColor(Color.white, pixelAt(250 / RES, 150 / RES));
            assertColor(Color.red, pixelAt(350 / RES, 150 / RES));
            assertColor(Color.red, pixelAt(350 / RES, 350 / RES));
            // a seam line at 400 pixels (the marquee lies over the one at 200); Ctrl+R hides the lines
            assertNear(document().getSeamColor(), 400 / RES, 50 / RES);
            // The point 400,50 pixels would be white without the line, so Ctrl+R hiding the lines
            // shows white there, and a second Ctrl+R brings the line back.
            key(KeyEvent.VK_R, InputEvent.CTRL_MASK);
            assertColor(Color.white, pixelAt(400 / RES, 50 / RES));
            key(KeyEvent.VK_R, InputEvent.CTRL_MASK);
            assertNear(document().getSeamColor(), 400 / RES, 50 / RES);

            // without a selection the same button shows the repeat area
            key(KeyEvent.VK_D, InputEvent.CTRL_MASK);
            // With the selection cleared, onSeamSet zooms to the repeat area: the shown height
            // must be the area's 16.93 mm and the vertical centre the area's centre, each within 5
            // %.
            onEdt(new Step() {
                public Object run() throws Exception {
                    app.mainPanel.layoutPanel.viewPanel.onSeamSet();
                    return null;
                }
            });
            // (a scroll bar that comes with the zoom may take a few pixels off the view's height)
            assertEquals(area.getHeight(), view().getRenderSettings().height, area.getHeight() * 0.05);
            assertEquals(area.getHeight() / 2, view().getRenderSettings().posY + view().getRenderSettings().height / 2
                    - area.min.y, area.getHeight() * 0.05);
        } finally {
            // finally turns repeating off, drops the seam area and fits the page; 250,200 pixels
            // then reads red again, as on the plain page.
            onEdt(new Step() {
                public Object run() throws Exception {
                    document().toggleSeamless();
                    document().setSeamRect(null);
                    view().zoomFitPage();
                    return null;
                }
            });
        }
        waitForTiles(view());
        assertColor(Color.red, pixelAt(250 / RES, 200 / RES));
    }

    @Test
    public void theToolbarsContextMenuAndTheHeadersButtonShowAndHideToolGroupsAndTheToolbar() throws Exception {
        // The toolbar is found in the frame's content pane and the tool group inside it; mask
        // keeps setting 48 as it was so it can be restored.
        final ToolbarPanel toolbar = (ToolbarPanel) find(((JFrame) app.frame).getContentPane(), ToolbarPanel.class);
        final ViewToolbar tools = (ViewToolbar) find(toolbar, ViewToolbar.class);
        final UserSettings settings = app.mainPanel.settings;
        final int mask = settings.getIntSetting(48, ToolbarPanel.DEFAULT_FLAGS);
        onEdt(new Step() {
            public Object run() {
                // Opens the context menu with a press marked as a pop-up trigger and clicks the
                // item titled MeasurementToolsTitle, which flips MEASUREMENT_FLAG in setting 48.
                ToolbarPanel.showContextMenuOf(toolbar, new MouseEvent(toolbar, MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), 0, 300, 20, 1, true));
                javax.swing.JPopupMenu menu = (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager
                        .defaultManager().getSelectedPath()[0];
                for (int i = 0; i < menu.getComponentCount(); i++) {
                    if (menu.getComponent(i) instanceof javax.swing.JMenuItem && Messages.getString("MeasurementToolsTitle")
                            .equals(((javax.swing.JMenuItem) menu.getComponent(i)).getText())) {
                        ((javax.swing.JMenuItem) menu.getComponent(i)).doClick();
                    }
                }
                menu.setVisible(false);
                return null;
            }
        });
        assertEquals(mask ^ ToolbarPanel.MEASUREMENT_FLAG, settings.getIntSetting(48, 0));
        // The measurement panel is visible when the flag was clear in mask, that is when it is set
        // now.
        assertEquals((mask & ToolbarPanel.MEASUREMENT_FLAG) == 0, tools.measurementPanel.isVisible());

        // the header's toolbar button shows and hides the toolbar (setting 49)
        final boolean shown = settings.getBoolSetting(49, settings.showToolsPanel);
        // Setting 49 defaults to showToolsPanel; one click of the header's toolbar button flips
        // it, and a second click with mask restored puts both settings back.
        onEdt(new Step() {
            public Object run() {
                app.mainPanel.documentView.toolbarButton.doClick();
                return null;
            }
        });
        assertEquals(!shown, settings.getBoolSetting(49, settings.showToolsPanel));
        onEdt(new Step() {
            public Object run() {
                app.mainPanel.documentView.toolbarButton.doClick();
                settings.setIntSetting(48, mask);
                return null;
            }
        });
        assertEquals(shown, settings.getBoolSetting(49, settings.showToolsPanel));
    }

    @Test
    public void theHighlightColoursWindowAndImageBackgroundAndThePaperTintsThePage() throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                // setHighlight makes the window background yellow and the page's white cyan, while
                // the red square keeps its colour.
                document().setHighlight(true, Color.yellow, Color.cyan);
                return null;
            }
        });
        try {
            assertEquals(Color.yellow, view().getBackgroundColor());
            waitForTiles(view());
            assertColor(Color.cyan, pixelAt(2, 2));
            assertColor(Color.red, pixelAt(200 / RES, 200 / RES));
        } finally {
            onEdt(new Step() {
                public Object run() throws Exception {
                    // Background mode 3 ends the highlight: afterwards it is disabled and the
                    // background is the image state's workBgColor.
                    view().setBackgroundMode(3);
                    return null;
                }
            });
        }
        assertFalse(document().isHighlightEnabled());
        assertEquals(view().imageState.workBgColor, view().getBackgroundColor());
        waitForTiles(view());
        assertColor(Color.white, pixelAt(2, 2));

        // paper: white and the red square multiplied by it; Ctrl+H back to white and to it again
        final Color paper = new Color(255, 255, 128);
        // The paper colour 255,255,128 multiplies the page: white becomes the paper, and red,
        // 255,0,0, times it is 255,0,0 again.
        onEdt(new Step() {
            public Object run() throws Exception {
                document().setPageBackground(paper);
                return null;
            }
        });
        waitForColor(paper, 2, 2);
        assertColor(Color.red, pixelAt(200 / RES, 200 / RES));
        // Each Ctrl+H switches between white and the paper, so three presses end on white, the
        // state later tests expect.
        key(KeyEvent.VK_H, InputEvent.CTRL_MASK);
        waitForColor(Color.white, 2, 2);
        key(KeyEvent.VK_H, InputEvent.CTRL_MASK);
        waitForColor(paper, 2, 2);
        key(KeyEvent.VK_H, InputEvent.CTRL_MASK);
        waitForColor(Color.white, 2, 2);
    }
}
