/*
 * Drives the viewer against the image server started for each test, to check comparison of a page
 * with a diff file. makeImages writes the generated pages once, start() starts the server, and
 * openFile or openPair builds the application and waits until the page and its channels are read.
 * Each test then changes settings on the EDT, such as display mode, colours, threshold, rotation,
 * alignment, version or page pairing. It waits again and fetches the whole page through tile() to
 * check single pixels or the box of non-white ink from inked(). The fields server, app, document
 * and dialog are shared between the helpers and the steps they run.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.find;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Comparing a page with a diff file through the file header against the image-server stand-in:
 * the diff reaches the tile request, the display modes, filter and threshold, the diff's own
 * turning, alignment by a picked point, and the channels of the two files.
 */
public class CompareTest {
    // 300 x 200 pixels at 300 dpi: a black square and a blue bar
    private static File plain, changed, faint, shifted, grey, versioned, pages, diffPages, cropped;

    /**
     * Started in start() and stopped in stop() for every test, so no server state carries over
     * between tests.
     */
    private ImageServer server;
    /**
     * Set by openFile; stop() closes whichever application is current, so a test that reopens a
     * pair leaves only the last one to close.
     */
    private MainApplet app;
    /**
     * The session of the main panel, read by the waiting steps and by the tests outside the EDT.
     */
    private CadDocument document;

    @Before
    public void start() throws Exception {
        // Loaded first because the tests look up button labels with Messages.getString to find
        // them in dialogs.
        Messages.load("en", "BitmapViewer", null, false);
        // The image files are static, so they are written only on the first call; later tests
        // reuse them.
        makeImages();
        server = startServer();
    }

    @After
    public void stop() throws Exception {
        close(app);
        stopServer(server);
    }

