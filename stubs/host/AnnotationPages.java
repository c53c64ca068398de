/*
 * Part of the image-server stand-in (ImageServer): the annotation pages. The server keeps one XFDF
 * file per image file, here beside it as <image file>.xfdf, read and changed with the project's own
 * eg.imagebean.XfdfAnnotations, as ImageList.changeAnnotations does in the standalone mode.
 *
 *   getannotations     (op 11) the stored XFDF, or an empty <xfdf> when there is none
 *   changeannotations  (op 12) removes the annotations named by the remove= parameters, merges the
 *                      posted <annots> children by name, and answers the stored XFDF unless reload=0
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import eg.imagebean.XfdfAnnotations;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.InputSource;

class AnnotationPages {

    /**
     * Answers the page if it is one of these; false leaves it to the other pages.
     */
    static boolean serve(HttpExchange exchange, String page, Hashtable query) throws IOException {
        if (!page.equals("getannotations.jsp") && !page.equals("changeannotations.jsp")) return false;
        String answer;
        try {
            String file = (String) query.get("file");
            if (file == null) throw new Exception("missing parameter file");
            if (page.equals("getannotations.jsp")) {
                answer = read(file);
            } else {
                String body = new String(ImageServer.readAll(exchange.getRequestBody()), "UTF-8");
                answer = change(file, removals(exchange.getRequestURI().getRawQuery()),
                    body.trim().length() > 0 ? body : null, !"0".equals(query.get("reload")));
            }
        } catch (Exception e) {
            answer = "<status><value>1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
        }
        ImageServer.send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
        return true;
    }

    /** True when annotations are stored for the image file (the parameters page tells the viewer). */
    static boolean has(String file) {
        return file != null && xfdfFile(file).isFile();
    }

    private static File xfdfFile(String file) {
        return new File(file + ".xfdf");
    }

    private static synchronized String read(String file) throws Exception {
        if (!has(file)) return "<xfdf></xfdf>";
        XfdfAnnotations annotations = new XfdfAnnotations(xfdfFile(file).getPath());
        annotations.parseFile();
        StringWriter out = new StringWriter();
        annotations.writeTo(-1, out);
        return out.toString();
    }

    private static synchronized String change(String file, Vector remove, String xfdf, boolean reload)
            throws Exception {
        XfdfAnnotations annotations = new XfdfAnnotations(xfdfFile(file).getPath());
        if (has(file)) {
            annotations.parseFile();
            if (remove.size() > 0) annotations.removeAnnotations(remove);
            if (xfdf != null) {
                XfdfAnnotations posted = new XfdfAnnotations(null);
                posted.parseStream(new InputSource(new StringReader(xfdf)));
                annotations.addAnnotations(posted);
            }
            if (remove.size() > 0 || xfdf != null) annotations.saveFile();
        } else if (xfdf != null) {
            annotations.parseStream(new InputSource(new StringReader(xfdf)));
            annotations.numberAnnotations(0);
            annotations.saveFile();
        }
        return reload ? read(file) : "<status><value>0</value></status>";
    }

    /** The values of every remove= parameter (the query table keeps only the last). */
    private static Vector removals(String raw) throws IOException {
        Vector names = new Vector();
        if (raw == null) return names;
        StringTokenizer st = new StringTokenizer(raw, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            if (pair.startsWith("remove=")) names.add(URLDecoder.decode(pair.substring(7), "UTF-8"));
        }
        return names;
    }
}
