/*
 * Starts the viewer through AppletHost with a generated page image and an ESVG drawing, waits for
 * both to load, then paints the page view into an offscreen image and reads pixel colours at page
 * points in millimetres to see which CAD parts each view, bridge, layer and class setting draws.
 * Each test gets a fresh temporary folder and server from start, and stop removes them again;
 * startApplet records the frame it adds in app so stop can close it. A second test feeds a
 * truncated drawing and expects the read error dialog while the page still shows. The last two
 * tests run SvgParser and PathParser on strings alone, with no viewer.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.close;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static com.valvonex.bitmapview.client.ViewerTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.bitmapview.client.xml.LayerNode;
import com.valvonex.bitmapview.client.xml.OneupNode;
import com.valvonex.bitmapview.client.xml.PathNode;
import com.valvonex.bitmapview.client.xml.PathParser;
import com.valvonex.bitmapview.client.xml.PathShapeNode;
import com.valvonex.bitmapview.client.xml.SvgParser;
import com.valvonex.bitmapview.client.xml.TextNode;
import com.valvonex.bitmapview.client.xml.TspanNode;
import com.valvonex.bitmapview.client.xml.VectorResult;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParserFactory;

import host.AppletHost;
import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The CAD overlay: a page and its CAD file given as applet parameters, opened against the
 * image-server stand-in on a free loopback port (op 5 names the CAD file, op 17 hands it out), then
 * drawn over the page in the CAD section's view modes. Plus the parser rules the drawing rests on.
 */
public class CadOverlayTest {
    /**
     * The made page is 100 x 80 mm (1181 x 945 px at 300 dpi), y downward; the CAD file's y runs
     * upward. The rectangles of the page are (10,10)-(50,40) and (50,40)-(90,70) mm.
     */
    private static final String CAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ESVG width=\"100\" height=\"80\" layermode=\"0\" transform=\"1 0 0 -1 0 80\">\n"
        + "<Color color=\"2\" red=\"0\" green=\"160\" blue=\"0\"/>\n"
        + "<Style type=\"DIE\" stroke=\"#FF0000\" width=\"0.5\"/>\n"
        + "<Style type=\"TEXT\" fill=\"#000000\" font=\"SansSerif\" size=\"4\"/>\n"
        + "<Layer type=\"MAIN\" name=\"Main\" class=\"0\">\n"
        + "<Path type=\"DIE\" d=\"M 10 70 L 50 70 L 50 40 L 10 40 Z\"/>\n"
        + "<Path type=\"CREASE\" color=\"2\" d=\"M10,55 H50\"/>\n"
        + "<Path type=\"CREASE\" d=\"M 30 70 V 40\"/>\n"
        + "<Nicks d=\"M 30 71 L 30 69\"/>\n"
        + "</Layer>\n"
        + "<Layer type=\"DIE\" name=\"Die\" class=\"1\">\n"
        + "<Oneup name=\"A1\" x=\"70\" y=\"25\">A1\n"
        + "<OneupLayer type=\"DIE\">\n"
        + "<Path type=\"DIE\" d=\"M 50 40 L 90 40 L 90 10 L 50 10 Z\"/>\n"
        + "</OneupLayer>\n"
        + "</Oneup>\n"
        + "<Oneup x=\"0\" y=\"0\">\n"
        + "</Oneup>\n"
        + "</Layer>\n"
        + "<Layer type=\"USERDEFINED\" name=\"Dimensions\" class=\"3\">\n"
        + "<TextGroup>\n"
        + "<Text type=\"TEXT\" x=\"10\" y=\"75\" size=\"4\">\n"
        + "<Tspan x=\"10\" width=\"14\">Width </Tspan>\n"
        + "<Tspan x=\"25\" width=\"8\">40</Tspan>\n"
        + "</Text>\n"
        + "</TextGroup>\n"
        + "</Layer>\n"
        + "</ESVG>\n";

    private ImageServer server;
    private File dir;
    /**
     * Set only by startApplet, so in the parser tests stop passes it to close as null.
     */
    private MainApplet app;

