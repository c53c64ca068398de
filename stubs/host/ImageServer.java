/*
 * Stand-in for the image server (a renderer that is not rebuilt here). It answers the viewer's
 * /ViewServer/<page>.jsp requests on 127.0.0.1 with the plain status documents that
 * ImageStatusParser reads: no <?xml?> prologue, HTTP 200, errors as a status document with a
 * message. It keeps the settings posted for each user id in memory.
 *
 * usage: ImageServer <port>
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Binds and starts the server in the constructor, so a new instance is already serving. handle
 * offers each request to the page classes in turn and answers only the pages none of them took.
 * For those it wraps answer's fragment in a status document with value 0, or value 1 with the
 * escaped exception message. Each new user name gets the next id, counting up from 1 in the order
 * the names are first asked, and ids and settings stay in the tables across requests.
 */
public class ImageServer implements HttpHandler {
    private final HttpServer server;
    private final Hashtable userIds = new Hashtable();   // user name -> id
    private final Hashtable settings = new Hashtable();  // user id -> posted settings document

    public ImageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ViewServer/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ImageServer(Integer.parseInt(args[0]));
        System.out.println("image server stand-in on 127.0.0.1:" + args[0]);
    }

    public void createContext(String path, HttpHandler handler) { server.createContext(path, handler); }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Hashtable query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (DiffPages.serve(exchange, page, query)) return;
        if (ImagePages.serve(exchange, page, query)) return;
        if (MeasurePages.serve(exchange, page, query)) return;
        if (CadPages.serve(exchange, page, query)) return;
        if (CollaborationPages.serve(exchange, page, query)) return;
        if (AnnotationPages.serve(exchange, page, query)) return;
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String answer;
        try {
            answer = "<status><value>0</value>" + answer(page, query, body) + "</status>";
        } catch (Exception e) {
            answer = "<status><value>1</value><message>" + escape(String.valueOf(e.getMessage())) + "</message></status>";
        }
        send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
    }

    private synchronized String answer(String page, Hashtable query, String body) throws Exception {
        if (page.equals("getserverinfo.jsp")) {
            return "<version>1</version><flags>455</flags>";
        } else if (page.equals("userid.jsp")) {
            String name = (String) query.get("name");
            if (name == null) name = "user";
            Integer id = (Integer) userIds.get(name);
            if (id == null) userIds.put(name, id = new Integer(userIds.size() + 1));
            return "<userid>" + id + "</userid><username>" + escape(name) + "</username>"
                + "<useroptions><annotations>1</annotations><approval>1</approval><compare>1</compare></useroptions>";
        } else if (page.equals("getsettings.jsp")) {
            String stored = (String) settings.get(required(query, "userid"));
            return stored == null ? "" : stored;
        } else if (page.equals("setsettings.jsp")) {
            settings.put(required(query, "userid"), body);
            return "";
        } else if (page.equals("closefile.jsp")) {
            return "";
        }
        throw new Exception("unknown page " + page);
    }

    private static String required(Hashtable query, String name) throws Exception {
        String value = (String) query.get(name);
        if (value == null) throw new Exception("missing parameter " + name);
        return value;
    }

    static Hashtable parseQuery(String raw) throws IOException {
        Hashtable query = new Hashtable();
        if (raw == null) return query;
        StringTokenizer st = new StringTokenizer(raw, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '&') sb.append("&amp;");
            else sb.append(c);
        }
        return sb.toString();
    }
}
