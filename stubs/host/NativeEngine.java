/*
 * Stand-in for the native image engine of the standalone mode (the library ImageListStandalone
 * behind ImageList's native methods; a renderer that is not rebuilt here). The C shim
 * stubs/native/ImageListStandalone.c exports every native method and hands its arguments to the
 * static method of the same name here. The image pages are the image-server stand-in's
 * (ImagePages): parameters and preview pixels come from the real image file named by file=. The
 * standalone viewer joins the files of its command line with '|' in file=: one image whose
 * channels come from all of them (ImagePages.joined).
 *
 * The engine keeps its files in the directory named by the system property imagelist.home
 * (default ~/.imagelist):
 *   settings.xml  the user settings posted by SetSettings, answered by GetSettings
 *   config.xml    the engine's configuration, answered after the settings by GetSettings:
 *                 <configint>/<configchar> entries with <id> and <value> (401: licence key)
 *   palette.txt   the colour palette, one entry a line: rrggbb (hex) enabled(0/1) mode label
 * An image's annotations are kept beside it, in <image file>.xfdf.
 */
package host;

import com.valvonex.bitmapview.client.ImageList;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class NativeEngine {
    /** Bitmap viewer engine (low bits neither indigo nor gravure), with auto-save (0x100). */
    private static final int FLAGS = 455;

    static File home() {
        String dir = System.getProperty("imagelist.home");
        return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".imagelist");
    }

    public static void SetURLRoot(String url) {
    }

    public static String GetServerInfo(String url) {
        return "<status><value>0</value><version>1</version><flags>" + FLAGS + "</flags></status>";
    }

    /** The settings fragment that ImageList wraps in a status document. */
    public static String GetSettings(String key) {
        return read(new File(home(), "settings.xml")) + read(new File(home(), "config.xml"));
    }

    public static String SetSettings(String key, String value) {
        try {
            write(new File(home(), "settings.xml"), value);
            return "<status><value>0</value></status>";
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static String GetImageParams(String url, int port) {
        try {
            Hashtable query = ImageServer.parseQuery(url);
            String page = ImagePages.parameters(query, ImagePages.load(query));
            // the image has annotations when its XFDF file is there (the later tag counts)
            if (new File(GetAnnotationFile(url)).isFile()) page += "<annotations>1</annotations>";
            return "<status><value>0</value>" + page + "</status>";
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static String CloseFile(String url) {
        return "<status><value>0</value></status>";
    }

    public static String GetImageInfo(String url) {
        try {
            return "<status><value>0</value>" + measure(ImageServer.parseQuery(url)) + "</status>";
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * The measurements of operation 9 (opmask 0/1 densitometer and screen, opmask 3 the alignment
     * pick), the inner status body: the image-server stand-in's own measurement pages.
     */
    private static String measure(Hashtable query) throws Exception {
        return "3".equals(query.get("opmask")) ? DiffPages.pickOffset(query) : MeasurePages.info(query);
    }

    /** Previews are handed over as pixels (GetPreviewData); no preview file is made. */
    public static String GetPreviewURL(String url) {
        return failure(new Exception("no preview files"));
    }

    public static String DeletePreviewImage(String url) {
        return "<status><value>0</value></status>";
    }

    public static String CancelPreviewImage(String url) {
        return "<status><value>0</value></status>";
    }

    /** The XFDF file beside the image, or "" without a file. */
    public static String GetAnnotationFile(String url) {
        try {
            String file = (String) ImageServer.parseQuery(url).get("file");
            return file == null || file.length() == 0 ? "" : new File(file.split("\\|")[0]).getAbsolutePath() + ".xfdf";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Status 0, quality 0, width, height, offset 6, stride width, then the 0xRRGGBB pixels of the
     * asked part; status 2 when it can't be made.
     */
    public static int[] GetPreviewData(String url) {
        try {
            Hashtable query = ImageServer.parseQuery(url);
            BufferedImage picture = ImagePages.render(ImagePages.load(query), query);
            int w = picture.getWidth(), h = picture.getHeight();
            int[] data = new int[6 + w * h];
            data[2] = w;
            data[3] = h;
            data[4] = 6;
            data[5] = w;
            picture.getRGB(0, 0, w, h, data, 6, w);
            for (int i = 6; i < data.length; i++) data[i] &= 0xffffff;
            return data;
        } catch (Exception e) {
            System.out.println("GetPreviewData: " + e.getMessage());
            return new int[] { 2 };
        }
    }

    /** Hands each palette entry to the list; an absent palette file is an empty palette. */
    public static boolean GetColorPalette(ImageList list, int msgCode, Boolean showEntryDialog) {
        try {
            Vector entries = readPalette();
            for (int i = 0; i < entries.size(); i++) {
                String[] e = (String[]) entries.get(i);
                list.addPaletteColor(e[3], Integer.parseInt(e[0], 16), Integer.parseInt(e[1]), Integer.parseInt(e[2]));
            }
            return true;
        } catch (Exception e) {
            System.out.println("GetColorPalette: " + e);
            return false;
        }
    }

    /** Replaces the entry of that label, or adds it, and writes the palette file. */
    public static boolean SetColorPaletteEntry(String label, int red, int green, int blue, int alpha, int enable, int type) {
        try {
            Vector entries = readPalette();
            String[] entry = new String[] { Integer.toHexString(0x1000000 | red << 16 | green << 8 | blue).substring(1),
                String.valueOf(enable), String.valueOf(type), label };
            int i = 0;
            while (i < entries.size() && !((String[]) entries.get(i))[3].equals(label)) i++;
            if (i < entries.size()) entries.set(i, entry);
            else entries.add(entry);
            StringBuffer sb = new StringBuffer();
            for (i = 0; i < entries.size(); i++) {
                String[] e = (String[]) entries.get(i);
                sb.append(e[0] + " " + e[1] + " " + e[2] + " " + e[3] + "\n");
            }
            write(new File(home(), "palette.txt"), sb.toString());
            return true;
        } catch (Exception e) {
            System.out.println("SetColorPaletteEntry: " + e);
            return false;
        }
    }

    /** File information is shown by the engine's own window, which this stand-in has not. */
    public static boolean ShowFileInfoInit(Component c) {
        return false;
    }

    public static boolean ShowFileInfoPaint(Component c, String url) {
        return false;
    }

    public static boolean ShowFileInfoExit(Component c) {
        return false;
    }

    /** The palette file's entries as {rgb, enabled, mode, label}. */
    private static Vector readPalette() throws Exception {
        Vector entries = new Vector();
        StringTokenizer lines = new StringTokenizer(read(new File(home(), "palette.txt")), "\r\n");
        while (lines.hasMoreTokens()) {
            String[] entry = lines.nextToken().trim().split(" ", 4);
            if (entry.length == 4) entries.add(entry);
        }
        return entries;
    }

    private static String failure(Exception e) {
        return "<status><value>-1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
    }

    /** The file's text, or "" when there is none. */
    private static String read(File f) {
        if (!f.isFile()) return "";
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            try {
                for (int c; (c = in.read()) != -1;) sb.append((char) c);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.out.println("cannot read " + f + ": " + e);
        }
        return sb.toString();
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }
}
