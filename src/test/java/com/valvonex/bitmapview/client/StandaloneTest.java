/*
 * Runs the bitmap viewer in standalone mode against a local engine library whose files live under
 * a fresh imagelist.home, and checks what the engine and the client make of images the tests write
 * themselves. Each test gets a new temporary directory holding a red and a blue 40 x 30 PNG. It
 * also gets a palette that already knows red, so no palette dialog holds up start-up.
 * startStandalone builds the frame and applet as a command line would and waits until the first
 * page has a size. Other tests talk to the engine directly through LocalServerConnection. stop
 * closes any application, clears the property and deletes the directory.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.click;
import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The standalone mode against the native engine's stand-in (libImageListStandalone on
 * java.library.path, its files in a temporary imagelist.home).
 */
public class StandaloneTest {
    /**
     * dir is the per-test temporary directory holding the images; home is its engine subdirectory,
     * where palette.txt and config.xml are written.
     */
    private File home, dir, red, blue;
    private MainApplet app;

    @Before
    public void start() throws Exception {
        // Messages must be loaded before any test compares against Messages texts such as the
        // preview error or the dialog button labels.
        Messages.load("en", "BitmapViewer", null, false);
        dir = Files.createTempDirectory("standalone").toFile();
        home = new File(dir, "engine");
        home.mkdir();
        // The engine's home is given by this system property, so it is set before any
        // LocalServerConnection is made; stop clears it again.
        System.setProperty("imagelist.home", home.getPath());
        red = image("red.png", 0xff0000);
        blue = image("blue.png", 0x0000ff);
        // the palette knows the images' first channel, so no palette dialog comes up
        write("palette.txt", "ff0000 1 3 Red\n");
    }

    @After
    public void stop() throws Exception {
        close(app);
        System.clearProperty("imagelist.home");
        delete(dir);
    }

