/*
 * Drives the whole viewer against an ImageServer started for each test, opening generated images
 * the way the header's file list does and checking the page parameters, page list and dialogs that
 * come back. makeImages writes the shared PNG and TIFF once. Each test then calls viewer to start
 * the application and hands files to openFiles on the event thread through openFromHeader. It
 * blocks in waitForPage until the document's current page is that file, loaded, with channel
 * information from the server. The application is closed before the server is stopped after every
 * test.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Opening image files through the file header against the image-server stand-in on a free
 * loopback port: the page parameters (ops 15 and 5) reach the document.
 */
public class OpenImageTest {
    /**
     * The sizes the tests assert come from 2000 px / 200 dpi = 10 in = 254 mm wide and 1500 / 200
     * = 7.5 in = 190.5 mm high.
     */
    private static File rgbPng;   // 2000 x 1500 RGB, 200 dpi: 254 x 190.5 mm
    /**
     * 1200 px at 300 dpi is 4 in, hence 101.6 mm. The TIFF carries no resolution fields, so 300
     * dpi is what the page is given without them.
     */
    private static File greyTiff; // 1200 x 900 grey, no resolution: 300 dpi, 101.6 x 76.2 mm

    private ImageServer server;
    private MainApplet app;

    @Before
    public void start() throws Exception {
        // The English bundle is loaded first so that FileOpenError and FileClearPrompt, compared
        // below, resolve to the same texts the viewer shows.
        Messages.load("en", "BitmapViewer", null, false);
        makeImages();
        server = startServer();
    }

    @After
    public void stop() throws Exception {
        // The application is closed before the server it talks to is stopped.
        close(app);
        stopServer(server);
    }

    private static void makeImages() throws Exception {
        // The files are static and made only on the first call, so every test in the class reuses
        // the same two images.
        if (rgbPng != null) return;
        // createTempFile reserves a unique name; deleting it and making a directory of that name
        // gives a fresh folder.
        File dir = File.createTempFile("openimage", "");
        dir.delete();
        dir.mkdir();
        // The directory is registered before its files. deleteOnExit removes in reverse order of
        // registration, so the files go first and the directory is empty when its turn comes.
        dir.deleteOnExit();
        BufferedImage rgb = new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().fillOval(500, 250, 1000, 1000);
        rgbPng = new File(dir, "rgb image.png");
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(rgb), null);
        // 200 dpi / 0.0254 m per inch = 7874.0 pixels per metre. With unitSpecifier meter the
        // viewer should read this back as 200 dpi.
        IIOMetadataNode physical = new IIOMetadataNode("pHYs"); // 200 dpi = 7874 pixels per metre
        physical.setAttribute("pixelsPerUnitXAxis", "7874");
        physical.setAttribute("pixelsPerUnitYAxis", "7874");
        physical.setAttribute("unitSpecifier", "meter");
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(physical);
        // mergeTree in the PNG native format adds the pHYs chunk to the writer's default metadata,
        // which still describes the RGB image.
        meta.mergeTree("javax_imageio_png_1.0", root);
        ImageOutputStream out = ImageIO.createImageOutputStream(rgbPng);
        writer.setOutput(out);
        writer.write(new IIOImage(rgb, null, meta));
        out.close();
        rgbPng.deleteOnExit();

