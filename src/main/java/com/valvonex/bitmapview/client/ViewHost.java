package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.LayerNode;
import com.valvonex.bitmapview.client.xml.OneupLayerNode;
import com.valvonex.bitmapview.client.xml.OneupNode;
import com.valvonex.bitmapview.client.xml.PathNode;
import com.valvonex.bitmapview.client.xml.PathShapeNode;
import com.valvonex.bitmapview.client.xml.StyleNode;
import com.valvonex.bitmapview.client.xml.TextNode;
import com.valvonex.bitmapview.client.xml.TspanNode;
import com.valvonex.bitmapview.client.xml.VectorResult;
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Rect;
import com.valvonex.libndy.UiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * The page canvas. It shows the current page of a CadDocument at the zoom, offset, rotation and
 * mirroring kept in its ImageState, and tells its ViewStubs about view, selection and progress
 * changes. The main view sits in a ScrollablePanel or in ImageInternalFrames; ChildImagePane
 * extends it for single channels, and the sidebar holds a navigator instance (view mode 3).
 *
 * The page is drawn from the ImageViews that the document's ImageCache hands to the view's
 * ImageReadyHandler. The view keeps the page either centred (where it is smaller than the
 * canvas) or covering the canvas, like a scroll pane. The navigator always fits the page, draws
 * the area the main view shows and moves the main view when that area is dragged.
 */
public class ViewHost extends JComponent {

    /**
     * Settings page for each annotation tool, indexed by the annotation subtype (Annotation.SQUARE
     * to Annotation.HIGHLIGHT).
     */
    static final int[] MODES = { 9, 18, 10, 16, 19, 20, 21 };
    /** Annotation tools: the shape being drawn (page points), or the annotation moved or resized. */
    private Point annotationStart;
    private Vector annotationPoints;
    private Annotation annotationDragged;
    /** -1 moves the annotation, 0 to 3 drag a corner (see annotationCorners). */
    private int annotationHandle;
    private DoubleRect annotationOriginal;
    private Vector annotationInk;
    private final MouseInputAdapter annotationMouse = new MouseInputAdapter() {
        public final void mousePressed(MouseEvent e) {
            pressAnnotation(e);
        }

        public final void mouseDragged(MouseEvent e) {
            dragAnnotation(e);
        }

        public final void mouseReleased(MouseEvent e) {
            releaseAnnotation(e);
        }
    };
    /**
     * Repaints when the document hides or shows its annotations or changes them; a new selection
     * is shown (settings 43, 42 fit in view, 51 open its popup) and fitted when the selection asks.
     */
    private final ViewListener annotationListener = new ViewListener() {
        public final void onLockChanged(boolean hidden) throws Exception {
            repaint();
        }

        public final void onFlagsChanged(boolean all, boolean fit, boolean inactive, boolean selection,
                boolean reloaded) throws Exception {
            Annotation a = document.getSelectedRoot();
            if (!all && a != null && a.getView() == ViewHost.this && imageState.view != null
                    && document.params.getBoolSetting(43, true)) {
                if (document.params.getBoolSetting(51, true)) {
                    a.setPopupOpen(true);
                }
                if (fit) {
                    showRect(document.getUnionBounds(a));
                } else if (!imageState.view.getBounds().overlaps(a.getBounds())) {
                    DoubleRect b = a.getBounds();
                    zoomTo(imageState.view.resX, new Point2D.Double((b.min.x + b.max.x) / 2, (b.min.y + b.max.y) / 2), 0);
                }
            }
            repaint();
        }
    };

    /** Zoom in and out multiply or divide the zoom by this. */
    static final double ZOOM_FACTOR = 2.0;
    /** The zoom steps multiply or divide the zoom by this. */
    static final double ZOOM_STEP = 1.25;
    /** The largest zoom, in screen pixels per image pixel. */
    static final double MAX_ZOOM = 16.0;
    /** Actual size: 72 screen pixels per inch, in pixels per millimetre (100 % in the info panel). */
    static final double ONE_TO_ONE = 72.0 / 25.4;

    /**
     * Cleared while internal frames are dragged or resized, so every page view pauses painting.
     */
    static boolean renderingEnabled = true;

    UserSettings settings;
    CadDocument document;
    Frame frame;
    JLayeredPane layeredPane;

    ImageState imageState = new ImageState();
    boolean interactive = true;
    int viewMode = 0;

    /** Per-view caches, emptied when a child pane is detached. */
    Hashtable imageCache = new Hashtable();
    Hashtable tileCache = new Hashtable();

    /** The ImageViews available for the current state. */
    Vector documentView;
    Point2D.Double viewPosition = new Point2D.Double();
    boolean imageBusy = false;
    String errorMessage;

    Vector backHistory = new Vector();
    Vector forwardHistory = new Vector();

    /** Registered on the other view of a main view / navigator pair. */
    ViewStub syncListener;

    Integer collaborationId = new Integer(0);
    Integer collaborateViewId = new Integer(0);
    CollaborationThread collaborationThread;

    BlinkThread blinkThread;
    boolean stopRequested = false;
    /** The marquee and the ruler. */
    Overlay primaryOverlay = new Overlay(false);
    Overlay secondaryOverlay = new Overlay(true);
    /** Where the marquee or the ruler being drawn started; null while none is drawn. */
    private Selection markupStart;
    private ViewListener toolListener;

    private Vector viewStubs = new Vector();
    private ScrollablePanel scrollable;
    private int progress = 0;
    private boolean collaborationEnabled = false;
    /** The main page view; only it shares its view with a collaboration. */
    private boolean mainView;
    /** Set while a collaborator's view is applied, so it is not sent back. */
    private boolean applyingCollaboration = false;
    /** The users of the collaboration, as last heard. */
    private Vector collaborators;
    private long lastRepaintTime = 0;
    private boolean repaintPending = false;
    private long repaintDeadline = 0;
    private boolean deferredRepaintPending = false;
    private long deferredRepaintDeadline = 0;

    /** Receives the images from the document's cache. */
    private final ImageReadyHandler readyHandler;
    private ViewListener documentListener;
    /** The zoom that follows the size: 0 none, 1 fit page, 2 fit width, 3 fit height. */
    private int fitMode = 1;
    /** What was last asked of the cache. */
    private RenderSettings lastRequest;
    /** The page was moved but its images not yet asked for. */
    private boolean movePending = false;
    /** Navigator: the area the main view shows. */
    private RenderSettings syncView;
    private long lastSyncTime = 0;
    /** Start of the last pending repaint thread. */
    private long pendingStart = 0;
    /** Hand tool: where the drag started, and the state before it. */
    private Point dragStart;
    private Point2D.Double dragOrigin;
    private ImageState dragState;

    public ViewHost(UserSettings settings, CadDocument document, Frame frame, JDesktopPane desktop,
            JDesktopPane outer) throws Exception {
        this(false, null, settings, document, frame, desktop, outer);
    }

    /**
     * child is true for a ChildImagePane; size, when given, is the fixed size of a navigator view.
     */
    public ViewHost(boolean child, Dimension size, UserSettings settings, CadDocument document, Frame frame,
            JDesktopPane desktop, JDesktopPane outer) throws Exception {
        this.settings = settings;
        this.document = document;
        this.frame = frame;
        this.layeredPane = desktop;
        readyHandler = new ImageReadyHandler(this);
        mainView = !child && size == null;
        imageState.workBgColor = PPMetalTheme.getInactiveTextColor();
        setOpaque(true);
        setFocusable(true);
        if (size != null) {
            setViewSize(size);
        }

        syncListener = new ViewStub() {
            public final void applyFilter(RenderSettings renderSettings) throws Exception {
                applySync(renderSettings);
            }
        };

        addComponentListener(new ComponentAdapter() {
            public final void componentResized(ComponentEvent e) {
                relayout();
            }
        });

        MouseInputAdapter mouse = new MouseInputAdapter() {
            public final void mousePressed(MouseEvent e) {
                requestFocus();
                if (viewMode == 3) {
                    navigate(e.getPoint());
                } else if (isTool(5)) {
                    dragStart = e.getPoint();
                    dragOrigin = imageState.getOrigin();
                    dragState = imageState.copy();
                }
            }

            public final void mouseDragged(MouseEvent e) {
                if (viewMode == 3) {
                    navigate(e.getPoint());
                } else if (dragStart != null) {
                    if (imageState.moveTo(dragOrigin.x + e.getX() - dragStart.x,
                            dragOrigin.y + e.getY() - dragStart.y, getWidth(), getHeight())) {
                        schedulePendingRepaint();
                        repaint();
                        fireFilter();
                    }
                }
            }

            public final void mouseReleased(MouseEvent e) {
                if (dragStart == null) {
                    return;
                }
                dragStart = null;
                if (!sameView(dragState, imageState)) {
                    pushHistory(dragState);
                    viewChanged(true);
                }
            }

            public final void mouseClicked(MouseEvent e) {
                if (viewMode != 3 && isTool(1)) {
                    try {
                        zoomAt(e.getPoint(), e.isAltDown() ? 1.0 / ZOOM_FACTOR : ZOOM_FACTOR);
                    } catch (Throwable t) {
                        UiUtil.showError(ViewHost.this, null, t);
                    }
                }
                measureAt(e.getPoint());
            }

            public final void mouseEntered(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(viewMode == 3 ? Cursor.MOVE_CURSOR
                        : isTool(5) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseListener(annotationMouse);
        addMouseMotionListener(annotationMouse);
        if (document != null) document.addViewListener(annotationListener);
        installViewTools();

        if (document != null) {
            documentListener = new ViewListener() {
                public final void onVisibilityChanged(boolean contextChanged) throws Exception {
                    // false comes with a new image of the current page
                    if (!contextChanged) {
                        showPage();
                    }
                }

                public final void onModeChanged(int rotation, boolean mirrored, boolean flipped)
                        throws Exception {
                    if (applyDocumentRotation() && layoutView()) {
                        viewChanged(true);
                    }
                }

                public final void onBackgroundChanged(Color background) throws Exception {
                    // the paper colour is rendered by the server
                    refreshView(false);
                }

                public final void onReset() throws Exception {
                    // the channels took the palette's colours
                    refreshView(false);
                }

                public final void onSelectionChanged(ViewSettings cadSettings) throws Exception {
                    repaint();
                }

                public final void onSmoothChanged(boolean collaborate) throws Exception {
                    setCollaboration(collaborate);
                }

                public final void onFlagsChanged(boolean annotations, boolean group, boolean inactive,
                        boolean saved, boolean reloaded) throws Exception {
                    // an annotation selected, or changed annotations saved: the others hear of it
                    if (!annotations || saved) {
                        publishView(saved);
                    }
                }

                public final void onIndexChanged(int displayMode) throws Exception {
                    compareChanged();
                }

                public final void onThresholdChanged(int filter, double threshold) throws Exception {
                    compareChanged();
                }

                public final void onPaletteSet(Color[] diffColors) throws Exception {
                    compareChanged();
                }
            };
            document.addViewListener(documentListener);
            // The page may have come before this view.
            showPage();
        }
    }

    /**
     * True for the settings pages of the annotation tools.
     */
    static boolean isActiveMode(int page) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == page) {
                return true;
            }
        }
        return false;
    }

