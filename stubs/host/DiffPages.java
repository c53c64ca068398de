/*
 * Part of the image-server stand-in (ImageServer): comparing a page with a second file, the diff
 * file named by diff= (page diffpageno=). Both files are read and drawn as ImagePages does; the
 * diff is turned first (drot quarter turns clockwise, dmirror, dinvert, the recto/verso flip),
 * scaled to the page with distortion=1, and placed on the page by the corner or centre dalign
 * (0..8, of the page boxes, or with dmargins=1 of the boxes round the inked pixels), and moved
 * back by the offset doffx,doffy and the align point dalignx,daligny (mm): both tell how far the
 * diff's content lies from the page's (a ruler from a point of the page to the same point of the
 * diff, a picked offset), so the two add up.
 *
 *   parameters   the page's own answer, with the channels of both files: cm 0/1 for a channel of
 *                the page/diff file alone, 2/3 for one that has its match in the other file
 *                (same name; with colormatching > 0 also ignoring case and a "process" prefix);
 *                <diffpagebox>, and <alignpoint> = the diff's resolution
 *   previewdata  the area in the display mode dmode: none or 0 the page, 1 the diff,
 *                2 both blended, 3 the changes painted over the page, 4 only the changes on white,
 *                7 both darkest-wins, 6 and 7 with dor=6 recto/verso (the diff turned over
 *                left-right or top-bottom, blended). A pixel is changed where a band differs by
 *                more than dlevel percent; the filter dtype (0 automatic, 1 off, 2..5 A..D) keeps
 *                a change only with at least 1 (0, 2), 2, 3 or 4 changed neighbours. Ink added in
 *                the page shows in hc0, ink removed in hc1.
 *   viewsettings of a file with versions: its <fileinfo> with <fileversion> and <versions>.
 *                The files "name;N" beside a file are its older versions N, the file itself is
 *                the newest (one above the highest N). For every page, version= (diffversion= for
 *                the diff) makes the query name that version's file, before any page reads it.
 *   info opmask=3  the offset (mm) from the picked point (x1,y1, or the middle of the picked
 *                area) to the point of the diff, as placed, that best matches the page around it;
 *                0,0 (the pick itself) where the two files agree there or no diff is named.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Hashtable;


class DiffPages {
    /** The diff as compared, by file and the turning that made it. */
    private static final Hashtable compared = new Hashtable();
    /** Bounds of the inked pixels (mm) by page. */
    private static final Hashtable inkBoxes = new Hashtable();

    /**
     * Answers the compare pages; false leaves the request to ImagePages.
     */
    static boolean serve(HttpExchange exchange, String page, Hashtable query) throws IOException {
        String file = (String) query.get("file");
        int[] versions = file != null ? versions(file) : new int[0];
        pickVersion(query, "file", "version");
        pickVersion(query, "diff", "diffversion");
        if (page.equals("viewsettings.jsp") && versions.length > 1) {
            String answer;
            try {
                Hashtable newest = (Hashtable) query.clone();
                newest.put("file", file);
                ImagePages.load(newest);
                String chosen = query.get("version") != null ? (String) query.get("version") : "" + versions[versions.length - 1];
                StringBuffer list = new StringBuffer("<fileversion>" + chosen + "</fileversion><versions>");
                for (int i = 0; i < versions.length; i++) list.append("<version>" + versions[i] + "</version>");
                String info = ImagePages.fileInfo(newest, ImagePages.load(query));
                answer = "<status><value>0</value>" + info.replace("</fileinfo>", list + "</versions></fileinfo>") + "</status>";
            } catch (Exception e) {
                answer = "<status><value>1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
            }
            ImageServer.send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
            return true;
        }
        boolean pick = page.equals("info.jsp") && "3".equals(query.get("opmask"));
        if (pick || query.get("diff") != null && page.equals("parameters.jsp")) {
            String answer;
            try {
                answer = "<status><value>0</value>" + (pick ? pickOffset(query) : parameters(query)) + "</status>";
            } catch (Exception e) {
                answer = "<status><value>1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
            }
            ImageServer.send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
            return true;
        }
        return false;
    }

    private static String parameters(Hashtable query) throws Exception {
        ImagePages.Page p = ImagePages.load(query), d = ImagePages.load(diffQuery(query));
        String[] a = names(p), b = names(d);
        int matching = (int) number(query, "colormatching", 0);
        int[] partner = new int[a.length];
        boolean[] taken = new boolean[b.length];
        for (int i = 0; i < a.length; i++) {
            partner[i] = -1;
            for (int j = 0; j < b.length && partner[i] < 0; j++) {
                if (!taken[j] && sameName(a[i], b[j], matching)) {
                    partner[i] = j;
                    taken[j] = true;
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<imageinfo><sizex>" + p.widthMm() + "</sizex><sizey>" + p.heightMm() + "</sizey>"
            + "<posx>0.0</posx><posy>0.0</posy><resx>" + p.resX + "</resx><resy>" + p.resY + "</resy></imageinfo>");
        sb.append("<components>");
        for (int i = 0; i < a.length; i++) {
            sb.append(channel(i, a[i], partner[i] >= 0 ? 2 : 0, (String) query.get("file")));
        }
        for (int j = 0; j < b.length; j++) {
            sb.append(channel(a.length + j, b[j], taken[j] ? 3 : 1, (String) query.get("diff")));
        }
        sb.append("</components><layout>0</layout>");
        sb.append(box("pagebox", p.widthMm(), p.heightMm()) + box("diffpagebox", d.widthMm(), d.heightMm()));
        sb.append("<alignpoint><x>" + d.resX + "</x><y>" + d.resY + "</y></alignpoint><annotations>0</annotations>");
        return sb.toString();
    }

    private static String channel(int index, String name, int mode, String file) {
        return "<ch><fi>" + index + "</fi><ci>" + index + "</ci><n>" + ImageServer.escape(name) + "</n><rgb>"
            + ImagePages.bandColor(name) + "</rgb><o>1</o><cm>" + mode + "</cm><file>" + ImageServer.escape(file)
            + "</file></ch>";
    }

    private static String box(String tag, double w, double h) {
        return "<" + tag + "><min><x>0.0</x><y>0.0</y></min><max><x>" + w + "</x><y>" + h + "</y></max></" + tag + ">";
    }

    private static String[] names(ImagePages.Page p) {
        ColorSpace cs = p.image.getColorModel().getColorSpace();
        String[] names = new String[cs.getNumComponents()];
        for (int i = 0; i < names.length; i++) names[i] = cs.getName(i);
        return names;
    }

    private static boolean sameName(String a, String b, int matching) {
        if (matching == 0) return a.equals(b);
        return shortName(a).equals(shortName(b));
    }

    private static String shortName(String name) {
        String n = name.toLowerCase().trim();
        return n.startsWith("process ") ? n.substring(8).trim() : n;
    }

    /** The asked area in the display mode. */
    static BufferedImage preview(Hashtable query) throws Exception {
        ImagePages.Page p = ImagePages.load(query);
        int mode = (int) number(query, "dmode", 0);
        BufferedImage a = ImagePages.render(p, ownColors(query, p, 0));
        if (mode == 0 || mode == 5) return a;
        BufferedImage b = renderDiff(query, p, a.getWidth(), a.getHeight());
        if (mode == 1) return b;
        boolean[] changed = changes(a, b, number(query, "dlevel", 0), (int) number(query, "dtype", 0));
        int added = color(query, "hc0", 0x0000ff), removed = color(query, "hc1", 0xff0000);
        int w = a.getWidth(), h = a.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pa = a.getRGB(x, y) & 0xffffff, pb = b.getRGB(x, y) & 0xffffff, v;
                if (mode == 3 || mode == 4) {
                    v = !changed[y * w + x] ? (mode == 3 ? pa : 0xffffff) : grey(pa) <= grey(pb) ? added : removed;
                } else if (mode == 7 && !"6".equals(query.get("dor"))) {
                    v = mix(pa, pb, true);
                } else {
                    v = mix(pa, pb, false);
                }
                out.setRGB(x, y, v);
            }
        }
        return out;
    }

    /** The diff as placed on the page, over the query's area, w x h pixels. */
    private static BufferedImage renderDiff(Hashtable query, ImagePages.Page p, int w, int h) throws Exception {
        ImagePages.Page t = comparedPage(query, p);
        Point2D.Double o = origin(query, p, t);
        Hashtable q = (Hashtable) query.clone();
        q.remove("color"); // the compared page has its bands masked already
        q.put("x1", String.valueOf(number(query, "x1", 0) - o.x));
        q.put("y1", String.valueOf(number(query, "y1", 0) - o.y));
        q.put("x2", String.valueOf(number(query, "x1", 0) - o.x + w / number(query, "res", 1)));
        q.put("y2", String.valueOf(number(query, "y1", 0) - o.y + h / number(query, "res", 1)));
        BufferedImage b = ImagePages.render(t, q);
        if (b.getWidth() == w && b.getHeight() == h) return b;
        BufferedImage fit = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fit.getGraphics().drawImage(b, 0, 0, null);
        return fit;
    }

    /**
     * The query for one file's own bands of the color mask: the page's from bit 0, the diff's
     * from bit shift; without a mask all bands.
     */
    private static Hashtable ownColors(Hashtable query, ImagePages.Page p, int shift) {
        Hashtable q = (Hashtable) query.clone();
        if (query.get("color") != null) {
            q.put("color", String.valueOf(Long.parseLong((String) query.get("color")) >>> shift));
        }
        return q;
    }

    /** The diff file turned, inverted and scaled as the query asks, kept for the next tiles. */
    private static synchronized ImagePages.Page comparedPage(Hashtable query, ImagePages.Page p) throws Exception {
        ImagePages.Page d = ImagePages.load(diffQuery(query));
        int turns = ((int) number(query, "drot", 0) % 4 + 4) % 4;
        boolean mirror = number(query, "dmirror", 0) != 0;
        int mode = (int) number(query, "dmode", 0);
        // recto/verso: the back is seen turned over, left-right (6) or top-bottom (7 with dor=6)
        boolean overX = mode == 6, overY = mode == 7 && "6".equals(query.get("dor"));
        boolean invert = number(query, "dinvert", 0) != 0, distortion = number(query, "distortion", 0) != 0;
        String key = System.identityHashCode(d) + "/" + turns + mirror + overX + overY + invert + distortion
            + (distortion ? System.identityHashCode(p) : 0) + "/" + ownColors(query, p, names(p).length).get("color");
        ImagePages.Page t = (ImagePages.Page) compared.get(key);
        if (t != null) return t;
        Hashtable whole = ownColors(query, p, names(p).length);
        whole.put("px", String.valueOf(d.image.getWidth()));
        whole.put("py", String.valueOf(d.image.getHeight()));
        BufferedImage img = ImagePages.render(d, whole);
        if (invert) {
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, ~img.getRGB(x, y));
        }
        int w = img.getWidth(), h = img.getHeight();
        AffineTransform at = new AffineTransform();
        if (mirror != overX) at.concatenate(new AffineTransform(-1, 0, 0, 1, w, 0));
        if (overY) at.concatenate(new AffineTransform(1, 0, 0, -1, 0, h));
        at.preConcatenate(AffineTransform.getQuadrantRotateInstance(turns));
        java.awt.geom.Rectangle2D r = at.createTransformedShape(new java.awt.Rectangle(0, 0, w, h)).getBounds2D();
        at.preConcatenate(AffineTransform.getTranslateInstance(-r.getX(), -r.getY()));
        BufferedImage turned = new BufferedImage((int) Math.round(r.getWidth()), (int) Math.round(r.getHeight()),
            BufferedImage.TYPE_INT_RGB);
        new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(img, turned);
        t = new ImagePages.Page();
        t.modified = d.modified;
        t.pageCount = 1;
        t.format = d.format;
        t.image = turned;
        t.resX = turns % 2 == 0 ? d.resX : d.resY;
        t.resY = turns % 2 == 0 ? d.resY : d.resX;
        if (distortion) { // compensated: stretched onto the page's size
            t.resX = turned.getWidth() / p.widthMm();
            t.resY = turned.getHeight() / p.heightMm();
        }
        if (compared.size() > 16) compared.clear();
        compared.put(key, t);
        return t;
    }

    /** Where the diff's top-left corner lies on the page (mm). */
    private static Point2D.Double origin(Hashtable query, ImagePages.Page p, ImagePages.Page t) throws Exception {
        int align = (int) number(query, "dalign", 0);
        boolean margins = number(query, "dmargins", 0) != 0;
        double[] a = margins ? inkBox(p, query) : new double[] {0, 0, p.widthMm(), p.heightMm()};
        double[] b = margins ? inkBox(t, query) : new double[] {0, 0, t.widthMm(), t.heightMm()};
        int col = align >= 0 && align < 9 ? align % 3 : 0, row = align >= 0 && align < 9 ? align / 3 : 0;
        double x = a[0] + (a[2] - a[0] - (b[2] - b[0])) * col / 2 - b[0];
        double y = a[1] + (a[3] - a[1] - (b[3] - b[1])) * row / 2 - b[1];
        return new Point2D.Double(x - number(query, "doffx", 0) - number(query, "dalignx", 0),
            y - number(query, "doffy", 0) - number(query, "daligny", 0));
    }

    /** x1,y1,x2,y2 (mm) round the pixels that are not white; the whole page when all are. */
    private static synchronized double[] inkBox(ImagePages.Page p, Hashtable query) throws Exception {
        double[] box = (double[]) inkBoxes.get(p);
        if (box != null) return box;
        Hashtable whole = new Hashtable();
        whole.put("px", String.valueOf(p.image.getWidth()));
        whole.put("py", String.valueOf(p.image.getHeight()));
        BufferedImage img = ImagePages.render(p, whole);
        int x0 = img.getWidth(), y0 = img.getHeight(), x1 = -1, y1 = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (grey(img.getRGB(x, y) & 0xffffff) < 250) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        box = x1 < 0 ? new double[] {0, 0, p.widthMm(), p.heightMm()}
            : new double[] {x0 / p.resX, y0 / p.resY, (x1 + 1) / p.resX, (y1 + 1) / p.resY};
        inkBoxes.put(p, box);
        return box;
    }

    /** Changed pixels: a band differs by more than level percent, kept by the filter. */
    private static boolean[] changes(BufferedImage a, BufferedImage b, double level, int filter) {
        int w = a.getWidth(), h = a.getHeight();
        double limit = level * 255 / 100;
        boolean[] raw = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pa = a.getRGB(x, y), pb = b.getRGB(x, y), most = 0;
                for (int s = 0; s < 24; s += 8) most = Math.max(most, Math.abs((pa >> s & 255) - (pb >> s & 255)));
                raw[y * w + x] = most > limit;
            }
        }
        int need = filter == 1 ? 0 : filter <= 2 ? 1 : filter - 1;
        if (need == 0) return raw;
        boolean[] kept = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!raw[y * w + x]) continue;
                int n = 0;
                for (int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++)
                    for (int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++)
                        if ((i != x || j != y) && raw[j * w + i]) n++;
                kept[y * w + x] = n >= need;
            }
        }
        return kept;
    }

    private static int grey(int rgb) {
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
    }

    /** Both pixels blended half and half, or with darkest the darker of each band. */
    private static int mix(int a, int b, boolean darkest) {
        int v = 0;
        for (int s = 0; s < 24; s += 8) {
            int ca = a >> s & 255, cb = b >> s & 255;
            v |= (darkest ? Math.min(ca, cb) : (ca + cb) / 2) << s;
        }
        return v;
    }

    /** A colour of the query, sent as blue*65536 + green*256 + red, as RGB. */
    private static int color(Hashtable query, String name, int standard) {
        return query.get(name) == null ? standard : ImagePages.rgb((String) query.get(name));
    }

    /**
     * The answer to info.jsp with opmask=3: the offset (mm) from the pick to the best matching
     * point of the diff as placed, the pick itself (0,0) where the files agree there or no diff is
     * named. It is searched 32 pixels each way over a window of at most 128 pixels on the picked
     * area (64 round a point), then, where that was at less than the page's resolution, one step
     * of it each way at the page's resolution, on at most 512 pixels round the middle.
     */
    public static String pickOffset(Hashtable query) throws Exception {
        double dx = 0, dy = 0;
        if (query.get("diff") != null) {
            ImagePages.Page p = ImagePages.load(query);
            double x1 = number(query, "x1", 0), y1 = number(query, "y1", 0);
            double x2 = number(query, "x2", x1), y2 = number(query, "y2", y1);
            double res = Math.min(p.resX, 128 / Math.max(1e-9, Math.max(x2 - x1, y2 - y1)));
            double[] shift = match(query, p, x1, y1, x2, y2, res, 32);
            if (res < p.resX) {
                shift[0] = Math.round(shift[0] * p.resX) / p.resX;
                shift[1] = Math.round(shift[1] * p.resY) / p.resY;
                Hashtable q = (Hashtable) query.clone();
                q.put("dalignx", String.valueOf(number(query, "dalignx", 0) + shift[0]));
                q.put("daligny", String.valueOf(number(query, "daligny", 0) + shift[1]));
                double cx = (x1 + x2) / 2, cy = (y1 + y2) / 2;
                double hw = Math.min(x2 - x1, 512 / p.resX) / 2, hh = Math.min(y2 - y1, 512 / p.resY) / 2;
                double[] fine = match(q, p, cx - hw, cy - hh, cx + hw, cy + hh, p.resX, (int) Math.ceil(p.resX / res) + 1);
                shift[0] += fine[0];
                shift[1] += fine[1];
            }
            dx = shift[0];
            dy = shift[1];
        }
        return "<pick><x>" + dx + "</x><y>" + dy + "</y></pick>";
    }

    /**
     * The shift (mm) of the diff, at most r pixels each way at res, that best matches the page
     * over x1,y1,x2,y2, or 64 pixels round its middle where it is smaller; the smallest of equal
     * ones.
     */
    private static double[] match(Hashtable query, ImagePages.Page p, double x1, double y1, double x2, double y2,
        double res, int r) throws Exception {
        if (Math.max(x2 - x1, y2 - y1) * res < 64) {
            double cx = (x1 + x2) / 2, cy = (y1 + y2) / 2, half = 32 / res;
            x1 = cx - half;
            x2 = cx + half;
            y1 = cy - half;
            y2 = cy + half;
        }
        Hashtable q = (Hashtable) query.clone();
        q.remove("color");
        q.remove("dmode");
        q.put("res", String.valueOf(res));
        q.put("x1", String.valueOf(x1));
        q.put("y1", String.valueOf(y1));
        q.put("x2", String.valueOf(x2));
        q.put("y2", String.valueOf(y2));
        BufferedImage a = ImagePages.render(p, q);
        q.put("x1", String.valueOf(x1 - r / res));
        q.put("y1", String.valueOf(y1 - r / res));
        BufferedImage b = renderDiff(q, p, a.getWidth() + 2 * r, a.getHeight() + 2 * r);
        int w = a.getWidth(), h = a.getHeight(), bw = b.getWidth();
        int[] ga = new int[w * h], gb = new int[bw * b.getHeight()];
        for (int i = 0; i < ga.length; i++) ga[i] = grey(a.getRGB(i % w, i / w) & 0xffffff);
        for (int i = 0; i < gb.length; i++) gb[i] = grey(b.getRGB(i % bw, i / bw) & 0xffffff);
        long best = Long.MAX_VALUE;
        int bx = 0, by = 0;
        for (int sy = -r; sy <= r; sy++) {
            for (int sx = -r; sx <= r; sx++) {
                long sum = 0;
                for (int y = 0; y < h && sum <= best; y++)
                    for (int x = 0; x < w; x++)
                        sum += Math.abs(ga[y * w + x] - gb[(y + r + sy) * bw + x + r + sx]);
                if (sum < best || sum == best && sx * sx + sy * sy < bx * bx + by * by) {
                    best = sum;
                    bx = sx;
                    by = sy;
                }
            }
        }
        return new double[] {bx / res, by / res};
    }

    /** The numbers of the versions of a file, oldest first; the file itself is the last. */
    private static int[] versions(String file) {
        java.io.File f = new java.io.File(file);
        String[] names = f.getAbsoluteFile().getParentFile() != null ? f.getAbsoluteFile().getParentFile().list() : null;
        java.util.TreeSet found = new java.util.TreeSet();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(f.getName() + ";") && names[i].substring(f.getName().length() + 1).matches("[0-9]+")) {
                found.add(Integer.valueOf(names[i].substring(f.getName().length() + 1)));
            }
        }
        int[] versions = new int[found.size() + 1];
        int i = 0;
        for (java.util.Iterator it = found.iterator(); it.hasNext();) versions[i++] = ((Integer) it.next()).intValue();
        versions[i] = i == 0 ? 1 : versions[i - 1] + 1;
        return versions;
    }

    /** Names the chosen version's file in the query, where it is an older one. */
    private static void pickVersion(Hashtable query, String name, String versionName) {
        String file = (String) query.get(name), version = (String) query.get(versionName);
        if (file == null || version == null) return;
        int[] versions = versions(file);
        if (!version.equals("" + versions[versions.length - 1])) query.put(name, file + ";" + version);
    }

    private static Hashtable diffQuery(Hashtable query) {
        Hashtable q = new Hashtable();
        q.put("file", query.get("diff"));
        if (query.get("diffpageno") != null) q.put("pageno", query.get("diffpageno"));
        return q;
    }

    private static double number(Hashtable query, String name, double standard) {
        String value = (String) query.get(name);
        return value == null ? standard : Double.parseDouble(value);
    }
}
