/*
 * Holds the viewing state of one opened document and its page list, and drives page loading,
 * annotation handling, color components and measurement requests against the server connection. A
 * page change runs switchPage, then showPage, which either starts an ImageParameterThread or asks
 * the server synchronously and then calls applyPageResponse. applyPageResponse installs page
 * boxes, vector data, the page transform, annotations and the component flag masks into the shared
 * currentResponse, which most getters read afterwards. View changes such as rotation, seams,
 * colors, display mode and zoom update fields, usually persist them in params, and then notify
 * every registered ViewListener through a matching fire method. visibleAnnotations points at one
 * of three annotation lists chosen by display mode, and selection, lookup and listing all work on
 * that list.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.VectorResult;
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Element;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Node;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public final class CadDocument implements ThrowingAction {
	/**
	 * Shared by every instance: notifyNewImage passes both flags to checkColorProfiles and then
	 * rewrites them from its result, so 1 sets only the first, 2 sets only the second, and any
	 * other result clears both.
	 */
	private static boolean notifyPrimaryFlag = false, notifySecondaryFlag = false;
	private static boolean staticFlag;
	/**
	 * Fallback for margin color setting 94; editBackgroundColor type 3 also restores this color,
	 * so the two margin defaults must stay in step with the constructor.
	 */
	private final Color defaultBlue = new Color(0.0f, 0.5f, 1.0f);
	private final Color defaultOrange = new Color(1.0f, 0.5f, 0.0f);

	private String filename;
	/**
	 * Every fire method walks this list in registration order; a listener that throws stops the
	 * walk and the exception reaches the caller of the setter.
	 */
	private Vector viewListeners = new Vector(1, 1);// ViewListener

	/**
	 * Keyed by a parent folder path; openFile checks it before looking for a locate file, and a
	 * hit replaces the folder part of the reported path.
	 */
	private HashMap localPathMap = new HashMap();
	/**
	 * Stays null until applyPathMappings first runs; after that it is cached, even when empty, so
	 * settings changed later are not reread.
	 */
	private HashMap pathMappings = null;

	/**
	 * Nesting depth of wait requests; read and written only while holding the glass pane monitor,
	 * because worker threads also decrement it.
	 */
	private int waitCursorCount = 0;

	private MainPanel viewerFrame;
	private boolean embeddedMode;
	private boolean secondaryMode;
	public UserSettings params;
	public ImageCache imageCache;
	IconCache loader = null;
	/**
	 * Latest parsed server answer for the current page; getImageInfo, getColorComponents,
	 * getPageLayout, getAlignPoint and the XML accessors all read it, so they expect a page to
	 * have been shown.
	 */
	private ImageStatusParser currentResponse;

	ClientBase server;

	/**
	 * Entries are DocumentItem objects; an entry with an empty title is treated as temporary and
	 * is dropped when another page becomes current.
	 */
	Vector pages; // DocumentItem
	/**
	 * The current page being viewed.
	 */
	DocumentItem currentPage = null;
	/**
	 * Set by showPage from the new current page; null when that page has no page list.
	 */
	TileLevels currentPageList = null;// pagelist for the current page (can be null)
	/** The version record chosen for display, or null. */
	VersionRecord selectedRevision = null;

	/**
	 * Added to image and measurement URLs as colormodel only when it differs from 1.
	 */
	int colorModel;
	/**
	 * Starts from setting 28, falling back to override 403; it is passed to sameShortName when
	 * pairing channels and added to URLs as colormatching only when non-zero.
	 */
	int colorMatching;
	public DocumentSession session;

	private Color overprintColor;

	// transform state
	int rotationSteps = 0;
	/**
	 * Together with rotationSteps (quarter turns kept in 0 to 3) and flippedVertical, this is the
	 * view transform that fireRotationChanged reports to listeners.
	 */
	boolean mirrored = false;
	boolean flippedVertical = false;

	// margins
	boolean overprintEnabled = false;
	/**
	 * Overprint on/off and mode are stored as settings 12 and 47; setMarginColors and
	 * setOverprintLevel keep field and setting in step.
	 */
	int overprintMode = 0;
	boolean annotationsHidden = false;

	private Color pageBackground = Color.white;
	boolean highlightEnabled = false;
	private Color highlightFill, highlightStroke;

	private Color seamColor;
	private DoubleRect seamRect = null;
	private Color marginColor1, marginColor2;
	private Color rulerColor;
	boolean seamless = false;
	boolean seamOverlap = false;
	boolean seamLinear = true;

	// annotations
	boolean collectionChanged = false;
	/**
	 * annotations holds the main file's annotations, altAnnotations those loaded from the diff
	 * file spec, modeAnnotations the list used by the other display modes; visibleAnnotations
	 * aliases one of them.
	 */
	private Vector annotations = new Vector(1, 1);
	private Vector altAnnotations = new Vector(1, 1);
	private Vector modeAnnotations = new Vector(1, 1);
	private Vector visibleAnnotations;
	private String annotationFilter;

	/**
	 * Output of groupSeparations for the current page; null until a page with image data has been
	 * applied.
	 */
	private Vector sortedComponents = null;

	/**
	 * When true, applyPageResponse wraps every channel in a MultiFileChannel; groupSeparations
	 * casts to that type, so the flag and the list contents must agree.
	 */
	private boolean useSeparationGroups = false;
	private Annotation selectedAnnotation = null;

	// viewing
	private int displayMode = 0;
	private double zoomLevel = 0.0;
	private int zoomMode = 0;
	private int displayRotation = 0;
	private int displayOption = 0;
	private long displayMask = 0;
	/**
	 * Two colors read from settings 91 and 92; setDiffColors and editDiffColors index it by
	 * position.
	 */
	private Color[] diffColors = new Color[2];
	MeasureDisplay measureDisplay = null;
	ApprovalInfo approval = new ApprovalInfo(this);
	JColorChooser colorChooser = new JColorChooser(Color.white);

	public ViewSettings viewState = new ViewSettings();

	private boolean showMarkers;
	private boolean showGridLines;
	private boolean showNotes;
	private boolean showLabels;

	/**
	 * Captured once at construction; applySwingLookAndFeel switches back to it, and
	 * restoreLookAndFeel returns to savedLookAndFeel when the nesting depth drops to zero.
	 */
	private LookAndFeel originalLookAndFeel = UIManager.getLookAndFeel();
	private LookAndFeel savedLookAndFeel = null;
	private int lookAndFeelDepth = 0;
	/**
	 * Computed in applyPageResponse for locked or remote pages; null otherwise, and
	 * getPageTransform prefers the vector XML transform over it.
	 */
	private AffineTransform pageTransform = null;

	private int orientation = 0;
	ImageParameterThread imageParamThread;
	/**
	 * Set for the duration of editChannelSettings so a second call returns at once instead of
	 * opening a second dialog.
	 */
	boolean channelDialogOpen = false; // avoid multiple windows

	public final void setOrientation(int userState) throws Exception {
		// Only a switch between zero and non-zero counts as a change: 0 to 2 selects display mode
		// 9 and reloads the page, while 2 to 3 just stores the value. The field is assigned before
		// setDisplayMode, so the setOrientation(0) call made when leaving mode 9 finds no change
		// and does not recurse.
		boolean propertyChanged = (this.orientation != 0) != (userState != 0);
		this.orientation = userState;
		if (propertyChanged) {
			if (this.orientation != 0) {
				setDisplayMode(9);
			} else if (this.displayMode == 9) {
				setDisplayMode(0);
			}
			// Reloads the same page so the server is asked again with the new orientation in the
			// page URL.
			switchPage(this.currentPage, false);
		}
	}

	public final int getOrientation() {
		return orientation;
	}

	public final boolean hasPageLoaded() {
		return currentPage != null && currentPage.isPageListLoaded();
	}

	public final boolean hasPageList() {
		return currentPage != null && currentPage.isPageListMember();
	}

	public final boolean anyPageApproved() {
		// With a single page this returns false even if that page is a page-list member; only
		// lists of two or more pages are scanned.
		if (pages.size() > 1) {
			for (int idx = 0; idx < pages.size(); idx++) {
				if (pages.get(idx) instanceof DocumentItem
					&& ((DocumentItem) pages.get(idx)).isPageListMember()) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean anyPageFlagged() {
		if (pages.size() > 1) {
			for (int idx = 0; idx < pages.size(); idx++) {
				if (pages.get(idx) instanceof DocumentItem
					&& ((DocumentItem) pages.get(idx)).isFlagged()) {
					return true;
				}
			}
		}
		return false;
	}

	final void stopParamThread() {
		// Copied to a local so the field can be cleared while this method still holds the thread.
		ImageParameterThread paramThread = imageParamThread;
		if (paramThread != null) {
			// Set before the interrupt so the thread can see the stop request even when the
			// security manager refuses the interrupt.
			paramThread.stopRequested = true;
			if (paramThread.isAlive()) {
				try {
					// checkAccess throws SecurityException when the caller may not modify the
					// thread; that case is only logged in debug mode and the field is still
					// cleared.
					paramThread.checkAccess();
					paramThread.interrupt();
				} catch (SecurityException e2) {
					if (Log.debug) {
						System.out.println(
							"ImageParameterThread interrupt blocked by security manager: "
								+ e2.getMessage());
					}
				}
			}
			imageParamThread = null;
		}
	}

	public CadDocument(
		boolean embedded,
		boolean secondary,
		UserSettings initSettings,
		MainPanel frame,
		ClientBase serverConnection,
		Vector _pages,
		DocumentSession sessionBean,
		int colorModel)
		throws Exception {
		this.embeddedMode = embedded;
		this.secondaryMode = secondary;
		this.params = initSettings;
		viewerFrame = frame;
		server = serverConnection;

		// A null page vector is replaced by an empty one, so later code can call size() on pages
		// without a null check.
		this.pages = _pages != null ? _pages : new Vector(0);
		if (pages.size() > 1) {
			// Links page-list members to their owner: each member from index 1 on walks backwards
			// to the nearest earlier page whose addToPageList accepts it. With pages A, B, C where
			// B and C are members, B is offered to A, and C is offered to B and then to A. Index 0
			// is never attached.
			for (int index = 1; index < pages.size(); index++) {
				DocumentItem dit = (DocumentItem) pages.get(index);
				if (dit.isPageListMember()) {
					// attach the page to the first preceding page that accepts it
					for (int index2 = index - 1; index2 >= 0; index2--) {
						DocumentItem dit2 = (DocumentItem) pages.get(index2);
						if (dit2.addToPageList(dit)) {
							break;
						}
					}
				}
			}
		}

		session = sessionBean;
		this.colorModel = colorModel;
		// Setting 28 wins when present; otherwise override 403 and finally 0 supply the matching
		// mode.
		this.colorMatching = initSettings.getIntSetting(28, initSettings.getOverride(403, 0));

		// Embedded mode and standalone mode get different cache parameters; the cache then follows
		// the chosen color model.
		imageCache = new ImageCache(frame, this, embedded ? 0 : 25, embedded ? 20971520 : 8388608);
		imageCache.setColorModel(colorModel);
		overprintColor = new Color(initSettings.getIntSetting(90, Color.white.getRGB()));

		// One color per diffColors slot, read from settings 91 and 92 with the RenderSettings
		// halftone defaults as fallbacks.
		for (int idx = 0; idx < diffColors.length; idx++) {
			diffColors[idx] =
				new Color(
					initSettings.getIntSetting(
						91 + idx,
						RenderSettings.defaultHalftoneColors[idx].getRGB()));
		}

		seamColor = new Color(initSettings.getIntSetting(93, Color.green.getRGB()));
		marginColor1 = new Color(initSettings.getIntSetting(94, defaultBlue.getRGB()));
		marginColor2 = new Color(initSettings.getIntSetting(95, defaultOrange.getRGB()));
		highlightEnabled = false;
		highlightFill = new Color(initSettings.getIntSetting(9, ColorPicker.getDefaultForeground().getRGB()));
		highlightStroke = new Color(initSettings.getIntSetting(8, ColorPicker.getDefaultBackground().getRGB()));
		rulerColor = new Color(initSettings.getIntSetting(17, PPMetalTheme.getDarkTextColor().getRGB()));

		// The show flags default to true when their settings are missing; overprint keeps the
		// field initialiser values as defaults.
		overprintEnabled = initSettings.getBoolSetting(12, overprintEnabled);
		overprintMode = initSettings.getIntSetting(47, overprintMode);
		showGridLines = initSettings.getBoolSetting(41, true);
		showMarkers = initSettings.getBoolSetting(23, true);
		showNotes = initSettings.getBoolSetting(24, true);
		showLabels = initSettings.getBoolSetting(33, true);

		// Every page gets the same highlight state, and approvable pages get a back reference to
		// this document before any of them is shown.
		if (pages.size() > 0) {
			Enumeration elements = pages.elements();
			while (elements.hasMoreElements()) {
				DocumentItem pinfo = (DocumentItem) elements.nextElement();
				pinfo.setHighlight(highlightEnabled, highlightFill, highlightStroke);
				if (pinfo instanceof ApprovableDocumentPage) ((ApprovableDocumentPage) pinfo).cadDocument = this;
			}
		}

		// Starts by aliasing the main list, so adding an annotation before any display mode change
		// also makes it visible.
		visibleAnnotations = annotations;
		annotationFilter = null;

		// Embedded mode shows a fresh page built from the level code and returns early, so the
		// start-index check and file loading below never run.
		if (embedded) {
			showPage(new DocumentItem(initSettings.levelCode), true, false, false);
			return;
		}

		// DocumentItem.startIndex is static, so resetting an out-of-range value to 0 here also
		// changes what later instances see.
		if (pages.size() > 0
			&& (DocumentItem.startIndex >= pages.size() || DocumentItem.startIndex < 0)) {
			System.out.println(
				"Page list index out of bounds: "
					+ DocumentItem.startIndex
					+ "; list length="
					+ pages.size()
					+ "; will go to page 0 instead");
			DocumentItem.startIndex = 0;
		}
		DocumentItem noPage = pages.size() > 0 ? (DocumentItem) pages.get(DocumentItem.startIndex) : null;
		// File details are loaded before the first showPage only when connected to the application
		// server; parse errors are shown and construction continues.
		if (!embedded && isServerConnected()) {
			try {
				loadPageFiles(noPage);
			} catch (ParseException exp) {
				UiUtil.showError(viewerFrame, "", exp);
			}
		}
		// A failing first showPage is reported, the page's image info is cleared and showPage is
		// tried once more; a second failure propagates out of the constructor.
		try {
			showPage(noPage, true, false, false);
		} catch (Throwable e) {
			UiUtil.showError(
				viewerFrame,
				Messages.format("ServerImageParmsError", new Object[] {noPage.getTitle()}),
				e);
			noPage.clearImageInfo();
			showPage(noPage, true, false, false);
		}
	}

	public final VectorResult getDocumentXml() {
		return currentResponse.documentXml;
	}

	public final AffineTransform getPageTransform() {
		// Vector XML from the server takes precedence; the locally computed transform applies only
		// when no XML was read.
		if (hasDocumentXml()) {
			return getDocumentXml().transform;
		}
		if (pageTransform != null) {
			return pageTransform;
		}
		return null;
	}

	public final void setCurrentPage(DocumentItem pageInfo) {
		// A current page with an empty title is temporary and leaves the list as soon as the
		// current page is replaced.
		if (currentPage.getTitle().length() == 0) {
			pages.remove(currentPage);
		}
		// The new page goes to the front of the list, so the most recently set page is always at
		// index 0.
		if (pageInfo != currentPage) {
			pages.insertElementAt(pageInfo, 0);
			currentPage = pageInfo;
		}
	}

	public final void loadPageFiles(DocumentItem pageInfo) throws Exception {
		if (pageInfo != null) {
			String original = pageInfo.getLocalPath();
			if (original != null) {
				String diff = pageInfo.getLocalDiffPath();
				// The main file is opened first because the diff request uses file details that
				// the main open may have updated.
				openFile(new File(original), false, pageInfo, false);
				// A diff file is opened only when both a local diff path is stored and the page
				// reports hasDiff.
				if (diff != null && pageInfo.hasDiff()) {
					openFile(new File(diff), true, pageInfo, false);
				}
			}
		}
	}

	private void notifyNewImage() throws Exception {
		if (Log.debug) {
			Log.logMessage("Notify new image");
		}
		// Listeners hear about the new image before the color profile check, which may show
		// dialogs against the main frame.
		notifyImageSelection(false);
		// The profile check runs only in embedded server mode and only when the page has at least
		// one channel; a result of 3 also fires onReset.
		if (isEmbeddedServer() && getComponentCount() > 0) {
			int notify =
				server.checkColorProfiles(
					getColorComponents(),
					getViewerFrame().getMainFrame(),
					getViewerFrame().getMainFrame(),
					notifyPrimaryFlag,
					notifySecondaryFlag,
					true);
			notifyPrimaryFlag = notify == 1;
			notifySecondaryFlag = notify == 2;
			if (notify == 3) {
				fireImageReady();
			}
		}
	}

	/** Change the active page. */
	public final void switchPage(DocumentItem newPage, boolean confirmClose) throws Exception {
		// The cache is reset for every call, including a reload of the same page, before any
		// outgoing state is stored.
		imageCache.reset();
		if (Log.debug) {
			Log.logMessage("Cache reset");
		}

		// Leaving a page either drops it (when untitled) or stores its annotations and components
		// in the page, so coming back restores them in updatePageList.
		if (newPage != currentPage) {
			if (currentPage.getTitle().length() == 0) {
				pages.remove(currentPage);
			} else {
				attachAnnotations();
			}
		}

		// A pending collection change is announced once, then cleared and reported to listeners
		// before the new page is shown.
		if (collectionChanged) {
			UiUtil.showMessage(
				viewerFrame,
				Messages.getString("CollDocChange"),
				Messages.getString("CollTitle"),
				JOptionPane.WARNING_MESSAGE);
			collectionChanged = false;
			fireCollectionChanged();
		}

		DocumentItem otherPage;
		// For an imposition page, its partner is loaded first when it has no partner info yet,
		// because the page URL is built from both pages.
		if (newPage.isImposition(orientation)
			&& (otherPage = newPage.getImpositionPartner(orientation, pages)) != null
			&& otherPage.getPartnerInfo() == null) {
			loadPageFiles(otherPage);
		}

		// reload is true here, so showPage fires onEnabledChanged with confirmClose before the new
		// image is requested.
		showPage(newPage, false, true, confirmClose);
	}

	final void applyPageResponse(
		ImageStatusParser response,
		Vector oldComponents,
		boolean restart,
		boolean diffMode)
		throws Exception {
		try {
			// Stored first because getComponentCount, hasDocumentXml and the other accessors used
			// below read this field.
			currentResponse = response;

			if (currentResponse.pageBox != null) {
				currentPage.setPageBox(currentResponse.pageBox, false, true);
			}
			if (currentResponse.diffPageBox != null) {
				currentPage.setDiffPageBox(currentResponse.diffPageBox, false, true);
			}
			currentPage.setImageInfo(currentResponse.imageInfo);
			if (currentResponse.pageSize != null) {
				currentPage.setPageSize(currentResponse.pageSize);
			}
			if (currentResponse.diffPageSize != null) {
				currentPage.setDiffPageSize(currentResponse.diffPageSize);
			}

			// Annotation coordinates are shifted by this offset: by default x 0 and y the image
			// height; with a page box, x is the box minimum and y the box maximum. A page box from
			// (10, 20) to (600, 820) gives offset (10, 820).
			Point2D.Double pageOffset = new Point2D.Double(0.0, currentResponse.imageInfo.height);
			if (currentPage.getPageBox() != null) {
				pageOffset.x = currentPage.getPageBox().min.x;
				pageOffset.y = currentPage.getPageBox().max.y;
			}

			try {
				// Vector data is read only on Java 1.4 or later; on older runtimes hasDocumentXml
				// stays false for this response.
				if (JavaVersion.isJava14OrLater) {
					if (embeddedMode) {
						currentResponse.cadFile = currentPage.getCadFile();
					}

					currentResponse.readVectorData(
						server,
						currentPage.getVectorLayers(),
						currentPage.getVectorOptions(),
						currentPage.getVectorScale(),
						currentPage.getRotation(),
						currentPage.isMirrored(),
						isCurrentLocked());
				}

				// Vector XML coordinates use the image height as y offset instead of the page box
				// top.
				if (hasDocumentXml()) {
					pageOffset.y = currentResponse.imageInfo.height;
				}
			} catch (Throwable excpt) {
				excpt.printStackTrace();
				UiUtil.showError(
					viewerFrame,
					Messages.format("ServerCadReadError", new Object[] {currentPage.getCadFile()}),
					excpt);
			}

			// Locked and remote pages get a transform for the stored page rotation. For rotation 1
			// without mirroring, x' = h - y and y' = x, so the corners (0, 0) and (w, h) map to
			// (h, 0) and (0, w) and a w by h image becomes h by w. Rotation 0 without mirroring,
			// or any value outside 0 to 3, leaves the identity transform.
			if (isCurrentLocked() || isCurrentRemote()) {
				pageTransform = new AffineTransform(1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
				double w = currentResponse.imageInfo.width;
				double h = currentResponse.imageInfo.height;
				AffineTransform rot = null;
				switch (currentPage.getRotation()) {
					case 0 :
						if (currentPage.isMirrored()) {
							rot = new AffineTransform(-1.0, 0.0, 0.0, 1.0, w, 0.0);
						}
						break;
					case 1 :
						if (currentPage.isMirrored()) {
							rot = new AffineTransform(0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f);
						} else {
							rot = new AffineTransform(0.0, 1.0, -1.0, 0.0, h, 0.0);
						}
						break;
					// Rotation 2 turns the image half way: (x, y) becomes (w - x, h - y); with
					// mirroring only y flips, giving (x, h - y).
					case 2 :
						if (currentPage.isMirrored()) {
							rot = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, h);
						} else {
							rot = new AffineTransform(-1.0, 0.0, 0.0, -1.0, w, h);
						}
						break;
					// Rotation 3 maps (x, y) to (y, w - x); with mirroring it maps to (h - y, w -
					// x).
					case 3 :
						if (currentPage.isMirrored()) {
							rot = new AffineTransform(0.0, -1.0, -1.0, 0.0, h, w);
						} else {
							rot = new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, w);
						}
						break;
					default :
						break;
				}
				if (rot != null) {
					pageTransform.concatenate(rot);
				}
			} else {
				pageTransform = null;
			}
			// get the annotations
			if (params.showAnnotations) {
				try {
					// With server annotations the list is reloaded and the selection cleared
					// through listeners; without them a new empty list is set and the selection is
					// cleared directly, without an event.
					currentPage.setHasAnnotations(currentResponse.hasAnnotations);
					if (currentResponse.hasAnnotations) {
						annotations =
							loadAnnotations(
								server,
								currentPage,
								params.getUserName(),
								params.extraSettings,
								pageOffset,
								currentPage.getAlignPoint(),
								false,
								params.isModeOne(),
								this);
						visibleAnnotations = annotations;
						selectAnnotation((Annotation) null);
					} else {
						annotations = new Vector(1, 1);
						visibleAnnotations = annotations;
						selectedAnnotation = null;
					}
					// With addGlobal and no annotations, one annotation covering the whole page is
					// created with its popup at the bounds' maximum corner and a 320 by 150 size;
					// createAnnotation returns null when the approval check refuses.
					if (params.addGlobal && annotations.size() == 0) {
						DoubleRect bounds = getPageBounds();
						Annotation ann;
						if ((ann = createAnnotation(bounds, null)) != null) {
							ann.popupPosition = bounds.max;
							ann.popupSize = new Point(320, 150);
						}
					}
					annotationFilter = null;
					// Diff annotations are loaded only at orientation 0, using the diff page box
					// for the offset and a fixed user name instead of the current one.
					if (currentResponse.hasAltAnnotations && getOrientation() == 0) {
						if (currentPage.getDiffPageBox() != null) {
							pageOffset.x = currentPage.getDiffPageBox().min.x;
							pageOffset.y = currentPage.getDiffPageBox().max.y;
						}
						altAnnotations =
							loadAnnotations(
								server,
								currentPage,
								"some non-existing user name",
								params.extraSettings,
								pageOffset,
								currentPage.getDiffAlignPoint(),
								true,
								params.isModeOne(),
								this);
					} else {
						altAnnotations = new Vector(1, 1);
					}
					// Forcing the field to 0 makes setDisplayMode see a change, so
					// visibleAnnotations is repointed at the new lists and listeners hear the mode
					// again.
					if (displayMode != 0) {
						// re-apply the display mode for the new annotation lists
						int dm = displayMode;
						displayMode = 0;
						setDisplayMode(dm);
					}
				} catch (Throwable excpt) {
					excpt.printStackTrace();
					UiUtil.showError(
						viewerFrame,
						Messages.format("AnnOpenError", new Object[] {currentPage.getUrl()}),
						excpt);
					annotations = new Vector(1, 1);
					visibleAnnotations = annotations;
					selectedAnnotation = null;
					annotationFilter = null;
				}
			}

			// Thrown after annotations were loaded; the finally block still decrements the wait
			// counter.
			if (currentResponse.imageInfo.channels == null) {
				throw new ParseException("No image data read");
			}
			// One bit per channel: 4 channels give 0b1111, that is 15. Java takes long shift
			// counts modulo 64, so the mask only works for up to 63 channels.
			currentResponse.imageInfo.colorMask = (1L << currentResponse.imageInfo.channels.size()) - 1;
			currentResponse.imageInfo.singleSepBlack = params.getIntSetting(5, 0);
			for (int idx = 0; idx < diffColors.length; idx++) {
				currentResponse.imageInfo.halftoneColors[idx] = diffColors[idx];
			}
			// Each channel gets its own index as both order and number and its own bit in
			// flagMask, then its settings are reset to the base state.
			for (int idy = 0; idy < currentResponse.imageInfo.channels.size(); idy++) {
				SpotColor spot = (SpotColor) currentResponse.imageInfo.channels.get(idy);
				spot.order2 = idy;
				spot.number = idy;
				spot.flagMask |= 1L << idy;
				spot.resetToBase();
			}
			// Pairs a mode 2 channel with the first later mode 3 channel that still holds only its
			// own bit and matches by short name; both then carry both bits. Channels 0 and 2
			// pairing give 0b101 for both, and the break stops channel 0 from pairing twice.
			for (int idx = 0; idx < currentResponse.imageInfo.channels.size(); idx++) {
				SpotColor comp1 = (SpotColor) currentResponse.imageInfo.channels.get(idx);
				for (int idy = idx + 1; idy < currentResponse.imageInfo.channels.size(); idy++) {
					SpotColor comp2 = (SpotColor) currentResponse.imageInfo.channels.get(idy);
					if (comp2.flagMask != 1L << idy) {
						continue;
					}
					if (comp1.colorMode != 2 || comp2.colorMode != 3) {
						continue;
					}
					if (comp1.sameShortName(comp2, colorMatching)) {
						comp1.flagMask |= 1L << idy;
						comp2.flagMask |= 1L << idx;
						break;
					}
				}
			}

			// Separation groups are used only when some channel has a valid path and the viewer is
			// connected or in secondary mode.
			useSeparationGroups =
				hasAnyDisplayComponent(currentResponse.imageInfo.channels)
					&& (isServerConnected() || isSecondaryMode());
			if (useSeparationGroups) {
				MultiFileChannel.units = params;
				Vector groups = new Vector(currentResponse.imageInfo.channels.size());
				for (int idx = 0; idx < currentResponse.imageInfo.channels.size(); idx++) {
					groups.add(new MultiFileChannel((SpotColor) currentResponse.imageInfo.channels.get(idx)));
				}
				currentResponse.imageInfo.channels = groups;
			}

			// Carries display settings over from the previous channels: by channel number in diff
			// mode, otherwise by equal file path, base name and color mode parity. On a restart,
			// diff mode means the channel count did not change.
			if (oldComponents != null) {
				if (restart) {
					diffMode = getComponentCount() == oldComponents.size();
				}
				long indexMask = 0;
				for (int idx = 0; idx < getComponentCount(); idx++) {
					SpotColor comp1 = getComponent(idx);
					for (int idy = 0; idy < oldComponents.size(); idy++) {
						SpotColor comp2 = (SpotColor) oldComponents.get(idy);
						if ((diffMode && comp1.number == comp2.number)
							|| (comp1.filePath != null
								&& comp1.filePath.equals(comp2.filePath)
								&& comp1.baseName.equals(comp2.baseName)
								&& (comp1.colorMode % 2) == (comp2.colorMode % 2))) {
							comp1.copyBase(comp2);
							indexMask |= 1L << idy;
						}
					}
				}
				// If any old channel found no partner, the order is reset to natural order; with
				// three old channels and only 0 and 2 matched, 0b101 differs from 0b111 and order2
				// is renumbered.
				if (indexMask != (1L << oldComponents.size()) - 1) {
					for (int idx = 0; idx < getComponentCount(); idx++) {
						getComponent(idx).order2 = idx;
					}
				}
				// Recomputed after copyBase, because the copied modes may have split or combined
				// separations.
				recomputeSeparations();
			}
			sortedComponents = groupSeparations(getColorComponents());
			// Locked or remote pages show mode 2 when vector XML exists or the page is remote,
			// else mode 0; all other pages use mode 1.
			viewState.viewMode =
				isCurrentLocked() || isCurrentRemote()
					? (hasDocumentXml() || isCurrentRemote() ? 2 : 0)
					: 1;
			viewState.bitmapMode = params.getIntSetting(37, 2);
			UnitConverter.setPixelMode(isSeamlessMode());

			updatePageList(restart);

			// Listeners are notified last so they see boxes, annotations and channel masks already
			// in place; the finally block undoes the wait cursor set by showPage.
			notifyNewImage();
		} finally {
			setWaitCursor(false);
		}
	}

	private void updatePageList(boolean restart) throws Exception {
		// Only a real page change touches page state; reloading the same page keeps rotation,
		// seams, background and zoom.
		if (restart) {
			// A page already in the list restores what attachAnnotations stored; a new page goes
			// to the front and takes its rotation and mirroring from the page itself.
			if (pages.contains(currentPage)) {
				currentPage.restoreState(this);
			} else {
				if (!pages.contains(currentPage)) {
					pages.add(0, currentPage);
				}
				rotationSteps = currentPage.getRotation();
				mirrored = currentPage.isMirrored();
				annotationsHidden = false;
				flippedVertical = false;
			}

			// Only without a session, and only for the first page (page number null or 1), the page
			// goes to the top of the history.
			if (session == null
				&& (currentPage.getPageNumber() == null || currentPage.getPageNumber().intValue() == 1)) {
				params.pushHistory(currentPage);
			}
			// Background, seams and zoom are reset for every new page; zoom comes from overrides
			// 407 and 408, defaulting to 0.
			pageBackground = Color.white;
			seamless = false;
			seamOverlap = false;
			seamRect = null;
			zoomLevel = params.getOverride(407, 0);
			zoomMode = params.getOverride(408, 0);
		}
	}

	public final String buildPageUrl() throws Exception {
		// The page builds the base image URL itself from orientation and the page list, which
		// imposition pages need to find their partner.
		String url = currentPage.buildImageUrl(orientation, pages);
		if (isMarginClip()) {
			url = url + "&trimmed=1";
		}
		return url;
	}

	/** True while the page is clipped to its margins: clip mode 2, or 1 with a non-zero orientation. */
	public final boolean isMarginClip() {
		int vOpt = params.getIntSetting(46, 0);
		// && binds tighter than ||, so clip mode 2 always clips and mode 1 clips only at a
		// non-zero orientation; mode 1 at orientation 0 gives false.
		return orientation != 0 && vOpt == 1 || vOpt == 2;
	}

	static TileLevels getPageListOf(DocumentItem page) {
		if (page == null) {
			return null;
		} else {
			return page.getPageList();
		}
	}

	/**
	 * Loads the files of the pages in the current page list that still need their
	 * document info, or of all pages when withTitles is set.
	 */
	public final void loadAllPages(boolean withTitles) throws Exception {
		// Only without a session and only when the current page's page list is loaded; every entry
		// that still needs document info, or every entry when withTitles is set, gets its files
		// opened.
		if (session == null && hasPageLoaded()) {
			TileLevels fileList = getPageListOf(currentPage);
			for (int index = 0; index < fileList.entries.size(); index++) {
				DocumentItem pinfo = (DocumentItem) fileList.entries.get(index);
				if (pinfo.needsDocumentInfo(false) || withTitles) {
					loadPageFiles(pinfo);
				}
			}
		}
	}

	final boolean goToFirstPage(boolean firstUnviewed) {
		// Picks the first entry that is not remote, and when firstUnviewed is set also unviewed; a
		// switch that throws is printed and the search moves to the next entry.
		if (currentPage.isPageListMember()) {
			TileLevels fileList = currentPage.getPageList();
			for (int index = 0; index < fileList.size; index++) {
				DocumentItem pinfo = (DocumentItem) fileList.entries.get(index);

				if (pinfo != null && !pinfo.isRemote() && (!firstUnviewed || pinfo.isUnviewed())) {
					try {
						switchPage(pinfo, false);
						if (Log.debug) {
							Log.logMessage(
								"Setting first page to index: " + index + " of " + fileList.size);
						}
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	final boolean goToNextPage(boolean firstUnviewed) {
		if (currentPage.isPageListMember()) {
			TileLevels fileList = currentPage.getPageList();
			// The search starts after the current page's index; a page missing from the entries
			// gives -1, so the scan starts at 0. Unlike goToFirstPage, candidates must be locked.
			int idx = fileList.entries.indexOf(currentPage);
			if (idx < fileList.size - 1) {
				for (int index = idx + 1; index < fileList.size; index++) {
					DocumentItem pinfo = (DocumentItem) fileList.entries.get(index);

					if (pinfo != null && pinfo.isLocked() && (!firstUnviewed || pinfo.isUnviewed())) {
						try {
							switchPage(pinfo, false);
							if (Log.debug) {
								Log.logMessage(
									"Setting next page to index: " + index + " of " + fileList.size);
							}
							return true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Show the image from the selected page. Shows a wait cursor
	 * while loading the image.
	 *
	 * @exception Exception the server responded with an error message
	 */
	private void showPage(
		DocumentItem newPage,
		boolean normalMode,
		boolean reload,
		boolean confirmClose)
		throws Exception {

		// Every synchronous path below undoes this increment, either in applyPageResponse or in
		// the finally block at the end.
		setWaitCursor(true);

		if (reload) {
			fireOverlayChanged(confirmClose);
			if (Log.debug) {
				Log.logMessage("Set new image");
			}
		}
		// A restart means a different page object; reloading the same page keeps its state and
		// copies its channels as the old components.
		boolean restart = (newPage != currentPage);
		if (Log.debug) {
			Log.logMessage("setImage restart = " + restart);
		}

		this.currentPage = newPage;
		currentPageList = getPageListOf(currentPage);

		// With a session, an approvable page becomes the session document on restart and its
		// document info is loaded when needed.
		if (session != null && currentPage instanceof ApprovableDocumentPage) {
			ApprovableDocumentPage appPage = (ApprovableDocumentPage) currentPage;
			if (restart) {
				session.setDocument(appPage);
			}

			if (appPage.needsDocumentInfo(restart)) {
				try {
					session.loadDocumentInfo();
				} catch (ParseException exc) {
					setWaitCursor(false);
					exc.printStackTrace();
					System.out.println("Session callback getdocumentinfo failed");
					UiUtil.showError(
						viewerFrame,
						Messages.getString("DocumentViewError") + " " + appPage,
						exc);
					int idx = 0;
					if (pages.contains(currentPage)) {
						idx = pages.indexOf(currentPage);
						pages.remove(currentPage);
					}
					if (pages.size() > 0) {
						DocumentItem fallBackPage = (DocumentItem) pages.get(Math.min(idx, pages.size() - 1));
						if (!normalMode) {
							switchPage(fallBackPage, false);
							return;
						}
						showPage(fallBackPage, true, reload, confirmClose);
					} else {
						currentPage.clearImageInfo();
						imageCache.clear();
						UiUtil.showMessage(
							viewerFrame,
							Messages.getString("ViewerCloseWarning"),
							Messages.getString("NdyErrorTitle"),
							JOptionPane.WARNING_MESSAGE);
						session.stop();
						session.detach();
					}
					return;
				}
			}
		}

		// The mode is kept for open pages and for modes that are neither "other" nor 1; imposition
		// pages force 9 and non-imposition pages leave 9. The field is set directly, so
		// visibleAnnotations is not switched and no mode event is fired here.
		if (currentPage != null
			&& (currentPage.isOpen() || !PageModes.isOther(displayMode) && displayMode != 1)) {
			if (currentPage.isImposition(orientation)) {
				displayMode = 9;
			} else if (displayMode == 9) {
				displayMode = 0;
			}
		} else {
			displayMode = 0;
		}

		// Only locked pages, pages with a CAD file and remote pages are requested from the server;
		// others fall through to the empty-image path below.
		if (currentPage != null
			&& (currentPage.isLocked() || currentPage.getCadFile() != null || currentPage.isRemote())) {
			boolean approvalsLoaded = false;
			// On a restart with a session the approval states are refreshed; a failure is only
			// printed, and approvalsLoaded is still passed on as true.
			if (restart && session != null) {
				ApprovableDocumentPage appPage = (ApprovableDocumentPage) currentPage;
				session.setDocument(appPage);
				try {
					session.refreshStates();
				} catch (Exception exc2) {
					exc2.printStackTrace();
					System.out.println("Session callback getapproval failed");
				}
				approvalsLoaded = true;
			}

			Vector oldComponents = null;
			// On a restart the old components come from what the page stored when it was left; on
			// a reload they are copies of the live channels, so resetToBase in applyPageResponse
			// does not wipe the settings they carry.
			if (restart) {
				oldComponents = currentPage.getStoredComponents();
			} else {
				Vector tmpComp = getColorComponents();
				if (tmpComp != null) {
					oldComponents = new Vector(tmpComp.size());
					for (int idx = 0; idx < tmpComp.size(); idx++) {
						oldComponents.add(new SpotColor((SpotColor) tmpComp.get(idx)));
					}
				}
			}

			String url = buildPageUrl();
			if (colorModel != 1) {
				url = url + "&colormodel=" + colorModel;
			}
			if (colorMatching != 0) {
				url = url + "&colormatching=" + colorMatching;
			}
			// The server names the page's CAD file in its answer (cadfile).
			if (currentPage.getCadFile() != null) {
				url = url + "&cad=" + DocumentItem.urlEncode(currentPage.getCadFile());
			}

			// Standalone viewing without a session loads asynchronously unless synchronous loading
			// is set; the thread is given everything applyPageResponse needs.
			if (!isEmbeddedServer() && session == null && !UiFlags.synchronousLoading) {
				// asynchronous image loading
				currentResponse = new ImageStatusParser();
				imageParamThread = new ImageParameterThread(this, url, oldComponents, restart, approvalsLoaded);
				imageParamThread.start();
				return;
			}

			ImageStatusParser parm;
			try {
				// A remote page with a known vector size skips the server: the image info is built
				// locally with zero resolution, the vector size as width and height and an empty
				// channel list.
				if (isCurrentRemote() && currentPage.getVectorSize() != null) {
					parm = new ImageStatusParser();
					parm.imageInfo.resX = 0.0;
					parm.imageInfo.resY = 0.0;
					parm.imageInfo.width = currentPage.getVectorSize().getX();
					parm.imageInfo.height = currentPage.getVectorSize().getY();
					parm.imageInfo.channels = new Vector();
				} else {
					parm = server.request(5, url);
				}
			} catch (Exception exp) {
				// The wait counter is undone before rethrowing, because applyPageResponse, which
				// would otherwise do it, is never reached.
				setWaitCursor(false);
				throw exp;
			}
			applyPageResponse(parm, oldComponents, restart, approvalsLoaded);
			return;
		}

		try {
			ImageStatusParser res;
			// Pages without image data get an empty answer, or request 14 in embedded server mode,
			// and all page state is reset to defaults with rotation and mirroring from params.
			if (isEmbeddedServer()) {
				res = server.request(14, "");
			} else {
				res = new ImageStatusParser();
			}
			currentResponse = res;
			rotationSteps = params.getLevel();
			mirrored = params.isHighLevel();
			annotationsHidden = false;
			flippedVertical = false;
			pageBackground = Color.white;
			seamless = false;
			seamOverlap = false;
			seamRect = null;
			annotations = new Vector(1, 1);
			visibleAnnotations = annotations;
			selectedAnnotation = null;
			annotationFilter = null;
			sortedComponents = null;
			updatePageList(restart);
			if (reload) {
				notifyNewImage();
			}
		} finally {
			setWaitCursor(false);
		}
	}

	/**
	 * Counts nested wait requests; the wait window is shown with a short delay
	 * to prevent it from flashing.
	 */
	final void setWaitCursor(boolean state) {
		int count;
		// The glass pane is the lock because the delay thread and the worker threads of the
		// measurement methods touch the same counter.
		synchronized (viewerFrame.applet.glassPane) {
			if (state) {
				waitCursorCount++;
			} else if (waitCursorCount > 0) {
				waitCursorCount--;
			}
			count = waitCursorCount;
		}
		if (Log.debug) {
			Log.logMessage("WaitCursor counter = " + count);
		}

		// Only the first request, when the count becomes 1, starts a delay thread; calls true,
		// true, false leave the count at 1 and the pane pending or shown. Extra false calls never
		// take the count below 0.
		if (count > 0) {
			if (viewerFrame.applet.glassPane.isVisible()) {
				return;
			}
			if (count == 1) {
				Thread delayLoad = new Thread() {
					public final void run() {
						setName("WaitCursorDelayThread");
						try {
							// Showing the pane only after 500 ms keeps it from flashing for work
							// that ends sooner; the count is checked again after the sleep.
							Thread.sleep(500L);
						} catch (Throwable t) {}
						int saveCount;
						synchronized (viewerFrame.applet.glassPane) {
							if ((saveCount = waitCursorCount) > 0) {
								viewerFrame.applet.glassPane.setVisible(true);
							}
						}
						if (Log.debug) {
							Log.logMessage("WaitCursor " + (saveCount > 0 ? "on" : "skipped"));
						}
					}
				};
				delayLoad.start();
			}
			Thread.yield();
			return;
		}
		// Reached only at count 0, which hides the pane if it is visible.
		synchronized (viewerFrame.applet.glassPane) {
			if (viewerFrame.applet.glassPane.isVisible()) {
				if (Log.debug) {
					Log.logMessage("WaitCursor off");
				}
				viewerFrame.applet.glassPane.setVisible(false);
			}
		}
	}

	/** Store the annotations and components of the current page in the page. */
	public final void attachAnnotations() {
		if (currentPage != null) {
			// Stores the annotation state first and then the live channels, which showPage later
			// reads back as the old components on a restart.
			currentPage.storeState(this);
			currentPage.storeComponents(getColorComponents());
		}
	}

	public final Object[] getAnnotationIds() {
		// Collects the distinct authors of visible annotations that have no parent; the HashSet
		// gives no particular order.
		HashSet curLevel = new HashSet();
		for (Enumeration i = listVisibleAnnotations(false, false, false).elements(); i.hasMoreElements();)
			curLevel.add(((Annotation) i.nextElement()).getAuthor());
		return curLevel.toArray();
	}

	public final String getSelectedXml() {
		return selectedAnnotation == null
			? ""
			: ("<selected>" + selectedAnnotation.uniqueName + "</selected>");
	}

	public final DoubleRect getUnionBounds(Annotation ann) {
		// Starts from a copy of ann's bounds and unions in every related visible annotation with
		// bounds; each listed annotation's dialog is closed along the way, ann's included.
		DoubleRect bBox = new DoubleRect(ann.getBounds());
		Enumeration elements = listVisibleAnnotations(true, true, false).elements();
		while (elements.hasMoreElements()) {
			Annotation ca = (Annotation) elements.nextElement();
			if (ann != ca && ann.isRelatedTo(ca) && ca.getBounds() != null) {
				bBox = (DoubleRect) bBox.createUnion(ca.getBounds());
			}
			ca.closeDialog();
		}
		return bBox;
	}

	public final boolean checkApprovalAllowed(Component comp) {
		// Editing is allowed only with annotations shown, outside mode one and in display modes 0
		// or 9.
		if (params.showAnnotations
			&& !params.isModeOne()
			&& (displayMode == 0 || displayMode == 9)) {
			// In mode two an approved document blocks editing; its approval state is loaded first
			// if needed. With comp null the refusal is silent.
			if (params.isModeTwo()) {
				if (session != null) {
					ApprovableDocumentPage appPage = (ApprovableDocumentPage) currentPage;
					if (!appPage.isApprovalLoaded()) {
						try {
							setWaitCursor(true);
							session.loadDocumentInfo();
						} catch (Exception appError) {
							UiUtil.showError(viewerFrame, "", appError);
						} finally {
							setWaitCursor(false);
						}
					}
					if (appPage.isApproved()) {
						if (comp != null) {
							UiUtil.showMessage(
								comp,
								Messages.getString("AnnAlreadyApprovedBlocked"),
								Messages.getString("AnnTitle"),
								JOptionPane.WARNING_MESSAGE);
						}
						return false;
					}
				}
				return true;
			}
			// In mode three an approved document asks first; yes resets the mode and allows the
			// edit, while comp null allows it without asking.
			if (params.isModeThree()) {
				ApprovableDocumentPage appPage;
				if (session != null && (appPage = (ApprovableDocumentPage) currentPage).isApproved()) {
					if (comp == null) {
						return true;
					}
					int option =
						UiUtil.showConfirm(
							comp,
							Messages.getString("AnnAlreadyApproved"),
							Messages.getString("AnnTitle"),
							JOptionPane.YES_NO_OPTION);
					if (option != JOptionPane.YES_OPTION) {
						return false;
					}
					params.resetMode();
				}
				return true;
			}
			return true;
		}
		return false;
	}

	public final void addAnnotation(Annotation c) {
		// generate ID
		if (c.uniqueName == null) {
			String fullId;
			do {
				fullId = Annotation.generateName();
			} while (!isUniqueId(fullId));
			c.uniqueName = fullId;
		}

		// The annotation joins the main list even when another list is currently visible; only
		// annotations without inReplyTo become selected.
		annotations.add(c);

		if (currentPage != null) {
			currentPage.setHasAnnotations(true);
		}
		if (c.inReplyTo == null) {
			selectAnnotation(c);
		}
	}

	public final Annotation createAnnotation(DoubleRect koordinates, String type) throws Exception {
		if (checkApprovalAllowed(viewerFrame)) {
			Annotation ann;
			// An empty rectangle gives subtype 2, any other gives 0; with a type the contents are
			// set from it and the popup stays closed, otherwise the default text is used.
			if (type != null) {
				ann =
					new Annotation(
						koordinates,
						null,
						"",
						koordinates.isEmpty() ? 2 : 0,
						params.getUserName(),
						null,
						null,
						false,
						this,
						params);
				ann.setContents(type, true);
				ann.popupOpen = false;
			} else {
				ann =
					new Annotation(
						koordinates,
						null,
						Messages.getString("AnnDefault"),
						koordinates.isEmpty() ? 2 : 0,
						params.getUserName(),
						null,
						null,
						false,
						this,
						params);
			}
			addAnnotation(ann);
			return ann;
		}
		return null;
	}

	private int countVisibleAnnotations() {
		// Counts every entry of the visible list, including entries marked deleted or filtered.
		int visibleCount = 0;
		Enumeration annEnum = visibleAnnotations.elements();
		while (annEnum.hasMoreElements()) {
			annEnum.nextElement();
			visibleCount++;
		}
		return visibleCount;
	}

	public final void hideAllAnnotations() {
		Enumeration ae = visibleAnnotations.elements();
		while (ae.hasMoreElements()) {
			Annotation ca = (Annotation) ae.nextElement();
			ca.hideDialog();
		}
	}

	public final void closeAllAnnotations() {
		Enumeration ae = visibleAnnotations.elements();
		while (ae.hasMoreElements()) {
			Annotation ca = (Annotation) ae.nextElement();
			ca.closeDialog();
		}
	}

	public final void addViewListener(ViewListener comp) {
		viewListeners.add(comp);
	}

	public final void removeViewListener(ViewListener comp) {
		viewListeners.remove(comp);
	}

	public final void deleteSelectedAnnotation() throws Exception {
		if (selectedAnnotation == null) {
			return;
		}
		// Deleting always targets the top-level annotation of the selection, which is null when
		// the selection's chain is broken or deleted.
		deleteAnnotation(findTopAnnotation(selectedAnnotation));
	}

	private void deleteAnnotation(Annotation ca) throws Exception {
		if (ca == null) {
			return;
		}
		if (!ca.isLocked()) {
			int option =
				UiUtil.showConfirm(
					viewerFrame,
					Messages.getString("AnnDelete"),
					Messages.getString("AnnTitle"),
					JOptionPane.YES_NO_OPTION);
			// On yes the root is deleted, the page loses its annotation flag once the visible list
			// is empty, and selection moves to the next top-level group.
			if (option == JOptionPane.YES_OPTION) {
				if (ca.hasParent()) {
					ca = ca.getRoot();
				}
				ca.delete2();
				if (countVisibleAnnotations() == 0 && currentPage != null) {
					currentPage.setHasAnnotations(false);
				}
				selectNextAnnotation(1);
				return;
			}
			// When the user declines and the annotation has a parent, that annotation is still
			// deleted and its root is selected.
			if (ca.hasParent()) {
				Annotation parent = ca.getRoot();
				ca.delete2();
				selectAnnotation(parent);
				return;
			}
		} else {
			UiUtil.showMessage(
				viewerFrame,
				Messages.getString("AnnReadOnlyError"),
				Messages.getString("AnnTitle"),
				JOptionPane.WARNING_MESSAGE);
		}
	}

	public final void toggleAnnotationHiding() throws Exception {
		annotationsHidden = !annotationsHidden;
		fireAnnotationHidingChanged();
	}

	public final void rotatePage(boolean toRight) throws Exception {
		// Mirroring reverses the direction: unmirrored, turning right decrements, so 0 becomes 3;
		// mirrored, turning right increments, so 3 becomes 0.
		if (mirrored != toRight) {
			rotationSteps--;
			if (rotationSteps < 0) {
				rotationSteps = 3;
			}
		} else {
			rotationSteps++;
			if (rotationSteps > 3) {
				rotationSteps = 0;
			}
		}
		fireRotationChanged();
	}

	public final Annotation findMatchingAnnotation(Annotation ca) {
		// Only review-status annotations have a match: the visible annotation whose name equals
		// their inReplyTo and which is neither deleted nor filtered.
		if (visibleAnnotations != null && ca != null && ca.isReviewStatus()) {
			for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
				Annotation fileAnn = (Annotation) i.next();
				if (ca.inReplyTo.equals(fileAnn.uniqueName) && !fileAnn.deleted && !fileAnn.filtered) {
					return fileAnn;
				}
			}
			return null;
		}
		return null;
	}

	/** Collect all annotations related to the annotation ca */
	public final void collectRelated(Annotation ca, Vector matchingAnnotations, boolean showInactive) {
		// Setting 54 equal to 1 orders children by modification time; any other value orders them
		// by creation time.
		boolean byModifyTime = params.getIntSetting(54, 0) == 1;
		matchingAnnotations.add(ca);

		// collect all with matching parentId
		Vector molecule = new Vector(1, 1); // list of descendants
		for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
			Annotation subAnn = (Annotation) i.next();
			if (ca.uniqueName != null && ca.uniqueName.equals(subAnn.inReplyTo)
				&& !subAnn.deleted
				&& !subAnn.filtered
				&& (showInactive || !subAnn.isReviewStatus())) {
				// Review-status children are placed before the others, and each group is kept
				// oldest first; an equal date goes after the existing entry. Children R, N1, N2
				// arrive in any order and end as R, then N1 and N2 by date.
				int index2 = 0;
				for (; index2 < molecule.size(); index2++) {
					Annotation ann3 = (Annotation) molecule.elementAt(index2);
					if (subAnn.isReviewStatus() != ann3.isReviewStatus()) {
						if (subAnn.isReviewStatus()) {
							break;
						}
						continue;
					}
					if (byModifyTime) {
						if (ann3.getModifiedDate().compareTo(subAnn.getModifiedDate()) > 0) {
							break;
						}
					} else {
						if (ann3.getCreatedDate().compareTo(subAnn.getCreatedDate()) > 0) {
							break;
						}
					}
				}
				// Children without a view get the main page view so their dialogs can open against
				// it.
				if (subAnn.getView() == null) {
					subAnn.setView(getViewerFrame().pageView);
				}
				molecule.add(index2, subAnn);
			}
		}
		// Each child is visited in the sorted order, so the result is ca followed by its
		// descendants in depth-first pre-order.
		for (int listIndex = 0; listIndex < molecule.size(); listIndex++) {
			collectRelated((Annotation) molecule.get(listIndex), matchingAnnotations, showInactive);
		}
	}

	/** Collect all annotations with the same root as annotation ca */
	public final void collectSiblings(Annotation ca, Vector matchingAnnotations) {
		if (ca == null) {
			return;
		}
		// Collects every visible annotation that is neither deleted nor filtered and shares ca's
		// root, so ca and the root are included.
		Annotation root = ca.getRoot();
		for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
			Annotation ann2 = (Annotation) i.next();
			if (root != ann2.getRoot() || ann2.deleted || ann2.filtered) {
				continue;
			}
			matchingAnnotations.add(ann2);
		}
	}

	private void setRotation(int rotationIncrement) throws Exception {
		// Private setter that fires only on a real change.
		if (rotationSteps == rotationIncrement) {
			return;
		}
		rotationSteps = rotationIncrement;
		fireRotationChanged();
	}

	public final void toggleMirror() throws Exception {
		mirrored = !mirrored;
		fireRotationChanged();
	}

	public final void setFlippedVertical(boolean newState) throws Exception {
		if (flippedVertical != newState) {
			flippedVertical = newState;
			fireRotationChanged();
		}
	}

	public final void setRotationAndFlip(int _rotation, boolean _mirror, boolean _flip) throws Exception {
		// All three values are set together so listeners get one event instead of up to three.
		if (rotationSteps != _rotation || mirrored != _mirror || flippedVertical != _flip) {
			rotationSteps = _rotation;
			mirrored = _mirror;
			flippedVertical = _flip;
			fireRotationChanged();
		}
	}

	public final void setViewState(ViewSettings newState) throws Exception {
		// Setting 37 gets the new bitmap mode, and a copy is stored so later changes to the
		// caller's object do not alter this document.
		if (viewState.equals(newState)) {
			return;
		}
		params.setIntSetting(37, newState.bitmapMode);
		viewState = newState.copy();
		fireViewStateChanged();
	}

	public final void toggleViewMode() throws Exception {
		// Any mode other than 0 becomes 0, so mode 2 toggles to 0 and then to 1, not back to 2.
		viewState.viewMode = viewState.viewMode == 0 ? 1 : 0;
		fireViewStateChanged();
	}

	public final void setPageBackground(Color newBG) throws Exception {
		if (pageBackground.equals(newBG)) {
			return;
		}
		pageBackground = newBG;
		// Any non-white background is remembered as the overprint color and in setting 90, which
		// toggleBackgroundColor switches back to.
		if (!pageBackground.equals(Color.white)) {
			overprintColor = pageBackground;
			params.setIntSetting(90, overprintColor.getRGB());
		}
		fireBackgroundChanged();
	}

	public final void setHighlight(boolean state, Color fill, Color stroke) throws Exception {
		// A null stroke or fill never equals the stored color, so it passes this check; the stored
		// color is then kept for that null argument.
		if (highlightEnabled == state && highlightStroke.equals(stroke) && highlightFill.equals(fill)) {
			return;
		}
		highlightEnabled = state;
		if (stroke != null) {
			highlightStroke = stroke;
			params.setIntSetting(8, highlightStroke.getRGB());
		}
		if (fill != null) {
			highlightFill = fill;
			params.setIntSetting(9, highlightFill.getRGB());
		}
		fireHighlightChanged();
	}

	public final void setDiffColors(Color[] colVec) throws Exception {
		boolean settingsChanged = false;
		// colVec must hold at least as many colors as diffColors; only changed entries are written
		// back to settings 91 and 92, and listeners hear one event.
		for (int idx = 0; idx < diffColors.length; idx++) {
			if (!diffColors[idx].equals(colVec[idx])) {
				settingsChanged = true;
				diffColors[idx] = colVec[idx];
				params.setIntSetting(91 + idx, diffColors[idx].getRGB());
			}
		}
		if (settingsChanged) {
			fireDiffColorsChanged();
		}
	}

	public final Color getDiffColor(int index) {
		return diffColors[index];
	}

	public final void chooseOverprintColor() throws Exception {
		// The shared colorChooser gets a fresh preview panel and color before each dialog, because
		// every color dialog in this class reuses it.
		ColorPreviewPanel newTab = new ColorPreviewPanel(overprintColor);
		newTab.setSize(newTab.getPreferredSize());
		newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		colorChooser.setPreviewPanel(newTab);
		colorChooser.setColor(overprintColor);
		JDialog dialog =
			JColorChooser.createDialog(
				viewerFrame,
				Messages.getString("OverprintPrompt"),
				true, //modal
				colorChooser,
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						if (Log.debug)
							Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
					}
				},
				new ActionListener() {
					// Cancel puts the chooser back to overprintColor, so after a cancel the
					// background is still set to that color rather than left as it was.
					public final void actionPerformed(ActionEvent _res) {
						colorChooser.setColor(overprintColor);
					}
				});
		dialog.setVisible(true);
		setPageBackground(colorChooser.getColor());
		UiUtil.errorHandler.refresh();
	}

	public final boolean selectAnnotation(Annotation ann) {
		return setSelectedAnnotation(ann, true, true, false, false, true);
	}

	/** This method sets the selected annotation.
	 * @return true if the selection changed
	 */
	public final boolean setSelectedAnnotation(
		Annotation ann,
		boolean forceUpdate,
		boolean doSelectColors,
		boolean selectGroup,
		boolean includeInactive,
		boolean setTreeSelection) {
		// Returns false for the same annotation, so none of the dialog updates or events below run
		// again.
		if (selectedAnnotation == ann) {
			return false;
		}
		Annotation oldSelection = selectedAnnotation;
		selectedAnnotation = ann;
		// The root's dialog is refreshed only when it already shows the new selection.
		Annotation topLevel = findTopAnnotation(ann);
		if (topLevel != null && topLevel.getDialog() != null && topLevel.getDialog().showsAnnotation(ann)) {
			topLevel.getDialog().refreshDisplay();
		}
		if (forceUpdate) {
			try {
				fireScreenState(false, selectGroup, includeInactive, doSelectColors, false);
			} catch (Exception exp) {
				System.out.println(exp.getMessage());
				exp.printStackTrace();
			}
		}

		// Tree selection moves to the new root's dialog; otherwise the old selection's dialog is
		// deselected. Failures of either dialog are printed and ignored.
		if (setTreeSelection
			&& topLevel != null
			&& topLevel.getDialog() != null
			&& !topLevel.getDialog().isSelected()) {
			try {
				topLevel.getDialog().setSelected(true);
			} catch (Throwable t) {
				System.out.println(t.getMessage());
				t.printStackTrace();
			}
		} else if (oldSelection != null
			&& setTreeSelection
			&& oldSelection.getDialog() != null
			&& oldSelection.getDialog().isSelected()) {
			try {
				oldSelection.getDialog().setSelected(false);
			} catch (Throwable t) {
				System.out.println(t.getMessage());
				t.printStackTrace();
			}
		}

		return true;
	}

	/** This method finds the top level annotation for a subannotation. */
	private Annotation findTopAnnotation(Annotation ann) {
		// Follows inReplyTo through the visible list only; a deleted annotation, a filtered root
		// or a parent missing from the list all give null.
		if (ann == null) {
			return null;
		} else if (ann.deleted) {
			return null;
		} else if (ann.inReplyTo == null) {
			return ann.filtered ? null : ann;
		}
		for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
			Annotation ca = (Annotation) i.next();
			if (ann.inReplyTo.equals(ca.uniqueName)) {
				return findTopAnnotation(ca);
			}
		}
		return null;
	}

	/** This method finds the top level annotation for selectedAnnotation. */
	public final Annotation getSelectedRoot() {
		if (selectedAnnotation == null) {
			return null;
		}
		return findTopAnnotation(selectedAnnotation);
	}

	public final Annotation getSelectedAnnotation() {
		return selectedAnnotation;
	}

	public final void ensureDisplayDefaults() {
		// Outside read-only use no bits are involved. In read-only use with setting 49 the bits
		// come from setting 48, default 121; since 121 & 8 is 8, the default returns at once.
		boolean useBits = params.readOnly && params.getBoolSetting(49, params.readOnly);
		int bits = useBits ? params.getIntSetting(48, 121) : 0;
		if ((bits & 8) != 0) {
			return;
		}
		// With setting 45 on, setting 107 is forced on; otherwise bit 8 is added to setting 48
		// when bits are in use.
		if (params.getBoolSetting(45, true)) {
			if (!params.getBoolSetting(107, true)) {
				params.setBoolSetting(107, true);
			}
			return;
		}
		if (useBits) {
			params.setIntSetting(48, bits | 8);
		}
	}

	public final boolean isDisplayDefaultSet() {
		// Without read-only, setting 107 alone decides; with read-only, bit 8 of setting 48 or the
		// combination of settings 45, 107 and 49 decides.
		if (!params.readOnly) {
			return params.getBoolSetting(107, true);
		}

		if (params.getBoolSetting(49, params.readOnly) && (params.getIntSetting(48, 121) & 8) != 0) {
			return true;
		}
		if (params.getBoolSetting(45, true)) {
			if (params.getBoolSetting(107, true)) {
				return true;
			}
		} else if (!params.getBoolSetting(49, params.readOnly)) {
			return true;
		}
		return false;
	}

	public final Date getNewestAnnotationDate() {
		Date newestDate = null;
		// Returns the latest creation date over all visible entries, deleted and filtered ones
		// included, or null for an empty list; the first of equal dates is kept.
		for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
			Annotation ann = (Annotation) i.next();
			if (newestDate != null && !newestDate.before(ann.getCreatedDate())) {
				continue;
			}
			newestDate = ann.getCreatedDate();
		}
		return newestDate;
	}

	public final String getAnnotationFilter() {
		return annotationFilter;
	}

	public final void setAnnotationFilter(String filter) throws Exception {
		// null clears the filter and an unchanged value returns at once; a change closes all
		// dialogs, notifies listeners and repaints the page view.
		if (filter == null) {
			if (this.annotationFilter == null) {
				return;
			}
		} else if (filter.equals(this.annotationFilter)) {
			return;
		}
		this.annotationFilter = filter;
		closeAllAnnotations();
		fireScreenState(true, false, false, false, false);
		getViewerFrame().pageView.repaint();
	}

	public final boolean matchesFilter(Annotation ann) {
		// A null filter matches no annotation here, while listVisibleAnnotations treats null as
		// matching all.
		if (annotationFilter != null && annotationFilter.equals(ann.getAuthor())) {
			return true;
		}
		return false;
	}

	/**
	 * Lists the visible annotations sorted by modification or creation time
	 * (setting 54), newest first.
	 */
	public final Vector listVisibleAnnotations(
		boolean topLevelOnly,
		boolean includeReplies,
		boolean allDescendants) {
		// Setting 54 equal to 1 sorts by modification time, any other value by creation time.
		boolean byModifyTime = params.getIntSetting(54, 0) == 1;

		Vector sortedAnnotations = new Vector();
		for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
			Annotation ann2 = (Annotation) i.next();
			// The author filter is applied only when allDescendants is set; without it, every
			// annotation that passes the structural tests is listed.
			boolean matches = annotationFilter == null || annotationFilter.equals(ann2.getAuthor());

			if (ann2.isDeleted()
				|| ann2.isFiltered()
				|| (topLevelOnly && ann2.inReplyTo != null)
				|| (!includeReplies && ann2.hasParent())) {
				continue;
			}
			// An annotation that does not match may still stay when any annotation in its reply
			// tree matches the filter.
			if (allDescendants && !matches) {
				// keep the annotation if any related annotation matches the filter
				Vector collection = new Vector();
				collectRelated(ann2, collection, true);
				boolean foundMatch = false;
				Enumeration elements = collection.elements();
				while (elements.hasMoreElements()) {
					if (matchesFilter((Annotation) elements.nextElement())) {
						foundMatch = true;
						break;
					}
				}
				if (!foundMatch) {
					continue;
				}
			}

			// Insertion sort, newest first: ann2 goes in front of the first entry that is not
			// newer, so of equal dates the one visited later comes first.
			boolean inserted = false;
			for (int listIndex = 0; listIndex < sortedAnnotations.size(); listIndex++) {
				Annotation ann3 = (Annotation) sortedAnnotations.elementAt(listIndex);
				if (byModifyTime && ann3.getModifiedDate().compareTo(ann2.getModifiedDate()) <= 0
					|| !byModifyTime && ann3.getCreatedDate().compareTo(ann2.getCreatedDate()) <= 0) {
					sortedAnnotations.add(listIndex, ann2);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				sortedAnnotations.add(ann2);
			}
		}
		return sortedAnnotations;
	}

	public final Vector listAnnotationsWithChildren(boolean showInactive) {
		// Reversing makes the roots oldest first; walking backwards then inserts each root's
		// descendants right after it without shifting the roots not yet visited.
		Vector collected = RenderSettings.reverse(listVisibleAnnotations(true, false, showInactive));
		if (collected != null && collected.size() > 0) {
			for (int i = collected.size() - 1; i >= 0; i--) {
				Vector moleculeAnn = new Vector();
				collectRelated((Annotation) collected.get(i), moleculeAnn, true);
				if (moleculeAnn.size() > 1) {
					collected.addAll(i + 1, moleculeAnn.subList(1, moleculeAnn.size()));
				}
			}
		}
		return collected;
	}

	private void selectNextAnnotation(int selectMode) {
		// Mode 1 cycles among top-level annotations with group selection, shows dialogs and
		// selects colors.
		cycleSelection(selectMode, false, true, true);
	}

	/** This method selects the previous or next one of the visible annotations. */
	public final void cycleSelection(
		int selectMode,
		boolean reverse,
		boolean showDialog,
		boolean doSelectColors) {
		// Mode 0 cycles over all listed annotations, 1 over top-level only, 2 also selects child
		// annotations, and 3 additionally lists replies and includes inactive ones.
		boolean selectGroup = selectMode != 0;
		boolean selectKids = selectMode == 2 || selectMode == 3;
		boolean selectAnything = selectMode == 3;
		Vector visible = listVisibleAnnotations(selectGroup, selectAnything, true);

		if (visible.size() == 0) {
			selectAnnotation((Annotation) null);
			return;
		}
		// The next index wraps around the list: with 5 entries, forward from 4 gives 0 and reverse
		// from 0 gives 4. A selection missing from the list gives -1, so forward starts at 0 and
		// reverse lands at 3.
		if (visible.size() != 1 && selectedAnnotation != null) {
			Annotation selectedCurrent = selectedAnnotation;
			if (selectGroup) {
				selectedCurrent = findTopAnnotation(selectedAnnotation);
			}
			int index = visible.indexOf(selectedCurrent);
			setSelectedAnnotation(
				(Annotation) visible.get(
					(reverse ? index + visible.size() - 1 : index + 1) % visible.size()),
				showDialog,
				doSelectColors,
				selectKids,
				selectAnything,
				true);
			return;
		}
		// With one entry or no selection, forward picks the first and reverse the last entry.
		setSelectedAnnotation(
			(Annotation) visible.get(reverse ? visible.size() - 1 : 0),
			showDialog,
			doSelectColors,
			selectKids,
			selectAnything,
			true);
	}

	public final void toggleBackgroundColor() throws Exception {
		// From white the stored overprint color is used; if that is also white, the color dialog
		// is opened instead, and it sets the background itself.
		if (pageBackground.equals(Color.white)) {
			if (overprintColor.equals(Color.white)) {
				chooseOverprintColor();
				return;
			}
			pageBackground = overprintColor;
		} else {
			pageBackground = Color.white;
		}
		fireBackgroundChanged();
	}

	private void setSeamColor(Color color) throws Exception {
		if (seamColor.equals(color)) {
			return;
		}
		seamColor = color;
		params.setIntSetting(93, seamColor.getRGB());
		fireSeamChanged();
	}

	public final void setSeamRect(DoubleRect newSeamRect) throws Exception {
		// A null rectangle or one without positive width and height means no seam rectangle; a
		// copy is stored so the caller's object cannot change it later.
		if (newSeamRect == null || newSeamRect.getWidth() <= 0 || newSeamRect.getHeight() <= 0) {
			if (seamRect == null) {
				return;
			}
			seamRect = null;
		} else {
			if (newSeamRect.equals(seamRect)) {
				return;
			}
			seamRect = new DoubleRect(newSeamRect);
		}
		fireSeamChanged();
	}

	public final void toggleSeamless() throws Exception {
		seamless = !seamless;
		fireSeamChanged();
	}

	public final void toggleSeamOverlap() throws Exception {
		seamOverlap = !seamOverlap;
		fireSeamChanged();
	}

	public final void toggleSeamLinear() throws Exception {
		seamLinear = !seamLinear;
		fireSeamChanged();
	}

	public final void setSeamSettings(
		boolean _seamless,
		boolean _overlap,
		boolean _linear,
		DoubleRect _rect,
		Color _color)
		throws Exception {
		// Applies all seam values with one event; unlike setSeamColor, the color is not written to
		// setting 93.
		boolean found = false;
		if (!seamColor.equals(_color)) {
			seamColor = _color;
			found = true;
		}

		if (seamless != _seamless || seamLinear != _linear || seamOverlap != _overlap) {
			seamless = _seamless;
			seamOverlap = _overlap;
			seamLinear = _linear;
			found = true;
		}
		if (_rect == null || _rect.getWidth() <= 0 || _rect.getHeight() <= 0) {
			if (seamRect != null) {
				seamRect = null;
				found = true;
			}
		} else {
			if (!_rect.equals(seamRect)) {
				seamRect = new DoubleRect(_rect);
				found = true;
			}
		}
		if (found) {
			fireSeamChanged();
		}
	}

	public final void toggleCollectionChanged() throws Exception {
		// Turning the flag on needs no confirmation; turning it off asks first. Listeners are
		// notified even when the user declines.
		if (!collectionChanged
			|| UiUtil.showConfirm(
				viewerFrame,
				Messages.getString("CollCancelPrompt"),
				Messages.getString("CollTitle"),
				JOptionPane.YES_NO_OPTION)
				== JOptionPane.YES_OPTION) {
			collectionChanged = !collectionChanged;
		}
		fireCollectionChanged();
	}

	public final void setCollectionChanged(boolean state) throws Exception {
		if (state == collectionChanged) {
			return;
		}
		collectionChanged = state;
		fireCollectionChanged();
	}

	public final int getScreenMode() {
		// Defaults to 0 when connected and not read-only embedded, else 1; setting 20 overrides
		// it.
		int defaultMode = isServerConnected() && !isReadOnlyEmbedded() ? 0 : 1;
		return params.getIntSetting(20, defaultMode);
	}

	public final void setScreenMode(int newMode) {
		if (newMode == getScreenMode()) {
			return;
		}
		params.setIntSetting(20, newMode);
		// Clears the measure display's screen table after the new mode is stored in setting 20.
		measureDisplay.setScreenTable((HashMap) null);
	}

	public final void measureDots(DoubleRect r, double _resolution, final Component comp) throws Exception {
		StringBuffer measureUrl = new StringBuffer();
		// Measurement URLs start from the current page URL, so orientation, trimming and
		// imposition partners are included as for the image.
		measureUrl.append(buildPageUrl() + "&opmask=1&aa=0");

		long selectedMask = measureDisplay.getSelectedMask(true);
		// The color parameter is sent only when the selection differs from the full mask, so all
		// channels selected means no parameter.
		if (selectedMask != getComponentMask()) {
			measureUrl.append("&color=" + selectedMask);
		}
		if (colorModel != 1) {
			measureUrl.append("&colormodel=" + colorModel);
		}
		if (colorMatching != 0) {
			measureUrl.append("&colormatching=" + colorMatching);
		}
		if (seamless) {
			DoubleRect seamBounds = seamRect != null ? seamRect : getSeamRectFor(displayMode);
			measureUrl.append(
				"&seamless=1&mx1="
					+ seamBounds.min.x
					+ "&mx2="
					+ seamBounds.max.x
					+ "&my1="
					+ seamBounds.min.y
					+ "&my2="
					+ seamBounds.max.y);
			if (seamOverlap) {
				measureUrl.append("&seamoverlap=1");
			}
		}
		// Display mode 9 is sent as dmode 7, mode 8 as dmode 7 with dor 6, modes 0 and 5 are left
		// out and every other mode is sent as is.
		if (displayMode == 9) {
			measureUrl.append("&dmode=7");
		} else if (displayMode == 8) {
			measureUrl.append("&dmode=7&dor=6");
		} else if (displayMode != 0 && displayMode != 5) {
			measureUrl.append("&dmode=" + displayMode);
		}
		String coldef = RenderSettings.buildSelectionString(getColorComponents());
		if (coldef != null) {
			measureUrl.append("&coldef=" + coldef);
		}
		String seq = RenderSettings.buildPermutationString(getColorComponents(), false);
		if (seq != null) {
			measureUrl.append("&seq=" + seq);
		}

		if (r != null) {
			measureUrl.append("&x1=" + r.getMinX());
			measureUrl.append("&x2=" + r.getMaxX());
			measureUrl.append("&y1=" + r.getMinY());
			measureUrl.append("&y2=" + r.getMaxY());
			// The resolution is the larger of 10 over the short side and 1000 over the long side:
			// a 50 by 200 area gives max(0.2, 5) = 5. A zero-size area uses twice the given
			// resolution.
			double min = Math.min(r.getWidth(), r.getHeight());
			double max = Math.max(r.getWidth(), r.getHeight());
			double tmpResolution = min > 0 ? Math.max(10.0 / min, 1000.0 / max) : _resolution * 2;
			measureUrl.append("&res=" + tmpResolution);
		}

		setWaitCursor(true);
		if (getPageLayout() == 2) {
			measureDisplay.setMeasureArea(r.min, r.max);
		}

		final String measureUrlFinal = measureUrl.toString();

		// The request runs on its own thread; its finally block undoes the wait cursor increment
		// made above, and ThreadDeath is rethrown so the thread can still stop.
		Thread t = new Thread() {
			public final void run() {
				setName("DotMeassureThread");
				try {
					ImageStatusParser parm = server.request(9, measureUrlFinal);
					measureDisplay.setValues(parm.measureValues, parm.measureExtra);
				} catch (ThreadDeath td) {
					if (Log.debug) {
						Log.logMessage("Meassure percentage thread stopped!");
					}
					throw td;
				} catch (Throwable excpt) {
					UiUtil.showError(comp, Messages.getString("PercentError"), excpt);
				} finally {
					setWaitCursor(false);
				}
			}
		};
		t.start();
	}

	public final void saveFileAsync(String _path, DoubleRect rect, final Component comp) throws Exception {
		StringBuffer saveUrl = new StringBuffer();
		// Saving starts from the file spec URL rather than the page URL and carries no color mask
		// or display mode.
		saveUrl.append(currentPage.getFileSpecUrl() + "&opmask=2");
		saveUrl.append("&save=" + DocumentItem.urlEncode(_path));

		String coldef = RenderSettings.buildSelectionString(getColorComponents());
		if (coldef != null) {
			saveUrl.append("&coldef=" + coldef);
		}

		String seq = RenderSettings.buildPermutationString(getColorComponents(), false);
		if (seq != null) {
			saveUrl.append("&seq=" + seq);
		}

		if (rect != null) {
			saveUrl.append("&x1=" + rect.getMinX());
			saveUrl.append("&x2=" + rect.getMaxX());
			saveUrl.append("&y1=" + rect.getMinY());
			saveUrl.append("&y2=" + rect.getMaxY());
		}
		setWaitCursor(true);

		final String saveUrlFinal = saveUrl.toString();

		Thread t = new Thread() {
			public final void run() {
				setName("SaveFileThread");
				try {
					server.request(9, saveUrlFinal);
				} catch (ThreadDeath td) {
					if (Log.debug) {
						Log.logMessage("Save file thread stopped!");
					}
					throw td;
				} catch (Throwable excpt) {
					UiUtil.showError(comp, Messages.getString("FileSaveError"), excpt);
				} finally {
					setWaitCursor(false);
				}
			}
		};
		t.start();
	}

	public final void pickMeasurePoint(DoubleRect r, double _resolution) throws Exception {
		StringBuffer measureUrl = new StringBuffer();
		measureUrl.append(buildPageUrl() + "&opmask=3");

		long selectedMask = measureDisplay.getSelectedMask(true);
		if (selectedMask != getComponentMask()) {
			measureUrl.append("&color=" + selectedMask);
		}
		if (colorModel != 1) {
			measureUrl.append("&colormodel=" + colorModel);
		}
		if (colorMatching != 0) {
			measureUrl.append("&colormatching=" + colorMatching);
		}

		String coldef = RenderSettings.buildSelectionString(getColorComponents());
		if (coldef != null) {
			measureUrl.append("&coldef=" + coldef);
		}

		// Unlike measureDots, the permutation string here takes flippedVertical into account.
		String seq = RenderSettings.buildPermutationString(getColorComponents(), flippedVertical);
		if (seq != null) {
			measureUrl.append("&seq=" + seq);
		}

		if (seamless) {
			DoubleRect seamBounds = seamRect != null ? seamRect : getSeamRectFor(displayMode);
			measureUrl.append(
				"&seamless=1&mx1="
					+ seamBounds.min.x
					+ "&mx2="
					+ seamBounds.max.x
					+ "&my1="
					+ seamBounds.min.y
					+ "&my2="
					+ seamBounds.max.y);
			if (seamOverlap) {
				measureUrl.append("&seamoverlap=1");
			}
		}
		if (r != null) {
			measureUrl.append("&x1=" + r.getMinX());
			measureUrl.append("&x2=" + r.getMaxX());
			measureUrl.append("&y1=" + r.getMinY());
			measureUrl.append("&y2=" + r.getMaxY());

			// An empty area is a point pick and gets 25 times the given resolution, raised to the
			// image's x resolution in seamless mode.
			if (r.isEmpty()) {
				double tmpResolution = _resolution * 25.0;
				if (isSeamlessMode()) {
					tmpResolution = Math.max(tmpResolution, getImageInfo().resX);
				}
				measureUrl.append("&res=" + tmpResolution);
			}
		}

		if (displayMode == 9) {
			measureUrl.append("&dmode=7");
		} else if (displayMode == 8) {
			measureUrl.append("&dmode=7&dor=6");
		} else if (displayMode != 0 && displayMode != 5) {
			measureUrl.append("&dmode=" + displayMode);
		}

		setWaitCursor(true);
		String measureUrlFinal = measureUrl.toString();
		try {
			ImageStatusParser parm = server.request(9, measureUrlFinal);
			Point2D.Double pickedPoint = new Point2D.Double(0, 0);
			// The new align point is the old one plus the offset the server reports; with neither,
			// it becomes (0, 0).
			Point2D.Double alignPoint = currentPage.getAlignPoint();
			if (alignPoint != null) {
				pickedPoint.setLocation(alignPoint.x, alignPoint.y);
			}
			if (parm.pickOffset != null) {
				pickedPoint.x += parm.pickOffset.x;
				pickedPoint.y += parm.pickOffset.y;
			}

			if (isSeamlessMode()) {
				RenderSettings imageInfo = getImageInfo();
				double resX = imageInfo.resX;
				double resY = imageInfo.resY;
				// An odd page rotation swaps the two resolutions so they match the rotated image
				// axes.
				if ((currentPage.getRotation() & 1) != 0) {
					double tmpRes = resX;
					resX = resY;
					resY = tmpRes;
				}

				Point2D align = getAlignPoint();
				if (align != null) {
					double newX = align.getX();
					double newY = align.getY();
					// The align point from the response is compared with the resolutions as a
					// pair, swapped when the diff rotation is odd.
					if ((currentPage.getDiffRotation() & 1) != 0) {
						double tmpRes = newX;
						newX = newY;
						newY = tmpRes;
					}
					// snap to the pixel grid when the resolutions agree
					if (resX == newX && resY == newY && resX != 0 && resY != 0) {
						// Snaps to whole pixels: at 300 units, x = 1.2345 becomes 370.35, rounds
						// to 370, and gives 1.23333.
						pickedPoint.x = UnitConverter.roundTo(pickedPoint.x * resX, 0) / resX;
						pickedPoint.y = UnitConverter.roundTo(pickedPoint.y * resY, 0) / resY;
					}
				}
			}

			currentPage.setAlignPoint(pickedPoint.getX(), pickedPoint.getY());
			// The page is reloaded with the new align point; the user is asked before closing the
			// overlay.
			switchPage(currentPage, true);
		} finally {
			setWaitCursor(false);
		}
	}

	public final void estimateScreenAsync(DoubleRect r, final Component comp) throws Exception {
		StringBuffer screenUrl = new StringBuffer();
		screenUrl.append(buildPageUrl() + "&opmask=0");

		long selectedMask = measureDisplay.getSelectedMask(true);
		if (selectedMask != getComponentMask()) {
			screenUrl.append("&color=" + selectedMask);
		}

		if (colorModel != 1) {
			screenUrl.append("&colormodel=" + colorModel);
		}

		if (colorMatching != 0) {
			screenUrl.append("&colormatching=" + colorMatching);
		}

		// The screen mode is sent only when it is not 0.
		if (getScreenMode() != 0) {
			screenUrl.append("&scrmode=" + getScreenMode());
		}

		if (seamless) {
			DoubleRect seamBounds = seamRect != null ? seamRect : getSeamRectFor(displayMode);
			screenUrl.append(
				"&seamless=1&mx1="
					+ seamBounds.min.x
					+ "&mx2="
					+ seamBounds.max.x
					+ "&my1="
					+ seamBounds.min.y
					+ "&my2="
					+ seamBounds.max.y);
			if (seamOverlap) {
				screenUrl.append("&seamoverlap=1");
			}
		}

		if (r != null) {
			screenUrl.append("&x1=" + r.getMinX());
			screenUrl.append("&x2=" + r.getMaxX());
			screenUrl.append("&y1=" + r.getMinY());
			screenUrl.append("&y2=" + r.getMaxY());
		}

		if (displayMode == 9) {
			screenUrl.append("&dmode=7");
		} else if (displayMode == 8) {
			screenUrl.append("&dmode=7&dor=6");
		} else if (displayMode != 0 && displayMode != 5) {
			screenUrl.append("&dmode=" + displayMode);
		}

		setWaitCursor(true);

		final String screenUrlFinal = screenUrl.toString();

		Thread t = new Thread() {
			public final void run() {
				setName("ScreenEstimationThread");
				try {
					ImageStatusParser parm = server.request(9, screenUrlFinal);
					measureDisplay.setScreenValues(parm.screenValues);
				} catch (ThreadDeath td) {
					if (Log.debug) {
						Log.logMessage("Estimate screen thread stopped!");
					}
					throw td;
				} catch (Throwable excpt) {
					UiUtil.showError(comp, Messages.getString("ScreenError"), excpt);
				} finally {
					setWaitCursor(false);
				}
			}
		};
		t.start();
	}

	public final Annotation findAnnotationById(String id) {
		// Searches only the visible list, so annotations in the other lists are not found.
		for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
			Annotation ca = (Annotation) i.next();
			if (ca.uniqueName != null && ca.uniqueName.equals(id)) {
				return ca;
			}
		}
		return null;
	}

	final DoubleRect getPageBounds() {
		// Synced first, so the bounds reflect the current seam and background settings.
		return syncImageInfo().getBounds();
	}

	final RenderSettings getImageInfo() {
		return currentResponse.imageInfo;
	}

	final Point2D.Double getPageOffset() {
		return currentResponse.offset;
	}

	final RenderSettings syncImageInfo() {
		// Copies the view fields into the shared image info and returns it; seamBox receives a
		// copy of the rectangle.
		RenderSettings imageInfo = currentResponse.imageInfo;
		imageInfo.overprintColor = pageBackground;
		imageInfo.backgroundEnabled = highlightEnabled;
		imageInfo.backgroundColor = highlightStroke;
		imageInfo.seamless = seamless;
		imageInfo.seamlessOverlap = seamOverlap;
		imageInfo.seamBox = DoubleRect.copyRect(seamRect);
		return imageInfo;
	}

	/** Get a vector of all components. */
	public final Vector getColorComponents() {
		return currentResponse.imageInfo.channels;
	}

	public final int getComponentCount() {
		if (getColorComponents() != null) {
			return getColorComponents().size();
		} else {
			return 0;
		}
	}

	private SpotColor getComponent(int idx) {
		return (SpotColor) getColorComponents().get(idx);
	}

	/** Get a mask with one bit per component, all bits set to 1. */
	public final long getComponentMask() {
		// Same one-bit-per-channel mask as the color mask in applyPageResponse: 3 channels give 7.
		return (1L << getComponentCount()) - 1;
	}

	public final Vector getVisibleComponents(boolean display, boolean colorMask) {
		return filterComponents(
			getColorComponents(),
			measureDisplay.getSelectedMask(display),
			displayMode,
			display,
			colorMask);
	}

	private Vector getComponentsForMode(boolean sorted) {
		return filterComponents(
			getColorComponents(),
			measureDisplay.getSelectedMask(sorted),
			displayMode,
			sorted,
			false);
	}

	public final Vector getMeasuredComponents() {
		// Returns null until a page with image data has been applied and sortedComponents has been
		// set.
		if (getSortedComponents() == null) {
			return null;
		}
		return filterComponents(
			getSortedComponents(),
			measureDisplay.getSelectedMask(true),
			displayMode,
			true,
			false);
	}

	public static Vector filterComponents(
		Vector compList,
		long maxMask,
		int mode,
		boolean display,
		boolean colorMask) {
		Vector result = new Vector();
		for (int index = 0; index < compList.size(); index++) {
			SpotColor comp = (SpotColor) compList.get(index);

			// With display set, components that are visible in the mode are skipped; with
			// colorMask set, only components sharing a bit with maxMask are kept.
			if ((!display || !comp.isVisibleIn(mode)) && (!colorMask || (comp.flagMask & maxMask) != 0)) {
				int idx;
				// keep the result sorted by order2
				for (idx = 0; idx < result.size() && ((SpotColor) result.get(idx)).order2 <= comp.order2; idx++) {
				}
				result.insertElementAt(comp, idx);
			}
		}
		return result;
	}

	public final Vector getSortedComponents() {
		return sortedComponents;
	}

	private Vector groupSeparations(Vector fileList) {
		// Without separation groups the list is returned unchanged; the same Vector is then shared
		// as sortedComponents.
		if (!useSeparationGroups) {
			return fileList;
		}
		Vector compList = new Vector();
		for (int index = 0; index < fileList.size(); index++) {
			MultiFileChannel fileInfo = (MultiFileChannel) fileList.get(index);
			boolean foundGroup = false;
			for (int index2 = 0; index2 < compList.size(); index2++) {
				MultiFileChannel fileGroup = (MultiFileChannel) compList.get(index2);
				// A channel joins an entry with the same base and the same color mode parity; the
				// first match turns a plain entry into a group head inserted in front of it.
				if (fileGroup.isSameBase(fileInfo) && (fileGroup.colorMode & 1) == (fileInfo.colorMode & 1)) {
					if (!fileGroup.isCustom()) {
						// create a group entry in front of the first member
						MultiFileChannel newGroup = new MultiFileChannel(fileGroup);
						compList.insertElementAt(newGroup, index2);
						newGroup.addSubChannel(fileGroup);
						fileGroup = newGroup;
					}
					// The new member goes right after the head's current members, as given by
					// identityKey.
					compList.insertElementAt(fileInfo, index2 + fileGroup.identityKey() + 1);
					fileGroup.addSubChannel(fileInfo);
					foundGroup = true;
					break;
				}
			}
			if (!foundGroup) {
				compList.add(fileInfo);
			}
		}
		// Positions are renumbered after all insertions so each entry knows its final index.
		for (int index = 0; index < compList.size(); index++) {
			MultiFileChannel compInfo = (MultiFileChannel) compList.get(index);
			compInfo.setPosition(index);
		}

		return compList;
	}

	private static boolean hasAnyDisplayComponent(Vector _components) {
		for (int idx = 0; idx < _components.size(); idx++) {
			SpotColor comp = (SpotColor) _components.get(idx);
			if (comp.hasValidPath()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * channelDialogOpen blocks a second dialog while one is open. The look and feel is restored
	 * before the dialog is shown. The color matching choice is stored only when
	 * ChannelMatchDialog.defaultAutoMatch is set.
	 */
	public final void editChannelSettings() {
		Vector components = getColorComponents();
		// Nothing happens for a page without channels.
		if (components.size() > 0) {
			if (channelDialogOpen) {
				return;
			}
			channelDialogOpen = true;
			try {
				setWaitCursor(true);
				applySwingLookAndFeel();
				ChannelMatchDialog dialog;
				try {
					DocumentItem pageInfo = currentPage;
					dialog =
						new ChannelMatchDialog(
							components,
							getColorMatching(),
							pageInfo.getFileName(0),
							pageInfo.getFileName(1),
							getViewerFrame().getMainFrame(),
							false,
							params.getBoolSetting(29, true),
							true);
				} finally {
					// The look and feel is restored and the wait cursor undone right after the
					// dialog is built, before it is shown.
					restoreLookAndFeel();
					setWaitCursor(false);
				}

				dialog.setLocationRelativeTo(getViewerFrame().getMainFrame());
				dialog.setVisible(true);
				// A cancelled dialog changes nothing; otherwise the channels panel applies the
				// matches and setting 29 stores the unmatched prompt choice.
				if (!dialog.cancelled) {
					viewerFrame.layoutPanel.channelsPanel.applyChannelMatch(
						dialog.entries,
						getColorComponents(),
						dialog.matchMode,
						getColorMatching());
					if (ChannelMatchDialog.defaultAutoMatch) {
						params.setIntSetting(28, dialog.matchMode);
					}
					params.setBoolSetting(29, dialog.promptUnmatched);
				}
				UiUtil.errorHandler.refresh();
			} catch (Throwable excpt) {
				UiUtil.showError(viewerFrame, Messages.getString("ChanEditError"), excpt);
			}
			channelDialogOpen = false;
		}
	}

	public final int getRotationSteps() {
		return rotationSteps;
	}

	public final boolean isMirrored() {
		return mirrored;
	}

	public final boolean isFlippedVertical() {
		return flippedVertical;
	}

	public final boolean isOverprintEnabled() {
		return overprintEnabled;
	}

	public final int getOverprintMode() {
		return overprintMode;
	}

	public final boolean isAnnotationsHidden() {
		return annotationsHidden;
	}

	public final ViewSettings getViewState() {
		return viewState;
	}

	/**
	 * Get a string listing object ids to be removed from a physical
	 * PDF/xfdf file
	 */
	private String buildRemoveParams() {
		StringBuffer result = new StringBuffer();
		for (Iterator i = annotations.iterator(); i.hasNext();) {
			Annotation ann = (Annotation) i.next();
			// Only annotations that need an update, are deleted and were loaded from the file
			// produce a remove parameter; new annotations deleted before saving produce none.
			if (!ann.needsUpdate(false) || !ann.isDeleted() || !ann.isLoadedFromFile()) {
				continue;
			}
			result.append("&remove=");
			result.append(ann.uniqueName);
		}
		return result.toString();
	}

	/**
	 * Get an xfdf fragment including all new and modified annotations
	 */
	private String buildAnnotationXfdf() {
		StringBuffer result = new StringBuffer();
		for (Iterator i = annotations.iterator(); i.hasNext();) {
			Annotation ann = (Annotation) i.next();
			// Every changed annotation that is not deleted is serialised with the same page offset
			// rule used when loading.
			if (!ann.needsUpdate(false) || ann.deleted) {
				continue;
			}
			Point2D.Double pageOffset = new Point2D.Double(0.0, currentResponse.imageInfo.height);
			if (currentPage.getPageBox() != null) {
				pageOffset.x = currentPage.getPageBox().min.x;
				pageOffset.y = currentPage.getPageBox().max.y;
			}

			result.append(ann.toXml(pageOffset, currentPage.getAlignPoint()));
		}
		return result.toString();
	}

	public final boolean hasModifiedAnnotations(boolean includeIntermediate) {
		boolean hasChanges = false;
		for (Iterator i = annotations.iterator(); i.hasNext();) {
			Annotation ann = (Annotation) i.next();
			// A change counts when the annotation still exists or was loaded from the file; an
			// annotation created and deleted before saving does not count.
			if (ann.needsUpdate(includeIntermediate) && (!ann.isDeleted() || ann.isLoadedFromFile())) {
				hasChanges = true;
				break;
			}
		}
		return hasChanges;
	}

	private static Vector loadAnnotations(
		ClientBase server,
		DocumentItem currentPage,
		String currentUser,
		Vector displayGroups,
		Point2D.Double pageOffset,
		Point2D.Double alignPoint,
		boolean includeAllDomains,
		boolean keepSources,
		CadDocument frame)
		throws Exception {
		// Diff annotations come from the diff file spec, main ones from the page's own file spec.
		String annurlstring = includeAllDomains ? currentPage.getDiffFileSpecUrl() : currentPage.getFileSpecUrl();
		Element annotationElement;
		boolean hiddenAsString;
		// Reading under the server lock keeps this response from interleaving with another request
		// on the same connection, such as a save.
		synchronized (server) {
			Reader inputstream = server.openReader(11, annurlstring);
			try {
				HtmlTokenizer inPut = new HtmlTokenizer(inputstream);
				annotationElement = Node.parse(inPut);
			} finally {
				inputstream.close();
			}
			// hiddenAsString is set for diff loads and in mode one.
			hiddenAsString = includeAllDomains || keepSources;
		}
		return Annotation.readAnnotations(
			annotationElement,
			currentUser,
			displayGroups,
			hiddenAsString,
			pageOffset,
			alignPoint,
			frame);
	}

	public final void confirmAnnotationsRefresh() {
		// Commits pending dialog edits on every annotation in the main list, whichever list is
		// visible.
		for (int i = 0; i < annotations.size(); i++) {
			Annotation ann = (Annotation) annotations.get(i);
			ann.commitEdits();
		}
	}

	public final void duplicateAnnotation() throws Exception {
		if (selectedAnnotation == null) {
			return;
		}
		// The approval check uses the selection's dialog as parent, so its refusal messages appear
		// over that dialog.
		if (!checkApprovalAllowed(selectedAnnotation.getDialog()))
			return;
		confirmAnnotationsRefresh();
		Annotation root = selectedAnnotation.getRoot();
		// The copy takes the root's bounds, ink list, subtype and contents and belongs to the
		// current user.
		Annotation ann =
			new Annotation(
				root.getBounds(),
				root.getInkList(),
				"",
				root.subtype,
				params.getUserName(),
				null,
				null,
				false,
				this,
				params);
		ann.setContents(root.syncContentsHtml(), true);
		addAnnotation(ann);
		Vector siblings = new Vector();
		collectSiblings(root, siblings);
		// Every other annotation with the same root is copied with geometry only, attached to the
		// new root and added; sibling contents are not copied.
		for (int index = 0; index < siblings.size(); index++) {
			Annotation sibling = (Annotation) siblings.get(index);
			if (sibling != root) {
				Annotation descendant =
					new Annotation(
						sibling.getBounds(),
						sibling.getInkList(),
						"",
						sibling.subtype,
						params.getUserName(),
						null,
						null,
						false,
						this,
						params);
				descendant.attachTo(ann);
				addAnnotation(descendant);
			}
		}
	}

	public final void saveAnnotations(boolean findChanged, boolean reload, String subId) throws Exception {
		String urlTmp = currentPage.getFileSpecUrl();
		boolean saveChanged = false;
		StringBuffer comments = new StringBuffer();
		// The remove parameters are built first, then edits are committed, then one change line is
		// written per changed top-level annotation, with the page label in front for page-list
		// pages.
		if (findChanged) {
			String remove = buildRemoveParams();
			if (remove.length() > 0) {
				urlTmp = urlTmp + remove;
				saveChanged = true;
			}
			confirmAnnotationsRefresh();
			for (int index = 0; index < annotations.size(); index++) {
				Annotation ann = (Annotation) annotations.get(index);
				if (ann.needsUpdate(true) && !ann.hasParent() && (!ann.isDeleted() || ann.isLoadedFromFile())) {
					if (currentPage.isPageListMember()) {
						comments.append(currentPage.getNumberLabel() + ": ");
					}
					comments.append(ann.describeChange());
					comments.append("<BR>");
				}
			}
		}
		if (!reload) {
			urlTmp = urlTmp + "&reload=0";
		}
		StringBuffer xfdf = null;
		String xfdfType;
		// The XFDF body is sent only when at least one annotation changed; a save with only
		// removals sends no body.
		if (findChanged && (xfdfType = buildAnnotationXfdf()) != null && xfdfType.length() > 0) {
			saveChanged = true;
			xfdf = new StringBuffer();
			xfdf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xfdf.append("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><annots>");
			xfdf.append(xfdfType);
			xfdf.append("</annots></xfdf>");
		}

		// The request and the reload share the server lock so the response is read before another
		// request uses the connection.
		synchronized (server) {
			Reader inPut = server.openReader(12, urlTmp, xfdf != null ? xfdf.toString() : null);
			if (reload) {
				HtmlTokenizer st = new HtmlTokenizer(inPut);
				// Dialogs of the old annotations are closed before the list is replaced, since
				// they would refer to annotations no longer listed.
				for (Iterator i = annotations.iterator(); i.hasNext();) {
					Annotation ann = (Annotation) i.next();
					ann.closeDialog();
				}

				Element annotationElement;
				try {
					annotationElement = Node.parse(st);
				} finally {
					inPut.close();
				}

				// visibleAnnotations is repointed only when it showed the main list; in other
				// display modes it keeps its list.
				boolean showingChanged = (annotations == visibleAnnotations);
				Point2D.Double pageOffset = new Point2D.Double(0.0, currentResponse.imageInfo.height);
				if (currentPage.getPageBox() != null) {
					pageOffset.x = currentPage.getPageBox().min.x;
					pageOffset.y = currentPage.getPageBox().max.y;
				}
				annotations =
					Annotation.readAnnotations(
						annotationElement,
						params.getUserName(),
						params.extraSettings,
						params.isModeOne(),
						pageOffset,
						currentPage.getAlignPoint(),
						this);
				if (showingChanged) {
					visibleAnnotations = annotations;
					// With subId the annotation of that name is selected quietly, without an
					// event; otherwise the selection is cleared.
					if (subId != null) {
						setSelectedAnnotation(findAnnotationById(subId), false, false, false, false, true);
					} else {
						selectAnnotation((Annotation) null);
					}
					annotationFilter = null;
				}
			} else {
				inPut.close();
			}
		}
		// Change comments go to the session and listeners are told whether anything was saved and
		// whether the list was reloaded.
		if (saveChanged || reload) {
			if (comments.length() > 0) {
				sendComment(comments.toString());
			}
			fireScreenState(true, false, false, saveChanged, reload);
		}
	}

	public final void confirmSaveAnnotations(Component comp, final boolean forceReload) {
		// Asks only when there are changes; a failed save is shown and not rethrown.
		if (hasModifiedAnnotations(false)
			&& UiUtil.showConfirm(
				comp,
				Messages.getString("AnnSavePrompt"),
				Messages.getString("AnnSaveTitle"),
				JOptionPane.YES_NO_OPTION)
				== JOptionPane.YES_OPTION) {
			try {
				saveAnnotations(true, forceReload, null);
			} catch (Throwable excpt) {
				UiUtil.showError(comp, Messages.getString("AnnServerSaveError"), excpt);
			}
		}
	}

	public final void confirmAppChanges(Component comp) {
		// Asks only for a writable session whose current state is dirty and has a page.
		if (session != null
			&& !session.isReadOnly()
			&& session.currentState.isDirty()
			&& session.currentState.hasPage()
			&& UiUtil.showConfirm(
				comp,
				Messages.getString("AppChangedPrompt"),
				Messages.getString("AppTitle"),
				JOptionPane.YES_NO_OPTION)
				== JOptionPane.YES_OPTION) {
			try {
				session.saveCurrentState();
			} catch (Throwable excpt) {
				UiUtil.showError(comp, Messages.getString("AppServerUpdateError"), excpt);
			}
		}
	}

	private boolean isUniqueId(String annId) {
		return findAnnotationById(annId) == null;
	}

	public final void refreshFrame() {
		viewerFrame.printDocument();
	}

	public final void showDocumentInfo() {
		if (session != null) {
			viewerFrame.redirectTo(session.getReturnUrl());
		}
	}

	public final void resetPageSettings() {
		if (session != null
			&& UiUtil.showConfirm(
				viewerFrame,
				Messages.getString("ResetWarning"),
				Messages.getString("ResetTitle"),
				JOptionPane.OK_CANCEL_OPTION)
				== JOptionPane.OK_OPTION) {
			viewerFrame.restartWithUrl(session.getQueryString());
		}
	}

	public final Color getBackgroundColor() {
		return pageBackground;
	}

	public final boolean isHighlightEnabled() {
		return highlightEnabled;
	}

	public final Color getHighlightFill() {
		return highlightFill;
	}

	public final Color getHighlightStroke() {
		return highlightStroke;
	}

	public final Color getMarginColor1() {
		return marginColor1;
	}

	public final Color getMarginColor2() {
		return marginColor2;
	}

	public final Color getRulerColor() {
		return rulerColor;
	}

	private void fireViewStateChanged() throws Exception {
		// Each fire method passes the current field values to its listener callback, in
		// registration order.
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onSelectionChanged(viewState);
		}
	}

	private void fireSeamChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onOptionsChanged(seamless, seamOverlap, seamLinear, seamColor, seamRect);
		}
	}

	private void fireCollectionChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onSmoothChanged(collectionChanged);
		}
	}

	private void fireRotationChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onModeChanged(rotationSteps, mirrored, flippedVertical);
		}
	}

	private void fireMarginChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onColorsChanged(overprintEnabled, overprintMode, marginColor1, marginColor2);
		}
	}

	private void fireAnnotationHidingChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onLockChanged(annotationsHidden);
		}
	}

	private void fireBackgroundChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onBackgroundChanged(pageBackground);
		}
	}

	private void fireHighlightChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onPaletteChanged(highlightEnabled, highlightFill, highlightStroke);
		}
	}

	private void fireDiffColorsChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onPaletteSet(diffColors);
		}
	}

	private void fireScreenState(
		boolean _type,
		boolean _selectAnything,
		boolean _allDescendants,
		boolean _updated,
		boolean _reloaded)
		throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onFlagsChanged(_type, _selectAnything, _allDescendants, _updated, _reloaded);
		}
	}

	/** Reloads the approval state and copies it to the other pages of the page list. */
	public final void updateApprovalState() throws Exception {
		// The approval state is reloaded through the session, with the wait cursor undone even
		// when loading fails.
		if (session != null) {
			try {
				setWaitCursor(true);
				session.loadDocumentInfo();
			} finally {
				setWaitCursor(false);
			}
		}
		// The current page's approval is copied to the other pages only when the page list exists
		// but is not loaded.
		if (hasPageList() && !hasPageLoaded()) {
			TileLevels fileList = currentPage.getPageList();
			Vector entries = fileList.entries;
			for (int index = 0; index < entries.size(); index++) {
				DocumentItem page = (DocumentItem) entries.get(index);
				if (currentPage != page) {
					if (Log.debug) {
						Log.logMessage(
							"Updating page approval state in page "
								+ page
								+ " to "
								+ currentPage.getApprovalState());
					}
					page.setApprovalComment(currentPage.getApprovalComment());
					page.setApprovalState(currentPage.getApprovalState());
				}
			}
		}
		fireApprovalChanged();
	}

	public final void fireApprovalChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onRefresh();
		}
	}

	private void fireDisplayModeChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onIndexChanged(displayMode);
		}
	}

	private void fireDisplayRotation() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onLevelChanged(displayRotation);
		}
	}

	private void fireDisplayOption() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onOffsetChanged(displayOption);
		}
	}

	private void fireDisplayMask() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onTimestampChanged(displayMask);
		}
	}

	private void fireOverprintMode() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onScaleChanged(currentResponse.imageInfo.singleSepBlack);
		}
	}

	private void fireOverlayChanged(boolean hasOverlay) throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onEnabledChanged(hasOverlay);
		}
	}

	public final void notifyImageSelection(boolean contextChanged) throws Exception {
		if (Log.debug) {
			new StringBuffer().append("notifyImageSelectionChanged(").append(contextChanged).append(")").toString();
		}
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onVisibilityChanged(contextChanged);
		}
	}

	private void notifyPageChanged(DocumentItem page) throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onDocumentChanged(page);
		}
	}

	private void fireImageReady() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onReset();
		}
	}

	private void fireColorMatchingChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onStepChanged(colorMatching);
		}
	}

	/** Sends the comment to the session, split into parts of at most 500 characters at line breaks. */
	private void sendComment(String comment) throws Exception {
		// Comments go only to a writable session; without one, or when read-only, they are
		// dropped.
		if (session != null && !session.isReadOnly()) {
			if (Log.debug) {
				Log.logMessage(comment.replaceAll("<BR>", "\n"));
			}
			// Comments over 500 characters are split at line breaks and packed greedily. With
			// parts of 300 and 300 characters, the first part plus break is 304 characters, adding
			// 304 more exceeds 500, so it is sent alone and the second part starts a new message.
			// Empty parts are skipped, and a single part longer than 500 is still sent whole.
			if (comment.length() > 500) {
				if (Log.debug) {
					Log.logMessage("Comment message too long; will be split");
				}
				String[] messages = comment.split("<BR>");
				if (messages.length > 1) {
					comment = messages[0] + "<BR>";
					for (int index = 1; index < messages.length; index++) {
						if (messages[index].length() == 0) {
							continue;
						}
						if (comment.length() + "<BR>".length() + messages[index].length() > 500) {
							session.updateApprovalState(null, comment, false);
							comment = "";
						}
						comment = (comment + messages[index] + "<BR>");
					}
				}
			}
			session.updateApprovalState(null, comment, false);
		}
	}

	public final String buildDocumentUrl() throws Exception {
		if (currentPage == null) {
			return null;
		}

		// With a session the session's query string is the document URL.
		if (session != null) {
			return session.getQueryString();
		}

		String s = null;
		// Without a session the paths and versions are joined with no separator: local path and
		// version or URL, then the diff path and version, then the CAD file, and the whole is
		// URL-encoded.
		if (currentPage.getLocalPath() != null) {
			s = currentPage.getLocalPath() + (currentPage.getFileVersion() != null ? currentPage.getFileVersion() : "");
		} else if (currentPage.getUrl() != null) {
			s = currentPage.getUrl();
		}

		if (s != null) {
			if (currentPage.getLocalDiffPath() != null) {
				s =
					s
						+ currentPage.getLocalDiffPath()
						+ (currentPage.getDiffVersion() != null ? currentPage.getDiffVersion() : "");
			} else if (currentPage.getDiffPath() != null) {
				s = s + currentPage.getDiffPath();
			}
		}
		if (currentPage.getCadFile() != null) {
			s = s == null ? currentPage.getCadFile() : s + currentPage.getCadFile();
		}
		return DocumentItem.urlEncode(s);
	}

	public final boolean isPageOpen() {
		return currentPage != null && currentPage.isOpen();
	}

	public final int getDisplayMode() {
		return displayMode;
	}

	public final boolean setDisplayMode(int mode) throws Exception {
		if (mode == displayMode) {
			return false;
		}
		// The selection is remembered by name, so it can be found again in the list the new mode
		// makes visible.
		String currentAnnotation = getSelectedAnnotation() != null ? getSelectedAnnotation().uniqueName : null;

		// Leaving mode 0 offers to save changed annotations and closes dialogs unless a reload
		// replaced them; leaving 1 closes dialogs; leaving 9 resets the orientation.
		switch (displayMode) {
			case 0 : {
				boolean reloaded = false;
				if (hasModifiedAnnotations(false)
					&& UiUtil.showConfirm(
						viewerFrame,
						Messages.getString("AnnSavePrompt"),
						Messages.getString("AnnSaveTitle"),
						JOptionPane.YES_NO_OPTION)
						== JOptionPane.YES_OPTION) {
					try {
						saveAnnotations(true, true, null);
						reloaded = true;
					} catch (Throwable e) {
						UiUtil.showError(viewerFrame, Messages.getString("AnnServerSaveError"), e);
					}
				}
				if (!reloaded) {
					for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
						Annotation ann = (Annotation) i.next();
						ann.closeDialog();
					}
				}
				break;
			}
			case 1 :
				for (Iterator i = visibleAnnotations.iterator(); i.hasNext();) {
					Annotation ann = (Annotation) i.next();
					ann.closeDialog();
				}
				break;
			case 9 :
				setOrientation(0);
				break;
			default :
				break;
		}

		// Modes 0 and 9 show the main list and mode 1 the diff list, each keeping the selection
		// when its name is found; other modes show the mode list with no selection.
		switch (mode) {
			case 0 :
			case 9 :
				visibleAnnotations = annotations;
				if (currentAnnotation != null) {
					setSelectedAnnotation(findAnnotationById(currentAnnotation), true, false, false, false, true);
					break;
				}
				selectAnnotation((Annotation) null);
				break;
			case 1 :
				visibleAnnotations = altAnnotations;
				if (currentAnnotation != null) {
					setSelectedAnnotation(findAnnotationById(currentAnnotation), true, false, false, false, true);
					break;
				}
				selectAnnotation((Annotation) null);
				break;
			default :
				if (PageModes.isOther(mode)) {
					visibleAnnotations = modeAnnotations;
					selectedAnnotation = null;
					fireScreenState(true, false, false, false, false);
				}
				break;
		}

		// The field changes only after the lists are switched, so listeners hear a mode whose
		// annotation list is already in place.
		displayMode = mode;
		fireDisplayModeChanged();
		return true;
	}

	public final void toggleDisplayMode() throws Exception {
		// Toggling between 0 and 1 only works for an open page; any other mode toggles to 1.
		if (!isPageOpen()) {
			return;
		}
		setDisplayMode(displayMode == 0 ? 1 : 0);
	}

	public final int getDocumentOption() {
		return currentResponse.imageInfo.singleSepBlack;
	}

	public final boolean setDocumentOption(int newMode) throws Exception {
		// The value lives in the current image info and setting 5; applyPageResponse reloads it
		// from setting 5 for each page.
		if (newMode == currentResponse.imageInfo.singleSepBlack) {
			return false;
		}
		currentResponse.imageInfo.singleSepBlack = newMode;
		params.setIntSetting(5, newMode);
		fireOverprintMode();
		return true;
	}

	public final void refreshDocument() throws Exception {
		recomputeSeparations();
		fireImageReady();
	}

	public final void setDisplayRotation(int newMode) throws Exception {
		if (newMode != displayRotation) {
			displayRotation = newMode;
			fireDisplayRotation();
		}
	}

	public final int getDisplayRotation() {
		return displayRotation;
	}

	public final void setDisplayOption(int newMode) throws Exception {
		if (newMode != displayOption) {
			displayOption = newMode;
			fireDisplayOption();
		}
	}

	public final int getDisplayOption() {
		return displayOption;
	}

	public final void setDisplayMask(long newMask) throws Exception {
		if (newMask != displayMask) {
			displayMask = newMask;
			fireDisplayMask();
		}
	}

	private long getDisplayMask() {
		return displayMask;
	}

	public final int getColorMatching() {
		return colorMatching;
	}

	public final void setColorMatching(int newMode) throws Exception {
		if (newMode != colorMatching) {
			// Channel pairs are recomputed with the new matching before listeners hear of it.
			colorMatching = newMode;
			refreshDocument();
			fireColorMatchingChanged();
		}
	}

	/** This method recomputes the flag masks for the image components when they
	 * have been split or combined. */
	private void recomputeSeparations() {
		// First pass: each printable channel gets its own bit by printable position, and its color
		// mode keeps only bit 0; non-printable channels are skipped and use no bit.
		for (int index = 0, index3 = 0; index < getComponentCount(); index++) {
			SpotColor comp1 = getComponent(index);
			if (comp1.isPrintable()) {
				// clear flags
				comp1.colorMode = comp1.colorMode & 1;
				comp1.flagMask = 1L << index3;
				index3++;
			}
		}
		// Second pass: an unpaired channel is paired with the first later printable channel that
		// still holds only its own bit, has the opposite parity and matches by short name; both
		// get both bits and mode bit 1.
		for (int index = 0, index3 = 0; index < getComponentCount(); index++) {
			SpotColor comp1 = getComponent(index);
			if (comp1.isPrintable()) {
				// index4 tracks the partner's printable position, so a non-printable channel in
				// between takes it back one step. With printable P0 (mode 0), non-printable N and
				// printable P1 (mode 1), P1 is checked at position 1, and a match gives masks 3
				// for both.
				for (int index2 = index + 1, index4 = index3 + 1; (comp1.colorMode & 2) == 0 && index2 < getComponentCount(); index2++, index4++) {
					SpotColor comp2 = getComponent(index2);
					if (!comp2.isPrintable()) {
						index4--;
						continue;
					} else if (comp2.flagMask != 1L << index4) {
						continue;
					} else if ((comp1.colorMode & 1) == (comp2.colorMode & 1)) {
						continue;
					}

					if (comp1.sameShortName(comp2, colorMatching)) {
						comp1.flagMask |= 1L << index4;
						comp2.flagMask |= 1L << index3;
						comp1.colorMode = comp1.colorMode | 2;
						comp2.colorMode = comp2.colorMode | 2;
						break;
					}
				}
				index3++;
			}
		}
	}

	public final int getPageLayout() {
		return currentResponse.layout;
	}

	public final void editDiffColors(int pressType) throws Exception {
		// pressType 0 edits the first color and 1 the second, 2 edits both starting from the
		// first, and 3 or more restores the defaults.
		if (pressType < 3) {
			ColorPreviewPanel newTab = new ColorPreviewPanel(diffColors[pressType < 2 ? pressType : 0]);
			newTab.setSize(newTab.getPreferredSize());
			newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
			colorChooser.setPreviewPanel(newTab);
			colorChooser.setColor(diffColors[pressType < 2 ? pressType : 0]);
			JDialog dialog =
				JColorChooser.createDialog(
					viewerFrame,
					Messages.getString("DiffColorPrompt"),
					true, //modal
					colorChooser,
					new ActionListener() {
						public final void actionPerformed(ActionEvent _res) {
							if (Log.debug)
								Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
						}
					},
					new ActionListener() {
						public final void actionPerformed(ActionEvent _res) {
							colorChooser.setColor(diffColors[pressType < 2 ? pressType : 0]);
						}
					});
			dialog.setVisible(true);
			if (!diffColors[pressType < 2 ? pressType : 0].equals(colorChooser.getColor())) {
				Color[] diff = new Color[diffColors.length];
				for (int index = 0; index < diffColors.length; index++) {
					diff[index] = diffColors[index];
				}
				// For pressType 2 both conditions hold, so both slots get the chosen color; a
				// cancel leaves the chooser on the old color and nothing changes.
				if (pressType != 0) {
					diff[1] = colorChooser.getColor();
				}
				if (pressType != 1) {
					diff[0] = colorChooser.getColor();
				}
				setDiffColors(diff);
			}
		} else {
			setDiffColors(RenderSettings.defaultHalftoneColors);
		}
		UiUtil.errorHandler.refresh();
	}

	public final boolean hasDocumentXml() {
		return getDocumentXml() != null;
	}

	public final boolean isCurrentLocked() {
		return currentPage != null && currentPage.isLocked();
	}

	public final boolean isCurrentRemote() {
		return currentPage != null && currentPage.isRemote();
	}

	public final boolean isSeamlessMode() {
		// Only locked pages with layout 0 or 1 count as seamless.
		return isCurrentLocked() && (getPageLayout() == 0 || getPageLayout() == 1);
	}

	public final boolean isViewStateTrimmed() {
		// The view state is trimmed only when vector XML exists and the view mode is not 0.
		return hasDocumentXml() && viewState.viewMode != 0;
	}

	public final Vector getColorLists() {
		Vector colorVec = new Vector(getComponentCount());
		for (int index = 0; index < getComponentCount(); index++) {
			colorVec.add(getComponent(index).filePath);
		}
		return colorVec;
	}

	public final Color getSeamColor() {
		return seamColor;
	}

	public final DoubleRect getSeamRect() {
		return seamRect;
	}

	public final DoubleRect getSeamRectFor(int mode) {
		DoubleRect rect;
		// Mode 1 uses the diff page box and other modes the page box; without a box the image
		// bounds are used.
		if ((rect = mode == 1 ? currentPage.getDiffPageBox() : currentPage.getPageBox()) == null) {
			rect = getImageInfo().getBounds();
		}
		return rect;
	}

	public final void editSeamColor() throws Exception {
		ColorPreviewPanel newTab = new ColorPreviewPanel(seamColor);
		newTab.setSize(newTab.getPreferredSize());
		newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		colorChooser.setPreviewPanel(newTab);
		colorChooser.setColor(seamColor);
		JDialog dialog =
			JColorChooser.createDialog(
				viewerFrame,
				Messages.getString("SeamColorPrompt"),
				true, //modal
				colorChooser,
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						if (Log.debug)
							Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
					}
				},
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						colorChooser.setColor(seamColor);
					}
				});
		// After a cancel the chooser holds the old color, so setSeamColor sees no change and fires
		// nothing.
		dialog.setVisible(true);
		setSeamColor(colorChooser.getColor());
		UiUtil.errorHandler.refresh();
	}

	public final Color pickColor(Color initialColor) throws Exception {
		ColorPreviewPanel newTab = new ColorPreviewPanel(initialColor);
		newTab.setSize(newTab.getPreferredSize());
		newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		colorChooser.setPreviewPanel(newTab);
		colorChooser.setColor(initialColor);
		JDialog dialog =
			JColorChooser.createDialog(
				viewerFrame,
				Messages.getString("AnnSelectColorTitle"),
				true, //modal
				colorChooser,
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						if (Log.debug)
							Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
					}
				},
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						colorChooser.setColor(initialColor);
					}
				});
		// A cancelled dialog leaves the chooser on initialColor, so that color is returned.
		dialog.setVisible(true);
		UiUtil.errorHandler.refresh();
		return colorChooser.getColor();
	}

	public final void setOverprintEnabled(boolean newState) throws Exception {
		if (overprintEnabled != newState) {
			overprintEnabled = newState;
			params.setBoolSetting(12, newState);
			fireMarginChanged();
		}
	}

	public final void setOverprintLevel(int level) throws Exception {
		// Level 0 disables overprint, 1 enables it with mode 0 and 2 with mode 1; disabling keeps
		// the old mode. Listeners are notified even when nothing changed.
		boolean isEnabled = level > 0;
		int newMode = level == 2 ? 1 : 0;
		if (overprintEnabled != isEnabled) {
			overprintEnabled = isEnabled;
			params.setBoolSetting(12, isEnabled);
		}
		if (isEnabled && overprintMode != newMode) {
			overprintMode = newMode;
			params.setIntSetting(47, newMode);
		}
		fireMarginChanged();
	}

	private void setMarginColor1(Color newColor) throws Exception {
		if (marginColor1.equals(newColor)) {
			return;
		}
		marginColor1 = newColor;
		params.setIntSetting(94, marginColor1.getRGB());
		fireMarginChanged();
	}

	private void setMarginColor2(Color newColor) throws Exception {
		if (marginColor2.equals(newColor)) {
			return;
		}
		marginColor2 = newColor;
		params.setIntSetting(95, marginColor2.getRGB());
		fireMarginChanged();
	}

	public final void setMarginColors(boolean _enable, int _mode, Color _color1, Color _color2) throws Exception {
		boolean found = false;

		// Each value is persisted only when it changed, and listeners get a single event for all
		// of them.
		if (overprintEnabled != _enable) {
			overprintEnabled = _enable;
			params.setBoolSetting(12, _enable);
			found = true;
		}
		if (overprintMode != _mode) {
			overprintMode = _mode;
			params.setIntSetting(47, overprintMode);
			found = true;
		}
		if (!marginColor1.equals(_color1)) {
			marginColor1 = _color1;
			params.setIntSetting(94, marginColor1.getRGB());
			found = true;
		}
		if (!marginColor2.equals(_color2)) {
			marginColor2 = _color2;
			params.setIntSetting(95, marginColor2.getRGB());
			found = true;
		}

		if (found) {
			fireMarginChanged();
		}
	}

	private void editMarginColor() throws Exception {
		ColorPreviewPanel newTab = new ColorPreviewPanel(marginColor1);
		newTab.setSize(newTab.getPreferredSize());
		newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		colorChooser.setPreviewPanel(newTab);
		colorChooser.setColor(marginColor1);
		JDialog dialog =
			JColorChooser.createDialog(
				viewerFrame,
				Messages.getString("ToolMarginsColorPrompt"),
				true, //modal
				colorChooser,
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						if (Log.debug)
							Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
					}
				},
				new ActionListener() {
					public final void actionPerformed(ActionEvent _res) {
						colorChooser.setColor(marginColor1);
					}
				});
		dialog.setVisible(true);
		setMarginColor1(colorChooser.getColor());
		UiUtil.errorHandler.refresh();
	}

	public final void editBackgroundColor(int _type) throws Exception {
		Color newColor1 = defaultBlue;
		Color newColor2 = defaultOrange;

		// Type 0 edits the first margin color, 1 the second, other types except 3 set both to the
		// chosen color, and type 3 restores the blue and orange defaults.
		if (_type != 3) {
			Color tmpColor = _type == 0 ? marginColor1 : marginColor2;
			ColorPreviewPanel newTab = new ColorPreviewPanel(tmpColor);
			newTab.setSize(newTab.getPreferredSize());
			newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
			colorChooser.setPreviewPanel(newTab);
			colorChooser.setColor(tmpColor);
			ActionFlag af = new ActionFlag();
			JDialog dialog =
				JColorChooser.createDialog(
					viewerFrame,
					Messages.getString("BackgroundTitle"),
					true, //modal
					colorChooser,
					new ActionListener() {
						public final void actionPerformed(ActionEvent _res) {
							if (Log.debug)
								Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
						}
					},
					af);
			dialog.setVisible(true);
			// The ActionFlag is the cancel listener, so a cancelled dialog returns before any
			// color changes.
			if (af.fired) {
				UiUtil.errorHandler.refresh();
				return;
			}
			newColor2 = _type != 0 ? colorChooser.getColor() : marginColor2;
			newColor1 = _type != 1 ? colorChooser.getColor() : marginColor1;
		}

		setMarginColors(overprintEnabled, overprintMode, newColor1, newColor2);
		UiUtil.errorHandler.refresh();
	}

	public final DocumentItem openFile(File path, boolean isDiff, DocumentItem pageInfo, boolean allPages)
		throws ParseException {
		if (pageInfo != null) {
			// capture local path info
			String pathValue = path.getPath();
			String parentValue = path.getParent();
			if (localPathMap.containsKey(parentValue)) {
				pathValue = localPathMap.get(parentValue) + File.separator + path.getName();
			} else if (parentValue != null) {
				File locateFile = new File(parentValue + File.separator + ".view" + File.separator + "locate");
				if (locateFile.canRead()) {
					try {
						BufferedReader reader = new BufferedReader(new FileReader(locateFile));
						String value;
						try {
							value = reader.readLine();
						} finally {
							reader.close();
						}
						if (value != null && value.length() > 0) {
							pathValue = value + File.separator + path.getName();
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Exception: " + e.getMessage());
						// An unreadable locate file stops the open with a ParseException naming
						// that file.
						throw new ParseException(
							Messages.format("LocateReadError", new Object[] {locateFile.getPath()})
								+ " : "
								+ e.getMessage());
					}
				}
			}

			if (isDiff) {
				if (Log.debug) {
					Log.logMessage("Open diff file: " + pathValue);
				}
				// A diff path is updated only when the local diff path differs, so reopening the
				// same diff file keeps a server-side diff path.
				if (!path.getPath().equals(pageInfo.getLocalDiffPath())) {
					pageInfo.setDiffPath(pathValue);
					pageInfo.setLocalDiffPath(path.getPath());
				}
			} else {
				if (Log.debug) {
					Log.logMessage("Open file: " + pathValue);
				}
				// With allPages, a locked page is not changed; a new item for the path is built
				// instead and returned.
				if (pageInfo.isLocked() && allPages) {
					pageInfo =
						new DocumentItem(
							pathValue,
							null,
							null,
							null,
							null,
							params.levelCode,
							null,
							null,
							DocumentItem.defaultEnabled,
							DocumentItem.defaultEnabled,
							true,
							false,
							null,
							null);
				} else {
					pageInfo.setUrl(pathValue);
					pageInfo.setLevelCode(params.levelCode);
				}
				pageInfo.setLocalPath(path.getPath());
			}

			// Only single-page opens ask the server for file details with request 15; any failure
			// is rethrown as a ParseException naming the local path.
			if (!allPages) {
				try {
					String fileSpecUrl = isDiff ? pageInfo.getDiffFileSpecUrl() : pageInfo.getFileSpecUrl();
					ImageStatusParser serverInfo = server.request(15, fileSpecUrl);
					if (serverInfo.fileInfo != null) {
						if (isDiff) {
							Integer pageNum = pageInfo.getDiffPageNumber();
							Integer maxPages = pageInfo.getDiffPageCount();

							pageInfo.setDiffPath(serverInfo.fileInfo.getUrl());
							pageInfo.setLocalDiffPath(path.getPath());
							pageInfo.setDiffFileType(serverInfo.fileInfo.getFileType());
							pageInfo.setDiffVersion(serverInfo.fileInfo.getFileVersion());
							pageInfo.diffVersions = serverInfo.fileInfo.getFileVersions();

							int docPages =
								serverInfo.fileInfo.getPageCount() != null
									? serverInfo.fileInfo.getPageCount().intValue()
									: 1;
							// A stored diff page is kept only when the diff document still has the
							// same page count and the page lies within it.
							if (maxPages != null
								&& docPages == maxPages.intValue()
								&& pageNum != null
								&& docPages >= pageNum.intValue()
								&& pageNum.intValue() >= 1) {
								pageInfo.setDiffPageCount(docPages);
								pageInfo.setComparePage(pageNum.intValue());
							}
							// A multi-page diff for a page whose page list is loaded and has no
							// diff page yet opens a dialog to choose the compare page; cancelling
							// clears the diff path.
							if (docPages > 1 && pageInfo.isPageListLoaded() && pageInfo.getDiffPageNumber() == null) {
								int baseMax = pageInfo.getPageCount();
								int basePage = pageInfo.getPageNumber();

								PageCompareDialog pageComp =
									new PageCompareDialog(getViewerFrame().getMainFrame(), basePage, baseMax, docPages);
								pageComp.setTitle(
									Messages.getString("PagelistCompareTitle")
										+ " : "
										+ pageInfo.getTitle()
										+ " <-> "
										+ pageInfo.getDiffTitle());
								pageComp.setLocationRelativeTo(getViewerFrame());
								pageComp.setVisible(true);

								if (pageComp.cancelled) {
									pageInfo.setDiffPath(null);
								} else {
									int comparePage = pageComp.selectedPage;
									int compareMode = pageComp.rangeChoice;
									boolean hasPageList = compareMode > 0;
									// Range mode 2 aligns both starts at page 1: base 3 against
									// compare 5 gives offset min(5, 3) - 1 = 2, so base 1 maps to
									// compare 3.
									if (compareMode == 2) {
										int offset = Math.min(comparePage, basePage) - 1;
										comparePage -= offset;
										basePage -= offset;
									}

									if (hasPageList) {
										TileLevels fileList = pageInfo.getPageList();
										Vector entries = fileList.entries;
										// Maps consecutive base pages to consecutive diff pages
										// until either document runs out of pages.
										for (; comparePage <= docPages && basePage <= baseMax; comparePage++, basePage++) {
											DocumentItem diffItem = (DocumentItem) entries.get(basePage - 1);
											diffItem.setComparePage(comparePage);
											diffItem.setDiffPageCount(docPages);
											diffItem.setDiffFileId(serverInfo.fileInfo.getFileId());
											diffItem.setDiffPath(serverInfo.fileInfo.getUrl());
											diffItem.setLocalDiffPath(path.getPath());
											diffItem.setDiffMapped(true);
										}
									} else {
										pageInfo.setComparePage(comparePage);
										pageInfo.setDiffPageCount(docPages);
										pageInfo.setDiffFileId(serverInfo.fileInfo.getFileId());
									}

									if (pageComp.selectedPage != 1 && pageInfo.getDiffPath() != null) {
										// replace the page folder "\1\" by the chosen start page
										String absPath = pageInfo.getDiffPath();
										String prefix = "\\1\\";
										String substitute = "\\" + pageComp.selectedPage + "\\";
										int lastIndex;
										if ((lastIndex = absPath.lastIndexOf(prefix)) > 1) {
											pageInfo.setDiffPath(
												absPath.substring(0, lastIndex)
													+ substitute
													+ absPath.substring(lastIndex + prefix.length()));
										}
									}
								}
							}
						} else {
							pageInfo.setUrl(serverInfo.fileInfo.getUrl());
							pageInfo.setFileId(serverInfo.fileInfo.getFileId());
							pageInfo.setFileType(serverInfo.fileInfo.getFileType());
							pageInfo.setFileVersion(serverInfo.fileInfo.getFileVersion());
							pageInfo.fileVersions = serverInfo.fileInfo.getFileVersions();
							pageInfo.setPageCount(
								serverInfo.fileInfo.getPageCount() != null
									? serverInfo.fileInfo.getPageCount().intValue()
									: -1);

							if (serverInfo.fileInfo.getPageBox() != null) {
								pageInfo.setPageBox(serverInfo.fileInfo.getPageBox(), false, false);
							}

							if (serverInfo.fileInfo.hasDiff()) {
								pageInfo.setDiffPath(serverInfo.fileInfo.getDiffPath());
								pageInfo.setLocalDiffPath(path.getPath());
								pageInfo.setDiffFileType(serverInfo.fileInfo.getFileType());
								pageInfo.setDiffVersion(serverInfo.fileInfo.getDiffVersion());
							}

							int docPages;
							// A multi-page main file with no page number becomes page 1, and one
							// item per further page is created and passed to addToPageList in
							// ascending page order.
							if ((docPages = pageInfo.getPageCount() != null ? pageInfo.getPageCount().intValue() : 1) > 1
								&& pageInfo.getPageNumber() == null) {
								pageInfo.setPageNumber(1);

								if (!pages.contains(pageInfo)) {
									pages.insertElementAt(pageInfo, 0);
								}

								int idx = pages.indexOf(pageInfo);
								for (int index = 2; index <= docPages; index++) {
									DocumentItem otherItem =
										new DocumentItem(
											null,
											null,
											null,
											null,
											null,
											params.levelCode,
											null,
											null,
											DocumentItem.defaultEnabled,
											DocumentItem.defaultEnabled,
											true,
											false,
											null,
											null);
									otherItem.setLocalPath(path.getPath());
									otherItem.setFileId(serverInfo.fileInfo.getFileId());
									otherItem.setPageNumber(index);
									otherItem.setPageCount(docPages);
									// Each new item is inserted at the first page's index, in
									// front of it, so for three pages the list reads 3, 2, 1 from
									// that index on.
									pages.insertElementAt(otherItem, idx);
									pageInfo.addToPageList(otherItem);
								}
								notifyPageChanged(pageInfo);
							}
						}
						// The page counts as unmodified after the server details were applied,
						// whether for the main or the diff file.
						pageInfo.setModified(false);
					}
				} catch (Exception exp) {
					exp.printStackTrace();

					if (Log.debug) {
						Log.logMessage("Failed: " + exp.getMessage());
					}

					throw new ParseException(
						Messages.format("FileOpenError", new Object[] {path.getPath()}) + " : " + exp.getMessage());
				}
			}
		}
		return pageInfo;
	}

	public final void applyPathMappings(DocumentItem pageInfo) {
		// map host paths to local mount points (settings 301 to 399, "host|local")
		if (pathMappings == null) {
			pathMappings = new HashMap();
			// Settings 301 to 399 are read in order until the first missing one; each "host|local"
			// pair with two non-empty sides becomes a mapping.
			for (int idx = 301; idx <= 399; idx++) {
				String mappingText = params.getStringSetting(idx, (String) null);
				if (mappingText == null) {
					break;
				}

				String[] leftRight = mappingText.split("\\u007C");
				if (leftRight.length == 2 && leftRight[0].length() > 0 && leftRight[1].length() > 0) {
					pathMappings.put(leftRight[0], leftRight[1]);
				}
			}
		}
		// With no mappings the page is left unchanged.
		if (pathMappings.size() == 0) {
			return;
		}

		String url = pageInfo.getUrl();
		if (url != null) {
			// Only the first "|"-separated part of the URL is used, and only its folder is mapped.
			String[] tokens = url.split("\\u007C");
			if (tokens.length > 0) {
				File origFile = new File(tokens[0]);
				String folder = origFile.getParent();
				if (folder != null) {
					Iterator keys = pathMappings.keySet().iterator();
					while (keys.hasNext()) {
						String host = (String) keys.next();
						int idx;
						// The last occurrence of the host text is replaced: folder "/data/jobs/a"
						// with mapping "/data" to "/mnt/data" becomes "/mnt/data/jobs/a". Every
						// mapping is tried, so the last one whose file exists sets the diff path.
						if ((idx = folder.lastIndexOf(host)) != -1) {
							String newFolder = "";
							if (idx > 0) {
								newFolder += folder.substring(0, idx);
							}
							newFolder += pathMappings.get(host);
							if (idx + host.length() < folder.length()) {
								newFolder += folder.substring(idx + host.length());
							}

							File newFile = new File(newFolder + File.separatorChar + origFile.getName());
							if (newFile.exists()) {
								pageInfo.setDiffPath(newFile.getPath());
								pageInfo.setDiffMapped(true);
							}
						}
					}
				}
			}
		}
	}

	public final boolean hasSession() {
		return session != null;
	}

	public final boolean isServerConnected() {
		return this.viewerFrame.applet.application;
	}

	public final boolean isEmbeddedServer() {
		return embeddedMode && isServerConnected();
	}

	public final boolean isReadOnlyEmbedded() {
		return isEmbeddedServer() && params.viewOnly && !params.showAnnotations && !params.editEnabled;
	}

	public final boolean isTrackedReadOnly() {
		return isReadOnlyEmbedded() && this.viewerFrame.applet.tracked;
	}

	public final boolean isFeatureEnabled() {
		return params.viewOnly;
	}

	public final boolean isSecondaryMode() {
		return secondaryMode;
	}

	public final boolean isServerFeatureEnabled() {
		return isEmbeddedServer() && params.getFlag(400, false);
	}

	public final boolean hasMultiplePages() {
		return isPageOpen() || pages.size() > 1;
	}

	public final boolean isAutoSaveEnabled() {
		return params.getFlag(402, true);
	}

	public final double getZoomLevel() {
		return zoomLevel;
	}

	public final int getZoomMode() {
		return zoomMode;
	}

	public final void setZoom(int _mode, double _zoom) throws Exception {
		// Listeners are told only when the zoom level or mode actually changed.
		if (_zoom != zoomLevel || _mode != zoomMode) {
			zoomLevel = _zoom;
			zoomMode = _mode;
			fireZoomChanged();
		}
	}

	private void fireZoomChanged() throws Exception {
		for (Enumeration i = viewListeners.elements(); i.hasMoreElements();) {
			ViewListener l = (ViewListener) i.nextElement();
			l.onThresholdChanged(zoomMode, zoomLevel);
		}
	}

	public final MainPanel getViewerFrame() {
		return viewerFrame;
	}

	public final void closeAllFileSpecs() {
		// Skipped in embedded server mode and when neither secondary nor connected; otherwise each
		// page with a file spec is closed with request 14.
		if (isEmbeddedServer() || !isSecondaryMode() && !isServerConnected()) {
			return;
		}
		for (Enumeration i = pages.elements(); i.hasMoreElements();) {
			Object tmp = i.nextElement();
			if (tmp instanceof DocumentItem) {
				DocumentItem page = (DocumentItem) tmp;
				if (page.hasFileSpec()) {
					try {
						String fileSpecUrl = page.getFileSpecUrl();
						server.request(14, fileSpecUrl);
					} catch (Exception exp) {
						System.out.println("Failed to close file spec");
						exp.printStackTrace();
					}
				}
			}
		}
	}

	/** Closes the file specs, clears the page list and the file history. */
	public final void closeAndReset() {
		closeAllFileSpecs();
		pages.removeAllElements();
		params.clearHistory();
	}

	public final void editRulerColor(int pressType) throws Exception {
		Color ruler = PPMetalTheme.getDarkTextColor();
		// pressType 0 opens the dialog; any other value resets the ruler to the theme's dark text
		// color.
		if (pressType == 0) {
			Color tmpColor = rulerColor;
			ColorPreviewPanel newTab = new ColorPreviewPanel(tmpColor);
			newTab.setSize(newTab.getPreferredSize());
			newTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
			colorChooser.setPreviewPanel(newTab);
			colorChooser.setColor(tmpColor);
			ActionFlag af = new ActionFlag();

			JDialog dialog =
				JColorChooser.createDialog(
					viewerFrame,
					Messages.getString("RulerDisplayColorTitle"),
					true, //modal
					colorChooser,
					new ActionListener() {
						public final void actionPerformed(ActionEvent _res) {
							if (Log.debug)
								Log.logMessage("Chosen color: " + colorChooser.getColor().toString());
						}
					},
					af);
			dialog.setVisible(true);
			// A cancel returns before the refresh, leaving the ruler color and setting 17
			// unchanged.
			if (af.fired) {
				return;
			}
			ruler = colorChooser.getColor();
		}
		if (!ruler.equals(rulerColor)) {
			rulerColor = ruler;
			params.setIntSetting(17, rulerColor.getRGB());
		}
		UiUtil.errorHandler.refresh();
	}

	public final boolean requiresResend(RenderSettings info) {
		// A resend is needed for layouts other than 0 and 1, seamless info, unequal x and y
		// resolution, or dcmType 1 with an align point that differs from the resolution pair.
		if (getPageLayout() != 0 && getPageLayout() != 1
			|| info.seamless
			|| currentResponse.imageInfo.resX != currentResponse.imageInfo.resY
			|| info.dcmType == 1
				&& currentResponse.alignPoint != null
				&& (currentResponse.imageInfo.resX != currentResponse.alignPoint.x
					|| currentResponse.imageInfo.resY != currentResponse.alignPoint.y)) {
			return true;
		}
		return false;
	}

	public final Point2D getAlignPoint() {
		return currentResponse.alignPoint;
	}

	public final boolean showAppDialog() {
		AppInfoDialog dialog = new AppInfoDialog(this, getViewerFrame().getMainFrame(), true);
		dialog.setTitle(Messages.getString("AppTitle") + " - " + currentPage.toString());
		dialog.setLocationRelativeTo(getViewerFrame().layoutPanel.appPanel);
		dialog.setVisible(true);
		UiUtil.errorHandler.refresh();
		return dialog.changed;
	}

	public final void reloadFrame() {
		getViewerFrame().refreshDocument();
	}

	public final void toggleShowGridLines() {
		showGridLines = !showGridLines;
		// Each toggle persists its flag at once; the matching setter opens or closes a side panel
		// and passes the stored flag when opening.
		params.setBoolSetting(41, showGridLines);
	}

	private boolean isShowGridLines() {
		return showGridLines;
	}

	public final void setShowGridLines(boolean state) {
		if (state) {
			getViewerFrame().openAnnotationPanel(showGridLines);
			return;
		}
		getViewerFrame().closeAnnotationPanel();
	}

	public final void toggleShowMarkers() {
		showMarkers = !showMarkers;
		params.setBoolSetting(23, showMarkers);
	}

	private boolean isShowMarkers() {
		return showMarkers;
	}

	public final void setShowMarkers(boolean state) {
		if (state) {
			getViewerFrame().openHistoryPanel(showMarkers);
			return;
		}
		getViewerFrame().closeHistoryPanel();
	}

	public final void toggleShowNotes() {
		showNotes = !showNotes;
		params.setBoolSetting(24, showNotes);
	}

	private boolean isShowNotes() {
		return showNotes;
	}

	public final void setShowNotes(boolean state) {
		if (state) {
			getViewerFrame().openSelectPanel(showNotes);
			return;
		}
		getViewerFrame().closeSelectPanel();
	}

	public final void toggleShowLabels() {
		showLabels = !showLabels;
		params.setBoolSetting(33, showLabels);
	}

	private boolean isShowLabels() {
		return showLabels;
	}

	public final void setShowLabels(boolean state) {
		if (state) {
			getViewerFrame().openPagelistPanel(showLabels);
			return;
		}
		getViewerFrame().closePagelistPanel();
	}

	public final void refreshAnnotationPanel() {
		// The panel shows the diff annotations when display mode 1 is active.
		if (getViewerFrame().sidePanelBox instanceof AnnotationListPanel) {
			((AnnotationListPanel) getViewerFrame().sidePanelBox).refresh(true, false, displayMode == 1, true);
		}
	}

	public final void applySwingLookAndFeel() {
		// Only secondary mode switches; the look and feel seen at the first call is kept as
		// savedLookAndFeel, and each call raises the depth.
		if (isSecondaryMode()) {
			if (savedLookAndFeel == null) {
				savedLookAndFeel = UIManager.getLookAndFeel();
			}
			try {
				lookAndFeelDepth++;
				if (UIManager.getLookAndFeel() != originalLookAndFeel) {
					UIManager.setLookAndFeel(originalLookAndFeel);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Exception: " + e.getMessage());
			}
		}
	}

	public final void restoreLookAndFeel() {
		if (isSecondaryMode()) {
			try {
				// Only when the depth returns to zero is the saved look and feel reinstated, so
				// nested apply and restore pairs must balance.
				lookAndFeelDepth--;
				if (lookAndFeelDepth == 0) {
					UIManager.setLookAndFeel(savedLookAndFeel);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Exception: " + e.getMessage());
			}
		}
	}

	/** Returns true if the components contain both color mode 0 and color mode 1 entries.
	 * @return boolean true if there is anything to set in the channel match dialog.
	 */
	public final boolean isColorMatchingNeeded() {
		Vector compVector = getColorComponents();
		// Counts modes 0 and 1 only; channels already paired have mode bit 1 set and are not
		// counted.
		int secondBit = 0;
		int firstBit = 0;
		if (compVector != null) {
			for (int idx = 0; idx < compVector.size(); idx++) {
				SpotColor tmpSpot = new SpotColor((SpotColor) compVector.get(idx));
				switch (tmpSpot.colorMode) {
					case 0 :
						secondBit++;
						break;
					case 1 :
						firstBit++;
						break;
					default :
						break;
				}
			}
		}
		if (Log.debug) {
			System.out.println(new StringBuffer().append("colorMatchingNeeded=").append(secondBit > 0 && firstBit > 0).append(" (").append(secondBit).append(", ").append(firstBit).
			    append(")").toString());
		}
		return secondBit > 0 && firstBit > 0;
	}

	public final void perform() throws Exception {
		// The ThrowingAction entry point fires a screen state update with only the type flag set.
		fireScreenState(true, false, false, false, false);
	}
}