    static long getLastRepaintTime(ViewHost view) {
        return view.lastRepaintTime;
    }

    static boolean isRepaintPending(ViewHost view) {
        return view.repaintPending;
    }

    static long getRepaintDeadline(ViewHost view) {
        return view.repaintDeadline;
    }

    static void setRepaintPending(ViewHost view, boolean pending) {
        view.repaintPending = pending;
    }

    static boolean isDeferredRepaintPending(ViewHost view) {
        return view.deferredRepaintPending;
    }

    static long getDeferredRepaintDeadline(ViewHost view) {
        return view.deferredRepaintDeadline;
    }

    static void setDeferredRepaintPending(ViewHost view, boolean pending) {
        view.deferredRepaintPending = pending;
    }

    static boolean isCollaborationEnabled(ViewHost view) {
        return view.collaborationEnabled;
    }

    /**
     * Returns true when the annotations need reloading: the users of the collaboration changed
     * since the first answer.
     */
    static boolean applyCollaborators(ViewHost view, Vector collaborators, boolean firstPass) {
        if (collaborators == null) {
            return false;
        }
        boolean changed = !firstPass && !collaborators.equals(view.collaborators);
        view.collaborators = collaborators;
        return changed;
    }

    /**
     * Shows a collaborator's view state; it is not sent back to the collaboration.
     */
    static void applyImageState(ViewHost view, ImageState state, boolean interactive, boolean lock)
            throws Exception {
        view.applyingCollaboration = true;
        try {
            view.commitEdit(state, interactive, lock, false);
        } finally {
            view.applyingCollaboration = false;
        }
    }

    /**
     * Joins or leaves the sharing of the main view with the other users of the image. Joining
     * asks the server for the collaborations on the image (operation 3); the user picks one, or
     * a new one, which starts from this view. CollaborationThread then follows the others.
     */
    private void setCollaboration(boolean on) throws Exception {
        if (!mainView || on == collaborationEnabled) {
            return;
        }
        stopCollaboration();
        if (!on) {
            return;
        }
        ImageStatusParser answer;
        try {
            answer = document.server.request(3, getCollaborationQuery());
        } catch (Exception e) {
            document.setCollectionChanged(false);
            throw e;
        }
        Vector sessions = answer.sessions != null ? answer.sessions : new Vector();
        // the newest collaboration comes last and is preselected
        sessions.add(0, new SessionInfo());
        SessionInfo chosen = (SessionInfo) sessions.get(0);
        if (sessions.size() > 1) {
            CollectionDialog dialog = new CollectionDialog(sessions, frame, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selectedIndex < 0) {
                document.setCollectionChanged(false);
                return;
            }
            chosen = (SessionInfo) sessions.get(dialog.selectedIndex);
        }
        collaborationId = new Integer(Math.max(0, chosen.sessionId));
        collaborateViewId = new Integer(0);
        collaborators = null;
        collaborationEnabled = true;
        if (chosen.sessionId < 0) {
            publishView(false);
        }
        collaborationThread = new CollaborationThread(this);
        collaborationThread.start();
    }

    private void stopCollaboration() {
        CollaborationThread thread = collaborationThread;
        collaborationThread = null;
        collaborationEnabled = false;
        if (thread != null) {
            thread.finished = true;
            thread.interrupt();
        }
    }

    /** The user, the image and, once chosen, the collaboration, as CollaborationThread asks. */
    private String getCollaborationQuery() throws Exception {
        return "userid=" + settings.getUserId() + "&imageid=" + document.buildDocumentUrl()
                + (collaborationId.intValue() != 0 ? "&collaborationid=" + collaborationId : "");
    }

    /**
     * Sends the view state and the selected annotation to the collaboration (operation 2), with
     * annotationsSaved when the annotations changed on the server; the answer numbers the view.
     */
    private void publishView(boolean annotationsSaved) {
        if (!collaborationEnabled || applyingCollaboration || imageState.view == null) {
            return;
        }
        try {
            ViewState state = imageState.copy();
            state.topBgColor = state.topBgColor != null ? state.topBgColor : state.workBgColor;
            state.marginColor = state.marginColor != null ? state.marginColor : state.workBgColor;
            state.marginDimColor = state.marginDimColor != null ? state.marginDimColor : state.workBgColor;
            state.cadSettings = state.cadSettings != null ? state.cadSettings : new ViewSettings();
            Annotation selected = document.getSelectedAnnotation();
            String data = "<imageview>" + state.toXml() + "</imageview>"
                    + (selected != null ? "<selected>" + selected.uniqueName + "</selected>" : "")
                    + (annotationsSaved ? "<annotationmodified>1</annotationmodified>" : "");
            ImageStatusParser answer = new ImageStatusParser(document.server.openReader(2,
                    getCollaborationQuery(), data));
            imageState.viewId = answer.imageViewId;
        } catch (Throwable t) {
            t.printStackTrace();
            showError(this, com.valvonex.libndy.Messages.getString("CollFailedUpdate") + " " + t.getMessage());
        }
    }

    /**
     * percent is the lowest quality of the available views, 100 at best. It is the view's
     * progress: 100 once every image on screen is at the wanted resolution.
     */
    static void applyScaleLimit(ViewHost view, int percent) throws Exception {
        view.setProgress(Math.max(0, percent));
    }

    static void showError(ViewHost view, String message) {
        UiUtil.showError(view, message, null);
    }

    // ---- listeners

    public final void addViewStub(ViewStub stub) {
        viewStubs.add(stub);
    }

    public final void removeViewStub(ViewStub stub) {
        viewStubs.remove(stub);
    }

    public final int getProgress() {
        return progress;
    }

    private void setProgress(int percent) {
        if (percent == progress) {
            return;
        }
        progress = percent;
        Vector stubs = (Vector) viewStubs.clone();
        for (int i = 0; i < stubs.size(); i++) {
            ((ViewStub) stubs.get(i)).setMode(percent);
        }
    }

    /**
     * Tells the stubs about the current view. The navigator tells only of the area dragged in it.
     */
    private void fireFilter() {
        if (viewMode == 3 || imageState.view == null) {
            return;
        }
        fireFilter(imageState.view);
    }

