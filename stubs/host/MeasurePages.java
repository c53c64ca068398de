/*
 * Part of the image-server stand-in (ImageServer): the measuring page info.jsp (operation 9),
 * computed from the pixels of the real image file named by the request (read as ImagePages reads
 * it). Page coordinates are mm from the page's top-left corner, y downward.
 *
 *   opmask=1  densitometer: the mean level of each channel over x1,y1,x2,y2 in percent of full
 *             scale, one <ch><fi>n</fi><v>percent</v></ch> per channel in <measure>. A point (or a
 *             rectangle inside one pixel) reads that pixel. For RGB files the channels are the
 *             bands (100 % is full light), for CMYK files the inks (100 % is full ink), for grey
 *             files the one band.
 *   opmask=0  screen estimate: a plain estimate per channel in <screen>, as the text
 *             "ruling angle" (lines per mm, degrees 0 to 90), or "none" where the pixels show no
 *             regular screen (contone areas, flat areas). The ruling is found as the strongest
 *             repeat of the channel's autocorrelation over a window of up to 128 x 128 pixels at
 *             the centre of the rectangle. scrmode=1 counts angles clockwise, 0 (angles as in
 *             the file's XMP: the files read here give none) and 2 counterclockwise.
 *   color     the channel mask; channels whose bit is clear are left out of the answer.
 *
 * inColours draws the tiles that previewdata returns with the display colours the viewer changed
 * (coldef=); ImagePages lays them on the paper colour (overprint=).
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Hashtable;

class MeasurePages {
    private static final int WINDOW = 128;  // screen estimate: window side in pixels
    private static final int MAX_SHIFT = 24; // screen estimate: longest repeat looked for

    /**
     * Answers info.jsp for opmask 0 and 1; false leaves the page to the others.
     */
    static boolean serve(HttpExchange exchange, String page, Hashtable query) throws IOException {
        if (!page.equals("info.jsp") || !("0".equals(query.get("opmask")) || "1".equals(query.get("opmask")))) {
            return false;
        }
        String answer;
        try {
            answer = "<status><value>0</value>" + info(query) + "</status>";
        } catch (Exception e) {
            answer = "<status><value>1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
        }
        ImageServer.send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
        return true;
    }

    /**
     * The inner part of the status document for info.jsp with opmask 1 (coverage) or 0 (screen).
     */
    public static String info(Hashtable query) throws Exception {
        ImagePages.Page p = ImagePages.load(query);
        ImagePages.Page[] parts = p.parts != null ? p.parts : new ImagePages.Page[] { p };
        boolean coverage = "1".equals(query.get("opmask"));
        StringBuffer sb = new StringBuffer(coverage ? "<measure>" : "<screen>");
        for (int i = 0, first = 0; i < parts.length; first += parts[i++].bands()) {
            channels(query, parts[i], first, sb);
        }
        sb.append(coverage ? "</measure>" : "</screen>");
        return sb.toString();
    }

    /** The values of one file's channels, numbered from first on (a joined page's files in turn). */
    private static void channels(Hashtable query, ImagePages.Page p, int first, StringBuffer sb) {
        BufferedImage image = p.image;
        Raster raster = image.getRaster();
        int bands = p.bands();
        long mask = query.get("color") != null ? Long.parseLong((String) query.get("color")) : -1L;
        // the asked rectangle in pixels, at least one pixel, clipped to the image
        int px1 = pixel(query, "x1", p.resX, raster.getWidth(), 0);
        int py1 = pixel(query, "y1", p.resY, raster.getHeight(), 0);
        int px2 = Math.max(px1 + 1, pixel(query, "x2", p.resX, raster.getWidth(), raster.getWidth()));
        int py2 = Math.max(py1 + 1, pixel(query, "y2", p.resY, raster.getHeight(), raster.getHeight()));
        px2 = Math.min(px2, raster.getWidth());
        py2 = Math.min(py2, raster.getHeight());
        px1 = Math.min(px1, px2 - 1);
        py1 = Math.min(py1, py2 - 1);
        boolean coverage = "1".equals(query.get("opmask"));
        int scrmode = query.get("scrmode") != null ? Integer.parseInt((String) query.get("scrmode")) : 0;
        for (int b = 0; b < bands; b++) {
            if ((mask & (1L << first + b)) == 0) continue;
            double max = (1 << image.getSampleModel().getSampleSize(b)) - 1;
            String value;
            if (coverage) {
                value = String.valueOf(Math.round(mean(raster, b, px1, py1, px2, py2) / max * 1000) / 10.0);
            } else {
                value = screen(raster, b, max, px1, py1, px2, py2, p.resX, scrmode == 1);
            }
            sb.append("<ch><fi>" + (first + b) + "</fi><v>" + value + "</v></ch>");
        }
    }

    private static int pixel(Hashtable query, String name, double res, int size, int dflt) {
        String value = (String) query.get(name);
        if (value == null) return dflt;
        return Math.max(0, Math.min(size, (int) Math.floor(Double.parseDouble(value) * res)));
    }

    private static double mean(Raster raster, int band, int x1, int y1, int x2, int y2) {
        double sum = 0;
        int[] row = new int[x2 - x1];
        for (int y = y1; y < y2; y++) {
            raster.getSamples(x1, y, row.length, 1, band, row);
            for (int x = 0; x < row.length; x++) sum += row[x];
        }
        return sum / ((double) row.length * (y2 - y1));
    }

    /**
     * "ruling angle" of the strongest repeat of the band in the window, or "none" when the
     * window holds no repeat that explains at least half of its variance.
     */
    private static String screen(Raster raster, int band, double max, int x1, int y1, int x2, int y2,
            double res, boolean clockwise) {
        int w = Math.min(WINDOW, x2 - x1), h = Math.min(WINDOW, y2 - y1);
        if (w < 2 * MAX_SHIFT || h < 2 * MAX_SHIFT) return "none";
        int left = (x1 + x2 - w) / 2, top = (y1 + y2 - h) / 2;
        double[][] v = new double[h][w];
        double sum = 0;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            raster.getSamples(left, top + y, w, 1, band, row);
            for (int x = 0; x < w; x++) sum += v[y][x] = row[x] / max;
        }
        double avg = sum / (w * h), variance = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) variance += (v[y][x] -= avg) * v[y][x];
        variance /= w * h;
        if (variance < 1e-4) return "none";
        // The shortest shift with a strong correlation peak (a local maximum with a dip half way)
        // is the screen period.
        double bestLength = Double.MAX_VALUE;
        int bestX = 0, bestY = 0;
        double[][] c = new double[MAX_SHIFT + 2][2 * MAX_SHIFT + 3];
        for (int dy = 0; dy <= MAX_SHIFT + 1; dy++) {
            for (int dx = -MAX_SHIFT - 1; dx <= MAX_SHIFT + 1; dx++) {
                double s = 0;
                int n = 0;
                for (int y = 0; y + dy < h; y++) {
                    for (int x = Math.max(0, -dx); x < w && x + dx < w; x++, n++) s += v[y][x] * v[y + dy][x + dx];
                }
                c[dy][dx + MAX_SHIFT + 1] = s / n / variance;
            }
        }
        for (int dy = 0; dy <= MAX_SHIFT; dy++) {
            for (int dx = -MAX_SHIFT; dx <= MAX_SHIFT; dx++) {
                if (dy == 0 && dx <= 0 || Math.abs(dx) + dy < 2) continue;
                double value = c[dy][dx + MAX_SHIFT + 1];
                if (value < 0.5) continue;
                boolean peak = true;
                for (int ny = Math.max(0, dy - 1); ny <= dy + 1 && peak; ny++) {
                    for (int nx = dx - 1; nx <= dx + 1; nx++) {
                        if ((ny != dy || nx != dx) && c[ny][nx + MAX_SHIFT + 1] > value) peak = false;
                    }
                }
                // a repeat, not a plateau: the correlation dips half way to it
                peak = peak && c[Math.round(dy / 2f)][Math.round(dx / 2f) + MAX_SHIFT + 1] < value - 0.5;
                double length = Math.sqrt(dx * dx + dy * dy);
                if (peak && length < bestLength) {
                    bestLength = length;
                    bestX = dx;
                    bestY = dy;
                }
            }
        }
        if (bestLength == Double.MAX_VALUE) return "none";
        // y runs downward, so atan2 counts clockwise; a square screen repeats every 90 degrees.
        double angle = Math.toDegrees(Math.atan2(bestY, bestX));
        if (!clockwise) angle = -angle;
        angle = ((angle % 90) + 90) % 90;
        double ruling = res / bestLength;
        return (Math.round(ruling * 100) / 100.0) + " " + (Math.round(angle * 10) / 10.0);
    }

    /**
     * The image drawn with the channels' display colours when coldef changes some: records
     * "number [name] bgr opaque", comma-separated. Inks (CMYK and others) multiply the paper by
     * their colour in proportion to their amount; the bands of RGB add their colour. Other
     * channels keep the colour ImagePages gives them; one-band images stay as they are. The
     * image's channels are numbered from first on.
     */
    static BufferedImage inColours(BufferedImage image, Object coldef, int first) {
        java.awt.color.ColorSpace cs = image.getColorModel().getColorSpace();
        int bands = cs.getNumComponents();
        if (coldef == null || bands < 2) return image;
        int[] colours = new int[bands];
        for (int b = 0; b < bands; b++) colours[b] = ImagePages.bandColor(cs.getName(b));
        java.util.StringTokenizer records = new java.util.StringTokenizer((String) coldef, ",");
        while (records.hasMoreTokens()) {
            String record = records.nextToken().trim();
            int number = Integer.parseInt(record.substring(0, record.indexOf(' '))) - first;
            String[] tail = record.substring(record.lastIndexOf(']') + 1).trim().split(" ");
            if (number >= 0 && number < bands) colours[number] = ImagePages.rgb(tail[0]);
        }
        boolean additive = cs.getType() == java.awt.color.ColorSpace.TYPE_RGB;
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Raster raster = image.getRaster();
        int[] pixel = new int[raster.getNumBands()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                raster.getPixel(x, y, pixel);
                double[] rgb = additive ? new double[3] : new double[] { 1, 1, 1 };
                for (int b = 0; b < bands; b++) {
                    double v = pixel[b] / (double) ((1 << image.getSampleModel().getSampleSize(b)) - 1);
                    for (int k = 0; k < 3; k++) {
                        double c = (colours[b] >> (16 - 8 * k) & 0xff) / 255.0;
                        if (additive) rgb[k] += v * c;
                        else rgb[k] *= 1 - v * (1 - c);
                    }
                }
                int value = 0;
                for (int k = 0; k < 3; k++) value = value << 8 | (int) Math.round(Math.min(1, rgb[k]) * 255);
                out.setRGB(x, y, value);
            }
        }
        return out;
    }
}
