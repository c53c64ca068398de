package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Rect;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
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
    Overlay primaryOverlay = new Overlay();
    Overlay secondaryOverlay = new Overlay();

    private Vector viewStubs = new Vector();
    private ScrollablePanel scrollable;
    private int progress = 0;
    private boolean collaborationEnabled = false;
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
            }

            public final void mouseEntered(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(viewMode == 3 ? Cursor.MOVE_CURSOR
                        : isTool(5) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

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
     * Returns true when the annotations need reloading.
     */
    static boolean applyCollaborators(ViewHost view, Vector collaborators, boolean firstPass) {
        return false;
    }

    static void applyImageState(ViewHost view, ImageState state, boolean interactive, boolean lock)
            throws Exception {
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

    void applyChange(Selection markup, boolean update) {
    }

    void revertChange(Selection markup, boolean update) {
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
        commitEdit(edit, false, true, false);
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
        if (document != null) {
            document.removeViewListener(documentListener);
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
        imageState.setFilter(info.copy((Vector) null));
        imageState.view = info.copy((Vector) null);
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

    public final Color getBackgroundColor() {
        return imageState.workBgColor;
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
     * Shows the page at zoom around centre (the current centre when null); fit is the fit mode
     * that is then in force.
     */
    private void zoomTo(double zoom, Point2D.Double centre, int fit) throws Exception {
        ImageState edit = imageState.copy();
        RenderSettings view = edit.view;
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
        if (selectionOnly || view == null || page == null) {
            return null;
        }
        DoubleRect region = view.getBounds();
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
                g.setClip(clip);
                if (viewMode == 3 && syncView != null) {
                    g.setColor(Color.red);
                    g.draw(transform.createTransformedShape(syncView.getBounds()));
                }
            }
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

    public final boolean hasSelection() {
        return false;
    }

    public final DoubleRect getSelection(boolean screen) {
        return null;
    }

    public final void selectAll() throws Exception {
    }

    public final void deselectAll() throws Exception {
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

    public final void showBackgroundPopup(Component invoker, Point location) {
    }

    public final void setBackgroundMode(int mode) throws Exception {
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
            current.setBounds(view.getBounds());
            current.resX = view.resX;
            current.resY = view.resY;
            imageState.view = current;
        }
        refreshImage(reload);
    }

    // ---- colour components

    public final void showComponents(long mask) throws Exception {
    }

    public final void showAllComponents() throws Exception {
    }

    public final long getComponentMask() {
        return 0;
    }

    // ---- other

    public final boolean copyToClipboard(String html, boolean plain) {
        return false;
    }

    public final void openDocument(String url, boolean reload) throws Exception {
    }

    public final boolean addAnnotation(String html, boolean select) throws Exception {
        return false;
    }

    /**
     * A marquee or ruler drawn over the page.
     */
    static final class Overlay {
        void paint(Graphics2D g) {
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
