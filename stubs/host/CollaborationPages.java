/*
 * Part of the image-server stand-in (ImageServer): the collaboration pages, by which the viewers of
 * one image share a view. getcollaboration lists the collaborations on an image; setimageview takes
 * a user's view (and starts the user's own collaboration on the image when none is named);
 * getimageview hands the newest view of another user to the users of the same collaboration. A poll
 * with nothing newer waits a bounded time and then answers "no change" (an empty status).
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

class CollaborationPages {
    static final long WAIT = 2000; // ms a poll waits for a new view
    private static final Object lock = new Object();
    private static final Vector collaborations = new Vector();
    private static int lastViewId = 0;
    private static int lastId = 0;

    /** One shared view: who started it on which image, who takes part, and the newest view. */
    static class Collaboration {
        int id;
        String imageId;
        String initiator; // user id
        String origin;
        Vector users = new Vector();
        String view;      // as posted: <imageview>...</imageview> and the selection
        int viewId;
        String poster;    // user id
    }

    static boolean serve(final HttpExchange exchange, String page, final Hashtable query) throws IOException {
        if (page.equals("getcollaboration.jsp")) {
            StringBuffer sb = new StringBuffer("<sessions>");
            synchronized (lock) {
                for (int i = 0; i < collaborations.size(); i++) {
                    Collaboration c = (Collaboration) collaborations.get(i);
                    if (c.imageId.equals(query.get("imageid"))) {
                        sb.append("<session><id>" + c.id + "</id><title>" + ImageServer.escape(c.imageId) + "</title><initiator>user "
                            + c.initiator + "</initiator><origin>" + c.origin + "</origin></session>");
                    }
                }
            }
            answer(exchange, sb.append("</sessions>").toString());
            return true;
        } else if (page.equals("setimageview.jsp")) {
            String body = new String(ImageServer.readAll(exchange.getRequestBody()), "UTF-8");
            int id;
            synchronized (lock) {
                Collaboration c = find(query, exchange);
                if (c == null) {
                    error(exchange, "no collaboration " + query.get("collaborationid"));
                    return true;
                }
                join(c, (String) query.get("userid"));
                c.view = body;
                c.viewId = id = ++lastViewId;
                c.poster = (String) query.get("userid");
                lock.notifyAll();
            }
            answer(exchange, "<imageviewid>" + id + "</imageviewid>");
            return true;
        } else if (page.equals("getimageview.jsp")) {
            final Collaboration c;
            synchronized (lock) {
                c = find(query, null);
                if (c != null) join(c, (String) query.get("userid"));
            }
            if (c == null) {
                error(exchange, "no collaboration on " + query.get("imageid"));
                return true;
            }
            // The wait runs on its own thread, so the server goes on answering the other users.
            new Thread("getimageview") {
                public void run() {
                    try {
                        answer(exchange, poll(c, query));
                    } catch (Exception e) {
                        exchange.close();
                    }
                }
            }.start();
            return true;
        }
        return false;
    }

    /** The newest view of another user after lastid, waited for up to WAIT; "" when none came. */
    private static String poll(Collaboration c, Hashtable query) throws InterruptedException {
        int last = query.get("lastid") != null ? Integer.parseInt((String) query.get("lastid")) : 0;
        String user = (String) query.get("userid");
        synchronized (lock) {
            for (long end = System.currentTimeMillis() + WAIT; ; ) {
                if (c.view != null && c.viewId > last && !c.poster.equals(user)) {
                    StringBuffer sb = new StringBuffer(c.view);
                    sb.append("<imageviewid>" + c.viewId + "</imageviewid><collaborators>");
                    for (int i = 0; i < c.users.size(); i++) {
                        sb.append("<user>user " + c.users.get(i) + "</user>");
                    }
                    return sb.append("</collaborators>").toString();
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return "";
                lock.wait(left);
            }
        }
    }

    /**
     * The collaboration named by collaborationid, or else the user's own on the image; with a
     * poster's exchange given, that one is started when missing.
     */
    private static Collaboration find(Hashtable query, HttpExchange poster) {
        String id = (String) query.get("collaborationid");
        String user = (String) query.get("userid");
        String image = (String) query.get("imageid");
        for (int i = 0; i < collaborations.size(); i++) {
            Collaboration c = (Collaboration) collaborations.get(i);
            if (id != null ? String.valueOf(c.id).equals(id) : c.imageId.equals(image) && c.initiator.equals(user)) {
                return c;
            }
        }
        if (id != null || poster == null || user == null || image == null) return null;
        Collaboration c = new Collaboration();
        c.id = ++lastId;
        c.imageId = image;
        c.initiator = user;
        c.origin = poster.getRemoteAddress().getAddress().getHostAddress();
        collaborations.add(c);
        return c;
    }

    private static void join(Collaboration c, String user) {
        if (user != null && !c.users.contains(user)) c.users.add(user);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        ImageServer.send(exchange, "text/xml; charset=UTF-8", ("<status><value>0</value>" + body + "</status>").getBytes("UTF-8"));
    }

    private static void error(HttpExchange exchange, String message) throws IOException {
        ImageServer.send(exchange, "text/xml; charset=UTF-8",
            ("<status><value>1</value><message>" + ImageServer.escape(message) + "</message></status>").getBytes("UTF-8"));
    }
}
