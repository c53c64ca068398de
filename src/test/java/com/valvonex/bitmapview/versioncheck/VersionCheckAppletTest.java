/*
 * Tests the version-check applet by running it in AppletHost with standard output captured: a
 * querystring parameter must lead to a showDocument call on the decoded address with
 * versionchecked=1 added, and its absence to none. Another test loads JavaVersion afresh under
 * faked java.version values.
 */
package com.valvonex.bitmapview.versioncheck;

import static org.junit.Assert.assertTrue;

import com.valvonex.libndy.JavaVersion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import host.AppletHost;
import org.junit.Test;

public class VersionCheckAppletTest {
    private String runHost(String[] args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The host's output lands in the buffer; the finally block restores the real stream even
        // when the host throws.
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
        assertTrue(out, out.contains("showDocument _self http://127.0.0.1/x?a=1&versionchecked=1"));
    }

    /** The version check reads a version without dots or with a suffix, as newer Java gives it. */
    @Test
    public void aVersionWithoutDotsOrWithASuffixIsRead() throws Exception {
        String saved = System.getProperty("java.version");
        URL classes = JavaVersion.class.getProtectionDomain().getCodeSource().getLocation();
        String[] versions = { "21", "17-ea", "1.4.2_05" };
        try {
            for (int i = 0; i < versions.length; i++) {
                System.setProperty("java.version", versions[i]);
                // A new loader with no parent loads the class again, so its static fields are
                // computed from the version just set.
                Class loaded = Class.forName(JavaVersion.class.getName(), true, new URLClassLoader(new URL[] { classes }, null));
                assertTrue(versions[i], loaded.getField("isJava141OrLater").getBoolean(null));
            }
        } finally {
            System.setProperty("java.version", saved);
        }
    }

    @Test
    public void withoutQueryStringShowsVersionAndOpensNothing() throws Exception {
        String out = runHost(new String[] { VersionCheckApplet.class.getName(), "http://127.0.0.1/" });
        assertTrue(out, out.indexOf("showDocument") < 0);
    }
}
