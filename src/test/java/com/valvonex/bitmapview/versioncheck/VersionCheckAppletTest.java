/*
 * Checks what VersionCheckApplet asks of its browser by running it in AppletHost and reading what
 * the host prints. runHost captures standard output while the host creates, initialises and starts
 * the applet. Each test then looks for a showDocument line.
 */
package com.valvonex.bitmapview.versioncheck;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.AppletHost;
import org.junit.Test;

public class VersionCheckAppletTest {
    private String runHost(String[] args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so each println the host makes lands in the buffer at once.
        System.setOut(new PrintStream(out, true));
        try {
            new AppletHost(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void redirectsToQueryStringWithMarker() throws Exception {
        String out = runHost(new String[] { VersionCheckApplet.class.getName(), "http://127.0.0.1/",
                "querystring=http%3A%2F%2F127.0.0.1%2Fx%3Fa%3D1" });
        // The marker is joined with & because the target URL already carries the a=1 query.
        assertTrue(out, out.contains("showDocument _self http://127.0.0.1/x?a=1&versionchecked=1"));
    }

    @Test
    public void withoutQueryStringShowsVersionAndOpensNothing() throws Exception {
        String out = runHost(new String[] { VersionCheckApplet.class.getName(), "http://127.0.0.1/" });
        assertTrue(out, out.indexOf("showDocument") < 0);
    }
}
