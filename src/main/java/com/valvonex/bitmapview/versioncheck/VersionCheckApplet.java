package com.valvonex.bitmapview.versioncheck;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import com.valvonex.libndy.JavaVersion;

/**
 *
 * Applet that determines whether the java version is compatible
 * with the main app. If it is, the browser is redirected to the target
 * given in the "querystring" parameter; otherwise the version information is shown.
 *
 */

public final class VersionCheckApplet extends Applet {
	boolean initialized = false;
	TextField versionField = new TextField(); 
	TextField vendorField = new TextField(); 
	Label titleLabel = new Label();

	/**
	 * Returns null when the parameter is absent, and the undecoded value if UTF-8 decoding is
	 * unsupported.
	 */
	private String getDecodedParameter(String name) {
		String result = super.getParameter(name);
		if (result != null) {
			try {
				result = URLDecoder.decode(result, "utf-8");
			} catch (UnsupportedEncodingException uee) {
				// fall back to the raw value
			}
		}
		return result;
	}

	public final void init() {
		try {
			//Validate the platform and redirect if ok, otherwise tell the user about whats going on                                    
			System.err.println("Java version check:" + JavaVersion.javaVersion);
			// Older versions, a missing "querystring" parameter or a malformed URL all fall
			// through to the version display.
			if (JavaVersion.isJava141OrLater) {
				System.err.println("Java version check: Accepted - will redirect");
				
				String actualTarget = null;
				String queryString = getDecodedParameter("querystring");
				if (queryString != null) {
					// The marker is appended with "&", so the decoded parameter is expected to
					// carry a query string already.
					actualTarget = queryString + "&versionchecked=1";

					try {
						URL url = new URL(actualTarget);
						this.getAppletContext().showDocument(url);
						// Returning here skips showVersionInfo, so a successful redirect adds no
						// fields to the applet.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			//No redirect happened - show the version information
			showVersionInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure, including a security exception, becomes display text of the form "Error:..."
	 * instead of propagating.
	 */
	private static String getSystemProperty(String name) {
		String result = null;
		try {
			result = java.lang.System.getProperty(name);
		} catch (Throwable t) {
			result = "Error:"+t;
		}
		return result;
	}

	private void showVersionInfo() throws java.lang.Exception {
		add(titleLabel, -1);
		add(versionField, -1);
		add(vendorField, -1);
		try
		{
			titleLabel.setText("Java version information: ");
			versionField.setText(getSystemProperty("java.version"));
			vendorField.setText(getSystemProperty("java.vendor"));
		} catch (Throwable t) {
			vendorField.setText("Error: "+t);
		}
	}

	public final void start() {
	}

	public final void stop() {
	}

	public final void destroy() {
	}

	public final String getAppletInfo() {
		return "Applet Information";
	}

	public final String[][] getParameterInfo() {
		return null;
	}

	/*
		STANDALONE APPLICATION SUPPORT:
	 */

	/** Shows the applet in a standalone frame. */
	private static void runInFrame() {
		VersionCheckApplet applet = new VersionCheckApplet();
		Frame frame = new Frame () {
			protected final void processWindowEvent(WindowEvent e) {
				super.processWindowEvent(e);
				if (e.getID() == WindowEvent.WINDOW_CLOSING) {
					System.exit(0);
				}
			}

			// Window events are enabled from setTitle, which runs at frame setup; without this,
			// processWindowEvent would never see WINDOW_CLOSING.
			public final synchronized void setTitle(String title) {
				super.setTitle(title);
				enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			}
		};

		frame.setTitle("Applet Frame");
		frame.add(applet, BorderLayout.CENTER);
		// No browser drives the applet lifecycle here, so init and start are called by hand.
		applet.init();
		applet.start();
		frame.setSize(400,320);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame; a 1024x768 screen puts it at (312, 224).
		frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
		frame.setVisible(true);
	}
}
