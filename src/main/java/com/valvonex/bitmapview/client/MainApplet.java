/*
 * Starts the viewer either as a browser applet or, through main, as a desktop application that
 * hosts the same applet in a frame. main reads the class path, locale and command-line arguments
 * into the applet's fields, asks a local or remote server for settings flags, and then calls init
 * and start. As an applet, the browser calls init itself, and init reads page parameters instead.
 * init builds a connection and UserSettings from those fields and hands the documents to a
 * MainPanel. openFiles and the applet branch of openHelp rely on the mainPanel and settings that
 * init creates, so init must have run first.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.UiUtil;
import com.valvonex.libndy.UrlReader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

/**
 * Main class, applet and application.
 */
public class MainApplet extends JApplet {

	/**
	 * Build number.
	 */
	static String getBuild() {
        // Used in the frame title, the debug log and getAppletInfo.
        return "1020";
    }

	/**
	 * Returns true if currently running on a Macintosh operating system.
	 */
	static boolean isMacOs() {
		final String osName;
		// A missing os.name property counts as not Mac.
		if ((osName = System.getProperty("os.name")) == null) {
			return false;
		}
		// The name is lowercased first, so "Mac OS X" matches.
		return osName.toLowerCase().startsWith("mac");
	}

	//True if the viewer is started as an application, false if as an applet
	boolean application = false;
	//True if running as an application against an embedded server
	boolean standalone = false;
	//Engine flavors reported by the local server settings flags
	boolean indigo = false;
	/**
	 * Set in main from bit 0x20 of the local server flags, and consulted only when indigo is also
	 * true.
	 */
	boolean gilboa = false;
	/**
	 * Set in main from bit 0x10 of the local server flags; it picks the gravure splash when the
	 * engine is not indigo.
	 */
	boolean gravure = false;

	//True to use bitmapstyle image naming
	boolean bitmapStyle = false;

	//True when a read-only embedded viewer's use is tracked (CadDocument.isTrackedReadOnly)
	boolean tracked = false;

	int state;

	/**
	 * Returns the applet information.
	 */
	public String getAppletInfo() {
		// Also shown in the browser status line when a web-application session starts.
		return "Northwind WebCenter Viewer build " + MainApplet.getBuild()
			+ ". Copyright 2006-2010 Northwind.";
	}

	/**
	 * Creates the application icon.
	 */
	public final ImageIcon getApplicationIcon(boolean small) {
		// Four icons are possible: bitmapStyle picks the BS set and small picks the 16-pixel file.
		// For example, bitmapStyle false and small true loads ApplicationIcon16.png.
		return UiUtil.loadIcon(bitmapStyle 
			? (small ? "ApplicationIconBS16.png" : "ApplicationIconBS.png") 
			: (small ? "ApplicationIcon16.png" : "ApplicationIcon.png"), this);
	}

	/**
	 * Current LookAndFeel index. 0 is the viewer's own look and feel,
	 * other values the system one; -1 until set.
	 */
	int lookAndFeelIndex = -1;