        greyTiff = new File(dir, "grey.tif");
        // No resolution metadata is written, so the viewer has to use its default for this file.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_BYTE_GRAY), "tiff", greyTiff);
        greyTiff.deleteOnExit();
    }

    /** The application as MainApplet.main builds it, connected to the stand-in. */
    private CadDocument viewer(File file) throws Exception {
        // The "open" argument plays the same part as "exit" in ServerStartTest, where the 900 x
        // 650 given there is read back as that user's window size. A null file starts with no
        // page.
        app = startViewer(server, "open", file, 1000, 700);
        return app.mainPanel.session;
    }

    private void openFromHeader(final File file) throws Exception {
        // invokeLater rather than onEdt leaves the test thread free to answer a dialog the open
        // raises, as the missing-file test does. The call returns before anything is opened, so
        // callers follow it with waitForPage or answerDialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                app.mainPanel.documentView.openFiles(new File[] {file});
            }
        });
    }

    /** Waits until the page shows the parameters of the server for the given file. */
    private RenderSettings waitForPage(final CadDocument document, final File file) throws Exception {
        // A one-element array lets the anonymous Step hand out the snapshot it found.
        final RenderSettings[] info = new RenderSettings[1];
        waitFor("the parameters of " + file, new Step() {
            public Object run() {
                DocumentItem page = document.currentPage;
                // The path check keeps the previous page, still current while the new file loads,
                // from satisfying the wait. The info must also have its channels, which arrive
                // with the server's answer.
                if (file.getPath().equals(page.getLocalPath()) && page.isLoaded()
                    && document.getImageInfo() != null && document.getImageInfo().channels != null) {
                    info[0] = document.getImageInfo();
                }
                return Boolean.valueOf(info[0] != null);
            }
        });
        return info[0];
    }

    @Test(timeout = 90000)
    public void opensAFileAndASecondAndSwitchesBetweenThemInTheFileList() throws Exception {
        final CadDocument document = viewer(null);

        openFromHeader(rgbPng);
        RenderSettings info = waitForPage(document, rgbPng);
        assertEquals(254.0, info.width, 0.01);
        assertEquals(190.5, info.height, 0.01);
        // resX is in pixels per millimetre: 200 / 25.4 ≈ 7.874.
        assertEquals(200 / 25.4, info.resX, 0.001);
        // An RGB image gives three channels.
        assertEquals(3, info.channels.size());
        final DocumentItem first = document.currentPage;
        assertEquals(new Integer(1), first.getPageCount());
        assertTrue(first.hasFileSpec());
        // The view of this page is turned and mirrored; it comes back with the page.
        onEdt(new Step() {
            public Object run() throws Exception {
                // One clockwise-or-counter rotation step plus a mirror. The later asserts show
                // both are kept with this page, not with the view.
                document.rotatePage(false);
                document.toggleMirror();
                return null;
            }
        });
        assertEquals(1, document.rotationSteps);

        openFromHeader(greyTiff);
        info = waitForPage(document, greyTiff);
        assertEquals(101.6, info.width, 0.01);
        assertEquals(300 / 25.4, info.resX, 0.001);
        assertEquals(1, info.channels.size());
        // The new page starts unrotated and unmirrored, although the previous one was turned.
        assertEquals(0, document.rotationSteps);
        assertFalse(document.mirrored);
        assertTrue(document.pages.contains(first));
        // The header's combo follows the current page.
        assertSame(document.currentPage, app.mainPanel.documentView.pageCombo.getSelectedItem());

        onEdt(new Runnable() {
            public void run() {
                // Picking the first page in the combo switches back to it. Its rotation of 1 and
                // its mirror are restored from the page.
                app.mainPanel.documentView.pageCombo.setSelectedItem(first);
            }
        });
        info = waitForPage(document, rgbPng);
        assertSame(first, document.currentPage);
        assertEquals(254.0, info.width, 0.01);
        assertEquals(1, document.rotationSteps);
        assertTrue(document.mirrored);
    }

    /** The page list of a 3-page TIFF (grey 60, 120, 180): the second entry asks for page 2 (op 16) and shows it; a click shows the page. */
    @Test(timeout = 90000)
    public void thePageListShowsEachPagesThumbnail() throws Exception {
        // It is written beside the shared images, so it lands in the folder registered for
        // deletion.
        File tiff = new File(rgbPng.getParentFile(), "pages.tif");
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(tiff);
        writer.setOutput(out);
        // A write sequence puts each writeToSequence image into its own IFD, giving one TIFF with
        // three pages.
        writer.prepareWriteSequence(null);
        for (int i = 1; i <= 3; i++) {
            BufferedImage page = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            // Page i is filled with grey 60 * i: 60, 120 and 180.
            g.setColor(new Color(60 * i, 60 * i, 60 * i));
            g.fillRect(0, 0, 300, 400);
            writer.writeToSequence(new IIOImage(page, null, null), null);
        }
        writer.endWriteSequence();
        out.close();
        tiff.deleteOnExit();
        // page 3 in a compression no reader knows: its size can be read, its pixels can't
        RandomAccessFile raf = new RandomAccessFile(tiff, "rw");
        // Byte 4 of a TIFF header holds the offset of the first IFD. RandomAccessFile reads
        // big-endian, so the file must be in that byte order.
        raf.seek(4);
        long ifd = raf.readInt();
        // An IFD is a 2-byte entry count, 12-byte entries and a 4-byte offset of the next IFD. The
        // two hops go from page 1 to page 3.
        for (int n = 1; n < 3; n++) {
            raf.seek(ifd);
            raf.seek(ifd + 2 + 12 * raf.readUnsignedShort());
            ifd = raf.readInt();
        }
        raf.seek(ifd);
        // The first 2 bytes of each entry are its tag, and 259 is the TIFF Compression tag.
        for (int i = raf.readUnsignedShort() - 1; i >= 0; i--) {
            raf.seek(ifd + 2 + 12 * i);
            if (raf.readUnsignedShort() == 259) {
                // Bytes 8–9 of the entry hold its SHORT value, left-justified in big-endian order.
                // Only the compression code changes; the size tags stay readable.
                raf.seek(ifd + 2 + 12 * i + 8);
                raf.writeShort(50000);
            }
        }
        raf.close();
        final CadDocument document = viewer(null);
        openFromHeader(tiff);
        waitForPage(document, tiff);
        onEdt(new Runnable() {
            public void run() {
                document.setShowLabels(true);
            }
        });
        final TileLevels list = document.currentPage.getPageList();
        // Entry 1 is page 2 of the file.
        final DocumentItem second = (DocumentItem) list.entries.get(1);
        waitFor("page 2's thumbnail", new Step() {
            public Object run() {
                // The cache is made lazily and can still be null. Its keys are the source key with
                // the page number appended.
                return Boolean.valueOf(list.cache != null && list.cache.iconCache.get(second.getSourceKey() + "2") != null);
            }
        });
        BufferedImage icon = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // Drawing into a 20 x 20 RGB image gives a pixel that can be read whatever the icon's own
        // type is.
        icon.createGraphics().drawImage(((ImageIcon) list.cache.iconCache.get(second.getSourceKey() + "2")).getImage(), 0, 0, null);
        // & 0xff takes the blue byte. Page 2 is grey 60 * 2 = 120, and 10 either way allows for
        // scaling and encoding.
        assertEquals(120, icon.getRGB(10, 10) & 0xff, 10);
        // page 3 keeps the placeholder and is not asked for again
        final String third = second.getSourceKey() + "3";
        waitFor("page 3's placeholder", new Step() {
            public Object run() {
                return Boolean.valueOf(list.cache.iconCache.containsKey(third));
            }
        });
        // The key is present yet getIcon gives null: that is the placeholder.
        assertNull(list.cache.getIcon(third, list.entries.get(2), null));
        // No new fetch is pending for page 3.
        assertFalse(list.cache.requests.containsKey(third));
        // The list pairs pages as the reader spread does: page 1 alone on the right, then 2 | 3.
        // Clicking page 2 shows it.
        PairedChannelPanel level0 = (PairedChannelPanel) ViewerTestSupport.find(app, PairedChannelPanel.class);
        // Row 0 has nothing on the left, so page 1 is alone.
        assertNull(level0.leftView);
        // The second row is the next child of the same parent.
        PairedChannelPanel level1 = (PairedChannelPanel) level0.getParent().getComponent(1);
        // Row 1's right slot holds page 3.
        assertSame(list.entries.get(2), level1.rightView.document);
        final AnnotationListItem item = level1.leftView;
        assertSame(second, item.document);
        onEdt(new Runnable() {
            public void run() {
                // The click is dispatched straight to the item, with one click at (5, 5).
                item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            }
        });
        waitForPage(document, tiff);
        assertSame(second, document.currentPage);
    }

    @Test(timeout = 90000)
    public void aFileThatDoesNotExistGivesTheOpenErrorMessage() throws Exception {
        CadDocument document = viewer(null);
        openFromHeader(rgbPng);
        waitForPage(document, rgbPng);
        // It lies in the same folder as the real images but is never written.
        File missing = new File(greyTiff.getParentFile(), "missing.png");
        openFromHeader(missing);
        // The error dialog is answered with OK within 20 s, and its text comes back.
        String message = answerDialog("OK", 20000);
        // The message starts with FileOpenError formatted with the file name only.
        assertTrue(message, message.startsWith(Messages.format("FileOpenError", new Object[] {missing.getName()})));
        // The full path appears later in the same message, not at its start.
        assertTrue(message, message.indexOf(missing.getPath()) > 0);
        // the page that was open stays
        waitForPage(document, rgbPng);
    }

    @Test(timeout = 90000)
    public void closesTheFileAndClearsTheList() throws Exception {
        final CadDocument document = viewer(null);
        openFromHeader(rgbPng);
        waitForPage(document, rgbPng);
        final DocumentItem opened = document.currentPage;

        onEdt(new Runnable() {
            public void run() {
                app.mainPanel.documentView.closeFile();
            }
        });
        // closeFile leaves an empty page current, with no URL and an empty title. The closed
        // page's entry stays in the list.
        assertEquals(null, document.currentPage.getUrl());
        assertEquals("", document.currentPage.getTitle());
        assertTrue(document.pages.contains(opened));

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Selecting the clear-list label is what starts clearing. It is posted with
                // invokeLater because the confirmation prompt is answered from this thread.
                app.mainPanel.documentView.pageCombo.setSelectedItem(HeaderPanel.clearListLabel);
            }
        });
        // The prompt must be FileClearPrompt, answered Yes.
        assertEquals(Messages.getString("FileClearPrompt"), answerDialog("Yes", 20000));
        onEdt(new Runnable() { // the list is cleared once the answer is taken
            public void run() {
            }
        });
        // Neither the list nor the recent files keep a file; the empty page that is shown stays.
        Vector pages = new Vector(document.pages);
        // The recent files are appended to a copy of the list, so one loop checks both.
        document.params.appendHistory(pages);
        for (int i = 0; i < pages.size(); i++) {
            Object page = pages.get(i);
            // Entries that are not DocumentItems, such as labels, pass without a check.
            assertTrue(String.valueOf(page), !(page instanceof DocumentItem) || ((DocumentItem) page).getUrl() == null);
        }
    }

    @Test(timeout = 90000)
    public void theFileOnTheCommandLineOpensAtStart() throws Exception {
        // A file given at start opens without the header, as one named on the command line.
        final CadDocument document = viewer(rgbPng);
        final RenderSettings[] info = new RenderSettings[1];
        waitFor("the page", new Step() {
            public Object run() {
                // No path check is needed here, because only this one file is ever opened.
                if (document.currentPage.isLoaded() && document.getImageInfo().channels != null) {
                    info[0] = document.getImageInfo();
                }
                return Boolean.valueOf(info[0] != null);
            }
        });
        // The URL of a local file is its path.
        assertEquals(rgbPng.getPath(), document.currentPage.getUrl());
        assertEquals(254.0, info[0].width, 0.01);
        assertEquals(3, info[0].channels.size());
    }
}
