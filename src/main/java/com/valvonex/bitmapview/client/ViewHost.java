package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Rect;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;

/**
 * The page canvas. It shows the current page of a CadDocument at the zoom, offset, rotation and
 * mirroring kept in its ImageState, and tells its ViewStubs about view, selection and progress
 * changes. The main view sits in a ScrollablePanel or in ImageInternalFrames; ChildImagePane
 * extends it for single channels, and the sidebar holds a navigator instance (view mode 3).
 */
public class ViewHost extends JComponent {

    /**
     * Settings page for each annotation tool, indexed by the annotation subtype (Annotation.SQUARE
     * to Annotation.HIGHLIGHT).
     */
    static final int[] MODES = { 9, 18, 10, 16, 19, 20, 21 };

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
    ViewStub syncListener = new ViewStub();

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
        if (size != null) {
            setViewSize(size);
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
     * percent is the lowest quality of the available views, 100 at best.
     */
    static void applyScaleLimit(ViewHost view, int percent) throws Exception {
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

    // ---- state

    public final RenderSettings getRenderSettings() {
        return imageState.view;
    }

    void applyChange(Selection markup, boolean update) {
    }

    void revertChange(Selection markup, boolean update) {
    }

    void applyEdit(RenderSettings renderSettings) throws Exception {
    }

    public void commitEdit(ImageState editSettings, boolean interactive, boolean lockSettings,
            boolean rebuildSettings) throws Exception {
    }

    public final void release() {
    }

    public final void prepareHide() {
    }

    // ---- loading

    public final void refreshImage() {
    }

    public final void refreshImage(boolean reload) throws Exception {
    }

    final void setFocusPoint(Point point) {
    }

    final void finishLoading() {
    }

    final int countMatches(boolean all) {
        return 0;
    }

    /**
     * True when the current views hold an image for these settings.
     */
    final boolean contains(RenderSettings renderSettings) {
        return false;
    }

    // ---- scrolling

    final void attachScrollable(ScrollablePanel scrollable) {
        this.scrollable = scrollable;
    }

    public final Color getBackgroundColor() {
        return imageState.workBgColor;
    }

    final void repaintCanvas() {
    }

    final void refreshLayout() {
    }

    final void scrollTo(Point offset) {
    }

    final void moveView(Point offset, boolean repaint) {
    }

    final void flushPending() throws Exception {
    }

    // ---- zoom

    public final boolean canZoomIn() {
        return false;
    }

    public final boolean isMaxZoom() {
        return false;
    }

    public final void zoomIn() throws Exception {
    }

    public final void zoomOut() throws Exception {
    }

    public final void zoomInStep() throws Exception {
    }

    public final void zoomOutStep() throws Exception {
    }

    public final void zoomFitPage() throws Exception {
    }

    public final void zoomFitWidth() throws Exception {
    }

    public final void zoomFitHeight() throws Exception {
    }

    public final void zoomOneToOne() throws Exception {
    }

    /**
     * The selection, or the visible area, grown to at least minSize pixels.
     */
    public final DoubleRect getZoomRegion(boolean selectionOnly, int minSize) {
        return null;
    }

    public final double getZoomValue() {
        return 0.0;
    }

    // ---- history

    public final void goBack() throws Exception {
    }

    public final void goForward() throws Exception {
    }

    public final void goToStart() throws Exception {
    }

    public final void goToEnd() throws Exception {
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

    public final void showRect(DoubleRect rect) throws Exception {
    }

    // ---- appearance

    public final void setOverlay(boolean on, boolean repaint, boolean notify) {
    }

    public final void showBackgroundPopup(Component invoker, Point location) {
    }

    public final void setBackgroundMode(int mode) throws Exception {
    }

    public final void resetView(boolean zoom, boolean rotation, boolean components) throws Exception {
    }

    public final void switchViewMode() throws Exception {
    }

    public final void setViewMode(int viewMode) throws Exception {
        this.viewMode = viewMode;
    }

    public final void setViewSize(Dimension size) throws Exception {
    }

    public final void refreshView() throws Exception {
    }

    public final void refreshView(boolean reload) throws Exception {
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
     */
    static class ImageState extends ViewState {
        int viewId = 0;
        /** The full-page settings. */
        private RenderSettings filter;
        /** Maps image coordinates to screen pixels. */
        private AffineTransform transform = new AffineTransform();

        final RenderSettings getFilter() {
            return filter;
        }

        final ImageState copy() {
            ImageState result = new ImageState();
            result.copyFrom(this);
            result.view = view;
            result.viewId = viewId;
            result.filter = filter;
            result.transform = new AffineTransform(transform);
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
            return null;
        }
    }
}