    @Before
    public void start() throws Exception {
        // The assertions compare against Messages.getString and Messages.format results, so the
        // same English bundle must be loaded before the viewer reads any text.
        Messages.load("en", "BitmapViewer", null, false);
        // createTempFile only yields a unique name; deleting that file and making a directory
        // under the same name gives each test its own empty folder.
        dir = File.createTempFile("cadoverlay", "");
        dir.delete();
        dir.mkdir();
        // At 300 dpi one mm is about 11.81 px, so 118 px is 10 mm and 472 x 354 px is 40 x 30 mm:
        // the blue area is the first rectangle (10,10)-(50,40) mm, and page point (30, 20) lies
        // inside it.
        writeImage(new File(dir, "page.png"), 1181, 945, Color.white, Color.blue, new Rectangle(118, 118, 472, 354));
        // The file name holds spaces and an ampersand, which the cad parameter passes on exactly
        // as written.
        write("page & die.esvg", CAD);
        server = startServer();
    }

    @After
    public void stop() throws Exception {
        close(app);
        stopServer(server);
        // The files go first because File.delete does not remove a directory that still holds
        // files.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) files[i].delete();
        dir.delete();
    }

    /**
     * Overwrites any file of that name in the test folder; dir must already exist.
     */
    private void write(String name, String text) throws IOException {
        FileWriter out = new FileWriter(new File(dir, name));
        out.write(text);
        out.close();
    }

