/*
 * Stand-in for the document-review web application the viewer runs in when it is started with a
 * session id (DocumentSession). It answers /<webappwc>/<page>.jsp;jsessionid=S on the image-server
 * stand-in's port: sessionalive, getdocumentinfo, GetDocumentHistory, getapprovalstate,
 * updateapprovalstate (GET, or the password POST) and docgetthumbdata. Users, groups, sessions,
 * projects, documents, versions and their page images come from a properties file (see
 * review-sample.properties); approval updates and comments are kept in memory and show up in the
 * history. An unknown or expired session id gets the lost-session answer.
 *
 * usage: ReviewServer <port> <data file> [webappwc, default WebCenter6_Inst]
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReviewServer implements HttpHandler {
    private final Properties data = new Properties();
    private final File dir;
    private final long started = System.currentTimeMillis();
    private final Hashtable states = new Hashtable();   // docversionid#page/userid -> String[] {state, comment}
    private final Hashtable history = new Hashtable();  // docversionid -> Vector of String[] {date, userid, state, comment}

    public ReviewServer(String dataFile) throws IOException {
        File f = new File(dataFile);
        dir = f.getAbsoluteFile().getParentFile();
        FileInputStream in = new FileInputStream(f);
        try { data.load(in); } finally { in.close(); }
    }

    public static void main(String[] args) throws IOException {
        String wc = args.length > 2 ? args[2] : "WebCenter6_Inst";
        ImageServer server = new ImageServer(Integer.parseInt(args[0]));
        server.createContext("/" + wc + "/", new ReviewServer(args[1]));
        System.out.println("image and review server stand-in on 127.0.0.1:" + args[0] + ", /" + wc + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String sid = null;
        int semi = page.indexOf(';');
        if (semi != -1) {
            String param = page.substring(semi + 1);
            if (param.startsWith("jsessionid=")) sid = param.substring("jsessionid=".length());
            page = page.substring(0, semi);
        }
        Hashtable query = ImageServer.parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(ImageServer.parseQuery(new String(ImageServer.readAll(exchange.getRequestBody()), "UTF-8")));
        }
        String user = sessionUser(sid);
        if (page.equals("docgetthumbdata.jsp") && user != null) {
            try {
                Hashtable q = new Hashtable();
                q.put("file", pageFile(version(query), query));
                q.put("px", "120");
                q.put("py", "120");
                if (ImagePages.serve(exchange, "thumbdata.jsp", q)) return;
            } catch (Exception e) {
                // answered below as a status
            }
        }
        String answer;
        try {
            if (user == null) throw new Exception(get("sessionlost", "Session is no longer valid"));
            answer = "<status><value>0</value>" + answer(page, user, query) + "</status>";
        } catch (Exception e) {
            answer = "<status><value>1</value><message>" + ImageServer.escape(String.valueOf(e.getMessage())) + "</message></status>";
        }
        ImageServer.send(exchange, "text/xml; charset=UTF-8", answer.getBytes("UTF-8"));
    }

    /** The user of a known session that has not run out, or null. */
    private String sessionUser(String sid) {
        String user = sid != null ? data.getProperty("session." + sid) : null;
        String life = sid != null ? data.getProperty("session." + sid + ".lifetime") : null;
        if (life != null && System.currentTimeMillis() - started > 1000L * Integer.parseInt(life)) return null;
        return user;
    }

    private synchronized String answer(String page, String user, Hashtable query) throws Exception {
        if (page.equals("sessionalive.jsp")) return "";
        String ver = version(query);
        String doc = need("version." + ver + ".doc");
        String page1 = query.get("pageno") != null ? (String) query.get("pageno") : "1";
        if (page.equals("getapprovalstate.jsp")) {
            String[] st = state(ver + "#" + page1, user);
            StringBuffer sb = new StringBuffer("<approvalstates>");
            Vector keys = list(get("states", ""));
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);
                sb.append("<state><key>" + key + "</key><label>" + esc(need("state." + key)) + "</label></state>");
            }
            return sb + "</approvalstates><approvalstate>" + esc(st[0]) + "</approvalstate><approvalcomment>"
                + esc(st[1]) + "</approvalcomment><approvalhide>0</approvalhide><validatepassword>"
                + get("doc." + doc + ".password", "0") + "</validatepassword><conditionalapproval>0</conditionalapproval>"
                + "<approvalenabled>" + (list(get("doc." + doc + ".approvers", "")).contains(user) ? 1 : 0) + "</approvalenabled>";
        } else if (page.equals("updateapprovalstate.jsp")) {
            String state = (String) query.get("approvalstatus");
            String comment = (String) query.get("approvalcomments");
            if (state != null && "1".equals(get("doc." + doc + ".password", "0"))
                && !get("user." + user + ".password", "").equals(query.get("password"))) {
                throw new Exception(get("wrongpassword", "The password is not correct"));
            }
            if (state != null && get("state." + state, null) == null) throw new Exception("unknown state " + state);
            // one page, or with allpages=1 every page of the version; the history is kept per version
            int count = list(need("version." + ver + ".pages")).size();
            for (int i = 1; i <= count; i++) {
                if ("1".equals(query.get("allpages")) || page1.equals(String.valueOf(i))) {
                    String[] st = state(ver + "#" + i, user);
                    states.put(ver + "#" + i + "/" + user, new String[] {state != null ? state : st[0], comment != null ? comment : ""});
                }
            }
            events(ver).add(new String[] {now(), user, state, comment});
            return "";
        } else if (page.equals("getdocumentinfo.jsp")) {
            String[] st = state(ver + "#" + page1, user);
            StringBuffer sb = new StringBuffer("<document_info>" + docInfo(ver)
                + "<approvalstate>" + esc(st[0]) + "</approvalstate><approvalcomment>" + esc(st[1]) + "</approvalcomment>"
                + "<approved>" + (isApproved(ver) ? 1 : 0) + "</approved><approvalstatus>"
                + esc(get(isApproved(ver) ? "status.done" : "status.open", "")) + "</approvalstatus><versions>");
            Vector versions = list(get("doc." + doc + ".versions", ""));
            for (int i = 0; i < versions.size(); i++) {
                String v = (String) versions.get(i);
                Vector files = list(get("version." + v + ".pages", ""));
                String no = (String) query.get("pageno");
                int n = no != null && no.length() > 0 ? Integer.parseInt(no) : 1;
                if (n <= files.size()) {
                    sb.append("<version><docversionid>" + esc(v) + "</docversionid><docversion>"
                        + esc(need("version." + v + ".number")) + "</docversion><file>" + esc(file((String) files.get(n - 1)))
                        + "</file></version>");
                }
            }
            sb.append("</versions></document_info>");
            Vector pages = list(get("version." + ver + ".pages", ""));
            for (int i = 0; i < pages.size(); i++) {
                sb.append("<page><pageno>" + (i + 1) + "</pageno><pagecount>" + pages.size() + "</pagecount><file>"
                    + esc(file((String) pages.get(i))) + "</file></page>");
            }
            return sb.toString();
        } else if (page.equals("GetDocumentHistory.jsp")) {
            StringBuffer sb = new StringBuffer("<document_info><history><description>"
                + esc(get("doc." + doc + ".description", "")) + "</description>");
            Vector approvers = list(get("doc." + doc + ".approvers", ""));
            for (int i = 0; i < approvers.size(); i++) sb.append(participant("participant", (String) approvers.get(i)));
            Vector versions = list(get("doc." + doc + ".versions", ""));
            for (int i = 0; i < versions.size(); i++) {
                String v = (String) versions.get(i);
                boolean approved = isApproved(v);
                sb.append("<version><docversion>" + esc(need("version." + v + ".number")) + "</docversion>"
                    + participant("author", need("version." + v + ".author"))
                    + "<comment>" + esc(get("version." + v + ".comment", "")) + "</comment>"
                    + "<cycle>" + esc(get("version." + v + ".cycle", "")) + "</cycle>"
                    + "<status>" + esc(get(approved ? "status.done" : "status.open", "")) + "</status>"
                    + "<statuscode>" + (approved ? 2 : 1) + "</statuscode>"
                    + "<due>" + esc(get("version." + v + ".due", "")) + "</due>");
                Vector ev = events(v);
                for (int j = 0; j < ev.size(); j++) {
                    String[] e = (String[]) ev.get(j);
                    sb.append("<event><date>" + e[0] + "</date>" + participant("participant", e[1])
                        + "<state>" + esc(e[2]) + "</state><statelabel>" + esc(e[2] != null ? get("state." + e[2], e[2]) : "")
                        + "</statelabel><comment><date>" + e[0] + "</date><text>" + esc(e[3]) + "</text></comment></event>");
                }
                sb.append("</version>");
            }
            return sb + "</history></document_info>";
        }
        throw new Exception("unknown page " + page);
    }

    /** The ids and names of a document version, as the viewer's page reads them. */
    private String docInfo(String ver) throws Exception {
        String doc = need("version." + ver + ".doc");
        String project = need("doc." + doc + ".project");
        return "<projectid>" + esc(project) + "</projectid><projectname>" + esc(need("project." + project + ".name"))
            + "</projectname><docid>" + esc(doc) + "</docid><docname>" + esc(need("doc." + doc + ".name"))
            + "</docname><docversionid>" + esc(ver) + "</docversionid><docversion>"
            + esc(need("version." + ver + ".number")) + "</docversion>";
    }

    private String participant(String tag, String id) {
        boolean group = data.getProperty("group." + id + ".name") != null;
        return "<" + tag + "><id>" + esc(id) + "</id><type>" + (group ? "group" : "user") + "</type><name>"
            + esc(get((group ? "group." : "user.") + id + ".name", id)) + "</name></" + tag + ">";
    }

    /** Approved when every approver (a group through one of its members) approved (or force-approved) every page. */
    private boolean isApproved(String ver) throws Exception {
        Vector approvers = list(get("doc." + need("version." + ver + ".doc") + ".approvers", ""));
        for (int i = 0; i < approvers.size(); i++) {
            String id = (String) approvers.get(i);
            Vector members = data.getProperty("group." + id + ".name") != null ? list(get("group." + id + ".members", "")) : null;
            if (members == null) {
                members = new Vector();
                members.add(id);
            }
            int count = list(need("version." + ver + ".pages")).size();
            for (int p = 1; p <= count; p++) {
                boolean done = false;
                for (int j = 0; j < members.size(); j++) {
                    String st = state(ver + "#" + p, (String) members.get(j))[0];
                    done |= "00001_0000000003".equals(st) || "00001_0000000005".equals(st);
                }
                if (!done) return false;
            }
        }
        return approvers.size() > 0;
    }

    private String[] state(String page, String user) {
        String[] st = (String[]) states.get(page + "/" + user);
        return st != null ? st : new String[] {get("state.initial", null), ""};
    }

    private Vector events(String ver) {
        Vector v = (Vector) history.get(ver);
        if (v == null) history.put(ver, v = new Vector());
        return v;
    }

    private String version(Hashtable query) throws Exception {
        String ver = (String) query.get("docversionid");
        if (ver == null || ver.length() == 0) throw new Exception("no docversionid");
        if (data.getProperty("version." + ver + ".doc") == null) throw new Exception("The document version " + ver + " cannot be found");
        return ver;
    }

    private String pageFile(String ver, Hashtable query) throws Exception {
        Vector pages = list(need("version." + ver + ".pages"));
        String no = (String) query.get("pageno");
        int n = no != null && no.length() > 0 ? Integer.parseInt(no) : 1;
        return file((String) pages.get(n - 1));
    }

    /** A page image path; relative ones are taken from the data file's folder. */
    private String file(String name) {
        File f = new File(name);
        return (f.isAbsolute() ? f : new File(dir, name)).getPath();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private String get(String key, String fallback) {
        return data.getProperty(key, fallback);
    }

    private String need(String key) throws Exception {
        String value = data.getProperty(key);
        if (value == null) throw new Exception("unknown " + key);
        return value;
    }

    private static Vector list(String s) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) v.add(st.nextToken().trim());
        return v;
    }

    private static String esc(String s) {
        return s == null ? "" : ImageServer.escape(s);
    }
}
