/*
 * Part of the image-server stand-in (ImageServer): the CAD page. The real server hands out the CAD
 * drawing (ESVG) that belongs to a page; here it is read from disk.
 *
 *   getcaddata  the file named by url, as it is; a file that cannot be read gives HTTP 404 with
 *               the reason as text
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

class CadPages {
    /**
     * Answers the page if it is this one; false leaves it to ImageServer.
     */
    static boolean serve(HttpExchange exchange, String page, Hashtable query) throws IOException {
        if (!page.equals("getcaddata.jsp")) return false;
        String url = (String) query.get("url");
        byte[] data;
        try {
            if (url == null) throw new IOException("missing parameter url");
            data = Files.readAllBytes(new File(url).toPath());
        } catch (IOException e) {
            byte[] text = String.valueOf(e.getMessage()).getBytes("UTF-8");
            exchange.sendResponseHeaders(404, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
            return true;
        }
        ImageServer.send(exchange, "text/xml", data);
        return true;
    }
}