	/**
	 * Index 0 installs ViewerLookAndFeel and any other index installs the system look and feel.
	 */
	final void setLookAndFeel(int index) {
		boolean bEnglish = true;
		// The viewer's own look and feel is told whether the language is outside Japanese,
		// Chinese, Russian and Thai. A null language makes equalsIgnoreCase return false, so null
		// counts as English.
		if ("ja".equalsIgnoreCase(language) || "zh_cn".equalsIgnoreCase(language) 
			|| "zh_tw".equalsIgnoreCase(language) || "ru".equalsIgnoreCase(language) 
			|| "th".equalsIgnoreCase(language)) {
			bEnglish = false;
		}

if (Log.debug) Log.logMessage("Going to set look and feel: " + index 
+ " old value was: " + this.lookAndFeelIndex);
		// Repeated calls with the same index do nothing.
		if (lookAndFeelIndex != index) {
			try {
				// Below Java 1.4 nothing is installed, yet the index is still recorded below.
				if (JavaVersion.isJava14OrLater) {
					if (Log.debug) Log.logMessage("Setting look and feel: " + index);
					if (0 == index) {
						UIManager.setLookAndFeel(new ViewerLookAndFeel(bEnglish));
					} else {
						UIManager.setLookAndFeel(
						UIManager.getSystemLookAndFeelClassName());
					}					
					if (Log.debug) Log.logMessage("Look and feel set sucessfully");
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				System.out.println("Exception: " + exc.getMessage());
			}
			// Recorded even when setting the look and feel threw, so a later call with the same
			// index will not retry.
			lookAndFeelIndex = index;
		}
	}

	/**
	 * Language code according to ISO 639-1 and ISO 3166-1.
	 */
	String language = null;

	private static boolean matchesLanguage(String lang, String targetlang) {
		// True for an exact match ignoring case, or for the target followed by an underscore. So
		// "de_CH" matches "de", but "dex" does not.
		return lang.compareToIgnoreCase(targetlang) == 0 ||
			lang.toLowerCase().startsWith(targetlang.toLowerCase() + "_");
	}

	/**
	 * Verify that the language string has a known value, else fall back to English.
	 */
	public final void validateLanguage(boolean acceptsJapanese,
		boolean acceptsSimplifiedChinese) {
		// Null and unlisted languages become "en"; Japanese and simplified Chinese pass only when
		// their flags are set. For example, "fr_FR" stays, while "zh_tw" or "pt" becomes "en".
		if (!((null != language) && (matchesLanguage(language, "de")
			|| matchesLanguage(language, "en")
			|| matchesLanguage(language, "es")
			|| matchesLanguage(language, "fr")
			|| matchesLanguage(language, "it")
			|| (acceptsJapanese && matchesLanguage(language, "ja"))
			|| (acceptsSimplifiedChinese && matchesLanguage(language, "zh_cn")) ))) {
			language = "en";
		}
	}

	/**
	 * Opens the given file URIs in the main panel's file list.
	 */
	final void openFiles(Vector uris, boolean hideIfSingle, boolean clearFirst) {
		// Null or empty input changes nothing, not even the list.
		if (uris != null && uris.size() != 0) {
			File[] files = new File[uris.size()];
			for (int i = 0; i < uris.size(); i++) {
				// Each element must be a URI; any other type throws ClassCastException.
				files[i] = new File((URI) uris.get(i));
			}
			// Clearing happens only after every URI has been converted, so a bad element leaves
			// the existing list untouched.
			if (clearFirst) {
				mainPanel.documentView.clearList();
			}
			mainPanel.documentView.openFiles(files);
			// The list stays visible unless hideIfSingle is set and exactly one file was given.
			mainPanel.documentView.setVisible(!hideIfSingle || uris.size() > 1);
		}
	}

	/**
	 * Returns the named applet parameter, URL-decoded as UTF-8.
	 */
	public String getParameter(String name) {
		String value;
		// Values are URL-decoded, so "a%20b" and "a+b" both arrive as "a b". Every parameter read
		// in init passes through here.
		if ((value = super.getParameter(name)) != null) {
			try {
				return URLDecoder.decode(value, "utf-8");
			} catch (UnsupportedEncodingException exc) {
				// If UTF-8 decoding is unavailable, the raw value is returned.
				return value;
			}
		}
		return value;
	}

	/**
	 * Splits a '|' separated list, or returns null if there is none.
	 */
	private static Vector parseFileList(String list) {
		Vector result = null;
		String[] parts;
		// Null, empty, or separator-only text such as "||" gives null, because split drops
		// trailing empty strings. "a|b" gives [a, b].
		if (list != null && list.length() > 0 && (parts = list.split("\\|")).length != 0) {
			result = new Vector(parts.length);
			for (int i = 0; i < parts.length; i++) {
				result.add(parts[i]);
			}
		}
		return result;
	}

	/**
	 * Joins the strings of the list with ", ".
	 */
	private static String joinList(Vector list) {
		// ["a", "b"] gives "a, b"; null or an empty list gives "".
		String result = "";
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				result += (String) list.get(i);
				if (i < list.size() - 1) {
					result += ", ";
				}
			}
		}
		return result;
	}

	/**
	 * Command-line arguments to load on initialization.
	 */
	Vector arguments = null;
	/**Path to install dir*/
	String installDir = null;
	/**Server protocol and host*/
	String protocol = null, host = null;
	/**Server port*/
	int port = 8080;
	/**Flags received from server*/
	int settingsFlags = 455;

	/**Panel with extended features*/
	MainPanel mainPanel;
	/**Our frame when running standalone*/
	Frame frame = null;
	/**User name*/
	String userName = null;


	/**
	 * Menus, skins etc.
	 */
	UserSettings settings;

	/**
	 * init installs this pane with a wait cursor and with mouse listeners that swallow input while
	 * it is shown.
	 */
	JPanel glassPane = new JPanel();
	
    /**
     * Cached by openHelp on the first Mac help request and reused by later requests.
     */
    private static Class nsWorkspaceClass = null;

	/**
	 * Initialization method that will be called after the applet is loaded
	 * into the browser.
	 */
    public void init() {
		// Every failure below is caught at the end. A ParseException's message is opened as a
		// redirect URL, and any other exception shows ErrorInitialize. An exception before the
		// panel is built leaves mainPanel null, which main treats as a reason to exit.
		try {
			//Init debuging
			String sDebug;
			if (Log.debug) {
				Log.logMessage("Applet init");
			}

			String filename = null;
			boolean loadPreferences = true;
			String diffFile = null;
			String cadFile = null;
			String pdlFile = null;
			//offset for center of view, null if not given
			Point2D.Double offset = null;
			Integer orientation = null;
			Vector userFilter = null;
			Vector userDefaults = null;
			Vector userPreferences = null;
			//crop subrect
			DoubleRect cropRect = null;
			DoubleRect previousCropRect = null;
			// Replaced only by a colormodel parameter from 0 to 2.
			int colorModel = 1;
			int annotationMode = 0;
			boolean showCharCount = false;
			boolean addGlobal = false;
			boolean sequence = false;
			boolean bPageList = false;
			String strPageList = null;
			String webAppViewer = "ViewServer";

			// Application mode takes its input from the arguments and fields set in main; applet
			// mode reads page parameters.
			if (application) {
				if (Log.debug) {
					Log.logMessage("Running as an application");
				}

				if ((null != arguments) && (arguments.size() > 0)) {
					// The first argument is the image. In standalone mode, later arguments are
					// either options or further files joined to it with '|'.
					filename = (String)arguments.get(0);
					if (standalone) {
						boolean ignoreDefaults = false;
						for (int i = 1; i < arguments.size(); i++) {
							String arg = (String)arguments.get(i);
							if (arg.length() > 0) {
								// The literal "null" argument only switches off preference
								// loading.
								if (arg.equals("null")) {
									ignoreDefaults = true;
								} else {
									if (('-' == arg.charAt(0)) && (arg.length() > 1)) {
										// -c gives top:left:height:width, and the third and fourth
										// values are sizes added to the origin. For
										// "-c10:20:30:40" the loop gives min.y 10, min.x 20, max.y
										// 40 and max.x 60.
										if (('c' == (arg.charAt(1))) && (arg.indexOf(':') > 0)) {
											ignoreDefaults = true;
											try {
												DoubleRect cr = new DoubleRect();
												int start = 2;
												String s = arg.substring(start, arg.length());
												// Each pass takes the text before the next colon;
												// the last part has no colon and is used whole.
												for (int j=0; j<4; j++) {
													String ps = s;
													int pos = ps.indexOf(':');
													if (pos >= 0) {
														ps = s.substring(0, pos);
														s = s.substring(pos + 1, s.length());
													}
													double value = Double.parseDouble(ps);
													switch (j) {
													case 0: // top
														cr.min.y = value;
														break;
													case 1: 
														cr.min.x = value;
														break;
													case 2: 
														cr.max.y = value + cr.min.y;
														break;
													case 3: 
														cr.max.x = value + cr.min.x;
														break;
													}
												}
												cropRect = cr;
											} catch (Throwable thr) {
												thr.printStackTrace();
												// A malformed value drops the whole rectangle, but
												// the argument is still consumed as an option.
												cropRect = null;
											}
											continue;
										}
										// -o and -r switches are told apart from file names by the
										// absence of a dot, so "-r.tif" falls through and is kept
										// as a file.
										if (('o' == (arg.charAt(1))) 
											&& (arg.indexOf('.') == -1)) {
											ignoreDefaults = true;
											continue;
										}
										if (('r' == (arg.charAt(1))) 
											&& (arg.indexOf('.') == -1)) {
											ignoreDefaults = true;
											// Only "-rtrue" sets orientation 0; any other -r
											// leaves it null, so setting 400 decides after login.
											if (arg.equals("-rtrue")) {
												orientation = new Integer(0);
											}
											continue;
										}
									}
									// For example, arguments "a.tif" and "b.tif" give filename
									// "a.tif|b.tif".
									filename += "|" + arg;
								}
							}
						}
						// Any option switch or "null" argument disables preference loading for the
						// DocumentItem built later.
						if (ignoreDefaults) {
							loadPreferences = false;
						}
					} else if (arguments.size() > 1) {
						// In client-server mode the second argument is the diff image, and any
						// further arguments are ignored.
						diffFile = (String)arguments.get(1);
					}
				}

				if (standalone) {
					if (Log.debug) {
						Log.logMessage("Standalone");					
					}
				} else {
					if (Log.debug) {
						Log.logMessage("Client-server");
					}

					// Without a host from main, the local machine's name is used, or its address
					// text if no name is returned.
					if (null == host) {
						InetAddress localMachine = InetAddress.getLocalHost();
						host = localMachine.getHostName();
						if (host == null) {
							host = localMachine.toString();
						}
					}
				}

				if (null == userName) {
					userName = "unknown";
				}
			} else {
				// Read before any other parameter so the parameter logging below can be switched
				// on; any non-zero number enables it.
				if (null != (sDebug = getParameter("debug"))) {
					try {
						Log.setDebug(0 != Integer.parseInt(sDebug));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				
				if (Log.debug) {
					Log.logMessage("Running as an applet");
					Log.logMessage("Document base is: " + getDocumentBase());
					Log.logMessage("Code base is: " + getCodeBase());
				}

				// The server address comes from the code base; getPort gives -1 when the URL names
				// no port.
				protocol = getCodeBase().getProtocol();
				host = getCodeBase().getHost();
				port = getCodeBase().getPort();

				//
				// Get parameters
				//

				String sMode = getParameter("annotationmode");
				if (null != sMode) {
					try {
						annotationMode = Integer.parseInt(sMode);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				String sShow = getParameter("annotationshowcharcount");
				if (null != sShow) {
					try {
						showCharCount = (0 != Integer.parseInt(sShow));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				String sAGlob = getParameter("annotationaddglobal");
				if (null != sAGlob) {
					try {
						addGlobal = (0 != Integer.parseInt(sAGlob));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				String sComp = getParameter("compare");
				if (null != sComp) {
					try {
						sequence = (0 != Integer.parseInt(sComp));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				String sCModel = getParameter("colormodel");
				if (null != sCModel) {
					try {
						int test = Integer.parseInt(sCModel);
						// Values outside 0..2 are ignored and the default of 1 stays.
						if ((test >= 0) && (test <= 2)) {
							colorModel = test;
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				userName = getParameter("username");

				String userlang = getParameter("userlang");
				if (null != userlang && (userlang.length() > 0)) {
					language = userlang;
					// Short codes are mapped to other codes, for example "jp" to "ja" and "br" to
					// "pt".
					if ("jp".equalsIgnoreCase(language)) {
						language = "ja";
					} else if ("cn".equalsIgnoreCase(language)) {
						language = "zh_cn";
					} else if ("tw".equalsIgnoreCase(language)) {
						language = "zh_tw";
					} else if ("cz".equalsIgnoreCase(language)) {
						language = "cs";
					} else if ("br".equalsIgnoreCase(language)) {
						language = "pt";
					}
				}

				String sFilter = getParameter("userfilter");
				// Each list parameter is '|' separated, and an absent parameter gives null.
				userFilter = parseFileList(sFilter);
				String sDefaults = getParameter("userdefaults");
				userDefaults = parseFileList(sDefaults);
				String sPreferences = getParameter("userpreferences");
				userPreferences = parseFileList(sPreferences);

				//try customized viewer servlet
				String wav = getParameter("webappviewer");
				if ((wav != null) && (wav.length() > 0)) {
					webAppViewer = wav;
				}

				// now check if pagelist
				strPageList = getParameter("pagelist");
				// A non-empty pagelist makes every single-file parameter below be skipped.
				if (null != strPageList && (strPageList.length() > 0)) {
					bPageList = true;
				}

				if (!bPageList) {
					//Get path
					String p = getParameter("file");
					if (null != p && (p.length() > 0)) {
						filename = p;
					}

					//Get Diff path
					p = getParameter("diff");
					if (null != p && (p.length() > 0)) {
						diffFile = p;
					}

					//Get Cad path
					p = getParameter("cad");
					if (null != p && (p.length() > 0)) {
						cadFile = p;
					}

					//Get style file
					p = getParameter("style");
					if (null != p && (p.length() > 0)) {
						pdlFile = p;
					}

					//Get page offset
					p = getParameter("offsetx");
					// offsetx alone gives (x, 0), offsety alone gives (0, y), and both together
					// fill one point.
					if (null != p) {
						try {
							double value = Double.parseDouble(p);
							offset = new Point2D.Double(value, 0.0);
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}

					//Get page offset
					p = getParameter("offsety");
					if (null != p) {
						try {
							double value = Double.parseDouble(p);
							if (offset == null) {
								offset = new Point2D.Double(0.0, value);
							} else {
								offset.y = value;
							}
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}

					p = getParameter("orientation");
					if (null != p) {
						try {
							int value = Integer.parseInt(p);
							// Only orientations 0 to 7 are accepted; other numbers leave it null.
							if (value >= 0 && value <= 7) {
								orientation = new Integer(value);
							}
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}

					//Get crop rect
					p = getParameter("margin_top");
					// margin_top triggers reading all four margins. If any other one is missing,
					// parseDouble(null) throws, the exception is printed and cropRect stays null.
					// Unlike -c, all four values are edges stored directly, not sizes.
					if (null != p) {
						try {
							DoubleRect r = new DoubleRect();
							r.min.y = Double.parseDouble(p);
							p = getParameter("margin_left");
							r.min.x = Double.parseDouble(p);
							p = getParameter("margin_right");
							r.max.x = Double.parseDouble(p);
							p = getParameter("margin_bot");
							r.max.y = Double.parseDouble(p);
							cropRect = r;
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}

					//Get crop rect previous
					p = getParameter("margin_top_prev");
					// The previous crop rectangle follows the same rule with the _prev parameters.
					if (null != p) {
						try {
							DoubleRect r = new DoubleRect();
							r.min.y = Double.parseDouble(p);
							p = getParameter("margin_left_prev");
							r.min.x = Double.parseDouble(p);
							p = getParameter("margin_right_prev");
							r.max.x = Double.parseDouble(p);
							p = getParameter("margin_bot_prev");
							r.max.y = Double.parseDouble(p);
							previousCropRect = r;
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				}

				if (Log.debug) {
					
					Log.logMessage("ColorModel is " + colorModel);
					if (bPageList)
					{
						Log.logMessage("Page List " + strPageList);
					} else  {
						Log.logMessage("Image file is " + filename);
						Log.logMessage("Diff file is " + diffFile);
						Log.logMessage("Cad file is " + cadFile);
						Log.logMessage("Style file is " + pdlFile);
					}
				}
				
				// Applet messages load with whatever the userlang parameter gave, which may be
				// null.
				Messages.load(language, "BitmapViewer", null, false);
			}

			if (Log.debug) {
				Log.logMessage("Build is: " + getBuild());

				if (!standalone) {
					Log.logMessage("Host is: " + host);
					Log.logMessage("Protocol is: " + protocol);
					Log.logMessage("Port is: " + port);
				}
				if (null != userName) {
					Log.logMessage("User Name: " + userName);
				}
				if (null != language) {
					Log.logMessage("User Language is " + language);
				}
				if (null != userFilter) {
					Log.logMessage("User Filter: " + joinList(userFilter));
				}
				if (null != userDefaults) {
					Log.logMessage("User Defaults: " + joinList(userDefaults));
				}
				if (null != userPreferences) {
					Log.logMessage("User Preferences: " + joinList(userPreferences));
				}
			}

			Thread.yield();

			// Both Java version checks only show a warning; initialization continues.
			if (!JavaVersion.isJava12OrLater) {
				UiUtil.showError(frame, Messages.format("JavaVersionError1", new Object[] {JavaVersion.javaVersion}), null);
			}

			if (JavaVersion.javaVersion.equals("1.4.1_03") || JavaVersion.javaVersion.equals("1.4.1_04")) {
				UiUtil.showError(frame, Messages.format("JavaVersionError2", new Object[] {JavaVersion.javaVersion}), null);
			}

			// Standalone applications use the local server in installDir. All other cases use
			// ImageServerClient with the servlet name and the protocol, host and port fields.
			ClientBase connection = null;
			if (application && standalone) {
				connection = new LocalServerConnection(installDir);
			} else {
				// Connection errors are suppressed only for applets that were given a webappwc
				// parameter.
				boolean noConnectErrorForWebCenter = !application && (getParameter("webappwc") != null);
				connection = new ImageServerClient(webAppViewer, protocol, host, port,
					noConnectErrorForWebCenter);
			}

			settings = new UserSettings();
			// With &=, server flags can only switch features off. A default of true stays true
			// only if its bit is set, and a default of false is never raised.
			settings.flag1 &= (settingsFlags & 0x0001) != 0;
			settings.flag2 &= (settingsFlags & 0x0002) != 0;
			settings.flag4 &= (settingsFlags & 0x0004) != 0;
			settings.flag8 &= (settingsFlags & 0x0008) != 0;
			settings.flag128 &= (settingsFlags & 0x0080) != 0;
			settings.autoSave &= (settingsFlags & 0x0100) != 0;
			// Defaults load before login. Preferences load after it, together with orientation and
			// filter, so preferences are applied last.
			settings.loadSettings(userDefaults);

			// A failed login is reported but not fatal, and initialization goes on.
			try {
				settings.login(connection, userName);
			} catch (Throwable t) {
				UiUtil.showError(frame, Messages.getString("ServerSettingsReadError"), t);
			}

			if (application) {
				if (standalone) {
					if (orientation == null) {
						// In standalone mode with no -rtrue, setting 400 picks orientation 3
						// instead of 0.
						orientation = new Integer(settings.getFlag(400, false) ? 3 : 0);
					}
				}
			}

			if (orientation != null) {
				settings.levelCode = orientation;
			}
			if (userFilter != null) {
				settings.extraSettings = userFilter;
			}
			settings.loadSettings(userPreferences);
			settings.setMode(annotationMode);
			if (showCharCount) {
				//annotation character count
				settings.setBoolSetting(50, true);
			}
			settings.addGlobal = addGlobal;
			// Always read-only here, whatever the loaded settings say.
			settings.readOnly = true;
			// Mirrors setting 50, which showCharCount may have just turned on.
			AnnotationDialog.defaults.showCharCount = settings.getBoolSetting(50, false);
			//skin
			setLookAndFeel(settings.getIntSetting(119, 0));
			// Setting 13 must be applied here, before the DocumentItem below reads defaultEnabled.
			DocumentItem.setDefaultEnabled(settings.getBoolSetting(13, true));

			DocumentSession ds = null;
			boolean initByWebApp = false;
			Vector vApprovableDocumentPages = null;
			// Only an applet with a sessionid parameter is driven by the web application; every
			// other case builds a single DocumentItem below.
			if (!application) {
				Annotation.LINKIFY_URLS = true;
				String sessionId = getParameter("sessionid");
				if (null != sessionId) {
					showStatus("Starting " + getAppletInfo());
					Annotation.DEBUG_OUTPUT = true;
					initByWebApp = true;
					ApprovableDocumentPage ad1 = null;

					//parse page list if there is one
					if (bPageList) {
						// If the page list parses to no pages, ad1 stays null and the single page
						// from the file parameters is used instead.
						vApprovableDocumentPages = 
							ApprovableDocumentPage.parsePages(new HtmlTokenizer(
							new StringReader(strPageList)));
							if (vApprovableDocumentPages.size() > 0) {
								ad1 = (ApprovableDocumentPage) vApprovableDocumentPages.get(0);
							}
					}

					if (ad1 == null) {
						vApprovableDocumentPages = new Vector(1);
						ad1 = new ApprovableDocumentPage(filename,
							diffFile, cadFile, pdlFile, offset, orientation,
							cropRect, previousCropRect,
							getParameter("projectid"), getParameter("docid"),
							getParameter("docversionid"), 
							getParameter("projectname"), getParameter("docname"),
							getParameter("docversion"));
						vApprovableDocumentPages.add(ad1);
					}

					String wc6 = "WebCenter6_Inst";
					String s = getParameter("webappwc");
					if (null != s && (s.length() > 0)) {
						wc6 = s;
					}
					// The cast holds because only standalone applications get a
					// LocalServerConnection, and this branch runs for applets only.
					ds = new DocumentSession((ImageServerClient) connection, wc6,
						sessionId, protocol, host, port, this);

	                String pr = getParameter("print");
	                if (null != pr) {
	                    try {
							// Any non-zero print parameter enables printing in the header panel; a
							// non-number leaves it unchanged.
							HeaderPanel.printEnabled = (0 != Integer.parseInt(pr));
	                    } catch (Exception exc) {
	                        exc.printStackTrace();
	                    }
	                }
				}
            }

            if (!initByWebApp) {
				vApprovableDocumentPages = new Vector(1); //add one image, for single image view
				// The item's preferences load only if no option switch or "null" disabled them and
				// setting 13 allows it. The crop flag follows whether a crop rectangle was given.
				DocumentItem item = new DocumentItem(filename,
					diffFile, cadFile, pdlFile, offset, orientation,
					cropRect, previousCropRect,
					loadPreferences && DocumentItem.defaultEnabled,
					loadPreferences && DocumentItem.defaultEnabled,
					false, cropRect != null, null, null);
				vApprovableDocumentPages.add(item);
            }

			if (Log.debug) {
				Log.logMessage("Creating panelMain");
			}

			mainPanel = new MainPanel(connection,
				vApprovableDocumentPages, ds, colorModel, sequence, settings, this);
			// A detached session sends the browser to its return URL and skips building the UI;
			// mainPanel is set but never added.
			if (ds != null) {
				if (ds.isDetached()) {
					mainPanel.redirectTo(ds.getReturnUrl());
					return;
				}
			}
			getContentPane().add(mainPanel);

			setGlassPane(glassPane);
			glassPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			glassPane.setOpaque(false);
			// The empty listener is registered for clicks and motion, so mouse input does not
			// reach the components below while the glass pane is shown.
			MouseInputAdapter mi = new MouseInputAdapter() {
			};

			glassPane.addMouseListener(mi);
			glassPane.addMouseMotionListener(mi);

			if (standalone) {
				mainPanel.documentView.scrollRight();
			}
		} catch (ParseException ex) {
			// The exception message itself is used as the redirect URL.
			System.out.println("Redirect on error: " + ex.getMessage());
			try {
				getAppletContext().showDocument(new URL(ex.getMessage()));
			} catch (Exception exc) {
				exc.printStackTrace();
				System.out.println("Exception: " + exc.getMessage());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			System.out.println("Exception: " + exc.getMessage());
			UiUtil.showError(frame, Messages.getString("ErrorInitialize"), exc);
		}
	}

	/**
	 * Opens a dialog asking for the name of the target image server.
	 * 
	 * @param force	true if the user must enter a name, false if this is
	 * 				optional
	 * @return The given name, or null if the user cancelled out.
	 */
	static String promptHost(Frame f, boolean force) throws Exception {
		ServerNameDialog dlg;
		dlg = new ServerNameDialog(f, true, "");

		// The dialog is shown only when forced or when it offers no name. The name is returned
		// only if accepted and non-empty, so a cancel or a blank entry gives null.
		if (force || (dlg.getServerName().length() == 0)) {
			dlg.setVisible(true);
		}

		return dlg.accepted && (dlg.getServerName().length() > 0)
			? dlg.getServerName() : null;
	}

	/**
	 * Opens the named URL in the default Web browser.
	 * Currently not supported for applications.
	 */
	public final void openUrl(String url) {
		if (Log.debug) {
			Log.logMessage("Attempting to open URL " + url);
		}

		try {
			// In application mode nothing is opened, yet "Succeeded" is still logged.
			if (!application) {
				URL jumpLoc = new URL(url);
				if (Log.debug) {
					final String sOsName = System.getProperty("os.name");
					final String sAgent = System.getProperty("http.agent");
					Log.logMessage("Platform, browser: " + sOsName + ", " + sAgent);
				}
				getAppletContext().showDocument(jumpLoc);
			}

			if (Log.debug) {
				Log.logMessage("Succeeded");
			}
		} catch (Exception exc) {
			System.out.println("Failed");
			exc.printStackTrace();
		}
	}

	/**
	 * Opens the help page.
	 */
	public final void openHelp(Component comp) {
		if (Log.debug) {
			Log.logMessage("Attempting to open Help URL");
		}

		try {
			// Applications open a local file, while applets ask the browser to open the help page
			// under the code base.
			if (application) {
				//local help
				if (installDir != null) {
					File helpFile;
					// Standalone uses the help file inside installDir, with indigo picking
					// HelpIndigo over HelpHtml.
					if (standalone) {
						helpFile = new File(installDir + File.separatorChar
							+ "help" + File.separatorChar
							+ Messages.getString(
							standalone ? (indigo  ? "HelpIndigo" : "HelpHtml")
								: "HelpBs"));
					} else {
						// Client-server writes a temporary page whose script redirects to the
						// server's help URL, then opens that page like a local file.
						ImageServerClient connection = new ImageServerClient(
							"ViewServer", protocol, host, port, false);
						String ourServerUrl = connection.getServerBaseUrl();
						String helpUrl = ourServerUrl + Messages.getString("HelpBs");
						helpFile = File.createTempFile("help", ".html");
						FileWriter w = new FileWriter(helpFile);
						w.write("<script language=\"JavaScript\"> window.location = '"
							+ helpUrl + "' </script>");
						w.close();
					}
					// A missing file is reported with its path and ends the call.
					if (!helpFile.exists()) {
						UiUtil.showError(comp, Messages.format("HelpNotFound", new Object[] {helpFile.getPath()}), null);
						return;
					}
					if (Log.debug) Log.logMessage("Help Found: " + helpFile.getPath());
					String osName = System.getProperty("os.name");
					if (Log.debug) Log.logMessage("OS: " + osName);
					// Standalone mode, or any Windows system, opens the file with the shell's
					// default handler.
					if (standalone || (osName != null
							&& osName.toLowerCase().startsWith("windows"))) {
						Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \""
							+ helpFile.getAbsolutePath() + "\"");
					} else {
						// Among the remaining systems only a Mac gets an attempt; on the others
						// nothing is opened.
						if (isMacOs()) {
							try {
								try {
									if (Log.debug) {
										Log.logMessage("Attempting NSWorkspace call to open "
											+ helpFile.getAbsolutePath());
									}
									// The class is loaded once: from a loader over
									// /System/Library/Java when its class file exists there,
									// otherwise from the normal class path.
									if (null == nsWorkspaceClass) {
										if ((new File("/System/Library/Java"
											+ "/com/apple/cocoa/application"
											+ "/NSWorkspace.class")).exists()) {
											nsWorkspaceClass = Class.forName(
												"com.apple.cocoa.application.NSWorkspace",
												true,
												new URLClassLoader(
												new URL[] {(new File(
													"/System/Library/Java")).toURL()}));
										} else {
											nsWorkspaceClass = Class.forName(
												"com.apple.cocoa.application.NSWorkspace");
										}
									}

									Object sharedWorkspace = nsWorkspaceClass
										.getMethod("sharedWorkspace")
										.invoke(null/*static method*/);
									// sharedWorkspace().openURL is called through reflection with
									// a file URL. A false result skips the file manager and falls
									// through to the browser chooser below.
									boolean openedOkay
										= ((Boolean)nsWorkspaceClass
											.getMethod("openURL", new Class[]
												{Class.forName("java.net.URL")}).invoke(
												sharedWorkspace,
												new Object[]
												{new URL("file://" + helpFile.getAbsolutePath())
										}
									)).booleanValue();

									if (Log.debug) {
										Log.logMessage("NSWorkspace call "
											+ (openedOkay ? "completed with success" : "failed")
										);
									}
									if (openedOkay) {
										return;
									}
								} catch (Exception exc) {
									exc.printStackTrace();
									System.out.println("Exception: " + exc.getMessage());

									if (Log.debug) {
										Log.logMessage("Using NSWorkspace to load URL failed");
									}

									//Fall back to the Apple file manager classes
									if (Log.debug) {
										Log.logMessage("Attempting MRJFileUtils call to open "
											+ helpFile.getAbsolutePath());
									}
									// If NSWorkspace threw, com.apple.eio.FileManager is tried,
									// then com.apple.mrj.MRJFileUtils. A successful openURL ends
									// the call; a failure is caught below and leads to the
									// chooser.
									Class mrjFileUtilsClass;
									try {
										mrjFileUtilsClass = Class.forName("com.apple.eio.FileManager");
									} catch (ClassNotFoundException cnfe) {
										if (Log.debug) {
											Log.logMessage("com.apple.eio.FileManager not found");
										}
										mrjFileUtilsClass = Class.forName("com.apple.mrj.MRJFileUtils");
									}
									final Method mMrjFileUtils = mrjFileUtilsClass.getDeclaredMethod(
										"openURL",
										String.class
									);
									mMrjFileUtils.invoke(null, helpFile.getAbsolutePath());
									if (Log.debug) {
										Log.logMessage("MRJFileUtils call completed successfully");
									}
									return;
								}
							} catch (Exception exc) {
								exc.printStackTrace();
								System.out.println("Exception: " + exc.getMessage());
							}

							//Attempt a fallback
							LookAndFeel origLaF = UIManager.getLookAndFeel();
							try {
								// The system look and feel is used only for the chooser and is
								// restored right after it closes.
								UIManager.setLookAndFeel(UIManager
									.getSystemLookAndFeelClassName());
							} catch (Exception exc) {
								exc.printStackTrace();
								System.out.println("Exception: " + exc.getMessage());
							}

							JFileChooser chooser = new JFileChooser();
							chooser.setDialogTitle(Messages.getString("HelpChooseBrowser"));
							int result = chooser.showOpenDialog(null/*no parent*/);
							try {
								UIManager.setLookAndFeel(origLaF);
							} catch (Exception exc) {
								exc.printStackTrace();
								System.out.println("Exception: " + exc.getMessage());
							}

							File selectedFile;
							// Cancelling, or choosing no file, runs nothing.
							if ((JFileChooser.APPROVE_OPTION == result)
								&& (null != (selectedFile = chooser.getSelectedFile()))) {
								String sCmd = selectedFile.getPath();
								try {
									Runtime.getRuntime().exec(new String[]
										{sCmd, helpFile.getAbsolutePath()});
								} catch (IOException exc) {
									exc.printStackTrace();
									System.out.println("Exception: " + exc.getMessage());
								}
							}
						}
					}
				}
			} else {
				String codeBase = getCodeBase().toString();
				if (Log.debug) {
					Log.logMessage("Codebase: " + codeBase);
				}
				// The help page path is appended directly to the code base string.
				String helpUrl = codeBase + Messages.getString("HelpJsp");

				if (Log.debug) {
					Log.logMessage("Help URL: " + helpUrl);
				}

				URL jumpLoc = new URL(helpUrl);
				if (Log.debug) {
					final String sOsName = System.getProperty("os.name");
					final String sAgent = System.getProperty("http.agent");
					Log.logMessage("Platform, browser: " + sOsName + ", " + sAgent);
				}
				//setting 14: warn about popup blockers
				if ((System.getProperty("os.name").indexOf("Windows") >= 0)
					&& settings.getBoolSetting(14, true)) {
					// Answer 1 turns setting 14 off, so the popup warning is not shown again.
					if (UiUtil.showConfirm(comp,
						Messages.format("HelpBlockerWarning", new Object[] {host}),
						Messages.getString(standalone ? "HelpTitleBitmapViewer" : "HelpTitle"),
						0) == 1) {
						settings.setBoolSetting(14, false);
					}
				}
				// The target name makes the browser open help in a named window.
				getAppletContext().showDocument(jumpLoc, Messages.getString("HelpTitle"));
			}

			if (Log.debug) {
				Log.logMessage("Succeeded");
			}
		} catch (Exception exc) {
			System.out.println("Failed");
			exc.printStackTrace();
		}
	}

	/**
	 * Starts this applet.
	 * Init is executed before this.
	 */
    public void start() {
		if (Log.debug) {
			Log.logMessage("Applet start");
		}
	}

	/**
	 * Stops this applet.
	 */
	public void stop() {
		if (Log.debug) {
			Log.logMessage("Applet stop");
		}
	}

	/**
	 * Destroys this applet.
	 */
	public void destroy() {
		if (Log.debug) {
			Log.logMessage("Applet destroy");
		}

		// Stops the panel once; a second call finds null and does nothing.
		if (mainPanel != null) {
			mainPanel.stopPanel();
			mainPanel = null;
		}
	}

	/**
	 * Main method used to run this applet as an application with no need
	 * of browser.
	 *
	 * @param args   array of command-line arguments
	 */
	public static void main(String[] args) {
		SplashThread splash = null;
		try {
			MainApplet app = new MainApplet();
			// Debug logging is always on when running as an application.
			Log.setDebug(true);
			if (Log.debug) {
				Log.logMessage("Starting viewer application from main()");
			}
			if (Log.debug) {
				Log.logMessage("user.dir: " + System.getProperty("user.dir"));
			}
			if (Log.debug) {
				Log.logMessage("user.name: " + System.getProperty("user.name"));
			}
			if (Log.debug) {
				Log.logMessage("java.library.path: " + System.getProperty("java.library.path"));
			}
			final String classpath = System.getProperty("java.class.path");
			if (Log.debug) {
				Log.logMessage("java.class.path: " + classpath);
			}

			app.userName = HostStore.getUserName();

			// Takes the text before the last path separator, and trims that to its directory when
			// it ends in .jar. For example, "C:\v\viewer.jar" gives "C:\v". The second lastIndexOf
			// searches installDir itself, so the separator always falls inside installDir.
			int i = classpath.lastIndexOf(File.pathSeparatorChar);
			app.installDir = (i > 0) ? classpath.substring(0, i) : classpath;
			if (app.installDir.toLowerCase().endsWith(".jar")) {
				i = app.installDir.lastIndexOf(File.separatorChar);
				if ((i > 0) && (i < app.installDir.length())) {
					app.installDir = app.installDir.substring(0, i);
				}
			}

			//Override language with the system locale
			app.language = Locale.getDefault().toString();
			if (Log.debug) {
				Log.logMessage("Default language: " + app.language + " ("
					+ Locale.getDefault().getLanguage() + ")"
				);
			}
			// Records whether /lang= overrode the locale, so that standalone mode keeps it.
			boolean langSet = false;

			if ((null != args) && (args.length > 0)) {
				app.arguments = new Vector(args.length);
				boolean decodePath = false;
				for (i = 0 ; i < args.length; i++) {
					// An argument starting with "?" marks standalone mode and turns on HTML
					// unescaping for every later path argument; it is not stored itself.
					if (args[i].startsWith("?")) {
						decodePath = true;
						app.standalone = true;
					} else if (args[i].startsWith("/lang=")) {
						String lang = args[i].substring("/lang=".length());
						if (Log.debug) Log.logMessage("Language default: " + app.language);
						// Language values shorter than two characters are ignored.
						if ((lang.length() >= 2)) {
							app.language = lang;
							langSet = true;
							if (Log.debug) {
								Log.logMessage("Language parameter: " + app.language);
							}
						}
					} else {
						String path = args[i];
						if (decodePath) {
							path = HtmlTokenizer.unescape(path);
						}
						app.arguments.add(path);
						if (Log.debug) {
							Log.logMessage("args[" + i + "] = " + args[i] + " -> " + path);
						}
					}
				}
			}

			// Must be set before init, so that init reads arguments instead of applet parameters.
			app.application = true;
			if (app.standalone) {
				//See if the engine is indigo
				ImageStatusParser isp = (new LocalServerConnection(app.installDir))
					.request(18, null);
				app.settingsFlags = isp.flags;
				// indigo needs the low five bits to be exactly 0x08. So flags 0x28 mean indigo
				// with gilboa, while 0x18 means not indigo but gravure.
				app.indigo = (((app.settingsFlags) & 0x1f) == 0x08);
				app.gilboa = (((app.settingsFlags) & 0x20) == 0x20);
				app.gravure = (((app.settingsFlags) & 0x10) == 0x10);

				if (!langSet) {
					//Default language
					app.language = Locale.getDefault().getLanguage();
					String country = Locale.getDefault().getCountry();
					if ((null != country) && (country.length() > 0)) {
						app.language += "_" + country;
					}

					if (Log.debug) {
						Log.logMessage("Default Language: " + app.language);
					}
				}
			}

			//Fall back to a supported language
			app.validateLanguage(true, true);
			if (Log.debug) {
				Log.logMessage("Verified Language: " + app.language);
			}
			// Messages load from the working directory after validation, so the language is one
			// that validateLanguage accepts.
			Messages.load(app.language, "BitmapViewer", new URL("file://"
				+ System.getProperty("user.dir") + File.separatorChar), app.standalone);

			JFrame f = new JFrame();
			app.frame = f;
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// Standalone indigo gets the Gilboa or Indigo title, other standalone the bitmap
			// title, and client-server MainTitle. Build and Java version are passed as format
			// arguments.
			f.setTitle(Messages.format(app.standalone ? app.indigo
					? (app.gilboa ? "MainTitleGilboaViewer" : "MainTitleIndigoViewer")
					: "MainTitleBitmapViewer" 
				: "MainTitle", new Object[] {MainApplet.getBuild(), 
					JavaVersion.javaVersion}));
			f.getContentPane().add(app, BorderLayout.CENTER);
			f.setIconImage(app.getApplicationIcon(false).getImage());
			// Index 0 installs ViewerLookAndFeel before init; init then calls setLookAndFeel again
			// with setting 119.
			app.setLookAndFeel(0);
			// Client-server must reach a server before init. Without command-line files the host
			// dialog is forced, and a failure to connect ends the process with status 1.
			if (!app.standalone) {
				UrlReader.setRetryCount(1);
				app.protocol = "http";
				boolean updateUrl = (null == app.arguments);
				if (!connect2(app, updateUrl, true, false)) {
					System.exit(1);
				}
			}

			splash = new SplashThread(app, f, app.standalone
				? (app.indigo
					? (app.gilboa ? "splashhpssin100.gif" : "splashhp.png")
					: (app.gravure ? "splashgr.png" : "splashbm.png"))
				: "splashbs.png");
			splash.startSplash();
			app.init();
			// A null panel means init failed before building it.
			if (app.mainPanel == null) {
				System.exit(-1);
			}
			app.start();
			UserSettings settings = app.settings;
			if (Log.debug) {
				Log.logMessage("Frame user settings size: " + settings.getWindowSize()
					+ "; maximized: " + settings.isMaximized());
			}
			f.setSize(settings.getWindowSize());
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension size = tk.getScreenSize();
			if (Log.debug) {
				Log.logMessage("Screen size: " + size);
			}

			// Centers the frame: a 1920x1080 screen and a 1000x800 window give (460, 140).
			f.setLocation((size.width - f.getSize().width) / 2,
				(size.height - f.getSize().height) / 2);
			if (Log.debug) {
				Log.logMessage("Frame size: " + f.getSize()
					+ "; position: " + f.getLocation());
			}

			if (settings.isMaximized()) {
				 f.setExtendedState(f.getExtendedState() | Frame.MAXIMIZED_BOTH);
			} else {
				// Masking with 0xf9 clears the MAXIMIZED_HORIZ (2) and MAXIMIZED_VERT (4) bits.
				f.setExtendedState(f.getExtendedState() & 0xf9);
			}

			f.setVisible(true);
			final MainApplet applet = app;
			// Closing the window stops the main panel through destroy, and EXIT_ON_CLOSE then ends
			// the process.
			f.addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent verify) {
					applet.destroy();
				}
			});
		} catch (Exception exc) {
			exc.printStackTrace();
			System.out.println("Exception: " + exc.getMessage());
		} finally {
			if (splash != null) {
				splash.stopSplash();
			}
		}
    }

	/**
	 * Attempts to connect to the given host.
	 *
	 * @param app			the viewer whose host, protocol and port are used
	 * @param askHost		true to always show the server name dialog, false
	 * 						to show it only when no name is known
	 * @param retry			true to prompt again for a name until we successfully
	 * 						connect, or false to return failure
	 * @param silent		true if errors are not to be reported
	 */
	public static boolean connect2(MainApplet app,
		boolean askHost, boolean retry, boolean silent) {
		if (Log.debug) {
			Log.logMessage("connect(" + app.host + ", " + askHost + ", " + retry + ")");
		}

		try {
			// An empty host always goes to the dialog first; askHost decides whether the dialog is
			// forced.
			if ((null == app.host) || (app.host.length() == 0)) {
				app.host = MainApplet.promptHost(app.frame, askHost);
				if (null == app.host) {
					return false;
				}
			}

			do {
				try {
					ImageStatusParser status;
					ImageServerClient connection = new ImageServerClient(
						"ViewServer", app.protocol, app.host, app.port, false);
					// The local host name, the optional user name, the language and the Java
					// version are sent as query parameters.
					final String sLocalName = InetAddress.getLocalHost().getHostName();

					String params = "host=" + DocumentItem.urlEncode(sLocalName);
					if ((null != app.userName) && (app.userName.length() > 0)) {
						params += "&name=" + DocumentItem.urlEncode(app.userName);
					}
					params += "&lang=" + app.language;
					params += "&java=" + System.getProperty("java.version");

					//request 18: server settings; protocol version 1
					status = connection.request(18, params);
					// Only protocol version 1 is accepted. Any other version throws, and the
					// generic catch below treats that as a failed attempt.
					if (status.version != 1) {
						throw new ParseException(Messages.getString("ServerVersionError") + ": "
							+ status.version + " (" + 1 + ")");
					}
					// The server's flags replace the default settingsFlags, which init later
					// applies to UserSettings.
					app.settingsFlags = status.flags;
			        return true; //success!
				} catch (UnknownHostException ex) {
					// With retry false, an unknown host returns at once, after a message unless
					// silent. With retry true it continues into the retry handling below.
					if (!retry) {
						if (!silent) {
							UiUtil.showMessage(app.frame,
								Messages.format("ConnectionError", new Object[] {app.host}),
								Messages.getString("ErrorTitle"),
								2);
						}

						return false;
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					System.out.println("Exception: " + exc.getMessage());
				}

				// After the first failure with retry set, the next prompt is forced and no message
				// is shown. Later failures show ConnectionError unless silent, so main's call
				// keeps prompting until it connects or the user cancels.
				if (!askHost && retry) {
					askHost = true;
				} else {
					if (!silent) {
						UiUtil.showMessage(app.frame,
							Messages.format("ConnectionError", new Object[] {app.host}),
							Messages.getString("ErrorTitle"),
							2);
					}
					if (!retry) {
						return false;
					}
				}

				// A cancelled dialog returns null, which ends the loop with false.
				app.host = MainApplet.promptHost(app.frame, askHost);
			} while (null != app.host);
			return false;
		} catch (Exception exc) {
			exc.printStackTrace();
			System.out.println("Exception: " + exc.getMessage());
		}

		return false;
	}

}