    /**
     * Draws a 300 x 200 white page with a 60 x 60 black square at (40+dx, 40+dy) and a 100 x 20
     * blue bar at (150+dx, 140+dy). The optional extra square always sits at x 200..239, y 40..79
     * and is not shifted, so page(12, 6, null) has its square at 52..111, 46..105.
     */
    private static BufferedImage page(int dx, int dy, Color extra) {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 200);
        g.setColor(Color.black);
        g.fillRect(40 + dx, 40 + dy, 60, 60);
        g.setColor(Color.blue);
        g.fillRect(150 + dx, 140 + dy, 100, 20);
        if (extra != null) {
            g.setColor(extra);
            g.fillRect(200, 40, 40, 40);
        }
        return image;
    }

    private static void makeImages() throws Exception {
        // The static field plain serves as the marker that every file has already been written.
        if (plain != null) return;
        // createTempFile reserves a unique name as a file, which is deleted and recreated as a
        // directory; deleteOnExit runs in reverse order of registration, so the files registered
        // later go before the directory.
        File dir = File.createTempFile("compare", "");
        dir.delete();
        dir.mkdir();
        dir.deleteOnExit();
        plain = write(page(0, 0, null), new File(dir, "plain.png"));
        changed = write(page(0, 0, Color.red), new File(dir, "changed.png"));
        faint = write(page(0, 0, new Color(245, 245, 245)), new File(dir, "faint.png"));
        shifted = write(page(12, 6, null), new File(dir, "shifted.png"));
        // Drawing the RGB page into a TYPE_BYTE_GRAY image gives a file with a single grey
        // channel, which the last test pairs against the three channels of plain.
        BufferedImage g = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_GRAY);
        g.createGraphics().drawImage(page(0, 0, null), 0, 0, null);
        grey = write(g, new File(dir, "grey.png"));
        // versions: the file itself is the newest, 2; "name;1" beside it the older one
        pages = writePages(new File(dir, "pages.tif"), new BufferedImage[] {page(0, 0, null), page(0, 0, Color.red), page(0, 0, null)});
        // The pages of diffPages are shifted one step against pages: diff page 2 matches page 1
        // and diff page 3 matches page 2, which is the pairing the multi-page test picks.
        diffPages = writePages(new File(dir, "diffpages.tif"), new BufferedImage[] {page(0, 0, Color.red), page(0, 0, null), page(0, 0, Color.red)});
        // The crop removes 20 pixels on the top and left, leaving a 260 x 160 image whose square
        // lies at 20..79; placed at the page's top left it differs from plain.
        cropped = write(page(0, 0, null).getSubimage(20, 20, 260, 160), new File(dir, "cropped.png"));
        versioned = write(page(0, 0, null), new File(dir, "versioned.png"));
        // The older version carries the red extra square, so the two versions of versioned.png
        // differ only in x 200..239, y 40..79.
        write(page(0, 0, Color.red), new File(dir, "versioned.png;1"));
    }

    /**
     * Takes the first TIFF writer ImageIO offers and writes the images as one sequence, one page
     * each; if no TIFF writer is registered, next() throws NoSuchElementException.
     */
    private static File writePages(File file, BufferedImage[] images) throws Exception {
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        // Null metadata and null write parameters leave every page with the writer's defaults.
        for (int i = 0; i < images.length; i++) writer.writeToSequence(new IIOImage(images[i], null, null), null);
        writer.endWriteSequence();
        // The stream is closed after endWriteSequence so the whole file is on disk before the
        // viewer reads it.
        out.close();
        file.deleteOnExit();
        return file;
    }

    private static File write(BufferedImage image, File file) throws Exception {
        ImageIO.write(image, "png", file);
        file.deleteOnExit();
        return file;
    }

    /** The application as MainApplet.main builds it without a file, with the file opened in the header. */
    private void openFile(final File file) throws Exception {
        app = startViewer(server, "compare", null, 1000, 700);
        document = app.mainPanel.session;
        onEdt(new Step() {
            public Object run() {
                // Opening runs on the EDT because it changes Swing components of the header.
                app.mainPanel.documentView.openFiles(new File[] {file});
                return null;
            }
        });
        // The file alone brings at least three channels; openPair later waits for at least four,
        // the count once a diff is added.
        waitForChannels(3);
    }

    /** Opens file in the header and then diff as the header's diff button and drop do. */
    private void openPair(final File file, final File diff) throws Exception {
        openFile(file);
        onEdt(new Step() {
            public Object run() {
                // The header is reached by casting the document view, the same object the drop
                // test and the version tests use.
                FileDiffToolbar header = (FileDiffToolbar) app.mainPanel.documentView;
                header.openFile(diff, true);
                // Without refreshPage the newly set diff would not be read, and the wait for four
                // channels below would run into its timeout.
                header.refreshPage();
                return null;
            }
        });
        waitForChannels(4);
    }

    /** Waits until the page with its diff has been read again, e.g. after a switchPage. */
    private void waitForChannels() throws Exception {
        waitForChannels(4);
    }

    private void waitForChannels(final int count) throws Exception {
        // All four conditions must hold, the last because tile() copies the view's render settings
        // and needs their channels.
        waitFor("the compared page", new Step() {
            public Object run() {
                return Boolean.valueOf(document.currentPage.isLoaded() && document.getImageInfo() != null
                    && document.getImageInfo().channels != null && document.getImageInfo().channels.size() >= count
                    && app.mainPanel.pageView.getRenderSettings().channels != null);
            }
        });
    }

    /** The whole page at its own resolution as the view asks for it, in the view's display mode. */
    private BufferedImage tile() throws Exception {
        // One-element arrays carry the settings and the URL out of the step that runs on the EDT.
        final RenderSettings[] wanted = new RenderSettings[1];
        final String[] url = new String[1];
        onEdt(new Step() {
            public Object run() throws Exception {
                // The view's settings keep display mode, diff colours and threshold, but bounds
                // and resolution are replaced with the page's own. The answer is then the full 300
                // x 200 page, and pixel coordinates in the assertions equal those drawn by page().
                RenderSettings rs = app.mainPanel.pageView.getRenderSettings().copy((Vector) null);
                RenderSettings page = document.getImageInfo();
                rs.setBounds(page.getBounds());
                rs.resX = page.resX;
                rs.resY = page.resY;
                wanted[0] = rs;
                url[0] = document.buildPageUrl();
                return null;
            }
        });
        // Fails, with the URL as message, whenever the page is requested without a diff.
        assertTrue(url[0], url[0].indexOf("&diff=") > 0);
        // The request is sent from the test thread, not the EDT, and the preview bitmap of the
        // answer is the rendered tile.
        ImageStatusParser answer = document.server.postForm(wanted[0], url[0] + wanted[0].toUrlParams(1, null));
        return (BufferedImage) answer.previewBitmap.getImage();
    }

    private void setMode(final int mode) throws Exception {
        onEdt(new Step() {
            public Object run() throws Exception {
                document.setDisplayMode(mode);
                return null;
            }
        });
    }

    private static int rgb(BufferedImage image, int x, int y) {
        // The alpha byte is masked off so pixels compare against plain 0xRRGGBB values.
        return image.getRGB(x, y) & 0xffffff;
    }

    /** The bounds of the pixels that are not white: x0, y0, x1, y1; x1 < 0 for none. */
    private static int[] inked(BufferedImage image) {
        // The box starts inverted, with x0 at the width and x1 at -1; when no pixel is non-white
        // x1 stays negative, which the tests read as no difference shown.
        int[] box = {image.getWidth(), image.getHeight(), -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (rgb(image, x, y) != 0xffffff) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test(timeout = 60000)
    public void aDiffDroppedOnTheHeaderIsAddedToTheTileRequestAndTheDifferenceShowsOnlyTheChangedArea()
        throws Exception {
        openFile(plain);
        onEdt(new Step() {
            public Object run() {
                FileDiffToolbar header = (FileDiffToolbar) app.mainPanel.documentView;
                // A drop event on the header's diff drop target, at point (5, 5) with copy action,
                // whose transferable offers only a file list holding the changed file.
                header.drop(new DropTargetDropEvent(header.openDiffDropTargetAlt.getDropTargetContext(), new Point(5, 5),
                    DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                    public Transferable getTransferable() {
                        return new Transferable() {
                            public DataFlavor[] getTransferDataFlavors() {
                                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                            }

                            public boolean isDataFlavorSupported(DataFlavor flavor) {
                                return DataFlavor.javaFileListFlavor.equals(flavor);
                            }

                            public Object getTransferData(DataFlavor flavor) {
                                return Collections.singletonList(changed);
                            }
                        };
                    }
                });
                return null;
            }
        });
        waitForChannels();
        assertTrue(document.isPageOpen());
        // In mode 4 only the difference is drawn, so the only ink is the red square that changed
        // adds.
        setMode(4);
        assertEquals(4, app.mainPanel.pageView.getRenderSettings().dMode);
        int[] box = inked(tile());
        // The box 200, 40, 239, 79 is exactly the extra square, inclusive on both ends, because
        // fillRect of 40 covers 200..239.
        assertEquals(200, box[0]);
        assertEquals(40, box[1]);
        assertEquals(239, box[2]);
        assertEquals(79, box[3]);

        // closing the diff: the page is shown alone again
        onEdt(new Step() {
            public Object run() {
                ((FileDiffToolbar) app.mainPanel.documentView).closeDiff();
                return null;
            }
        });
        // After closeDiff the page has no diff and its URL loses the diff parameter; tile() would
        // now fail its URL check.
        assertFalse(document.currentPage.hasDiff());
        assertEquals(-1, document.buildPageUrl().indexOf("&diff="));
    }

    @Test(timeout = 60000)
    public void theDisplayModesTheThresholdAndTheDiffColoursReachTheTiles() throws Exception {
        // The faint diff differs from plain only by a 245-grey square at x 200..239, y 40..79.
        openPair(plain, faint);
        setMode(3); // highlight: the page, with ink removed from it in the second diff colour
        BufferedImage highlight = tile();
        assertEquals(0x000000, rgb(highlight, 70, 70));
        assertEquals(0xff0000, rgb(highlight, 220, 60));
        assertEquals(0xffffff, rgb(highlight, 10, 10));
        setMode(2); // both, blended
        // Blending white 255 with the faint 245 gives 250, that is 0xfafafa, at a point inside the
        // faint square.
        assertEquals(0xfafafa, rgb(tile(), 220, 60));
        setMode(6); // recto/verso: the diff turned over left-right, blended
        // Turned left-right, column 230 of the diff maps to 299 - 230 = 69, inside the black
        // square; blended with the white page this gives 127, 0x7f7f7f.
        assertEquals(0x7f7f7f, rgb(tile(), 230, 70));

        setMode(4);
        onEdt(new Step() {
            public Object run() throws Exception {
                // With new diff colours, the faint square in mode 4 shows magenta, the second
                // colour.
                document.setDiffColors(new Color[] {Color.green, Color.magenta});
                return null;
            }
        });
        assertEquals(0xff00ff, rgb(tile(), 220, 60));
        // a change of 4 % is under a threshold of 5 % (as DiffFilterPanel sets it, filter off)
        onEdt(new Step() {
            public Object run() throws Exception {
                // Sets the threshold to 5; the faint square differs by 255 - 245 = 10 of 255,
                // about 4 %, so the difference tile is left without ink.
                document.setZoom(1, 5.0);
                return null;
            }
        });
        assertEquals(5.0, app.mainPanel.pageView.getRenderSettings().dLevel, 0);
        assertTrue(inked(tile())[2] < 0);
    }

    @Test(timeout = 60000)
    public void theDiffsOwnRotationAndMirrorReachTheDiff() throws Exception {
        openPair(plain, changed);
        // Mode 1 draws the diff alone; before turning, x 130 lies right of the square at 40..99
        // and is white.
        setMode(1);
        assertEquals(0xffffff, rgb(tile(), 130, 70));
        final DiffToolPanel diffSide = ((HeaderPanel) app.mainPanel.documentView).printHandler;
        onEdt(new Step() {
            public Object run() {
                // A click without modifiers turns the diff one quarter and sets its rotation to 1;
                // the shift-click below turns it back to 0.
                diffSide.onRotateClicked(new ActionEvent(diffSide, ActionEvent.ACTION_PERFORMED, "", 0));
                return null;
            }
        });
        waitForChannels();
        assertEquals(1, document.currentPage.getDiffRotation());
        // turned a quarter clockwise, the square at 40..100 lies at x 100..160, y 40..100
        BufferedImage turned = tile();
        assertEquals(0x000000, rgb(turned, 130, 70));
        assertEquals(0xffffff, rgb(turned, 70, 70));

        onEdt(new Step() {
            public Object run() {
                diffSide.onRotateClicked(new ActionEvent(diffSide, ActionEvent.ACTION_PERFORMED, "", ActionEvent.SHIFT_MASK));
                // Mirroring maps column x to 299 - x, so the square at 40..99 moves to 200..259.
                diffSide.toggleMirror();
                return null;
            }
        });
        waitForChannels();
        assertEquals(0, document.currentPage.getDiffRotation());
        // mirrored left-right, the square lies at x 200..260
        assertEquals(0x000000, rgb(tile(), 230, 70));
    }

    @Test(timeout = 60000)
    public void aRulerOrAutoAlignMovesTheDiffOntoThePage() throws Exception {
        // shifted moves both the square and the bar by 12, 6 pixels, so before alignment the
        // difference has ink.
        openPair(plain, shifted);
        setMode(4);
        assertTrue(inked(tile())[2] >= 0);
        final AlignmentPanel align = ((HeaderPanel) app.mainPanel.documentView).toolbarHandler;
        // a ruler from the square's corner in the page to the same corner in the diff
        onEdt(new Step() {
            public Object run() throws Exception {
                // Selection points are in page units, pixels divided by the resolution; the ruler
                // runs from pixel (40, 40) to (52, 46), the 12, 6 shift of the diff.
                double res = document.getImageInfo().resX;
                align.selection = new Selection(new Point2D.Double(40 / res, 40 / res), Selection.TYPE_ELLIPSE)
                    .finishAt(new Point2D.Double(52 / res, 46 / res), false);
                align.applyAlign(9);
                return null;
            }
        });
        waitForChannels();
        assertTrue(inked(tile())[2] < 0);

        onEdt(new Step() {
            public Object run() throws Exception {
                // applyAlign(0) resets the offset, so the automatic alignment that follows starts
                // from an unaligned diff.
                align.applyAlign(0); // a corner: the offset goes back to 0
                // Ctrl+L without a ruler: the whole visible page is picked (operation 9, opmask=3)
                align.selection = null;
                align.applyAlign(12);
                return null;
            }
        });
        waitForChannels();
        double res = document.getImageInfo().resX;
        // After automatic alignment the offset stays 0 and the shift of 12, 6 pixels is held in
        // the align point instead, in page units.
        assertEquals(0.0, document.currentPage.getDiffOffset().x, 0);
        assertEquals(12 / res, document.currentPage.getAlignPoint().x, 1e-6);
        assertEquals(6 / res, document.currentPage.getAlignPoint().y, 1e-6);
        assertTrue(inked(tile())[2] < 0);
    }

    @Test(timeout = 60000)
    public void aVersionChosenInTheHeadersListIsShown() throws Exception {
        // The file against itself: both sides open at version 2, and each version list holds
        // versions 2 and 1.
        openPair(versioned, versioned);
        final FileDiffToolbar header = (FileDiffToolbar) app.mainPanel.documentView;
        assertEquals("2", document.currentPage.getFileVersion());
        assertEquals(2, header.fileVersionBox.getItemCount());
        assertEquals(2, header.diffVersionBox.getItemCount());
        setMode(4);
        assertTrue(inked(tile())[2] < 0);
        onEdt(new Step() {
            public Object run() {
                header.fileVersionBox.setSelectedIndex(1); // newest first
                return null;
            }
        });
        waitForChannels();
        // Version 1 has the red square and the diff, at version 2, has not; mode 4 shows that
        // square at (220, 60) in the colour checked below.
        assertEquals("1", document.currentPage.getFileVersion());
        // version 1 has the red square that the diff (version 2) has not
        assertEquals(0x0000ff, rgb(tile(), 220, 60));
    }

    @Test(timeout = 60000)
    public void aDiffVersionIsShownAgainstAFileWithoutVersions() throws Exception {
        // Version 2 of versioned has the same content as plain, so the difference is empty until
        // the diff's version 1, with its red square, is chosen.
        openPair(plain, versioned);
        final FileDiffToolbar header = (FileDiffToolbar) app.mainPanel.documentView;
        setMode(4);
        assertTrue(inked(tile())[2] < 0);
        onEdt(new Step() {
            public Object run() {
                header.diffVersionBox.setSelectedIndex(1);
                return null;
            }
        });
        waitForChannels();
        assertEquals("1", document.currentPage.getDiffVersion());
        assertTrue(inked(tile())[2] >= 0);
    }

    /** Waits for a shown dialog of the type, then works it on the EDT. */
    private void answer(final Class type, final Step work) throws Exception {
        // Polls all windows until one is showing and of the given type; dialog is set before work
        // runs so the step can look up components inside it.
        waitFor("a dialog", new Step() {
            public Object run() throws Exception {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i].isShowing() && type.isInstance(windows[i])) {
                        dialog = (Container) windows[i];
                        work.run();
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    /**
     * Set by answer and read by the steps it runs, to find combo boxes and buttons in the shown
     * dialog.
     */
    private Container dialog;

    @Test(timeout = 60000)
    public void aMultiPageDiffIsPairedPageByPageAndTheAlignmentGoesToTheOtherPages() throws Exception {
        openFile(pages);
        final FileDiffToolbar header = (FileDiffToolbar) app.mainPanel.documentView;
        // Queued with invokeLater so the test thread returns at once and can go on to answer the
        // pairing dialog that opening the multi-page diff shows.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                header.openFile(diffPages, true);
                header.refreshPage();
            }
        });
        // page 1 is compared with page 2 of the diff, and all following pages likewise
        answer(PageCompareDialog.class, new Step() {
            // Picks the second diff page for page 1, asks for the same pairing on all pages, then
            // confirms with OK.
            public Object run() {
                ((JComboBox) find(dialog, JComboBox.class, null)).setSelectedIndex(1);
                ((AbstractButton) find(dialog, AbstractButton.class, Messages.getString("PagelistCompareAll"))).doClick();
                ((AbstractButton) find(dialog, AbstractButton.class, Messages.getString("OkButton"))).doClick();
                return null;
            }
        });
        waitForChannels();
        // Page 1 is compared with diff page 2, and the second page-list entry carries on with diff
        // page 3.
        assertEquals(new Integer(2), document.currentPage.getDiffPageNumber());
        final DocumentItem second = (DocumentItem) document.currentPage.getPageList().entries.get(1);
        assertEquals(new Integer(3), second.getDiffPageNumber());
        setMode(4);
        assertTrue(inked(tile())[2] < 0);

        onEdt(new Step() {
            public Object run() {
                // An offset is set only on the current page; updateAlignment then asks, in a
                // yes/no dialog, whether to pass it on to the other pages.
                document.currentPage.setDiffOffset(1.0, 0.5);
                return null;
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                header.updateAlignment();
            }
        });
        answerDialog(UIManager.getString("OptionPane.yesButtonText"), 20000);
        // Polls every 50 ms for up to 5 seconds until the second page receives an offset, failing
        // once the deadline has passed.
        for (long end = System.currentTimeMillis() + 5000; second.getDiffOffset() == null; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals(0.5, second.getDiffOffset().y, 0);
    }

    @Test(timeout = 60000)
    public void aSmallerDiffIsPlacedByTheCornerMenuOrByTheTrimBox() throws Exception {
        openPair(plain, cropped);
        setMode(4);
        assertTrue(inked(tile())[2] >= 0); // at the top left corner
        final AlignmentPanel align = ((HeaderPanel) app.mainPanel.documentView).toolbarHandler;
        onEdt(new Step() {
            public Object run() throws Exception {
                // Centring a 260 x 160 diff on a 300 x 200 page shifts it by (300-260)/2 = 20 and
                // (200-160)/2 = 20, putting its square back at 40..99.
                align.applyAlign(4); // centre
                return null;
            }
        });
        waitForChannels();
        assertTrue(inked(tile())[2] < 0);
        onEdt(new Step() {
            public Object run() throws Exception {
                align.applyAlign(8); // bottom right
                document.currentPage.setDiffMargins(true); // as the trim box button does
                // switchPage reads the current page again so the new placement and margins reach
                // the tile request.
                document.switchPage(document.currentPage, true);
                return null;
            }
        });
        waitForChannels();
        assertTrue(inked(tile())[2] < 0);
    }

    @Test(timeout = 60000)
    public void channelsOfTheTwoFilesArePairedByNameOrNeedMatching() throws Exception {
        openPair(plain, changed);
        // Six channels for the pair: the first three belong to the page file and index 3 is the
        // first channel of the diff, with its own colour mode.
        Vector channels = document.getColorComponents();
        assertEquals(6, channels.size());
        SpotColor red = (SpotColor) channels.get(0), diffRed = (SpotColor) channels.get(3);
        assertEquals(2, red.colorMode);
        assertEquals(3, diffRed.colorMode);
        assertEquals(1L | 8L, red.flagMask);
        assertFalse(document.isColorMatchingNeeded());
        // The first application is closed before the second pair is opened, since openFile
        // replaces app and stop() closes only the current one.
        close(app);

        // The grey diff adds a single channel, giving four in all; the channel sets differ, so
        // colour matching is needed.
        openPair(plain, grey);
        assertEquals(4, document.getColorComponents().size());
        assertEquals(1, ((SpotColor) document.getColorComponents().get(3)).colorMode);
        assertTrue(document.isColorMatchingNeeded());
        // the grey file alone, drawn grey: the mask bit of its one channel keeps it whole
        setMode(1);
        // Drawn alone in mode 1, the grey diff's square is still black at (70, 70).
        assertEquals(0x000000, rgb(tile(), 70, 70));
    }
}
