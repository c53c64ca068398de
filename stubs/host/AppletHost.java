/*
 * Stand-in for the web browser that hosted the viewer's applets: browsers no longer run applets.
 * It plays the browser's part and no more: creates the applet named on its command line, hands it
 * an AppletStub/AppletContext with the given document/code base and name=value parameters, puts it
 * in a Frame, and calls init() and start(). showStatus and showDocument only print what they get.
 *
 * usage: AppletHost <applet class> <document base URL> [name=value ...]
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletHost implements AppletStub, AppletContext {
    private final URL base;
    private final Hashtable parameters = new Hashtable();
    private final Applet applet;

    public AppletHost(String[] args) throws Exception {
        applet = (Applet) Class.forName(args[0]).newInstance();
        base = new URL(args[1]);
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        applet.setStub(this);
        final Frame frame = new Frame(args[0]);
        frame.setLayout(new BorderLayout());
        frame.add(applet, BorderLayout.CENTER);
        frame.setSize(800, 600);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    public static void main(String[] args) throws Exception {
        new AppletHost(args);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return (String) parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() {
        Vector v = new Vector();
        v.add(applet);
        return v.elements();
    }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + target + " " + url); }
    public void showStatus(String status) { System.out.println("status " + status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return new Vector().iterator(); }
}