    private void fireFilter(RenderSettings renderSettings) {
        Vector stubs = (Vector) viewStubs.clone();
        for (int i = 0; i < stubs.size(); i++) {
            try {
                ((ViewStub) stubs.get(i)).applyFilter(renderSettings);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // ---- state

    /**
     * The part of the page on the screen; without a page, empty settings, since the readouts
     * that follow the pointer ask for it over an empty view too.
     */
    public final RenderSettings getRenderSettings() {
        return imageState.view != null ? imageState.view : new RenderSettings();
    }

    /**
     * Shows markup as the marquee; update tells the stubs. An empty markup clears the marquee.
     */
    void applyChange(Selection markup, boolean update) {
        primaryOverlay.markup = markup == null || markup.isEmpty() ? null : markup;
        repaint();
        if (update) {
            fireCursor(markup);
        }
    }

    /**
     * Shows markup as the ruler, from its bounds' min to its max; update tells the stubs.
     */
    void revertChange(Selection markup, boolean update) {
        secondaryOverlay.markup = markup == null || markup.isEmpty() ? null : markup;
        repaint();
        if (update) {
            fireCursor(markup);
        }
    }

    private void fireCursor(Selection markup) {
        Vector stubs = (Vector) viewStubs.clone();
        for (int i = 0; i < stubs.size(); i++) {
            ((ViewStub) stubs.get(i)).applyCursor(markup);
        }
    }

    /**
     * Shows the area and resolution of renderSettings, with its render settings.
     */
    void applyEdit(RenderSettings renderSettings) throws Exception {
        if (renderSettings == null) {
            return;
        }
        ImageState edit = imageState.copy();
        edit.view = renderSettings.copy((Vector) null);
        commitEdit(edit, false, false, false);
    }

    /**
     * Makes editSettings the view's state: its view's resolution becomes the zoom and its centre
     * the centre of the canvas. interactive records the previous state in the history;
     * lockSettings keeps a fit zoom in force (otherwise the zoom no longer follows the size).
     * rebuildSettings matters to ChildImagePane, which passes rebuilt settings to its parent.
     */
    public void commitEdit(ImageState editSettings, boolean interactive, boolean lockSettings,
            boolean rebuildSettings) throws Exception {
        if (interactive && imageState.view != null && !sameView(editSettings, imageState)) {
            pushHistory(imageState.copy());
        }
        if (!lockSettings) {
            fitMode = 0;
        }
        imageState = editSettings;
        applyDocumentRotation();
        if (layoutView()) {
            viewChanged(true);
        } else {
            repaint();
        }
    }

    public final void release() {
        stopRequested = true;
        BlinkThread blink = blinkThread;
        if (blink != null) {
            blink.interrupt();
        }
        repaintPending = false;
        deferredRepaintPending = false;
        stopCollaboration();
        if (document != null) {
            document.removeViewListener(documentListener);
            document.removeViewListener(annotationListener);
            document.removeViewListener(toolListener);
            if (document.imageCache != null) {
                document.imageCache.cancel(readyHandler);
            }
        }
        documentView = null;
    }

    public final void prepareHide() {
    }

    // ---- loading

    /**
     * Repaints with the views that came in.
     */
    public final void refreshImage() {
        repaint();
    }

    /**
     * Lays the page out again for the current size and asks for the images it lacks; reload
     * drops the cached images first.
     */
    public final void refreshImage(boolean reload) throws Exception {
        if (layoutView()) {
            movePending = false;
            viewChanged(false);
            requestImage(reload);
        }
    }

    final void setFocusPoint(Point point) {
    }

    final void finishLoading() {
        repaint();
    }

    /**
     * The number of views that show part of the last requested area with its settings; with
     * printable set, only those at the requested resolution.
     */
    final int countMatches(boolean printable) {
        Vector views = documentView;
        RenderSettings wanted = lastRequest;
        if (views == null || wanted == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < views.size(); i++) {
            RenderSettings viewport = ((ImageView) views.get(i)).viewport;
            if (wanted.isEquivalent(viewport, false) && (!printable || viewport.resX == wanted.resX)) {
                n++;
            }
        }
        return n;
    }

    /**
     * True when the current views hold an image for these settings.
     */
    final boolean contains(RenderSettings renderSettings) {
        Vector views = documentView;
        if (views == null) {
            return false;
        }
        for (int i = 0; i < views.size(); i++) {
            RenderSettings viewport = ((ImageView) views.get(i)).viewport;
            if (renderSettings.isEquivalent(viewport, false) && viewport.resX == renderSettings.resX) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the document's current page: the whole page, fitted, in the document's rotation.
     */
    private void showPage() {
        backHistory.removeAllElements();
        forwardHistory.removeAllElements();
        documentView = null;
        errorMessage = null;
        lastRequest = null;
        setProgress(0);
        RenderSettings info = document.isCurrentLocked() ? document.syncImageInfo() : null;
        if (info == null || info.channels == null || info.width <= 0.0 || info.height <= 0.0
                || info.resX <= 0.0) {
            imageState.setFilter(null);
            imageState.view = null;
            repaint();
            return;
        }
        long mask = imageState.view != null ? imageState.view.colorMask : componentMask;
        imageState.setFilter(info.copy((Vector) null));
        imageState.view = info.copy((Vector) null);
        // the channels shown stay, unless none of them is on the new page
        imageState.view.colorMask = (mask & info.colorMask) != 0 ? mask : info.colorMask;
        applyCompare(imageState.view);
        applyDocumentRotation();
        fitMode = 1;
        if (layoutView()) {
            viewChanged(true);
        } else {
            repaint();
        }
    }

    /**
     * Takes the document's rotation, mirroring and view from the back, relative to the page's own
     * rotation and mirroring, which the server has applied. Returns true when they changed.
     */
    private boolean applyDocumentRotation() {
        if (document == null) {
            return false;
        }
        DocumentItem page = document.currentPage;
        int pageRotation = page != null ? page.getRotation() : 0;
        boolean pageMirror = page != null && page.isMirrored();
        int rotation;
        boolean mirror;
        if (pageMirror) {
            rotation = pageRotation - document.getRotationSteps();
            mirror = !document.isMirrored();
        } else {
            rotation = document.getRotationSteps() - pageRotation;
            mirror = document.isMirrored();
        }
        // seen from the back, the page is turned over top to bottom
        if (document.isFlippedVertical()) {
            rotation += 2;
            mirror = !mirror;
        }
        rotation = ((rotation % 4) + 4) % 4;
        boolean changed = rotation != imageState.rotation || mirror != imageState.mirror;
        imageState.rotation = rotation;
        imageState.mirror = mirror;
        return changed;
    }

    /**
     * Fits the state's view into the canvas, taking the fit zoom when one is in force. False when
     * there is no page or no size yet.
     */
    private boolean layoutView() {
        if (imageState.getFilter() == null || imageState.view == null || getWidth() <= 0
                || getHeight() <= 0) {
            return false;
        }
        if (viewMode == 3) {
            fitMode = 1;
        }
        if (fitMode != 0) {
            double zoom = getFitZoom(fitMode);
            imageState.view.resX = zoom;
            imageState.view.resY = zoom;
        }
        imageState.layout(getWidth(), getHeight());
        return true;
    }

    private double getFitZoom(int mode) {
        double fx = getWidth() / imageState.getPageWidth();
        double fy = getHeight() / imageState.getPageHeight();
        return mode == 2 ? fx : mode == 3 ? fy : Math.min(fx, fy);
    }

    /**
     * The view was laid out anew: tells the stubs, repaints and, with request, asks the cache for
     * the images.
     */
    private void viewChanged(boolean request) {
        fireFilter();
        repaint();
        if (request) {
            requestImage(false);
            publishView(false);
        }
    }

    /**
     * The document's display mode, compare filter, threshold or diff colours changed: the view
     * asks for its images again. A child pane takes them from its parent.
     */
    private void compareChanged() {
        if (imageState.view != null && !(this instanceof ChildImagePane)) {
            applyCompare(imageState.view);
            viewChanged(true);
        }
    }

    /** Gives the view the document's display mode, compare filter, threshold and diff colours. */
    private void applyCompare(RenderSettings view) {
        view.dMode = document.getDisplayMode();
        view.dcmType = document.getZoomMode();
        view.dLevel = document.getZoomLevel();
        for (int i = 0; i < view.halftoneColors.length; i++) {
            view.halftoneColors[i] = document.getDiffColor(i);
        }
    }

    /**
     * Asks the document's cache for the visible area, at the zoom but at most at the resolution
     * of the image.
     */
    private void requestImage(boolean reload) {
        RenderSettings page = imageState.getFilter();
        if (document == null || document.imageCache == null || page == null || imageState.view == null) {
            return;
        }
        RenderSettings wanted = imageState.view.copy((Vector) null);
        double res = Math.min(wanted.resX, page.resX);
        wanted.resX = res;
        wanted.resY = res;
        lastRequest = wanted;
        imageBusy = true;
        try {
            if (reload) {
                document.imageCache.clear();
            }
            document.imageCache.request(wanted, readyHandler);
        } catch (Throwable t) {
            t.printStackTrace();
            errorMessage = t.toString();
            repaint();
        }
    }

    // ---- scrolling

    final void attachScrollable(ScrollablePanel scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * The window around the page: the highlight's window colour while the highlight is on.
     */
    public final Color getBackgroundColor() {
        return document != null && document.highlightEnabled && document.getHighlightFill() != null
                ? document.getHighlightFill() : imageState.workBgColor;
    }

    final void repaintCanvas() {
        repaint();
    }

    /**
     * Lays the page out again for the current size (keeping its centre) and repaints; the images
     * follow with flushPending or the next change of size.
     */
    final void refreshLayout() {
        if (layoutView()) {
            movePending = true;
            repaint();
        }
    }

    /**
     * Lays the page out again for the current size (keeping its centre) and asks for its images.
     */
    private void relayout() {
        if (layoutView()) {
            movePending = false;
            viewChanged(true);
        }
    }

    /**
     * Puts the page at offset, as the ScrollablePanel counts it: the page's top-left corner
     * relative to the visible part of the page. Only the directions in which the page is larger
     * than the canvas move.
     */
    final void scrollTo(Point offset) {
        if (imageState.view != null
                && imageState.moveTo(offset.x, offset.y, getWidth(), getHeight())) {
            movePending = true;
        }
    }

    /**
     * Like scrollTo, and repaints; the images follow with flushPending. Without repaint the move
     * is a step of a drag.
     */
    final void moveView(Point offset, boolean repaint) {
        if (imageState.view == null) {
            return;
        }
        if (imageState.moveTo(offset.x, offset.y, getWidth(), getHeight())) {
            movePending = true;
        }
        if (!repaint) {
            schedulePendingRepaint();
        }
        repaint();
    }

    final void flushPending() throws Exception {
        if (movePending) {
            movePending = false;
            viewChanged(true);
        }
    }

    // ---- zoom

    public final boolean canZoomIn() {
        return imageState.getFilter() != null && imageState.view != null;
    }

    public final boolean isMaxZoom() {
        return canZoomIn() && imageState.view.resX >= getMaxZoom() * 0.999999;
    }

    private double getMaxZoom() {
        return imageState.getFilter().resX * MAX_ZOOM;
    }

    public final void zoomIn() throws Exception {
        zoomBy(ZOOM_FACTOR);
    }

    public final void zoomOut() throws Exception {
        zoomBy(1.0 / ZOOM_FACTOR);
    }

    public final void zoomInStep() throws Exception {
        zoomBy(ZOOM_STEP);
    }

    public final void zoomOutStep() throws Exception {
        zoomBy(1.0 / ZOOM_STEP);
    }

    /**
     * Zooming out stops where the page fits, unless the zoom is already smaller.
     */
    private void zoomBy(double factor) throws Exception {
        if (!canZoomIn()) {
            return;
        }
        zoomTo(limitZoom(imageState.view.resX * factor), null, 0);
    }

    /**
     * Also rounds to 9 significant digits, so that a step in and a step out give the zoom (and
     * the cached images) of before.
     */
    private double limitZoom(double zoom) {
        double min = Math.min(getFitZoom(1), imageState.view.resX);
        zoom = Math.max(min, Math.min(getMaxZoom(), zoom));
        double scale = Math.pow(10, 8 - Math.floor(Math.log(zoom) / Math.log(10)));
        return Math.round(zoom * scale) / scale;
    }

    /**
     * Zoom tool: the clicked point becomes the centre.
     */
    private void zoomAt(Point point, double factor) throws Exception {
        if (!canZoomIn()) {
            return;
        }
        zoomTo(limitZoom(imageState.view.resX * factor), imageState.toImage(point), 0);
    }

    /**
     * Shows the page at zoom around centre (the current centre when null, or from the whole page
     * the page's start offset); fit is the fit mode that is then in force.
     */
    private void zoomTo(double zoom, Point2D.Double centre, int fit) throws Exception {
        ImageState edit = imageState.copy();
        RenderSettings view = edit.view;
        if (centre == null && view.width > edit.getFilter().width - 1e-6
                && view.height > edit.getFilter().height - 1e-6) {
            centre = document != null && document.currentPage != null ? document.currentPage.offset : null;
        }
        if (centre != null) {
            view.posX = centre.x - view.width / 2;
            view.posY = centre.y - view.height / 2;
        }
        view.resX = zoom;
        view.resY = zoom;
        fitMode = fit;
        commitEdit(edit, true, true, false);
    }

    public final void zoomFitPage() throws Exception {
        if (canZoomIn() && getWidth() > 0) {
            zoomTo(getFitZoom(1), null, 1);
        }
    }

    public final void zoomFitWidth() throws Exception {
        if (canZoomIn() && getWidth() > 0) {
            zoomTo(getFitZoom(2), null, 2);
        }
    }

    public final void zoomFitHeight() throws Exception {
        if (canZoomIn() && getWidth() > 0) {
            zoomTo(getFitZoom(3), null, 3);
        }
    }

    public final void zoomOneToOne() throws Exception {
        if (canZoomIn()) {
            zoomTo(ONE_TO_ONE, null, 0);
        }
    }

    /**
     * The selection, or the visible area, grown to at least minSize pixels.
     */
    public final DoubleRect getZoomRegion(boolean selectionOnly, int minSize) {
        RenderSettings view = imageState.view;
        RenderSettings page = imageState.getFilter();
        if (view == null || page == null || selectionOnly && !hasSelection()) {
            return null;
        }
        DoubleRect region = hasSelection() ? getSelection(false) : view.getBounds();
        double min = minSize / view.resX;
        if (region.getWidth() < min) {
            double cx = (region.min.x + region.max.x) / 2;
            region.min.x = Math.max(page.posX, cx - min / 2);
            region.max.x = Math.min(page.posX + page.width, cx + min / 2);
        }
        if (region.getHeight() < min) {
            double cy = (region.min.y + region.max.y) / 2;
            region.min.y = Math.max(page.posY, cy - min / 2);
            region.max.y = Math.min(page.posY + page.height, cy + min / 2);
        }
        return region;
    }

    public final double getZoomValue() {
        return imageState.view != null ? imageState.view.resX : 0.0;
    }

    // ---- history

    private void pushHistory(ImageState state) {
        backHistory.add(state);
        forwardHistory.removeAllElements();
    }

    public final void goBack() throws Exception {
        if (backHistory.size() == 0) {
            return;
        }
        forwardHistory.add(imageState.copy());
        restore((ImageState) backHistory.remove(backHistory.size() - 1));
    }

    public final void goForward() throws Exception {
        if (forwardHistory.size() == 0) {
            return;
        }
        backHistory.add(imageState.copy());
        restore((ImageState) forwardHistory.remove(forwardHistory.size() - 1));
    }

    public final void goToStart() throws Exception {
        if (backHistory.size() == 0) {
            return;
        }
        forwardHistory.add(imageState.copy());
        while (backHistory.size() > 1) {
            forwardHistory.add(backHistory.remove(backHistory.size() - 1));
        }
        restore((ImageState) backHistory.remove(0));
    }

    public final void goToEnd() throws Exception {
        if (forwardHistory.size() == 0) {
            return;
        }
        backHistory.add(imageState.copy());
        while (forwardHistory.size() > 1) {
            backHistory.add(forwardHistory.remove(forwardHistory.size() - 1));
        }
        restore((ImageState) forwardHistory.remove(0));
    }

    /**
     * Shows the area and zoom of a state from the history with the current render settings.
     */
    private void restore(ImageState state) throws Exception {
        if (imageState.view == null || state.view == null) {
            return;
        }
        ImageState edit = imageState.copy();
        edit.view.setBounds(state.view.getBounds());
        edit.view.resX = state.view.resX;
        edit.view.resY = state.view.resY;
        commitEdit(edit, false, false, false);
    }

    /**
     * Same zoom and centre.
     */
    private static boolean sameView(ImageState a, ImageState b) {
        RenderSettings va = a.view, vb = b.view;
        if (va == null || vb == null) {
            return va == vb;
        }
        return Math.abs(va.resX - vb.resX) < 1e-9
                && Math.abs(va.posX + va.width / 2 - vb.posX - vb.width / 2) < 1e-6
                && Math.abs(va.posY + va.height / 2 - vb.posY - vb.height / 2) < 1e-6;
    }

    // ---- navigator

    /**
     * From the other view of the pair: the navigator keeps the main view's area to draw it; the
     * main view moves to the centre of the area dragged in the navigator.
     */
    private void applySync(RenderSettings renderSettings) throws Exception {
        if (viewMode == 3) {
            syncView = renderSettings.copy((Vector) null);
            repaint();
            return;
        }
        if (imageState.view == null || imageState.getFilter() == null) {
            return;
        }
        ImageState edit = imageState.copy();
        edit.view.posX = renderSettings.posX + renderSettings.width / 2 - edit.view.width / 2;
        edit.view.posY = renderSettings.posY + renderSettings.height / 2 - edit.view.height / 2;
        // one history entry for a drag
        long now = System.currentTimeMillis();
        boolean first = now - lastSyncTime > 500;
        lastSyncTime = now;
        commitEdit(edit, first, true, false);
    }

    /**
     * Navigator: centres the main view's area on the point.
     */
    private void navigate(Point point) {
        if (syncView == null || imageState.getFilter() == null) {
            return;
        }
        Point2D.Double centre = imageState.toImage(point);
        RenderSettings moved = syncView.copy((Vector) null);
        moved.posX = centre.x - moved.width / 2;
        moved.posY = centre.y - moved.height / 2;
        fireFilter(moved);
    }

    // ---- painting

    private boolean isTool(int page) {
        return interactive && settings != null && settings.getPage() == page;
    }

    /**
     * Paints fast until a repaint 2 s after the last call.
     */
    private void schedulePendingRepaint() {
        long now = System.currentTimeMillis();
        repaintPending = true;
        if (now - pendingStart > 100) {
            pendingStart = now;
            repaintDeadline = now + 1900;
            new PendingRepaintThread(this).start();
        }
    }

    protected void paintComponent(Graphics graphics) {
        lastRepaintTime = System.currentTimeMillis();
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            Color background = getBackgroundColor();
            g.setColor(background != null ? background : Color.gray);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (!renderingEnabled) {
                // paused: try again later
                if (!deferredRepaintPending) {
                    deferredRepaintPending = true;
                    deferredRepaintDeadline = lastRepaintTime + 1900;
                    new DeferredRepaintThread(this).start();
                }
                return;
            }
            RenderSettings page = imageState.getFilter();
            if (page != null && imageState.view != null) {
                // the main view's overlays blink from its first page on
                if (viewMode != 3 && interactive && blinkThread == null && !stopRequested) {
                    blinkThread = new BlinkThread(this);
                    blinkThread.start();
                }
                AffineTransform transform = imageState.getTransform(null);
                Shape pageShape = transform.createTransformedShape(page.getBounds());
                g.setColor(Color.white);
                g.fill(pageShape);
                Shape clip = g.getClip();
                g.clip(pageShape);
                DocumentItem current = document != null ? document.currentPage : null;
                DoubleRect margins = current == null || !document.isMarginClip() ? null
                        : document.getDisplayMode() == 1 ? current.getTrimRect() : current.getCropRect();
                if (margins != null) {
                    g.clip(transform.createTransformedShape(new Rectangle2D.Double(margins.min.x, margins.min.y,
                            margins.getWidth(), margins.getHeight())));
                }
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, repaintPending
                        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                        : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                Vector views = documentView;
                for (int i = 0; views != null && i < views.size(); i++) {
                    ImageView view = (ImageView) views.get(i);
                    try {
                        Image img = view.getImage();
                        int w, h;
                        if (img == null || (w = img.getWidth(this)) <= 0 || (h = img.getHeight(this)) <= 0) {
                            continue;
                        }
                        AffineTransform at = new AffineTransform(transform);
                        at.translate(view.viewport.posX, view.viewport.posY);
                        at.scale(view.viewport.width / w, view.viewport.height / h);
                        g.drawImage(img, at, this);
                    } catch (Throwable t) {
                        if (Log.debug) {
                            Log.logMessage("Image view not drawn: " + t);
                        }
                    }
                }
                paintVectors(g, transform, pageShape, clip);
                g.setClip(clip);
                paintPageMarks(g, transform);
                if (viewMode == 3 && syncView != null) {
                    g.setColor(Color.red);
                    g.draw(transform.createTransformedShape(syncView.getBounds()));
                }
            }
            paintAnnotations(g);
            primaryOverlay.paint(g);
            secondaryOverlay.paint(g);
            if (errorMessage != null) {
                g.setColor(Color.red);
                g.drawString(errorMessage, 8, 16);
            }
        } finally {
            g.dispose();
        }
    }

    // ---- selection

    /**
     * The zoom, colour readout and screen tools draw the marquee, the ruler tool the ruler: the
     * markup follows the drag, constrained (Ctrl snaps its angle), and is finished on release.
     */
    private void installViewTools() {
        MouseInputAdapter tools = new MouseInputAdapter() {
            public final void mousePressed(MouseEvent e) {
                int type = isTool(8) ? Selection.TYPE_ELLIPSE
                        : isTool(1) || isTool(6) || isTool(7) ? Selection.TYPE_RECTANGLE : -1;
                if (viewMode == 3 || type < 0 || !canZoomIn() || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                markupStart = new Selection(imageState.toImage(e.getPoint()), type);
            }

            public final void mouseDragged(MouseEvent e) {
                if (markupStart != null) {
                    showMarkup(markupStart.appendPoint(e.getPoint(), e.isControlDown(), imageState));
                }
            }

            public final void mouseReleased(MouseEvent e) {
                Selection start = markupStart;
                markupStart = null;
                if (start != null) {
                    showMarkup(start.finishPoint(e.getPoint(), e.isControlDown(), 0, imageState));
                }
            }
        };
        addMouseListener(tools);
        addMouseMotionListener(tools);
        if (document != null) {
            toolListener = new ViewListener() {
                public final void onOptionsChanged(boolean on, boolean overlap, boolean lines, Color color,
                        DoubleRect rect) throws Exception {
                    imageState.seamlines = lines;
                    refreshView(false);
                }

                public final void onColorsChanged(boolean enabled, int mode, Color color1, Color color2)
                        throws Exception {
                    imageState.margins = enabled;
                    imageState.marginsMode = mode;
                    imageState.marginColor = color1;
                    imageState.marginDimColor = color2;
                    repaint();
                }

                public final void onPaletteChanged(boolean enabled, Color fill, Color stroke) throws Exception {
                    fireOverlayColor();
                    refreshView(false);
                }
            };
            document.addViewListener(toolListener);
            imageState.margins = document.isOverprintEnabled();
            imageState.marginsMode = document.getOverprintMode();
            imageState.marginColor = document.getMarginColor1();
            imageState.marginDimColor = document.getMarginColor2();
        }
    }

    /**
     * A marquee goes to applyChange, a ruler to revertChange, both telling the stubs.
     */
    private void showMarkup(Selection markup) {
        if (markup.isEllipse()) {
            revertChange(markup, true);
        } else {
            applyChange(markup, true);
        }
    }

    public final boolean hasSelection() {
        return primaryOverlay.markup != null && primaryOverlay.markup.isComplete();
    }

    /**
     * The marquee's bounds in page units, or with screen in screen pixels; null without one.
     */
    public final DoubleRect getSelection(boolean screen) {
        if (!hasSelection()) {
            return null;
        }
        DoubleRect bounds = new DoubleRect(primaryOverlay.markup.bounds);
        if (screen) {
            Point a = imageState.toScreen(bounds.min);
            Point b = imageState.toScreen(bounds.max);
            bounds = new DoubleRect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x),
                    Math.max(a.y, b.y));
        }
        return bounds;
    }

    /**
     * The marquee takes the whole page.
     */
    public final void selectAll() throws Exception {
        if (canZoomIn()) {
            applyChange(new Selection(Selection.TYPE_RECTANGLE).withBounds(imageState.getFilter().getBounds()),
                    true);
        }
    }

    public final void deselectAll() throws Exception {
        applyChange(new Selection(Selection.TYPE_RECTANGLE), true);
    }

    /**
     * Zooms so that rect (page units) fills the canvas, centred.
     */
    public final void showRect(DoubleRect rect) throws Exception {
        if (!canZoomIn() || rect == null || getWidth() <= 0 || rect.getWidth() <= 0.0
                || rect.getHeight() <= 0.0) {
            return;
        }
        boolean turned = imageState.rotation % 2 != 0;
        double w = turned ? rect.getHeight() : rect.getWidth();
        double h = turned ? rect.getWidth() : rect.getHeight();
        double zoom = Math.min(getMaxZoom(), Math.min(getWidth() / w, getHeight() / h));
        zoomTo(zoom, new Point2D.Double((rect.min.x + rect.max.x) / 2, (rect.min.y + rect.max.y) / 2), 0);
    }

    // ---- appearance

    public final void setOverlay(boolean on, boolean repaint, boolean notify) {
    }

    /**
     * The background colour's choices: for the image, the window, both, or the default colours.
     */
    public final void showBackgroundPopup(Component invoker, Point location) {
        String[] keys = { "BackgroundImage", "BackgroundWindow", "BackgroundBoth", "BackgroundReset" };
        Color image = document.getHighlightStroke();
        Color window = document.getHighlightFill();
        JPopupMenu popup = new JPopupMenu();
        for (int i = 0; i < keys.length; i++) {
            final int mode = i;
            JMenuItem item = new JMenuItem(Messages.getString(keys[i]),
                    ColorPicker.createModeSwatch(mode, window, image));
            item.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    try {
                        setBackgroundMode(mode);
                    } catch (Throwable t) {
                        UiUtil.showError(ViewHost.this, Messages.getString("BackgroundError"), t);
                    }
                }
            });
            popup.add(item);
        }
        popup.show(invoker, location.x, location.y);
    }

    /**
     * Chooses the background colour for the image (0, the colour the server gives the page's
     * empty areas), the window around the page (1) or both (2), or takes back the defaults (3);
     * the document's highlight holds them.
     */
    public final void setBackgroundMode(int mode) throws Exception {
        ColorPicker.chooseColor(this, document, mode, document.getHighlightStroke(),
                document.getHighlightFill());
    }

    private void fireOverlayColor() {
        Vector stubs = (Vector) viewStubs.clone();
        for (int i = 0; i < stubs.size(); i++) {
            ((ViewStub) stubs.get(i)).setOverlayColor(getBackgroundColor());
        }
    }

    /**
     * Over the page: the margins (and with both margins the compared file's) when margins are
     * shown, and the seams of the repeat area when step and repeat shows seam lines.
     */
    private void paintPageMarks(Graphics2D g, AffineTransform transform) {
        DocumentItem page = document != null ? document.currentPage : null;
        if (page != null && imageState.margins) {
            g.setStroke(new BasicStroke(1.0f));
            DoubleRect[] boxes = { page.getCropRect(), imageState.marginsMode == 1 ? page.getTrimRect() : null };
            Color[] colors = { imageState.marginColor, imageState.marginDimColor };
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i] != null && colors[i] != null) {
                    g.setColor(colors[i]);
                    g.draw(transform.createTransformedShape(new Rectangle2D.Double(boxes[i].min.x,
                            boxes[i].min.y, boxes[i].getWidth(), boxes[i].getHeight())));
                }
            }
        }
        RenderSettings extent = imageState.getFilter();
        if (page == null || !document.seamless || !document.seamLinear) {
            return;
        }
        DoubleRect box = document.getSeamRect() != null ? document.getSeamRect() : extent.getBounds();
        if (box.getWidth() <= 0.0 || box.getHeight() <= 0.0) {
            return;
        }
        g.setColor(document.getSeamColor());
        double left = extent.posX, top = extent.posY;
        double right = left + extent.width, bottom = top + extent.height;
        for (double x = box.min.x - Math.floor((box.min.x - left) / box.getWidth()) * box.getWidth(); x <= right;
                x += box.getWidth()) {
            g.draw(transform.createTransformedShape(new Line2D.Double(x, top, x, bottom)));
        }
        for (double y = box.min.y - Math.floor((box.min.y - top) / box.getHeight()) * box.getHeight(); y <= bottom;
                y += box.getHeight()) {
            g.draw(transform.createTransformedShape(new Line2D.Double(left, y, right, y)));
        }
    }

    /**
     * zoom fits the page, rotation takes back the page's own rotation and mirroring, components
     * shows all components.
     */
    public final void resetView(boolean zoom, boolean rotation, boolean components) throws Exception {
        if (rotation && document != null && document.currentPage != null) {
            document.setRotationAndFlip(document.currentPage.getRotation(),
                    document.currentPage.isMirrored(), false);
        }
        if (components) {
            showAllComponents();
        }
        if (zoom) {
            zoomFitPage();
        }
    }

    public final void switchViewMode() throws Exception {
    }

    public final void setViewMode(int viewMode) throws Exception {
        this.viewMode = viewMode;
        relayout();
    }

    /**
     * Draws the document's CAD drawing over the page in the document's CAD view mode: 0 graphics
     * only, 1 CAD only (the page white), 2 both, 3 and 4 both with the page lightened. Only shown
     * layers of shown classes are drawn, one-up names while they are shown, bridges and nicks as
     * the bridges menu says. The drawing is not clipped to the page.
     */
    private void paintVectors(Graphics2D g, AffineTransform transform, Shape pageShape, Shape clip) {
        VectorResult cad = document != null ? document.getDocumentXml() : null;
        ViewSettings mode = document != null ? document.viewState : null;
        if (cad == null || mode.viewMode == 0) {
            return;
        }
        if (mode.viewMode != 2) {
            g.setColor(new Color(255, 255, 255, mode.viewMode == 1 ? 255 : mode.viewMode == 3 ? 128 : 192));
            g.fill(pageShape);
        }
        g.setClip(clip);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform cadToScreen = new AffineTransform(transform);
        try {
            cadToScreen.concatenate(cad.transform.createInverse());
        } catch (NoninvertibleTransformException e) {
            return;
        }
        for (int i = 0; i < cad.children.size(); i++) {
            LayerNode layer = (LayerNode) cad.children.get(i);
            if (cad.isShown(layer)) {
                paintVectorItems(g, cad, mode, cadToScreen, layer.children);
            }
        }
    }

    private void paintVectorItems(Graphics2D g, VectorResult cad, ViewSettings mode,
            AffineTransform cadToScreen, Vector items) {
        double scale = Math.sqrt(Math.abs(cadToScreen.getDeterminant()));
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof PathNode) {
                PathNode path = (PathNode) item;
                StyleNode style = (StyleNode) cad.styles.get(path.type);
                Shape shape = cadToScreen.createTransformedShape(path.shape);
                if (style != null && style.fill != null) {
                    g.setColor(style.fill);
                    g.fill(shape);
                }
                Color color = (Color) cad.colors.get(new Integer(path.color));
                g.setColor(color != null ? color : style != null && style.stroke != null ? style.stroke : Color.black);
                g.setStroke(new BasicStroke((float) Math.max(1.0, (style != null ? style.width : 0.0) * scale)));
                g.draw(shape);
            } else if (item instanceof PathShapeNode) {
                PathShapeNode nick = (PathShapeNode) item;
                // the bridge itself, or its nick marker
                if (nick.marker ? mode.isBorderModeNot0() : mode.isBorderModeNot1()) {
                    g.setColor(Color.magenta);
                    g.setStroke(new BasicStroke(nick.marker ? 1.0f : 3.0f));
                    g.draw(cadToScreen.createTransformedShape(nick.shape));
                }
            } else if (item instanceof TextNode) {
                paintVectorText(g, cad, cadToScreen, scale, (TextNode) item);
            } else if (item instanceof OneupNode) {
                OneupNode oneup = (OneupNode) item;
                paintVectorItems(g, cad, mode, cadToScreen, oneup.children);
                if (mode.hasSon && cad.getMode() != 1 && oneup.pendingText != null) {
                    Point2D p = cadToScreen.transform(new Point2D.Double(oneup.x, oneup.y), null);
                    g.setFont(new Font("SansSerif", Font.BOLD, 12));
                    g.setColor(Color.blue);
                    g.drawString(oneup.pendingText, (float) p.getX() - g.getFontMetrics().stringWidth(oneup.pendingText) / 2.0f,
                            (float) p.getY() + g.getFontMetrics().getAscent() / 2.0f);
                }
            } else if (item instanceof OneupLayerNode && ((OneupLayerNode) item).isVisible()) {
                paintVectorItems(g, cad, mode, cadToScreen, ((OneupLayerNode) item).children);
            }
        }
    }

    /**
     * Each span at its x on the baseline, readable: where the drawing is seen mirrored, the text
     * runs the other way from the span's mirrored edge (x + offset).
     */
    private void paintVectorText(Graphics2D g, VectorResult cad, AffineTransform cadToScreen, double scale,
            TextNode text) {
        StyleNode style = (StyleNode) cad.styles.get(text.type);
        double size = (text.size > 0.0 ? text.size : style != null ? style.size : 0.0) * scale;
        if (size < 1.0) {
            return;
        }
        Point2D dir = cadToScreen.deltaTransform(new Point2D.Double(1.0, 0.0), null);
        Point2D up = cadToScreen.deltaTransform(new Point2D.Double(0.0, 1.0), null);
        boolean mirrored = up.getX() * dir.getY() - up.getY() * dir.getX() < 0.0;
        double angle = mirrored ? Math.atan2(-dir.getY(), -dir.getX()) : Math.atan2(dir.getY(), dir.getX());
        Color color = (Color) cad.colors.get(new Integer(text.color));
        g.setColor(color != null ? color : style != null && style.fill != null ? style.fill : Color.black);
        g.setFont(new Font(style != null && style.font != null ? style.font : "SansSerif", Font.PLAIN, 1)
                .deriveFont((float) size));
        for (int i = 0; i < text.children.size(); i++) {
            if (!(text.children.get(i) instanceof TspanNode)) {
                continue;
            }
            TspanNode span = (TspanNode) text.children.get(i);
            StringBuffer chars = new StringBuffer();
            for (int j = 0; j < span.children.size(); j++) {
                chars.append(span.children.get(j));
            }
            Point2D p = cadToScreen.transform(new Point2D.Double(span.bounds.getX() + (mirrored ? span.offset : 0.0),
                    span.bounds.getMaxY()), null);
            AffineTransform saved = g.getTransform();
            g.translate(p.getX(), p.getY());
            g.rotate(angle);
            g.drawString(chars.toString(), 0.0f, 0.0f);
            g.setTransform(saved);
        }
    }

    /**
     * The fixed size of the navigator.
     */
    public final void setViewSize(Dimension size) throws Exception {
        setPreferredSize(size);
        setSize(size);
        relayout();
    }

    /**
     * Fetches the images of the view again.
     */
    public final void refreshView() throws Exception {
        refreshView(true);
    }

    /**
     * Takes the document's render settings (components, background, ...) for the view, lays it out
     * and asks for its images; reload drops the cached images first.
     */
    public final void refreshView(boolean reload) throws Exception {
        RenderSettings view = imageState.view;
        if (document != null && view != null && imageState.getFilter() != null) {
            RenderSettings current = document.syncImageInfo().copy((Vector) null);
            current.colorMask = view.colorMask;
            current.setBounds(view.getBounds());
            current.resX = view.resX;
            current.resY = view.resY;
            imageState.view = current;
        }
        refreshImage(reload);
    }

    // ---- colour components

    /** The channels shown while no page is: one bit per channel (SpotColor.flagMask). */
    private long componentMask = 0xFFFFFFFFFFFFFFFFL;

    /**
     * Shows the channels whose bit is set in mask; the images are asked for with it (color=).
     */
    public final void showComponents(long mask) throws Exception {
        componentMask = mask;
        if (imageState.view != null) {
            imageState.view.colorMask = mask;
            refreshImage(false);
        }
    }

    public final void showAllComponents() throws Exception {
        showComponents(0xFFFFFFFFFFFFFFFFL);
    }

    /**
     * The channels shown, limited to those of the page.
     */
    public final long getComponentMask() {
        long mask = imageState.view != null ? imageState.view.colorMask : componentMask;
        return document != null ? mask & document.getComponentMask() : mask;
    }

    /**
     * Colour-picker tool: reads the channel percentages at the point; screen tool: estimates the
     * screen in a 256-pixel square around it.
     */
    private void measureAt(Point point) {
        if (viewMode == 3 || document == null || document.measureDisplay == null || imageState.view == null
                || !(isTool(6) || isTool(7))) {
            return;
        }
        Point2D.Double p = imageState.toImage(point);
        try {
            if (isTool(6)) {
                document.measureDisplay.setMeasureArea(p, p);
                document.measureDots(new DoubleRect(p.x, p.y, p.x, p.y), getZoomValue(), this);
            } else {
                double half = 128 / getZoomValue();
                document.estimateScreenAsync(new DoubleRect(p.x - half, p.y - half, p.x + half, p.y + half), this);
            }
        } catch (Throwable t) {
            UiUtil.showError(this, com.valvonex.libndy.Messages.getString(isTool(6) ? "PercentError" : "ScreenError"), t);
        }
    }

    // ---- other

    /**
     * Puts html on the system clipboard, as HTML and as text, or as text alone with plain.
     */
    public final boolean copyToClipboard(final String html, final boolean plain) {
        if (html == null) {
            return false;
        }
        final java.awt.datatransfer.DataFlavor htmlFlavor = new java.awt.datatransfer.DataFlavor("text/html; class=java.lang.String", null);
        java.awt.datatransfer.Transferable contents = new java.awt.datatransfer.Transferable() {
            public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                return plain ? new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.stringFlavor }
                        : new java.awt.datatransfer.DataFlavor[] { htmlFlavor, java.awt.datatransfer.DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
                return flavor.equals(java.awt.datatransfer.DataFlavor.stringFlavor) || !plain && flavor.equals(htmlFlavor);
            }

            public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
                }
                return html;
            }
        };
        try {
            getToolkit().getSystemClipboard().setContents(contents, null);
            return true;
        } catch (Throwable t) {
            if (Log.debug) {
                Log.logMessage("Clipboard not available: " + t);
            }
            return false;
        }
    }

    /**
     * With no url, opens the current document again: its page, image and annotations are read
     * from the server again (the only call, the annotation menu's reload, passes reload true).
     */
    public final void openDocument(String url, boolean reload) throws Exception {
        if (url == null) {
            document.switchPage(document.currentPage, false);
        }
    }

    /**
     * Adds a note with the given text at the centre of the view (the densitometer's "save as
     * annotation"); false when there is no page or annotations may not be changed.
     */
    public final boolean addAnnotation(String html, boolean select) throws Exception {
        if (document == null || imageState.view == null || imageState.getFilter() == null) {
            return false;
        }
        Point2D.Double centre = imageState.toImage(new Point(getWidth() / 2, getHeight() / 2));
        Annotation a = createAnnotation(Annotation.NOTE, new DoubleRect(centre, centre), null);
        if (a == null) {
            return false;
        }
        a.setContents(html, true);
        if (a.dialog != null) {
            a.dialog.refreshDisplay();
        }
        if (!select) {
            document.selectAnnotation((Annotation) null);
        }
        return true;
    }

    /**
     * A new annotation of the subtype, drawn by its author, with its note window open for the
     * text; null when annotations may not be changed.
     */
    private Annotation createAnnotation(int subtype, DoubleRect bounds, Vector ink) throws Exception {
        if (!document.checkApprovalAllowed(frame)) {
            return null;
        }
        Annotation a = new Annotation(bounds, ink, Messages.getString("AnnDefault"), subtype,
                document.params.getUserName(), null, null, false, document, document.params);
        a.setView(this);
        document.addAnnotation(a);
        openDialog(a);
        if (a.dialog != null) {
            try {
                a.dialog.setSelected(true);
            } catch (PropertyVetoException e) {
            }
            AnnotationDialog.getTextPane(a.dialog).requestFocusInWindow();
        }
        repaint();
        return a;
    }

    /**
     * Creates the note window of an annotation of this view when there is none, and places it.
     */
    private void openDialog(Annotation a) {
        if (a.getView() != this || layeredPane == null) {
            return;
        }
        if (a.dialog == null) {
            a.dialog = new AnnotationDialog(a);
            layeredPane.add(a.dialog, JLayeredPane.PALETTE_LAYER);
        }
        a.positionDialog(true);
    }

    /**
     * Draws the top-level annotations that pass the filter from their geometry and colour, the
     * selected one thicker with its handles, and places the note windows of those whose popup is
     * open. While the annotations are hidden, it hides their windows instead.
     */
    private void paintAnnotations(Graphics2D g) {
        if (document == null || viewMode == 3 || imageState.getFilter() == null || imageState.view == null
                || !document.params.showAnnotations) {
            return;
        }
        Vector list = document.listVisibleAnnotations(true, false, true);
        Annotation selected = document.getSelectedRoot();
        for (int i = 0; i < list.size(); i++) {
            Annotation a = (Annotation) list.get(i);
            if (a.getView() == null && !(this instanceof ChildImagePane)) {
                a.setView(this);
            }
            if (document.isAnnotationsHidden()) {
                if (a.dialog != null && a.getView() == this) {
                    a.positionDialog(false);
                }
                continue;
            }
            boolean isSelected = a == selected;
            Color c = a.getColor();
            g.setColor(c);
            g.setStroke(new BasicStroke(isSelected ? 3f : 2f));
            Rectangle r = toScreenRect(a.getBounds());
            switch (a.subtype) {
            case Annotation.NOTE:
                Image icon = a.getFilteredImage(this, !isSelected,
                        UiUtil.loadIcon("Note20.png", this).getImage().getSource());
                g.fillRect(r.x, r.y, 20, 20);
                g.drawImage(icon, r.x, r.y, this);
                g.setColor(a.getContrastingColor());
                g.setStroke(new BasicStroke(1f));
                g.drawRect(r.x, r.y, 19, 19);
                break;
            case Annotation.CIRCLE:
                g.drawOval(r.x, r.y, r.width, r.height);
                break;
            case Annotation.HIGHLIGHT:
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
                g.fillRect(r.x, r.y, r.width, r.height);
                break;
            case Annotation.LINE:
            case Annotation.ARROW:
            case Annotation.INK:
                drawPolyline(g, a.getLineVertices(imageState.view.resX));
                break;
            default:
                g.drawRect(r.x, r.y, r.width, r.height);
                break;
            }
            if (isSelected && a.subtype != Annotation.NOTE && a.subtype != Annotation.INK) {
                g.setStroke(new BasicStroke(1f));
                Point[] corners = annotationCorners(a);
                for (int k = 0; k < corners.length; k++) {
                    g.setColor(Color.white);
                    g.fillRect(corners[k].x - 3, corners[k].y - 3, 6, 6);
                    g.setColor(c);
                    g.drawRect(corners[k].x - 3, corners[k].y - 3, 6, 6);
                }
            }
            if (a.popupOpen) {
                openDialog(a);
            }
        }
        if (annotationStart != null && annotationPoints != null && annotationPoints.size() > 1) {
            g.setColor(Color.gray);
            g.setStroke(new BasicStroke(1f));
            int type = annotationType();
            if (type == Annotation.INK || type == Annotation.LINE || type == Annotation.ARROW) {
                drawPolyline(g, type == Annotation.INK ? annotationPoints : annotationLine());
            } else {
                Rectangle r = toScreenRect(new DoubleRect((Point2D.Double) annotationPoints.firstElement(),
                        (Point2D.Double) annotationPoints.lastElement()));
                if (type == Annotation.CIRCLE) {
                    g.drawOval(r.x, r.y, r.width, r.height);
                } else {
                    g.drawRect(r.x, r.y, r.width, r.height);
                }
            }
        }
    }

    /** The page points as a line, with null between gestures. */
    private void drawPolyline(Graphics2D g, Vector points) {
        Point last = null;
        for (int k = 0; points != null && k < points.size(); k++) {
            Point2D.Double p = (Point2D.Double) points.get(k);
            Point next = p != null ? imageState.toScreen(p) : null;
            if (last != null && next != null) {
                g.drawLine(last.x, last.y, next.x, next.y);
            }
            last = next;
        }
    }

    private Rectangle toScreenRect(DoubleRect rect) {
        Point a = imageState.toScreen(rect.min);
        Point b = imageState.toScreen(rect.max);
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /** The corners that resize an annotation: min, max, (min.x, max.y), (max.x, min.y); lines have the first two. */
    private Point[] annotationCorners(Annotation a) {
        DoubleRect b = a.getBounds();
        if (a.subtype == Annotation.LINE || a.subtype == Annotation.ARROW) {
            return new Point[] { imageState.toScreen(b.min), imageState.toScreen(b.max) };
        }
        return new Point[] { imageState.toScreen(b.min), imageState.toScreen(b.max),
                imageState.toScreen(new Point2D.Double(b.min.x, b.max.y)),
                imageState.toScreen(new Point2D.Double(b.max.x, b.min.y)) };
    }

    /** The subtype drawn by the current tool, or -1 outside the annotation tools. */
    private int annotationType() {
        for (int i = 0; interactive && settings != null && i < MODES.length; i++) {
            if (MODES[i] == settings.getPage()) {
                return i;
            }
        }
        return -1;
    }

    private Vector annotationLine() {
        Vector line = new Vector();
        line.add(annotationPoints.firstElement());
        line.add(annotationPoints.lastElement());
        return line;
    }

    /**
     * The topmost annotation drawn at the screen point, or null.
     */
    private Annotation findAnnotation(Point p) {
        Vector list = document.listVisibleAnnotations(true, false, true);
        for (int i = list.size() - 1; i >= 0; i--) {
            Annotation a = (Annotation) list.get(i);
            Rectangle r = toScreenRect(a.getBounds());
            if (a.subtype == Annotation.NOTE) {
                r.setSize(20, 20);
            } else if (a.subtype == Annotation.LINE || a.subtype == Annotation.ARROW || a.subtype == Annotation.INK) {
                Vector v = a.getLineVertices(imageState.view.resX);
                for (int k = 1; v != null && k < v.size(); k++) {
                    if (v.get(k - 1) != null && v.get(k) != null && Line2D.ptSegDist(
                            imageState.toScreen((Point2D) v.get(k - 1)).x, imageState.toScreen((Point2D) v.get(k - 1)).y,
                            imageState.toScreen((Point2D) v.get(k)).x, imageState.toScreen((Point2D) v.get(k)).y,
                            p.x, p.y) < 5) {
                        return a;
                    }
                }
                continue;
            }
            r.grow(4, 4);
            if (r.contains(p)) {
                return a;
            }
        }
        return null;
    }

    /**
     * With an annotation tool: a corner of the selected annotation resizes it, an annotation is
     * selected (a double click opens its note window) and, when it is the user's, moved; elsewhere
     * a new shape starts.
     */
    private void pressAnnotation(MouseEvent e) {
        annotationStart = null;
        annotationDragged = null;
        if (document == null || viewMode == 3 || annotationType() < 0 || imageState.view == null
                || imageState.getFilter() == null || document.isAnnotationsHidden()
                || SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        Annotation selected = document.getSelectedRoot();
        if (selected != null && selected.isOwnedByUser() && !selected.isLocked() && selected.subtype != Annotation.NOTE
                && selected.subtype != Annotation.INK) {
            Point[] corners = annotationCorners(selected);
            for (int k = 0; k < corners.length; k++) {
                if (Math.abs(corners[k].x - e.getX()) <= 4 && Math.abs(corners[k].y - e.getY()) <= 4) {
                    startDrag(selected, k, e.getPoint());
                    return;
                }
            }
        }
        Annotation hit = findAnnotation(e.getPoint());
        if (hit != null) {
            if (hit.getView() == null) {
                hit.setView(this);
            }
            if (e.getClickCount() > 1) {
                hit.setPopupOpen(true);
            }
            document.setSelectedAnnotation(hit, true, true, false, false, true);
            if (hit.isOwnedByUser() && !hit.isLocked()) {
                startDrag(hit, -1, e.getPoint());
            }
            repaint();
            return;
        }
        annotationStart = e.getPoint();
        annotationPoints = new Vector();
        annotationPoints.add(imageState.toImage(e.getPoint()));
    }

    private void startDrag(Annotation a, int handle, Point from) {
        annotationDragged = a;
        annotationHandle = handle;
        annotationStart = null;
        annotationOriginal = new DoubleRect(new Point2D.Double(a.getBounds().min.x, a.getBounds().min.y),
                new Point2D.Double(a.getBounds().max.x, a.getBounds().max.y));
        annotationInk = a.getInkList() != null ? new Vector(a.getInkList()) : null;
        annotationPoints = new Vector();
        annotationPoints.add(imageState.toImage(from));
    }

    private void dragAnnotation(MouseEvent e) {
        if (annotationStart != null) {
            annotationPoints.add(imageState.toImage(e.getPoint()));
            repaint();
            return;
        }
        if (annotationDragged == null) {
            return;
        }
        annotationPoints.add(imageState.toImage(e.getPoint()));
        Point2D.Double from = (Point2D.Double) annotationPoints.firstElement();
        Point2D.Double to = (Point2D.Double) annotationPoints.lastElement();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        Point2D.Double min = new Point2D.Double(annotationOriginal.min.x, annotationOriginal.min.y);
        Point2D.Double max = new Point2D.Double(annotationOriginal.max.x, annotationOriginal.max.y);
        if (annotationHandle < 0) {
            min.setLocation(min.x + dx, min.y + dy);
            max.setLocation(max.x + dx, max.y + dy);
            if (annotationInk != null) {
                Vector ink = new Vector();
                for (int k = 0; k < annotationInk.size(); k++) {
                    Point2D.Double p = (Point2D.Double) annotationInk.get(k);
                    ink.add(p != null ? new Point2D.Double(p.x + dx, p.y + dy) : null);
                }
                annotationDragged.setInkList(ink);
            }
        } else {
            if (annotationHandle == 0 || annotationHandle == 2) {
                min.x = to.x;
            } else {
                max.x = to.x;
            }
            if (annotationHandle == 0 || annotationHandle == 3) {
                min.y = to.y;
            } else {
                max.y = to.y;
            }
        }
        try {
            annotationDragged.setGeometry(min, max);
        } catch (Exception ex) {
            UiUtil.showError(this, Messages.getString("AnnUpdateError"), ex);
        }
        repaint();
    }

    /**
     * Ends a move, or creates the annotation drawn: a note where the note tool was clicked, other
     * shapes once dragged.
     */
    private void releaseAnnotation(MouseEvent e) {
        if (annotationDragged != null) {
            annotationDragged = null;
            repaint();
            return;
        }
        if (annotationStart == null) {
            return;
        }
        int type = annotationType();
        Point start = annotationStart;
        annotationStart = null;
        annotationPoints.add(imageState.toImage(e.getPoint()));
        Point2D.Double from = (Point2D.Double) annotationPoints.firstElement();
        Point2D.Double to = (Point2D.Double) annotationPoints.lastElement();
        try {
            if (type == Annotation.NOTE) {
                createAnnotation(type, new DoubleRect(to, new Point2D.Double(to.x, to.y)), null);
            } else if (Math.abs(e.getX() - start.x) > 3 || Math.abs(e.getY() - start.y) > 3) {
                DoubleRect bounds = new DoubleRect(from, to);
                if (type == Annotation.INK) {
                    bounds = new DoubleRect(new Point2D.Double(from.x, from.y), new Point2D.Double(from.x, from.y));
                    for (int k = 1; k < annotationPoints.size(); k++) {
                        bounds.addPoint((Point2D.Double) annotationPoints.get(k));
                    }
                } else if (type != Annotation.LINE && type != Annotation.ARROW) {
                    bounds.normalize();
                }
                createAnnotation(type, bounds, type == Annotation.INK ? annotationPoints : null);
            }
        } catch (Exception ex) {
            UiUtil.showError(this, Messages.getString("AnnUpdateError"), ex);
        }
        repaint();
    }

    /**
     * A marquee or ruler drawn over the page. Each paint moves its dashes on, so that the marquee
     * blinks as BlinkThread repaints it; the ruler shows its values as the ruler menu chooses
     * (setting 16: none, distance and angle, also x and y, also width and height) in the display
     * unit, its angle clockwise (y runs down) unless setting 25 is 1.
     */
    final class Overlay {
        final boolean ruler;
        Selection markup;
        private boolean phase;

        Overlay(boolean ruler) {
            this.ruler = ruler;
        }

        void paint(Graphics2D g) {
            Selection s = markup;
            if (s == null || imageState.getFilter() == null || imageState.view == null) {
                return;
            }
            AffineTransform t = imageState.getTransform(null);
            Shape shape = ruler ? (Shape) new Line2D.Double(s.bounds.min, s.bounds.max)
                    : new Rectangle2D.Double(s.bounds.getMinX(), s.bounds.getMinY(),
                            Math.abs(s.bounds.getWidth()), Math.abs(s.bounds.getHeight()));
            shape = t.createTransformedShape(shape);
            phase = !phase;
            g.setStroke(new BasicStroke(1.0f));
            g.setColor(ruler && document != null ? document.getRulerColor() : Color.black);
            g.draw(shape);
            g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                    new float[] { 4.0f, 4.0f }, phase ? 0.0f : 4.0f));
            g.setColor(Color.white);
            g.draw(shape);
            int mode = settings != null ? settings.getIntSetting(16, 1) : 0;
            if (!ruler || mode == 0 || !s.isComplete()) {
                return;
            }
            UnitConverter units = settings.settingsHandler;
            String unit = " " + units.getShortUnitName();
            double res = imageState.getFilter().resX;
            double w = s.bounds.getWidth(), h = s.bounds.getHeight();
            double angle = Math.atan2(h, w) * 180.0 / Math.PI;
            if (settings.getIntSetting(25, 0) == 1) {
                angle = -angle;
            }
            String text = Messages.getString("InfoDist") + " " + units.formatLength(Math.sqrt(w * w + h * h), res, false)
                    + unit + "  " + Messages.getString("InfoAngle") + " " + UnitConverter.formatDecimals(angle, 2)
                    + Messages.getString("UnitDegreeShort2");
            if (mode >= 2) {
                text = Messages.getString("InfoX") + " " + units.formatLength(s.bounds.min.x, res, false) + unit
                        + "  " + Messages.getString("InfoY") + " " + units.formatLength(s.bounds.min.y, res, false)
                        + unit + "  " + text;
            }
            if (mode >= 3) {
                text = text + "  " + Messages.getString("InfoWidth") + " " + units.formatLength(Math.abs(w), res, false)
                        + unit + "  " + Messages.getString("InfoHeight") + " "
                        + units.formatLength(Math.abs(h), res, false) + unit;
            }
            Point end = imageState.toScreen(s.bounds.max);
            int width = g.getFontMetrics().stringWidth(text);
            int x = Math.max(2, Math.min(end.x + 8, getWidth() - width - 6));
            int y = Math.max(16, Math.min(end.y + 16, getHeight() - 6));
            g.setColor(Color.white);
            g.fillRect(x - 3, y - g.getFontMetrics().getAscent() - 1, width + 6, g.getFontMetrics().getHeight() + 2);
            g.setColor(Color.black);
            g.drawString(text, x, y);
        }
    }

    /**
     * The view state of a ViewHost: the shared ViewState (current view, rotation, mirror, margins,
     * colours, CAD settings) plus the full-page settings and the image-to-screen mapping.
     *
     * Image coordinates are page units (the page's RenderSettings); the view's resolution is the
     * zoom in screen pixels per page unit. The page is turned by rotation quarter turns clockwise
     * and then, with mirror, flipped left to right, and its turned box has its top-left corner at
     * the origin on the screen.
     */
    static class ImageState extends ViewState {
        int viewId = 0;
        /** The full-page settings. */
        private RenderSettings filter;
        /** Maps image coordinates to screen pixels. */
        private AffineTransform transform = new AffineTransform();
        /** Screen position of the top-left corner of the turned page. */
        private double originX, originY;

        final RenderSettings getFilter() {
            return filter;
        }

        final void setFilter(RenderSettings filter) {
            this.filter = filter;
        }

        final ImageState copy() {
            ImageState result = new ImageState();
            result.copyFrom(this);
            result.view = view != null ? view.copy((Vector) null) : null;
            result.viewId = viewId;
            result.filter = filter;
            result.transform = new AffineTransform(transform);
            result.originX = originX;
            result.originY = originY;
            return result;
        }

        /**
         * Takes everything but the current view, which stays this state's own.
         */
        final void copyFrom(ViewState state) {
            baseLevel = state.baseLevel;
            rotation = state.rotation;
            splitCount = state.splitCount;
            dsmMode = state.dsmMode;
            mirror = state.mirror;
            seamlines = state.seamlines;
            margins = state.margins;
            marginsMode = state.marginsMode;
            cadSettings = state.cadSettings;
            workBgColor = state.workBgColor;
            topBgColor = state.topBgColor;
            marginColor = state.marginColor;
            marginDimColor = state.marginDimColor;
            expandMask = state.expandMask;
        }

        /**
         * Takes a state received from a collaborator, its current view included.
         */
        final void setParameters(ViewState state) {
            copyFrom(state);
            view = state.view;
        }

        final AffineTransform getTransform(AffineTransform result) {
            if (result == null) {
                result = new AffineTransform();
            }
            result.setTransform(transform);
            return result;
        }

        final Point toScreen(Point2D imagePoint) {
            Point2D p = transform.transform(imagePoint, null);
            return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
        }

        final Point2D.Double toImage(Point screenPoint) {
            Point2D.Double p = new Point2D.Double(screenPoint.x, screenPoint.y);
            try {
                transform.inverseTransform(p, p);
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
            }
            return p;
        }

        final Rect toRect(DoubleRect rect) {
            return new Rect(toScreen(rect.min), toScreen(rect.max));
        }

        final EditSettingsHolder getEditSettings() {
            EditSettingsHolder result = new EditSettingsHolder();
            if (view != null) {
                result.scaleX = view.resX;
                result.scaleY = view.resX;
            }
            if (filter != null) {
                result.originX = filter.posX;
                result.originY = filter.posY;
                result.width = filter.width;
                result.height = filter.height;
            }
            return result;
        }

        /** Width of the turned page in page units. */
        final double getPageWidth() {
            return rotation % 2 == 0 ? filter.width : filter.height;
        }

        /** Height of the turned page in page units. */
        final double getPageHeight() {
            return rotation % 2 == 0 ? filter.height : filter.width;
        }

        final Point2D.Double getOrigin() {
            return new Point2D.Double(originX, originY);
        }

        /**
         * Turns a w x h page by rotation quarter turns clockwise and then, with mirror, flips it
         * left to right, so that the result starts at (0, 0).
         */
        static AffineTransform getPageTransform(int rotation, boolean mirror, double w, double h) {
            switch (rotation) {
                case 1:
                    return mirror ? new AffineTransform(0.0, 1.0, 1.0, 0.0, 0.0, 0.0)
                            : new AffineTransform(0.0, 1.0, -1.0, 0.0, h, 0.0);
                case 2:
                    return mirror ? new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, h)
                            : new AffineTransform(-1.0, 0.0, 0.0, -1.0, w, h);
                case 3:
                    return mirror ? new AffineTransform(0.0, -1.0, -1.0, 0.0, h, w)
                            : new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, w);
                default:
                    return mirror ? new AffineTransform(-1.0, 0.0, 0.0, 1.0, w, 0.0)
                            : new AffineTransform();
            }
        }

        /**
         * Lays the view out in a width x height canvas: the view's resolution is the zoom and its
         * centre goes to the centre of the canvas, as far as moveTo allows.
         */
        final void layout(int width, int height) {
            double zoom = view.resX;
            AffineTransform t = AffineTransform.getScaleInstance(zoom, zoom);
            t.concatenate(getPageTransform(rotation, mirror, filter.width, filter.height));
            t.translate(-filter.posX, -filter.posY);
            Point2D centre = t.transform(new Point2D.Double(view.posX + view.width / 2,
                    view.posY + view.height / 2), null);
            moveTo(width / 2.0 - centre.getX(), height / 2.0 - centre.getY(), width, height);
        }

        /**
         * Puts the top-left corner of the turned page at (x, y) on a width x height canvas, in
         * whole pixels. Where the page is smaller than the canvas it is centred instead, and where
         * it is larger it covers the canvas. The view becomes the visible part of the page.
         * Returns true when the page moved.
         */
        final boolean moveTo(double x, double y, int width, int height) {
            double zoom = view.resX;
            double w = zoom * getPageWidth();
            double h = zoom * getPageHeight();
            x = Math.round(w <= width ? (width - w) / 2 : Math.max(width - w, Math.min(0.0, x)));
            y = Math.round(h <= height ? (height - h) / 2 : Math.max(height - h, Math.min(0.0, y)));
            boolean moved = x != originX || y != originY;
            originX = x;
            originY = y;
            transform = AffineTransform.getTranslateInstance(x, y);
            transform.scale(zoom, zoom);
            transform.concatenate(getPageTransform(rotation, mirror, filter.width, filter.height));
            transform.translate(-filter.posX, -filter.posY);

            Point2D.Double a = toImage(new Point(0, 0));
            Point2D.Double b = toImage(new Point(width, height));
            double left = Math.max(filter.posX, Math.min(a.x, b.x));
            double top = Math.max(filter.posY, Math.min(a.y, b.y));
            double right = Math.min(filter.posX + filter.width, Math.max(a.x, b.x));
            double bottom = Math.min(filter.posY + filter.height, Math.max(a.y, b.y));
            view.posX = left;
            view.posY = top;
            view.width = Math.max(0.0, right - left);
            view.height = Math.max(0.0, bottom - top);
            view.resY = zoom;
            return moved;
        }
    }
}