    /**
     * Deletes depth first: listFiles returns null for a plain file, which ends the recursion, and
     * a directory is removed only after its entries, since File.delete does not remove a non-empty
     * directory.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    /** 40 x 30 pixels of one colour, a white pixel at its top left. */
    private File image(String name, int rgb) throws Exception {
        // The white pixel at 0,0 lets a test see that a preview keeps the image's origin: the
        // preview test expects white there and the fill colour at the centre, 20,15.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) image.setRGB(x, y, x == 0 && y == 0 ? 0xffffff : rgb);
        }
        File f = new File(dir, name);
        ImageIO.write(image, "png", f);
        return f;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(home, name).toPath(), text.getBytes("UTF-8"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(home, name).toPath()), "UTF-8");
    }

    /** The application as MainApplet.main builds it for "? args". */
    private CadDocument startStandalone(String[] args) throws Exception {
        // Sets the fields that MainApplet.main would set before init: application and standalone
        // mode, the engine's flags from request 18, and the arguments as a Vector of strings.
        app = new MainApplet();
        app.application = true;
        app.standalone = true;
        app.settingsFlags = new LocalServerConnection(null).request(18, null).flags;
        app.arguments = new Vector();
        for (int i = 0; i < args.length; i++) app.arguments.add(args[i]);
        JFrame frame = new JFrame();
        app.frame = frame;
        frame.getContentPane().add(app);
        app.init();
        assertNotNull(app.mainPanel);
        app.start();
        frame.setSize(900, 650);
        frame.setVisible(true);
        // The session is read after setVisible; the wait ends once the document has image info
        // with a positive width, that is once the first page has been opened.
        final CadDocument document = app.mainPanel.session;
        waitFor("the page", new Step() {
            public Object run() {
                return Boolean.valueOf(document.getImageInfo() != null && document.getImageInfo().width > 0);
            }
        });
        return document;
    }

    @Test(timeout = 60000)
    public void startsOnTheFilesOfTheCommandLine() throws Exception {
        // Request 18 answers without a file, so it can be checked before the application exists;
        // startStandalone copies the same flags into settingsFlags.
        ImageStatusParser info = new LocalServerConnection(null).request(18, null);
        assertEquals(1, info.version);
        assertEquals(0x1c7, info.flags); // neither indigo nor gravure: the bitmap viewer

        // Two files and two options: the files become one page whose URL and title join them with
        // a bar, and -c gives the crop rectangle checked below.
        CadDocument document = startStandalone(new String[] {red.getPath(), blue.getPath(), "-c1:2:3:4", "-rtrue"});
        assertTrue(app.mainPanel.documentView instanceof FileDiffToolbar);
        assertEquals(red.getPath() + "|" + blue.getPath(), document.currentPage.getUrl());
        assertEquals("red.png|blue.png", document.currentPage.getTitle());
        // the first file is shown: 40 x 30 pixels at 300 dpi
        assertEquals(40 * 25.4 / 300, document.getImageInfo().width, 1e-6);
        // The first channel's label comes from palette.txt, whose ff0000 entry is named Red.
        assertEquals("Red", ((SpotColor) document.getImageInfo().channels.get(0)).getLabel());
        // The expected edges fit -c1:2:3:4 as top 1 and left 2, with 3 and 4 added as height and
        // width: max.y = 1 + 3 = 4, max.x = 2 + 4 = 6.
        DoubleRect crop = document.currentPage.getCropRect();
        assertEquals(2.0, crop.min.x, 0);
        assertEquals(1.0, crop.min.y, 0);
        assertEquals(6.0, crop.max.x, 0);
        assertEquals(4.0, crop.max.y, 0);
        assertEquals(new Integer(0), app.settings.levelCode);
    }

    @Test
    public void previewPixelsAndSettingsComeFromTheEngine() throws Exception {
        LocalServerConnection engine = new LocalServerConnection(null);
        // px, py and res ask for a 40 x 30 preview of the 40 x 30 file, so its pixels map one to
        // one: 0,0 is the white corner and 20,15 the red fill.
        ImageStatusParser preview = engine.postForm(new RenderSettings(),
            "file=" + DocumentItem.urlEncode(red.getPath()) + "&px=40&py=30&res=0");
        BufferedImage picture = (BufferedImage) preview.previewBitmap.getImage();
        assertEquals(40, picture.getWidth());
        // The alpha byte is masked off because getRGB returns ARGB.
        assertEquals(0xffffff, picture.getRGB(0, 0) & 0xffffff);
        assertEquals(0xff0000, picture.getRGB(20, 15) & 0xffffff);

        String missing = "file=" + DocumentItem.urlEncode(new File(dir, "none.png").getPath());
        // A missing file fails in two ways: the preview reports the client's localised preview
        // error, while the parameters request, code 5, passes on the engine's own text beginning
        // with file not found.
        try {
            engine.postForm(new RenderSettings(), missing + "&px=40&py=30&res=0");
            fail("preview of a missing file");
        } catch (ParseException e) {
            assertEquals(Messages.getString("ServerPreviewError"), e.getMessage());
        }
        try {
            engine.request(5, missing);
            fail("parameters of a missing file");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("file not found"));
        }

        // login ties the settings to this engine and saveSettings writes them; a second
        // UserSettings logged in through a new connection must read the same window size back.
        UserSettings settings = new UserSettings();
        settings.login(engine, null);
        settings.setWindowSize(new Dimension(1000, 700));
        settings.saveSettings();
        UserSettings again = new UserSettings();
        again.login(new LocalServerConnection(null), null);
        assertEquals(new Dimension(1000, 700), again.getWindowSize());
    }

    @Test(timeout = 60000)
    public void joinedFilesAreOneImageWithTheChannelsOfEach() throws Exception {
        // two one-channel files, white with one black pixel each: a's at the top left, b's at the bottom right
        File a = new File(dir, "a.png"), b = new File(dir, "b.png");
        // Index i gives a (i = 0) its black pixel at 0,0 and b (i = 1) its black pixel at 39,29,
        // the opposite corner of the 40 x 30 image.
        for (int i = 0; i < 2; i++) {
            BufferedImage grey = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
            java.awt.Graphics g = grey.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, 40, 30);
            grey.getRaster().setSample(i * 39, i * 29, 0, 0);
            ImageIO.write(grey, "png", i == 0 ? a : b);
        }
        // Replaces the palette written in start, since these grey files' channel is black, not
        // red.
        write("palette.txt", "000000 1 3 Gray\n"); // no palette dialog
        CadDocument document = startStandalone(new String[] {a.getPath(), b.getPath()});
        // Two one-channel files joined with a bar give one image with two channels, each SpotColor
        // keeping the name of the file it came from.
        Vector channels = document.getImageInfo().channels;
        assertEquals(2, channels.size());
        assertEquals("a.png", ((SpotColor) channels.get(0)).getFileName());
        assertEquals("b.png", ((SpotColor) channels.get(1)).getFileName());
        // the Channels section's second row names its file
        String tip = ((JComponent) app.mainPanel.layoutPanel.channelsPanel.getComponent(5)).getToolTipText();
        assertTrue(tip, tip.indexOf("b.png") > 0);
        // getFileSpecUrl gives the file= form of the joined page, so the same page can be rendered
        // and measured through a bare connection without the client.
        String page = document.currentPage.getFileSpecUrl();
        LocalServerConnection engine = new LocalServerConnection(null);
        // the second channel alone shows only b's pixels; all of them show both
        BufferedImage second = (BufferedImage) engine.postForm(new RenderSettings(), page + "&px=40&py=30&res=0&color=2")
            .previewBitmap.getImage();
        // 0 after masking is black: a's black pixel at 0,0 does not show with color=2, while b's
        // at 39,29 does.
        assertEquals(0xffffff, second.getRGB(0, 0) & 0xffffff);
        assertEquals(0, second.getRGB(39, 29) & 0xffffff);
        BufferedImage both = (BufferedImage) engine.postForm(new RenderSettings(), page + "&px=40&py=30&res=0")
            .previewBitmap.getImage();
        assertEquals(0, both.getRGB(0, 0) & 0xffffff);
        assertEquals(0, both.getRGB(39, 29) & 0xffffff);
        // the densitometer at b's pixel: a is white there, b black
        ImageStatusParser measure = engine.request(9, page + "&opmask=1&x1=3.35&y1=2.5&x2=3.35&y2=2.5");
        // 3.35, 2.5 mm lies in pixel 39,29, whose middle is 39.5 x 25.4 / 300 = 3.344 and 29.5 x
        // 25.4 / 300 = 2.497 mm; measureValues is keyed by channel index, 0 for a and 1 for b.
        assertEquals(100.0, ((Double) measure.measureValues.get(new Integer(0))).doubleValue(), 0);
        assertEquals(0.0, ((Double) measure.measureValues.get(new Integer(1))).doubleValue(), 0);
        try {
            // A joined page fails as a whole when one of its files is missing, even though a
            // exists.
            engine.request(5, "file=" + DocumentItem.urlEncode(a.getPath() + "|" + new File(dir, "none.png").getPath()));
            fail("parameters with a missing file");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("file not found"));
        }
    }

    @Test(timeout = 60000)
    public void annotationsAreSavedBesideTheImageAndComeBack() throws Exception {
        CadDocument document = startStandalone(new String[] {red.getPath()});
        document.currentPage.setAlignPoint(1, 1); // the page's scale: 100 %
        Annotation note = new Annotation(new DoubleRect(1, 1, 2, 2), new Vector(), "kept beside", Annotation.SQUARE,
            document.params.getUserName(), null, null, false, document, document.params);
        document.addAnnotation(note);
        // Saving writes the annotations beside the image, in the image path with .xfdf appended,
        // as the next line checks.
        document.saveAnnotations(true, true, null);
        assertTrue(new File(red.getPath() + ".xfdf").isFile());
        // the annotations were read back from the file
        assertNotNull(document.findAnnotationById(note.uniqueName));

        // opened again, the image has annotations and they are read from the file
        String page = document.currentPage.getFileSpecUrl();
        LocalServerConnection engine = new LocalServerConnection(null);
        // A fresh connection shows the engine finds the saved file by itself: request 5 reports
        // that the page has annotations, and request 11 streams the xfdf text, which must hold the
        // note's unique name and its text.
        assertTrue(engine.request(5, page).hasAnnotations);
        StringBuffer xfdf = new StringBuffer();
        java.io.Reader in = engine.openReader(11, page);
        // Reads the reader to its end, one char at a time.
        for (int c; (c = in.read()) != -1;) xfdf.append((char) c);
        assertTrue(xfdf.toString(), xfdf.indexOf(note.uniqueName) >= 0 && xfdf.indexOf("kept beside") >= 0);
    }

    @Test
    public void aLicenceKeyMakesImagesFailAndNoKeyMakesNoCheck() throws Exception {
        String page = "file=" + DocumentItem.urlEncode(red.getPath());
        LocalServerConnection engine = new LocalServerConnection(null);
        new UserSettings().login(engine, null);
        // With no config.xml, the red RGB image reports its three channels.
        assertEquals(3, engine.request(5, page).imageInfo.channels.size());

        // config.xml is written before a new connection logs in, so this login sees the value
        // under id 401; from then on the image request must fail with the licence message.
        write("config.xml", "<configchar><id>401</id><value>K-123</value></configchar>");
        engine = new LocalServerConnection(null);
        new UserSettings().login(engine, null);
        try {
            engine.request(5, page);
            fail("a licence key passed");
        } catch (Exception e) {
            assertEquals("No valid license found", e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void aStaleChannelColourIsAskedAboutAndUpdatesEitherSide() throws Exception {
        // Red is 00c000 in the palette while the image's channel is ff0000, so the colours
        // disagree and the check has something to ask about.
        write("palette.txt", "00c000 1 3 Red\n0000ff 0 3 Blue spot\n");
        final LocalServerConnection engine = new LocalServerConnection(null);
        Vector palette = engine.getColorPalette();
        assertEquals(2, palette.size());
        // Blue spot comes first although Red is the file's first line, so the palette's order is
        // not the file's.
        assertEquals("Blue spot", ((ColorTag) palette.get(0)).label);

        // asked, the palette is chosen: its colour goes to the channel
        final Vector channels = channels(engine);
        // A one-element array lets the thread hand back its result; it stays -1 if
        // checkColorProfiles throws.
        final int[] result = { -1 };
        // checkColorProfiles runs on its own thread because it waits on the palette dialog, which
        // answerPaletteDialog presses from the test thread; join then makes result readable here.
        Thread check = new Thread() {
            public void run() {
                try {
                    result[0] = engine.checkColorProfiles(channels, null, null, false, false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        check.start();
        answerPaletteDialog(Messages.getString("UsePaletteButton"));
        check.join();
        // Choosing the palette returns 3 and gives the channel the palette's 00c000.
        assertEquals(3, result[0]);
        assertEquals(0x00c000, ((SpotColor) channels.get(0)).color.getRGB() & 0xffffff);

        // silent mode writes the channel's colour to the palette without asking
        assertEquals(1, engine.checkColorProfiles(channels(engine), null, null, false, true, true));
        // channels(engine) fetches the channels afresh, so they are red again; silent mode returns
        // 1 and writes ff0000 into the Red line, leaving the Blue spot line as it was.
        assertTrue(read("palette.txt"), read("palette.txt").indexOf("ff0000 1 3 Red") >= 0);
        assertTrue(read("palette.txt").indexOf("0000ff 0 3 Blue spot") >= 0);
    }

    @Test(timeout = 60000)
    public void usePaletteDrawsThePageInThePaletteColour() throws Exception {
        write("palette.txt", "cc0000 1 3 Red\n");
        startStandalone(new String[] {red.getPath()});
        answerPaletteDialog(Messages.getString("UsePaletteButton"));
        // the view's tiles are asked for with Red as cc0000 (blue-green-red 204)
        waitFor("the palette colour in the tile request", new Step() {
            public Object run() throws Exception {
                return Boolean.valueOf(app.mainPanel.pageView.getRenderSettings().toUrlParams(1, null)
                    .indexOf("&coldef=0+%5BRed%5D+204+1") >= 0);
            }
        });
    }

    /** The channels of the red image, numbered as CadDocument numbers them. */
    private Vector channels(LocalServerConnection engine) throws Exception {
        // Each call asks the engine again and returns a new Vector with the image's own colours;
        // flagMask 1 is set on the first channel only.
        Vector channels = engine.request(5, "file=" + DocumentItem.urlEncode(red.getPath())).imageInfo.channels;
        ((SpotColor) channels.get(0)).flagMask = 1;
        return channels;
    }

    private void answerPaletteDialog(final String button) throws Exception {
        waitFor("the palette dialog", new Step() {
            public Object run() {
                // Polls every open window; the wait ends once click reports success on a showing
                // PaletteUpdateDialog with the named button.
                java.awt.Window[] windows = java.awt.Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof PaletteUpdateDialog && windows[i].isShowing()
                        && click((PaletteUpdateDialog) windows[i], button)) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }
}
