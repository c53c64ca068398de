/*
 * Part of the image-server stand-in (ImageServer): the pages that open and show an image file.
 * Everything is computed from the real file named by the request's file parameter, read with
 * ImageIO (PNG, JPEG, TIFF, GIF); the resolution is the file's own, or 300 dpi where it gives none.
 * Page coordinates are mm from the page's top-left corner, y downward; res is pixels per mm.
 *
 *   viewsettings  <fileinfo>: url, fileid, filetype, pagecount, pagebox
 *   parameters    <imageinfo> size, resolution; <components> one <ch> per band; <layout>,
 *                 <pagebox>, <annotations>; <cadfile> with the cad parameter (read by CadPages)
 *   previewdata   status byte 0, quality byte 0, then a PNG of x1,y1,x2,y2 at res, or of the whole
 *                 page fitted into px x py; bands whose bit is clear in color are left out (white);
 *                 errors as status byte 1 and UTF-8 text
 *   thumbdata     a PNG of the whole page fitted into px x py
 * Each page of a multi-page file (TIFF, GIF) is its own page, by pageno (1 first). The page box is
 * the trim box when the file names one in a text entry ("TrimBox x1 y1 x2 y2", mm), else the page;
 * previewdata takes trimmed, seamless, background and overprint as drawPage describes. With
 * spread=n, pageno and page n (page 1 of spreadfile=f) are one page side by side (a reader
 * spread). Files joined by '|' in file are one page with the channels of all of them (joined).
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

class ImagePages {
    private static final double DEFAULT_RES = 300 / 25.4; // pixels per mm
    private static final Hashtable pages = new Hashtable();   // path#page -> Page
    private static final Hashtable fileIds = new Hashtable(); // path -> Integer

    /** One decoded page of a file. */
    static class Page {
        long modified;
        int pageCount;
        String format;
        BufferedImage image; // TYPE_INT_RGB, TYPE_BYTE_GRAY or the file's own (e.g. CMYK)
        double resX, resY;   // pixels per mm
        double[] trim;       // x1, y1, x2, y2 (mm) of the trim box, or null: the whole page
        Page[] parts;        // the files of a joined page (see joined), or null

        BufferedImage rgb;   // the image as drawn
        java.util.Vector halves = new java.util.Vector(); // the image halved once, twice, ...

        double widthMm() { return image.getWidth() / resX; }

        double heightMm() { return image.getHeight() / resY; }

        int bands() { return image.getColorModel().getColorSpace().getNumComponents(); }
    }

    /**
     * Answers the page if it is one of these; false leaves it to ImageServer.
     */
    static boolean serve(HttpExchange exchange, String page, Hashtable query) throws IOException {
        if (page.equals("viewsettings.jsp") || page.equals("parameters.jsp")) {
            String answer;
            try {
                Page p = load(query, !page.equals("viewsettings.jsp"));
                String body = page.equals("viewsettings.jsp") ? fileInfo(query, p) : parameters(query, p);
                answer = "<status><value>0</value>" + body + "</status>";
            } catch (Exception e) {
                answer = "<status><value>1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
            }
            ImageServer.send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
            return true;
        } else if (page.equals("previewdata.jsp")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // a tile compared with a diff file comes from DiffPages
                BufferedImage picture = query.get("diff") != null && query.get("px") == null
                    ? DiffPages.preview(query) : render(load(query), query);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(picture, "png", png);
                out.write(0); // status
                out.write(0); // quality
                png.writeTo(out);
            } catch (Exception e) {
                out.reset();
                out.write(1);
                out.write(String.valueOf(e.getMessage()).getBytes("UTF-8"));
            }
            ImageServer.send(exchange, "application/octet-stream", out.toByteArray());
            return true;
        } else if (page.equals("thumbdata.jsp")) {
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(render(load(query), query), "png", png);
                ImageServer.send(exchange, "image/png", png.toByteArray());
            } catch (Exception e) {
                byte[] text = String.valueOf(e.getMessage()).getBytes("UTF-8");
                exchange.sendResponseHeaders(404, text.length);
                exchange.getResponseBody().write(text);
                exchange.close();
            }
            return true;
        }
        return false;
    }

    /** The file's information as DocumentItem reads it. */
    static String fileInfo(Hashtable query, Page p) {
        String file = (String) query.get("file");
        return "<fileinfo><url>" + ImageServer.escape(file) + "</url>"
            + "<fileid>" + fileIds.get(new File(file).getAbsolutePath()) + "</fileid>"
            + "<filetype>" + ImageServer.escape(p.format) + "</filetype>"
            + "<pagecount>" + p.pageCount + "</pagecount>"
            + pageBox("pagebox", p) + "</fileinfo>";
    }

    /** Page size and resolution, one channel per band of the image, as ImageStatusParser reads them. */
    static String parameters(Hashtable query, Page p) {
        StringBuffer sb = new StringBuffer();
        sb.append("<imageinfo><sizex>" + p.widthMm() + "</sizex><sizey>" + p.heightMm() + "</sizey>"
            + "<posx>0.0</posx><posy>0.0</posy><resx>" + p.resX + "</resx><resy>" + p.resY + "</resy></imageinfo>");
        sb.append("<components>");
        String file = (String) query.get("file");
        String[] files = p.parts != null ? file.split("\\|") : new String[] { file };
        Page[] parts = p.parts != null ? p.parts : new Page[] { p };
        for (int f = 0, n = 0; f < parts.length; f++) {
            ColorSpace cs = parts[f].image.getColorModel().getColorSpace();
            for (int i = 0; i < cs.getNumComponents(); i++, n++) {
                String name = cs.getName(i);
                sb.append("<ch><fi>" + n + "</fi><ci>" + n + "</ci><n>" + ImageServer.escape(name) + "</n>"
                    + "<rgb>" + bandColor(name) + "</rgb><o>1</o><cm>0</cm>"
                    + "<file>" + ImageServer.escape(files[f]) + "</file></ch>");
            }
        }
        sb.append("</components>");
        sb.append("<layout>0</layout>");
        sb.append(pageBox("pagebox", p));
        sb.append("<annotations>" + (AnnotationPages.has((String) query.get("file")) ? 1 : 0) + "</annotations>");
        if (query.get("cad") != null) sb.append("<cadfile>" + ImageServer.escape((String) query.get("cad")) + "</cadfile>");
        return sb.toString();
    }

    /** The colour a band is shown with: its colorant. */
    static int bandColor(String name) {
        String n = name.toLowerCase();
        if (n.equals("red")) return 0xff0000;
        if (n.equals("green")) return 0x00ff00;
        if (n.equals("blue")) return 0x0000ff;
        if (n.equals("cyan")) return 0x00ffff;
        if (n.equals("magenta")) return 0xff00ff;
        if (n.equals("yellow")) return 0xffff00;
        return 0x000000; // gray, black and others
    }

    private static String pageBox(String tag, Page p) {
        double[] box = p.trim != null ? p.trim : new double[] {0, 0, p.widthMm(), p.heightMm()};
        return "<" + tag + "><min><x>" + box[0] + "</x><y>" + box[1] + "</y></min><max><x>" + box[2] + "</x><y>"
            + box[3] + "</y></max></" + tag + ">";
    }

    /**
     * Draws the page (source, drawn with at) into out with the request's options:
     *   trimmed=1     only the trim box, white around it
     *   seamless=1    step and repeat: the repeat area mx1,my1,mx2,my2 (mm) repeated over the page;
     *                 with seamoverlap=1 each repeat brings the whole page, so that what lies around
     *                 the area overlaps the neighbours (later repeats on top)
     *   background=c  the page's empty (white) areas in c
     *   overprint=c   the paper colour: everything multiplied by c
     * Colours come as blue * 65536 + green * 256 + red.
     */
    private static void drawPage(Graphics2D g, BufferedImage source, AffineTransform at, Page p, Hashtable query,
                                 BufferedImage out) throws Exception {
        double perMmX = source.getWidth() / p.widthMm(), perMmY = source.getHeight() / p.heightMm();
        AffineTransform mm = new AffineTransform(at); // page mm to out pixels
        mm.scale(perMmX, perMmY);
        double pw = p.widthMm(), ph = p.heightMm();
        if ("1".equals(query.get("trimmed")) && p.trim != null) {
            g.clip(mm.createTransformedShape(new java.awt.geom.Rectangle2D.Double(p.trim[0], p.trim[1],
                p.trim[2] - p.trim[0], p.trim[3] - p.trim[1])));
        }
        if (!"1".equals(query.get("seamless"))) {
            g.drawImage(source, at, null);
        } else {
            double x1 = number(query, "mx1"), y1 = number(query, "my1");
            double w = number(query, "mx2") - x1, h = number(query, "my2") - y1;
            if (w < 0.01 * pw || h < 0.01 * ph) throw new Exception("bad repeat area " + w + " x " + h);
            boolean overlap = "1".equals(query.get("seamoverlap"));
            // what one repeat brings, at offset 0
            java.awt.geom.Rectangle2D area = overlap ? new java.awt.geom.Rectangle2D.Double(0, 0, pw, ph)
                : new java.awt.geom.Rectangle2D.Double(x1, y1, w, h);
            java.awt.Shape clip = g.getClip();
            g.clip(mm.createTransformedShape(new java.awt.geom.Rectangle2D.Double(0, 0, pw, ph)));
            java.awt.Shape page = g.getClip();
            for (int ky = (int) Math.floor(-area.getMaxY() / h); ky <= (int) Math.ceil((ph - area.getMinY()) / h); ky++) {
                for (int kx = (int) Math.floor(-area.getMaxX() / w); kx <= (int) Math.ceil((pw - area.getMinX()) / w); kx++) {
                    g.setClip(page);
                    g.clip(mm.createTransformedShape(new java.awt.geom.Rectangle2D.Double(area.getX() + kx * w,
                        area.getY() + ky * h, area.getWidth(), area.getHeight())));
                    AffineTransform moved = new AffineTransform(at);
                    moved.translate(kx * w * perMmX, ky * h * perMmY);
                    g.drawImage(source, moved, null);
                }
            }
            g.setClip(clip);
        }
        int background = query.get("background") != null ? rgb((String) query.get("background")) : -1;
        int paper = query.get("overprint") != null ? rgb((String) query.get("overprint")) : -1;
        if (background < 0 && paper < 0) return;
        int[] row = new int[out.getWidth()];
        for (int y = 0; y < out.getHeight(); y++) {
            out.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int x = 0; x < row.length; x++) {
                int c = row[x] & 0xffffff;
                if (background >= 0 && c == 0xffffff) c = background;
                if (paper >= 0) c = multiply(c, paper);
                row[x] = c;
            }
            out.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
    }

    /** Colour c (0xRRGGBB) laid on colour d. */
    private static int multiply(int c, int d) {
        return ((c >> 16 & 255) * (d >> 16 & 255) / 255) << 16 | ((c >> 8 & 255) * (d >> 8 & 255) / 255) << 8
            | (c & 255) * (d & 255) / 255;
    }

    /** 0xRRGGBB of a colour sent as blue * 65536 + green * 256 + red. */
    static int rgb(String value) {
        int v = Integer.parseInt(value);
        return (v & 255) << 16 | (v & 0xff00) | (v >> 16 & 255);
    }

    /**
     * The trim box from a text entry of the file (PNG tEXt, TIFF ImageDescription) named TrimBox,
     * or reading "TrimBox x1 y1 x2 y2": four numbers in mm from the page's top-left corner.
     */
    private static void readTrimBox(IIOMetadata metadata, Page p) {
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) return;
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
        NodeList entries = root.getElementsByTagName("TextEntry");
        for (int i = 0; i < entries.getLength(); i++) {
            IIOMetadataNode entry = (IIOMetadataNode) entries.item(i);
            String text = entry.getAttribute("value").trim();
            if (!"TrimBox".equalsIgnoreCase(entry.getAttribute("keyword"))) {
                if (!text.startsWith("TrimBox")) continue;
                text = text.substring(7).trim();
            }
            String[] v = text.replace(',', ' ').trim().split("\\s+");
            if (v.length != 4) continue;
            double[] box = new double[4];
            for (int j = 0; j < 4; j++) box[j] = Double.parseDouble(v[j]);
            if (box[2] > box[0] && box[3] > box[1]) p.trim = box;
        }
    }

    /**
     * The asked part: x1,y1,x2,y2 (mm) at res (pixels per mm), or, with px and py, the whole page
     * fitted into px x py. Outside the page is white.
     */
    static BufferedImage render(Page p, Hashtable query) throws Exception {
        BufferedImage masked = p.parts != null ? overprint(p, query.get("color"), query.get("coldef"))
            : MeasurePages.inColours(mask(p.image, query.get("color")), query.get("coldef"), 0);
        boolean keep = masked == p.image;
        BufferedImage source;
        synchronized (p) {
            if (keep && p.rgb == null) p.rgb = toRgb(p.image);
            source = keep ? p.rgb : toRgb(masked);
        }
        double x1, y1, sx, sy;
        int w, h;
        if (query.get("px") != null && query.get("py") != null) {
            int px = Integer.parseInt((String) query.get("px"));
            int py = Integer.parseInt((String) query.get("py"));
            double scale = Math.min(px / (double) source.getWidth(), py / (double) source.getHeight());
            w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            h = Math.max(1, (int) Math.round(source.getHeight() * scale));
            x1 = 0;
            y1 = 0;
            sx = w / (double) source.getWidth();
            sy = h / (double) source.getHeight();
        } else {
            x1 = number(query, "x1");
            y1 = number(query, "y1");
            double res = number(query, "res");
            if (res <= 0) throw new Exception("bad resolution " + res);
            w = (int) Math.ceil((number(query, "x2") - x1) * res);
            h = (int) Math.ceil((number(query, "y2") - y1) * res);
            if (w <= 0 || h <= 0 || (double) w * h > 64e6) throw new Exception("bad rectangle " + w + "x" + h);
            sx = res / p.resX;
            sy = res / p.resY;
            x1 *= p.resX; // from here on source pixels
            y1 *= p.resY;
        }
        // Large reductions go in halving steps, so fine detail is averaged rather than skipped.
        // The halves of the unmasked image are kept.
        synchronized (p) {
            for (int level = 0; sx < 0.5 && sy < 0.5 && source.getWidth() > 1 && source.getHeight() > 1; level++) {
                int hw = (source.getWidth() + 1) / 2, hh = (source.getHeight() + 1) / 2;
                BufferedImage half = keep && level < p.halves.size() ? (BufferedImage) p.halves.get(level) : null;
                if (half == null) {
                    half = new BufferedImage(hw, hh, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = half.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(source, 0, 0, hw, hh, null);
                    g.dispose();
                    if (keep) p.halves.add(half);
                }
                double fx = hw / (double) source.getWidth(), fy = hh / (double) source.getHeight();
                x1 *= fx;
                y1 *= fy;
                sx /= fx;
                sy /= fy;
                source = half;
            }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform at = AffineTransform.getScaleInstance(sx, sy);
        at.translate(-x1, -y1);
        drawPage(g, source, at, p, query, out);
        g.dispose();
        return out;
    }

    /**
     * Grey as it is, each grey value the same in red, green and blue; drawing the grey image
     * itself would pass it through a gamma change.
     */
    private static BufferedImage toRgb(BufferedImage image) {
        if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) return image;
        int w = image.getWidth();
        BufferedImage rgb = new BufferedImage(w, image.getHeight(), BufferedImage.TYPE_INT_RGB);
        WritableRaster out = rgb.getRaster();
        int[] row = new int[w];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRaster().getSamples(0, y, w, 1, 0, row);
            for (int x = 0; x < w; x++) row[x] *= 0x010101;
            out.setDataElements(0, y, w, 1, row);
        }
        return rgb;
    }

    /** A copy without the bands whose bit is clear in the color mask, or the image itself. */
    private static BufferedImage mask(BufferedImage image, Object color) {
        if (color == null) return image;
        long bits = Long.parseLong((String) color);
        ColorSpace cs = image.getColorModel().getColorSpace();
        int bands = cs.getNumComponents();
        if ((bits & ((1L << bands) - 1)) == (1L << bands) - 1) return image;
        // No colorant: full light for RGB and grey, no ink for the others (CMYK).
        boolean additive = cs.getType() == ColorSpace.TYPE_RGB || cs.getType() == ColorSpace.TYPE_GRAY;
        int single = Long.bitCount(bits & ((1L << bands) - 1)) == 1 ? Long.numberOfTrailingZeros(bits) : -1;
        if (single >= 0) {
            // One channel alone: its coverage in grey, dark where the ink is (CMYK) or the light is not (RGB).
            BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            int max = (1 << image.getSampleModel().getSampleSize(single)) - 1;
            int[] samples = new int[image.getWidth()];
            for (int y = 0; y < image.getHeight(); y++) {
                image.getRaster().getSamples(0, y, samples.length, 1, single, samples);
                for (int x = 0; x < samples.length; x++) samples[x] = (additive ? samples[x] : max - samples[x]) * 255 / max;
                grey.getRaster().setSamples(0, y, samples.length, 1, 0, samples);
            }
            return grey;
        }
        WritableRaster raster = image.copyData(null);
        int[] row = new int[raster.getWidth()];
        for (int b = 0; b < bands; b++) {
            if ((bits & (1L << b)) != 0) continue;
            int none = additive ? (1 << image.getSampleModel().getSampleSize(b)) - 1 : 0;
            java.util.Arrays.fill(row, none);
            for (int y = 0; y < raster.getHeight(); y++) raster.setSamples(0, y, row.length, 1, b, row);
        }
        return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
    }

    private static double number(Hashtable query, String name) throws Exception {
        String value = (String) query.get(name);
        if (value == null) throw new Exception("missing parameter " + name);
        return Double.parseDouble(value);
    }

    /** The page named by file and pageno (1 when absent), decoded once per file change. */
    static Page load(Hashtable query) throws Exception {
        return load(query, true);
    }

    /**
     * Without pixels only the page's format, size and boxes are read, as for the file information,
     * so a page whose pixels can't be read still has them; such a page is not kept.
     */
    static synchronized Page load(Hashtable query, boolean pixels) throws Exception {
        if (query.get("spread") != null) return spread(query);
        String file = (String) query.get("file");
        if (file == null) throw new Exception("missing parameter file");
        if (file.indexOf('|') >= 0) return joined(query, file);
        File f = new File(file);
        if (!f.isFile()) throw new Exception("file not found: " + file);
        int pageNo = query.get("pageno") != null ? Integer.parseInt((String) query.get("pageno")) : 1;
        String turn = (query.get("rotation") != null ? (String) query.get("rotation") : "0") + (query.get("mirror") != null ? "m" : "");
        String key = f.getAbsolutePath() + "#" + pageNo + (turn.equals("0") ? "" : "#" + turn);
        Page p = (Page) pages.get(key);
        if (p != null && p.modified == f.lastModified()) return p;

        ImageInputStream in = ImageIO.createImageInputStream(f);
        if (in == null) throw new Exception("cannot read " + file);
        try {
            Iterator readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) throw new Exception("not an image file: " + file);
            ImageReader reader = (ImageReader) readers.next();
            try {
                reader.setInput(in);
                p = new Page();
                p.modified = f.lastModified();
                p.format = reader.getFormatName().toLowerCase();
                p.pageCount = reader.getNumImages(true);
                if (pageNo < 1 || pageNo > p.pageCount) throw new Exception("no page " + pageNo + " in " + file);
                p.image = pixels ? normalize(reader.read(pageNo - 1))
                    : new BufferedImage(reader.getWidth(pageNo - 1), reader.getHeight(pageNo - 1), BufferedImage.TYPE_BYTE_BINARY);
                p.resX = p.resY = DEFAULT_RES;
                readResolution(reader.getImageMetadata(pageNo - 1), p);
                readTrimBox(reader.getImageMetadata(pageNo - 1), p);
                if (!turn.equals("0")) turn(p, Integer.parseInt(turn.substring(0, 1)) & 3, turn.endsWith("m"));
            } finally {
                reader.dispose();
            }
        } finally {
            in.close();
        }
        if (pixels) pages.put(key, p);
        if (fileIds.get(f.getAbsolutePath()) == null) fileIds.put(f.getAbsolutePath(), new Integer(fileIds.size() + 1));
        return p;
    }

    /**
     * The page as the viewer asks for it: turned by rotation quarter turns clockwise, then, with
     * mirror, flipped left to right.
     */
    private static void turn(Page p, int rotation, boolean mirror) {
        int w = p.image.getWidth(), h = p.image.getHeight();
        AffineTransform t = new AffineTransform();
        if (mirror) t.concatenate(new AffineTransform(-1, 0, 0, 1, rotation % 2 == 0 ? w : h, 0));
        t.quadrantRotate(rotation);
        if (rotation == 1) t.translate(0, -h);
        else if (rotation == 2) t.translate(-w, -h);
        else if (rotation == 3) t.translate(-w, 0);
        WritableRaster raster = (WritableRaster) new java.awt.image.AffineTransformOp(t,
            java.awt.image.AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(p.image.getRaster(), null);
        p.image = new BufferedImage(p.image.getColorModel(), raster, p.image.isAlphaPremultiplied(), null);
        if (rotation % 2 == 1) {
            double r = p.resX;
            p.resX = p.resY;
            p.resY = r;
        }
    }

    /**
     * A reader spread: page pageno and page spread side by side as one RGB page, the even page
     * (the one facing an odd spread) on the left; the facing page is page 1 of spreadfile when the
     * request names one (a review document's pages are files of their own), else of the same file.
     * Kept while both pages are.
     */
    private static Page spread(Hashtable query) throws Exception {
        Hashtable first = new Hashtable(query);
        first.remove("spread");
        first.remove("spreadfile");
        Hashtable second = new Hashtable(first);
        if (query.get("spreadfile") != null) {
            second.put("file", query.get("spreadfile"));
            second.remove("pageno");
        } else {
            second.put("pageno", query.get("spread"));
        }
        boolean firstLeft = Integer.parseInt((String) query.get("spread")) % 2 == 1;
        Page left = load(firstLeft ? first : second), right = load(firstLeft ? second : first);
        String key = new File((String) query.get("file")).getAbsolutePath() + "#" + query.get("pageno") + "+"
            + query.get("spreadfile") + "#" + query.get("spread");
        Page p = (Page) pages.get(key);
        if (p != null && p.modified == left.modified) return p;
        p = new Page();
        p.modified = left.modified;
        p.pageCount = left.pageCount;
        p.format = left.format;
        p.resX = left.resX;
        p.resY = left.resY;
        int w = left.image.getWidth(), rw = (int) Math.round(right.widthMm() * p.resX);
        p.image = new BufferedImage(w + rw, (int) Math.round(Math.max(left.heightMm(), right.heightMm()) * p.resY),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = p.image.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, p.image.getWidth(), p.image.getHeight());
        g.drawImage(toRgb(left.image), 0, 0, null);
        g.drawImage(toRgb(right.image), w, 0, rw, (int) Math.round(right.heightMm() * p.resY), null);
        g.dispose();
        pages.put(key, p);
        return p;
    }

    /**
     * The files joined by '|' as one page on the first one's size and resolution: the channels of
     * each file in turn (channel n of the page is bit n of color=), the files drawn one over the
     * other; kept while its files are.
     */
    private static Page joined(Hashtable query, String file) throws Exception {
        String[] files = file.split("\\|");
        Page[] parts = new Page[files.length];
        for (int i = 0; i < files.length; i++) {
            Hashtable one = new Hashtable(query);
            one.put("file", files[i]);
            parts[i] = load(one);
        }
        Page p = (Page) pages.get(file);
        if (p != null && java.util.Arrays.equals(p.parts, parts)) return p;
        p = new Page();
        p.modified = parts[0].modified;
        p.pageCount = parts[0].pageCount;
        p.format = parts[0].format;
        p.resX = parts[0].resX;
        p.resY = parts[0].resY;
        p.trim = parts[0].trim;
        p.parts = parts;
        p.image = overprint(p, null, null);
        pages.put(file, p);
        return p;
    }

    /**
     * A joined page drawn with the channels of the color mask in the colours of coldef: each file
     * scaled to the page by its resolution, their colours multiplied; the kept drawing when all
     * channels are shown in their own colours.
     */
    private static BufferedImage overprint(Page p, Object color, Object coldef) {
        int bands = 0;
        for (int i = 0; i < p.parts.length; i++) bands += p.parts[i].bands();
        long bits = color != null ? Long.parseLong((String) color) : -1L;
        if (p.image != null && coldef == null && (~bits & ((1L << bands) - 1)) == 0) return p.image;
        Page first = p.parts[0];
        BufferedImage out = new BufferedImage(first.image.getWidth(), first.image.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] row = new int[out.getWidth()], over = new int[row.length];
        java.util.Arrays.fill(row, 0xffffff);
        for (int y = 0; y < out.getHeight(); y++) out.setRGB(0, y, row.length, 1, row, 0, row.length);
        for (int i = 0, n = 0; i < p.parts.length; n += p.parts[i++].bands()) {
            BufferedImage image = p.parts[i].image;
            BufferedImage one = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = one.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, one.getWidth(), one.getHeight());
            g.drawImage(toRgb(MeasurePages.inColours(mask(image, String.valueOf(bits >> n)), coldef, n)), 0, 0,
                (int) Math.round(image.getWidth() * p.resX / p.parts[i].resX),
                (int) Math.round(image.getHeight() * p.resY / p.parts[i].resY), null);
            g.dispose();
            for (int y = 0; y < out.getHeight(); y++) {
                out.getRGB(0, y, row.length, 1, row, 0, row.length);
                one.getRGB(0, y, row.length, 1, over, 0, row.length);
                for (int x = 0; x < row.length; x++) row[x] = multiply(row[x], over[x]);
                out.setRGB(0, y, row.length, 1, row, 0, row.length);
            }
        }
        return out;
    }

    /**
     * Grey stays one 8-bit band; RGB, palette and alpha images become plain RGB on white; other
     * colour spaces (CMYK) are kept as they are.
     */
    private static BufferedImage normalize(BufferedImage image) {
        int type = image.getColorModel().getColorSpace().getType();
        boolean grey = type == ColorSpace.TYPE_GRAY && !(image.getColorModel() instanceof IndexColorModel);
        if (grey) return image.getType() == BufferedImage.TYPE_BYTE_GRAY ? image : toGrey(image);
        if (type != ColorSpace.TYPE_RGB && !(image.getColorModel() instanceof IndexColorModel)) return image;
        if (image.getType() == BufferedImage.TYPE_INT_RGB) return image;
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * Any grey image as 8-bit grey by its samples, alpha laid on white; drawing it would pass it
     * through a gamma change.
     */
    private static BufferedImage toGrey(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        java.awt.image.Raster in = image.getRaster();
        boolean alpha = image.getColorModel().hasAlpha();
        int max = (1 << image.getSampleModel().getSampleSize(0)) - 1;
        int maxAlpha = alpha ? (1 << image.getSampleModel().getSampleSize(1)) - 1 : 1;
        BufferedImage grey = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster out = grey.getRaster();
        int[] row = new int[w], a = new int[w];
        for (int y = 0; y < h; y++) {
            in.getSamples(0, y, w, 1, 0, row);
            if (alpha) in.getSamples(0, y, w, 1, 1, a);
            for (int x = 0; x < w; x++) {
                double v = row[x] * 255.0 / max;
                if (alpha) v = 255 - (255 - v) * a[x] / maxAlpha;
                row[x] = (int) Math.round(v);
            }
            out.setSamples(0, y, w, 1, 0, row);
        }
        return grey;
    }

    /** HorizontalPixelSize/VerticalPixelSize (mm per pixel) of the standard metadata, if given. */
    private static void readResolution(IIOMetadata metadata, Page p) {
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) return;
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
        double x = pixelSize(root, "HorizontalPixelSize"), y = pixelSize(root, "VerticalPixelSize");
        if (x > 0) p.resX = 1 / x;
        if (y > 0) p.resY = 1 / y;
        if (x > 0 && !(y > 0)) p.resY = p.resX;
        if (y > 0 && !(x > 0)) p.resX = p.resY;
    }

    private static double pixelSize(IIOMetadataNode root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        if (nodes.getLength() == 0) return 0;
        try {
            return Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