    /** The viewer as a page would start it, with the page's file and cad parameters. */
    private CadDocument startApplet(String cad) throws Exception {
        // Frames that were open before the host started are kept so the loop can pick out the
        // frame it adds by index and identity; if several are added, app ends up as the last one.
        Frame[] before = Frame.getFrames();
        new AppletHost(new String[] {MainApplet.class.getName(),
            "http://127.0.0.1:" + server.getPort() + "/ViewServer/",
            "file=" + new File(dir, "page.png").getPath(), "cad=" + new File(dir, cad).getPath()});
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (i >= before.length || frames[i] != before[i]) {
                // The frame gets a fixed size and is laid out at once, because paintView sizes its
                // image from the view, and a view of zero width or height would make the
                // BufferedImage constructor throw.
                frames[i].setSize(1000, 750);
                frames[i].validate();
                app = (MainApplet) frames[i].getComponent(0);
            }
        }
        return app.mainPanel.session;
    }

    /** The main view painted now, as ARGB pixels. */
    private BufferedImage paintView() throws Exception {
        final ViewHost view = app.mainPanel.pageView;
        // TYPE_INT_RGB carries no alpha, so getRGB returns opaque colours that compare directly
        // with Color.white.
        final BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Runnable paint = new Runnable() {
            public void run() {
                Graphics2D g = shot.createGraphics();
                view.paintComponent(g);
                g.dispose();
            }
        };
        // invokeAndWait throws an Error when called from the event thread, so there the painter
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) paint.run();
        else SwingUtilities.invokeAndWait(paint);
        return shot;
    }

    /** The colour on the screen at a page point (mm). */
    private Color at(BufferedImage shot, double x, double y) {
        // The point must land inside the view, or getRGB throws.
        Point p = app.mainPanel.pageView.imageState.toScreen(new Point2D.Double(x, y));
        return new Color(shot.getRGB(p.x, p.y));
    }

    private static final Color RED = Color.red, BLUE = Color.blue, MAGENTA = Color.magenta;

    /** Whether a pixel within d pixels of the page point (mm) has about the colour. */
    private boolean near(BufferedImage shot, double x, double y, int d, Color colour) {
        Point p = app.mainPanel.pageView.imageState.toScreen(new Point2D.Double(x, y));
        for (int i = -d; i <= d; i++)
            for (int j = -d; j <= d; j++) {
                Color c = new Color(shot.getRGB(p.x + i, p.y + j));
                // A pixel counts when each channel is within 59 of the target, which lets
                // antialiased edges pass; the search covers (2d+1) x (2d+1) pixels, so d = 0
                // checks the single pixel and d = 8 a 17 x 17 block.
                if (Math.abs(c.getRed() - colour.getRed()) < 60 && Math.abs(c.getGreen() - colour.getGreen()) < 60
                    && Math.abs(c.getBlue() - colour.getBlue()) < 60) return true;
            }
        return false;
    }

    @Test(timeout = 60000)
    public void theCadFileOfThePageIsDrawnOverItAndTheCadSectionSwitchesItsParts() throws Exception {
        final CadDocument document = startApplet("page & die.esvg");
        waitFor("CAD drawing", new Step() {
            public Object run() {
                // Both the parsed drawing and the view's state must exist before the transform is
                // read or anything is painted.
                return Boolean.valueOf(document.hasDocumentXml() && app.mainPanel.pageView.imageState.view != null);
            }
        });
        // registered: the page's (10, 10) mm is the CAD file's (10, 70)
        Point2D cadPoint = document.getDocumentXml().transform.transform(new Point2D.Double(10, 10), null);
        assertEquals(10.0, cadPoint.getX(), 1e-9);
        assertEquals(70.0, cadPoint.getY(), 1e-9);

        final ViewPanel cad = app.mainPanel.layoutPanel.cadPanel;
        assertTrue(cad.isVisible());
        // Three layers give four rows: rows 1 to 3 carry the names in file order, and the later
        // click on row 1 relies on that.
        assertEquals(4, cad.layerModel.getRowCount());
        assertEquals("Main", cad.layerModel.getValueAt(1, 1));
        assertEquals("Die", cad.layerModel.getValueAt(2, 1));
        assertEquals("Dimensions", cad.layerModel.getValueAt(3, 1));
        assertEquals(4, cad.classModel.getRowCount());
        assertEquals(Messages.getString("ClassManufacturing"), cad.classModel.getValueAt(2, 1));

        // both (the start mode): the die lines of the two rectangles, over the blue of the page
        waitFor("page image", new Step() {
            public Object run() throws Exception {
                Color c = at(paintView(), 30, 20);
                return Boolean.valueOf(c.getBlue() > 200 && c.getRed() < 50);
            }
        });
        BufferedImage shot = paintView();
        // (10, 25) lies on the left edge of the MAIN rectangle; the one-up's rectangle, CAD
        // (50,40)-(90,10), flips to page (50,40)-(90,70), so (90, 55) is on its right edge.
        assertTrue(near(shot, 10, 25, 1, RED));
        assertTrue(near(shot, 90, 55, 1, RED));
        // The one-up A1 sits at CAD (70, 25), which is page (70, 55).
        assertFalse(near(shot, 70, 55, 8, BLUE)); // one-up names hidden
        // The nick from CAD (30, 71) to (30, 69) becomes page y 9 to 11 across the top edge of the
        // first rectangle at (30, 10); with bridges hidden that pixel stays die red.
        assertTrue(near(shot, 30, 10, 0, RED));      // bridges hidden

        // CAD only: the page white; lightened more: the page paler
        onEdt(new Runnable() {
            public void run() {
                cad.cadButton.doClick();
            }
        });
        // White there shows the page image is not drawn in this mode.
        assertEquals(Color.white, at(paintView(), 30, 20));
        onEdt(new Step() {
            public Object run() throws Exception {
                cad.setViewMode(4);
                return null;
            }
        });
        Color pale = at(paintView(), 30, 20);
        // Blue stays full while red rises above 150, so the blue area is mixed toward white.
        assertTrue(pale.toString(), pale.getRed() > 150 && pale.getBlue() == 255);
        // graphics only: no die lines
        onEdt(new Runnable() {
            public void run() {
                cad.normalButton.doClick();
            }
        });
        assertFalse(near(paintView(), 10, 25, 1, RED));
        onEdt(new Step() {
            public Object run() throws Exception {
                // Mode 2 draws the die lines again, which the red checks after the layer click
                // need.
                cad.setViewMode(2);
                return null;
            }
        });

        // one-up names, bridges only, nicks only
        onEdt(new Runnable() {
            public void run() {
                cad.namesButton.doClick();
            }
        });
        assertTrue(near(paintView(), 70, 55, 8, BLUE));
        onEdt(new Step() {
            public Object run() throws Exception {
                cad.setBridgeMode(true, 0);
                return null;
            }
        });
        // In bridge mode 0 the exact pixel at the nick turns magenta.
        assertTrue(near(paintView(), 30, 10, 0, MAGENTA));
        onEdt(new Step() {
            public Object run() throws Exception {
                cad.setBridgeMode(true, 1);
                return null;
            }
        });
        // In mode 1 no magenta lies within one pixel of (30, 10), while some lies within two
        // pixels of (30, 9).
        shot = paintView();
        assertFalse(near(shot, 30, 10, 1, MAGENTA));
        assertTrue(near(shot, 30, 9, 2, MAGENTA));

        // a click on the name of the layer Main hides it; its class switched off hides Die
        onEdt(new Runnable() {
            public void run() {
                // editCellAt installs the editor; the press then goes straight to the mouse
                // listeners of its component, the handlers a real click on the name would run.
                cad.layerTable.editCellAt(1, 1);
                Component label = cad.layerTable.getEditorComponent();
                MouseListener[] listeners = label.getMouseListeners();
                MouseEvent press = new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
                for (int i = 0; i < listeners.length; i++) listeners[i].mousePressed(press);
            }
        });
        assertEquals(Boolean.FALSE, cad.layerModel.getValueAt(1, 0));
        // After row 1 is hidden the assertion expects leftMargin to hold ~1, that is -2; after
        // class row 2 is switched off below, centerMargin must hold ~2, that is -3.
        assertEquals(~1, document.viewState.leftMargin);
        shot = paintView();
        assertFalse(near(shot, 10, 25, 1, RED));
        assertTrue(near(shot, 90, 55, 1, RED));
        onEdt(new Runnable() {
            public void run() {
                // Clearing column 0 of class row 2 must hide the Die layer and, with it, the A1
                // name at (70, 55).
                cad.classModel.setValueAt(Boolean.FALSE, 2, 0);
            }
        });
        assertEquals(~2, document.viewState.centerMargin);
        shot = paintView();
        assertFalse(near(shot, 90, 55, 1, RED));
        assertFalse(near(shot, 70, 55, 8, BLUE));
    }

    @Test(timeout = 60000)
    public void aCadFileThatDoesNotParseGivesTheErrorAndTheImageStillShows() throws Exception {
        // Cutting at the first </Layer> leaves ESVG and the first Layer unclosed, so the XML
        // cannot be read to its end.
        write("broken.esvg", CAD.substring(0, CAD.indexOf("</Layer>")));
        final CadDocument document = startApplet("broken.esvg");
        // Waits for the error dialog, answers it and returns its text.
        String message = answerDialog(null, 20000);
        assertTrue(message, message.startsWith(Messages.format("ServerCadReadError",
            new Object[] {new File(dir, "broken.esvg").getPath()})));
        waitFor("page image", new Step() {
            public Object run() throws Exception {
                Color c = at(paintView(), 30, 20);
                return Boolean.valueOf(c.getBlue() > 200 && c.getRed() < 50);
            }
        });
        // The page image still loads, but no drawing is kept and the CAD section's title stays
        // hidden.
        assertFalse(document.hasDocumentXml());
        assertFalse(app.mainPanel.layoutPanel.cadTitlePanel.isVisible());
    }

    private static VectorResult parse(String text) throws Exception {
        SvgParser handler = new SvgParser();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), handler);
        // classInfos is filled only by this call, so tests that read it go through parse.
        handler.model.collectClasses();
        return handler.model;
    }

    @Test
    public void theParserBuildsTheTreeTheViewDrawsAndLists() throws Exception {
        // indented at the top level: the text between the layers is not kept
        VectorResult cad = parse(CAD.replaceAll("\n<Layer", "\n  <Layer"));
        assertEquals(3, cad.children.size());
        // The three distinct class attributes, 0, 1 and 3, give three entries.
        assertEquals(3, cad.classInfos.size());
        LayerNode main = (LayerNode) cad.children.get(0);
        // the vertical crease has no width and is left out; the nick gives the bridge and its marker
        assertEquals(4, main.children.size());
        assertTrue(main.children.get(0) instanceof PathNode);
        // Index 2 is the bridge left by the nick and has no marker; index 3 is the marker.
        assertFalse(((PathShapeNode) main.children.get(2)).marker);
        assertTrue(((PathShapeNode) main.children.get(3)).marker);
        Rectangle2D nick = ((PathShapeNode) main.children.get(3)).shape.getBounds2D();
        // The nick at x = 30 yields a marker from 29 to 31, one mm on each side.
        assertEquals(29.0, nick.getMinX(), 1e-9);
        assertEquals(31.0, nick.getMaxX(), 1e-9);
        // the named one-up stays, the one without a name is dropped
        LayerNode die = (LayerNode) cad.children.get(1);
        // The second Oneup has no name attribute and is dropped.
        assertEquals(1, die.children.size());
        assertEquals("A1", ((OneupNode) die.children.get(0)).pendingText);
        // the text group leaves its text in the layer, the spans mirrored across the group
        TextNode text = (TextNode) ((LayerNode) cad.children.get(2)).children.get(0);
        // The expected offset is 10 + 33 - 2 x span x, where 33 is the second span's x 25 plus its
        // width 8: 23 for the first span and -7 for the second.
        assertEquals(10.0 + 33.0 - 2 * 10.0, ((TspanNode) text.children.get(0)).offset, 1e-9);
        assertEquals(10.0 + 33.0 - 2 * 25.0, ((TspanNode) text.children.get(1)).offset, 1e-9);
        assertEquals("40", ((TspanNode) text.children.get(1)).children.get(0));

        // a class switched off hides its layers
        assertTrue(cad.isShown(die));
        ((com.valvonex.bitmapview.client.xml.ClassInfo) cad.classInfos.get(1)).visible = false;
        assertFalse(cad.isShown(die));
        assertTrue(cad.isShown(main));
    }

    private static Shape shape(PathParser parser) throws IOException {
        // Each call returns one subpath, and null once the input is used up.
        return parser.nextShape();
    }

    @Test
    public void thePathParserReadsAbsoluteRelativeAndRepeatedCommandsOneSubpathAtATime() throws Exception {
        PathParser parser = new PathParser(new StringReader("M10,20 30 40h5V0 z m-5-5 l1e1,0 c0 0 1 1 2 2 Q 1 1 3 3"));
        Rectangle2D first = shape(parser).getBounds2D();
        // M10,20 then the implicit lineto 30 40, h5 to (35, 40), V0 to (35, 0) and z: x runs 10 to
        // 35 and y 0 to 40.
        assertEquals(new Rectangle2D.Double(10, 0, 25, 40), first);
        assertEquals(new Point2D.Double(10, 20), parser.getStartPoint());
        assertEquals(new Point2D.Double(10, 20), parser.getEndPoint()); // closed: back at the start
        Shape second = shape(parser);
        // m-5-5 starts from the previous subpath's start (10, 20); l1e1,0 goes to (15, 15), the
        // relative c to (17, 17) and the absolute Q ends at (3, 3), so the largest x is 17.
        assertEquals(new Point2D.Double(5, 15), parser.getStartPoint()); // relative to the start
        assertEquals(new Point2D.Double(3, 3), parser.getEndPoint());
        assertEquals(17.0, second.getBounds2D().getMaxX(), 1e-6);
        assertNull(shape(parser));

        // In turn: a path that does not start with a moveto, numbers after Z, a coordinate that is
        // not a number, and the arc command; each must make nextShape throw IOException.
        String[] bad = {"L 1 2", "M 1 2 Z 3 4", "M 1 x", "M 1 2 A 1 1 0 0 0 3 3"};
        for (int i = 0; i < bad.length; i++) {
            try {
                shape(new PathParser(new StringReader(bad[i])));
                fail(bad[i]);
            } catch (IOException expected) {
            }
        }
    }
}
