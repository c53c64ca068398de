/*
 * Checks the parts of an ordinary start that talk to an ImageServer started on a free port for
 * each test. These are connecting through MainApplet.connect2, remembering the server name,
 * storing user settings at login and on close, and parsing status replies. Most tests build the
 * pieces directly. The window test runs the full viewer through startViewer and closes it with
 * destroy.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ordinary start against the image-server stand-in on a free loopback port: connect by name,
 * log in and keep the settings, exit.
 */
public class ServerStartTest {
    private ImageServer server;
    private String host;

    @Before
    public void start() throws Exception {
        server = startServer();
        host = "127.0.0.1:" + server.getPort();
    }

    @After
    public void stop() {
        stopServer(server);
    }

    private ClientBase client() {
        return new ImageServerClient("ViewServer", "http", host, 8080, false);
    }

    private static int unusedPort() throws Exception {
        // Port 0 picks a free port, and closing the socket frees it again. Normally nothing
        // listens there, so a connect to it fails.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void connectsByNameAndOffersTheNameFirstNextTime() throws Exception {
        MainApplet app = new MainApplet();
        app.protocol = "http";
        app.host = host;
        app.settingsFlags = 0;
        // settingsFlags starts at 0, and a successful connect sets it.
        assertTrue(MainApplet.connect2(app, false, false, true));
        assertEquals(455, app.settingsFlags);

        app.host = "127.0.0.1:" + unusedPort();
        // A refused connection makes connect2 return false rather than throw.
        assertFalse(MainApplet.connect2(app, false, false, true));

        // The accepted name goes to hosts.dat in the working directory; keep what was there.
        File hosts = new File("hosts.dat");
        // hosts.dat is restored in the finally block, or deleted when there was none before.
        byte[] saved = hosts.exists() ? Files.readAllBytes(hosts.toPath()) : null;
        try {
            ServerNameDialog dialog = new ServerNameDialog(null, false, "");
            dialog.serverCombo.getEditor().setItem(host);
            dialog.onOk();
            // A fresh dialog offers the saved name first.
            assertEquals(host, new ServerNameDialog(null, false, "").getServerName());
        } finally {
            if (saved != null) Files.write(hosts.toPath(), saved);
            else hosts.delete();
        }
    }

    @Test
    public void loginGetsBackTheSettingsSavedForTheUser() throws Exception {
        UserSettings settings = new UserSettings();
        settings.login(client(), "ann");
        settings.setWindowSize(new Dimension(1000, 700));
        // The name holds markup characters and a non-ASCII letter, and the reload must give them
        // back unchanged.
        settings.setStoredUserName("Ann <&> \u00e9");
        settings.saveSettings();

        UserSettings again = new UserSettings();
        again.login(client(), "ann");
        assertEquals(new Dimension(1000, 700), again.getWindowSize());
        assertEquals("Ann <&> \u00e9", again.getStoredUserName());

        UserSettings other = new UserSettings();
        other.login(client(), "bob");
        // bob has saved nothing, so he gets the default 800 x 600.
        assertEquals(new Dimension(800, 600), other.getWindowSize());
    }

    @Test(timeout = 60000)
    public void closingTheEmptyWindowSavesItsSize() throws Exception {
        Messages.load("en", "BitmapViewer", null, false);
        // User "exit" with a 900 x 650 window and no file, so the size can be read back for that
        // user below.
        final MainApplet app = startViewer(server, "exit", null, 900, 650);
        try {
            // Ctrl+N with no page has no channels to step through, and says nothing
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    app.mainPanel.shortcuts.dispatchKey(new KeyEvent(app.mainPanel, KeyEvent.KEY_PRESSED,
                            0, KeyEvent.CTRL_MASK, KeyEvent.VK_N, KeyEvent.CHAR_UNDEFINED));
                }
            });
            // An empty task on the event thread returns only after the posted key event has been
            // handled.
            ViewerTestSupport.onEdt(new Runnable() {
                public void run() {
                }
            });
            // No option pane was opened by the key.
            assertNull(ViewerTestSupport.optionPane());
            // The size saved here is the one the login below reads back.
            app.destroy(); // what closing the window runs
            assertNull(app.mainPanel);
        } finally {
            // The frame is disposed even if an assert failed.
            app.frame.dispose();
        }
        UserSettings back = new UserSettings();
        back.login(client(), "exit");
        assertEquals(new Dimension(900, 650), back.getWindowSize());
    }

    @Test
    public void nonZeroStatusThrowsWithItsMessage() throws Exception {
        // The same answer appears with its elements in both orders, and the parser must accept
        // either.
        String[] answers = {
            "<status><value>3</value><message>File not found</message></status>",
            "<status><message>File not found</message><value>3</value></status>",
        };
        for (int i = 0; i < answers.length; i++) {
            try {
                new ImageStatusParser(new StringReader(answers[i]));
                fail(answers[i]);
            } catch (ParseException e) {
                assertEquals("File not found", e.getMessage());
            }
        }
        // A value of 0 does not throw, and the version element is read as 1.
        assertEquals(1, new ImageStatusParser(new StringReader(
            "<status><value>0</value><message>ok</message><version>1</version></status>")).version);
    }
}
