/*
 * Builds and drives the viewer's main desktop. The constructor finds the enclosing frame and
 * creates the CadDocument session; then initPanels assembles the page desktop, toolbars, header
 * and two nested split panes, and restores the docked side panels. Listeners installed afterwards
 * map session view events, page-view filter changes and a settings change onto the cached
 * viewMode, layoutMode, currentDocIndex and frameMask. From those values rebuildFrames chooses
 * between one overview panel and a set of tiled internal frames, and updateFrameTitles shows or
 * hides the children. Side panels open docked in sidePanelBox or as floating internal frames, and
 * their flags, positions, divider offsets and sizes are kept in UserSettings until stopPanel tears
 * everything down.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ComponentHolder;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.KeyHandler;
import com.valvonex.libndy.UiUtil;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public final class MainPanel extends JDesktopPane {
  BorderLayout panelLayout;
  BorderLayout contentLayout;
  JPanel contentPanel;
  /**
   * Splits the docked side-panel box (left) from the page desktop holder (right). It sits in the
   * content panel only while at least one panel is docked, and its divider location is stored as
   * setting 125.
   */
  JSplitPane mainSplit;
  /**
   * Outer split whose right side is always the layout panel; its left side is mainSplit or the
   * bare desktop holder, as chosen by setSplitLayout. Its divider offset is stored as setting 106,
   * default 203.
   */
  DividerAnchoredSplitPane innerSplit;
  HeaderPanel documentView;
  ViewHost pageView;
  JDesktopPane desktop;
  JPanel sidePanelHolder;
  /**
   * Vertical box of docked side panels. Its component count decides whether mainSplit is shown,
   * and each panel's 1-based index in it is the position saveLayoutSettings writes.
   */
  JPanel sidePanelBox;
  ToolbarUtil layoutPanel;
  UserSettings settings;
  CadDocument session;
  ScrollablePanel overview;
  /**
   * When true, ShortcutHandler passes every key through untouched; setActive(false) also re-runs
   * the focus check.
   */
  boolean active;
  /**
   * Set by restartWithUrl so that stopPanel skips the save prompts for annotations and application
   * changes.
   */
  private boolean restarting;
  /**
   * The restore argument as passed in, copied before the constructor may reset its local copy. It
   * makes initPanels open only the document list, and it makes saveLayoutSettings write back the
   * positions loaded at start.
   */
  private boolean restoring;
  MainApplet applet;
  private Frame frame;
  private JPanel rootPanel;
  /**
   * Internal frames of the tiled view, empty while the single overview is shown. Entry 0 is the
   * composite frame that rebuildFrames adds first. Layout and visibility code casts every entry
   * from index 1 on to ImageInternalFrame, so only such frames may be added after it.
   */
  Vector frames;
  /**
   * Colour mask used to judge which child frames accept the current view. rebuildFrames sets it to
   * the OR of the channels' flag masks, and the page view's filter hook later replaces it with the
   * filter's colorMask.
   */
  long frameMask;
  Selection selection;
  /**
   * Cached copies of the session's display mode, rotation and option. Incoming view events are
   * compared against them to choose between a full rebuild, a relayout or a title refresh.
   * layoutMode 0 means no per-channel frames, and currentDocIndex -1 means no position; viewMode 5
   * with a page open is the thumbnail mode.
   */
  int viewMode;
  int layoutMode;
  int currentDocIndex;
  KeyHandler shortcuts;
  PropertyChangeListener splitListener;
  /**
   * Stored 1-based positions of each side panel in sidePanelBox, 0 for closed; read once in
   * initPanels and rewritten by saveLayoutSettings.
   */
  int historyPanelState;
  int selectPanelState;
  int pagelistPanelState;
  int annotationPanelState;
  /**
   * Open guards for the four side panels. Each setter also writes a boolean under the same setting
   * id that holds the panel's stored position, so positions must be read before any panel opens.
   */
  private boolean annotationOpen;
  private boolean historyOpen;
  private boolean selectOpen;
  private boolean pagelistOpen;

  /**
   * Construction order matters: the session is built before initPanels reads it, and the view,
   * filter and settings listeners are attached after initPanels because they use pageView and
   * desktop. A detached session stops the constructor right after it is created, with this.session
   * back at null and no panels, shortcuts or listeners created.
   */
  public MainPanel(ClientBase client, Vector documents, DocumentSession session, int displayMode, boolean restore, UserSettings settings, MainApplet applet) throws Exception
  {
    panelLayout = new BorderLayout();
    contentLayout = new BorderLayout();
    contentPanel = new JPanel();
    mainSplit = new JSplitPane();
    innerSplit = new DividerAnchoredSplitPane();
    documentView = null;
    sidePanelHolder = new JPanel();
    this.session = null;
    active = false;
    restarting = false;
    rootPanel = new JPanel();
    frames = new Vector(1, 1);
    frameMask = 0L;
    selection = null;
    viewMode = 0;
    layoutMode = 0;
    currentDocIndex = -1;
    shortcuts = null;
    splitListener = null;
    annotationOpen = false;
    historyOpen = false;
    selectOpen = false;
    pagelistOpen = false;
    if (Log.debug)
      Log.logMessage("PanelMain constructor");
    this.settings = settings;
    this.applet = applet;
    restoring = restore;
    // the top-level container of the applet is the main frame
    Container container = applet;
    Container parent;
    while ((parent = container.getParent()) != null)
      container = parent;
    // The cast expects the top container to be a Frame; any other root throws ClassCastException
    // out of the constructor.
    frame = (Frame)container;
    if (Log.debug)
      Log.logMessage((new StringBuilder()).append("Main Frame is ").append(frame).toString());
    // Without a session object the documents are appended to the history and session mode is
    // turned off, before CadDocument is built from them.
    if (session == null)
    {
      settings.sessionMode = false;
      settings.appendHistory(documents);
    }
    this.session = new CadDocument(applet.standalone, applet.bitmapStyle, settings, this, client, documents, session, displayMode);
    if (session != null && session.isDetached())
    {
      this.session = null;
      return;
    }
    // Restoring needs a session object; without one the comparison pairing below is skipped even
    // though restore was requested.
    if (restore && session == null)
      restore = false;
    installKeyboardShortcuts();
    initPanels();
    setDesktopManager(new FrameDragManager(this));
    // The global error handler also acts as a focus keeper: refresh hands focus to the page view
    // when no component owns it and no dialog is open. The constructor, doLayout, setActive(false)
    // and rebuildFrames all call it.
    UiUtil.errorHandler = new ComponentHolder() {

      public final void refresh()
      {
        Component c = null;
        KeyboardFocusManager focusMgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        if ((c = focusMgr.getFocusOwner()) == null && !UiFlags.dialogOpen)
        {
          if (Log.debug)
            Log.logMessage("Focus lost. Focus will be set to main window.");
          pageView.requestFocus();
        }
      }

      public final Component getComponent()
      {
        return pageView;
      }

    }
;
    // Maps session view events onto the cached fields. onVisibilityChanged(true) does nothing;
    // false re-reads all three values from the session and always rebuilds the frames.
    this.session.addViewListener(new ViewListener() {

      public final void onVisibilityChanged(boolean b) throws Exception
      {
        if (b)
        {
          return;
        } else
        {
          viewMode = MainPanel.this.session.getDisplayMode();
          layoutMode = MainPanel.this.session.getDisplayRotation();
          currentDocIndex = MainPanel.this.session.getDisplayOption();
          rebuildFrames();
          return;
        }
      }

      public final void onIndexChanged(int index) throws Exception
      {
        int prevIndex = viewMode;
        if (index == viewMode)
          return;
        viewMode = index;
        // frames.size() != 0 tells whether frames exist now. When that differs from
        // needsFrameLayout(), tiling must be switched on or off, so the frames are rebuilt.
        // Example: no frames, a page open and the new index 5 rebuild into thumbnail frames.
        if (frames.size() != 0 != needsFrameLayout())
        {
          rebuildFrames();
          return;
        }
        // Otherwise titles and visibility are refreshed; this is skipped only when both the old
        // and the new index satisfy PageModes.isMiddle.
        if (!PageModes.isMiddle(index) || !PageModes.isMiddle(prevIndex))
          updateFrameTitles();
      }

      public final void onLevelChanged(int level) throws Exception
      {
        if (layoutMode == level)
          return;
        // Only crossing zero changes whether per-channel frames exist, so 0→2 or 3→0 rebuilds
        // while 1→3 just relays out the desktop.
        boolean changed = (layoutMode == 0) != (level == 0);
        layoutMode = level;
        if (changed)
        {
          rebuildFrames();
        } else
        {
          desktop.doLayout();
          return;
        }
      }

      public final void onOffsetChanged(int offset) throws Exception
      {
        if (currentDocIndex == offset)
          return;
        // A rebuild happens only when the offset switches between -1 and a real value while
        // viewMode is 5. Example: -1→2 in mode 5 rebuilds, while 1→2, or any change in another
        // mode, only relays out the desktop.
        boolean changed = (currentDocIndex == -1) != (offset == -1);
        changed = changed && viewMode == 5;
        currentDocIndex = offset;
        if (changed)
        {
          rebuildFrames();
        } else
        {
          desktop.doLayout();
          return;
        }
      }

      public final void onReset() throws Exception
      {
        updateFrameTitles();
      }

      public final void onTimestampChanged(long t) throws Exception
      {
        // With layoutMode 0 a timestamp change is ignored; otherwise frame titles and child
        // visibility are refreshed.
        if (layoutMode != 0)
          updateFrameTitles();
      }

    }
);
    // Page-view hooks. The cursor selection is cached for ShortcutHandler's Ctrl+L, and only a
    // colorMask that differs from frameMask triggers a visibility refresh.
    pageView.addViewStub(new ViewStub() {

      public final void applyCursor(Selection selection)
      {
        MainPanel.this.selection = selection;
      }

      public final void applyFilter(RenderSettings settings) throws Exception
      {
        if (settings.colorMask != frameMask)
        {
          frameMask = settings.colorMask;
          updateFrameTitles();
        }
      }

    }
);
    // Setting 45 chooses whether innerSplit is used, so any change to it re-arranges the split
    // panes.
    settings.addListener(45, new Callback() {

      public final void accept(Object arg)
      {
        updateSplitLayout();
      }

    }
);
    if (restore)
    {
      boolean worked = false;
      int approved = 0;
      // Restore case one: the first document is multi-page, and its page count, say 3, is the
      // index of a second document. If that one is multi-page too with, say, 2 pages, and 3 + 2
      // equals the list size, pages are paired by position up to the smaller count. If it is
      // single but loaded, it becomes the comparison for the whole first document. More than two
      // documents in any other shape leave nothing paired.
      if (documents.size() > 2 && (documents.get(0) instanceof ApprovableDocumentPage))
      {
        ApprovableDocumentPage page = (ApprovableDocumentPage)documents.get(0);
        if (page.isMultiPage())
        {
          approved = page.getPageCount().intValue();
          if (documents.size() > approved && (documents.get(approved) instanceof ApprovableDocumentPage))
          {
            ApprovableDocumentPage page2 = (ApprovableDocumentPage)documents.get(approved);
            if (page2.isMultiPage())
            {
              int approved2 = page2.getPageCount().intValue();
              if (approved2 + approved == documents.size())
              {
                TileLevels tree2 = page2.getPageList();
                Vector tree2Entries = tree2.entries;
                TileLevels tree1 = page.getPageList();
                Vector tree1Entries = tree1.entries;
                int tree1pos = 1;
                int tree2pos = 1;
                do
                {
                  if (tree1pos > approved2 || tree2pos > approved)
                    break;
                  // Positions where either entry is not an ApprovableDocumentPage are skipped, but
                  // both counters still advance.
                  if ((tree1Entries.get(tree2pos - 1) instanceof ApprovableDocumentPage) && (tree2Entries.get(tree1pos - 1) instanceof ApprovableDocumentPage))
                    ((ApprovableDocumentPage)tree1Entries.get(tree2pos - 1)).setDiffPage((ApprovableDocumentPage)tree2Entries.get(tree1pos - 1), true);
                  tree1pos++;
                  tree2pos++;
                } while (true);
                worked = true;
              }
            } else
            if (page2.isLoaded())
            {
              page.setDiffPage(page2, true);
              worked = true;
            }
          }
        }
      } else
      if (documents.size() == 2 && ((DocumentItem)documents.get(0)).isLoaded() && ((DocumentItem)documents.get(1)).isLoaded())
      {
        // Case two, exactly two loaded documents: the second becomes the comparison page of the
        // session's current page, which getMainDocument casts. The second entry is cast without a
        // type check.
        getMainDocument().setDiffPage((ApprovableDocumentPage)documents.get(1), true);
        worked = true;
      }
      if (worked)
      {
        this.session.switchPage(getMainDocument(), false);
        // A display mode of 0 after the switch is replaced by the mode stored as setting 21,
        // default 2.
        if (this.session.isPageOpen() && this.session.getDisplayMode() == 0)
          this.session.setDisplayMode(this.session.params.getIntSetting(21, 2));
        Runnable checkModes = new Runnable() {

          public final void run()
          {
            boolean mismatch = MainPanel.this.session.isColorMatchingNeeded() && MainPanel.this.session.params.getBoolSetting(29, true);
            if (mismatch && UiUtil.showConfirm(MainPanel.this.session.getViewerFrame(), Messages.getString("DocumentListWarning"), Messages.getString("DocumentListTitle"), 0) == 0)
              MainPanel.this.session.reloadFrame();
          }

        }
;
        // The colour-matching check runs later on the event queue, after construction returns. It
        // asks only when matching is needed and setting 29 (default true) allows it; a confirm
        // result of 0 reloads the viewer frame.
        SwingUtilities.invokeLater(checkModes);
      }
    }
    // Runs after every panel and listener is in place, so the split arrangement reflects the
    // panels restored in initPanels and the current value of setting 45.
    updateSplitLayout();
    UiUtil.errorHandler.refresh();
  }

  /**
   * Assembles the component tree in dependency order. The desktop and its drag manager come first,
   * then pageView, which needs the desktop, then the layout panel, header and toolbar, which need
   * pageView, then the split panes and the restored side panels. The divider listener is attached
   * last, so divider moves made while restoring are not written back to settings.
   */
  private void initPanels() throws Exception
  {
    add(rootPanel, JLayeredPane.DEFAULT_LAYER);
    rootPanel.setVisible(true);
    rootPanel.setLayout(panelLayout);
    if (Log.debug)
      Log.logMessage("Main panel init 1");
    ToolTipManager tmgr = ToolTipManager.sharedInstance();
    // Delays for the shared tooltip manager in milliseconds, defaults 500, 200 and 3000,
    // overridable through settings 404 to 406; the manager is shared, so every tooltip is
    // affected.
    tmgr.setInitialDelay(settings.getOverride(404, 500));
    tmgr.setReshowDelay(settings.getOverride(405, 200));
    tmgr.setDismissDelay(settings.getOverride(406, 3000));
    if (Log.debug)
      Log.logMessage("Main panel init 2");
    rootPanel.add(contentPanel, "Center");
    // Desktop that holds the page view. With no frames the overview fills it; otherwise every
    // layout pass positions the tiled frames through layoutFrames.
    class SessionDesktopPane extends JDesktopPane
    {

      // Places the frames either as a grid (modes 0 and 1), stacked (mode 2) or side by side (mode 3).
      // In embedded mode the frames with a negative sort index are laid out in their own half first.
      private void layoutFrames(Vector aframe, int i, Dimension size, boolean embeddedFrame, int position)
      {
        int nsplits = aframe.size();
        int x = 0;
        int y = 0;
        int w = size.width;
        int h = size.height;
        if (embeddedFrame)
        {
          // Frame 0 and every later frame with a negative z-order form the embedded group aframeE;
          // the rest go to aframeA. nembeddeds starts at 1 to count frame 0, which is put at the
          // front of aframeE after the loop.
          int nembeddeds = 1;
          Vector aframeA = new Vector();
          Vector aframeE = new Vector();
          for (int j = 1; j < aframe.size(); j++)
          {
            ImageInternalFrame f = (ImageInternalFrame)aframe.get(j);
            int zorder = f.getZOrder();
            if (zorder < 0)
            {
              nembeddeds++;
              aframeE.add(f);
            } else
            {
              aframeA.add(f);
            }
          }

          // The halves are split only when aframeA is not empty; if every frame is embedded, they
          // are all laid out together by the normal modes.
          if (nembeddeds < nsplits)
          {
            aframeE.add(0, aframe.get(0));
            // Both halves size their cells by the larger group, so the cells match. Example: 5
            // frames with 2 embedded in 900×600, position 0, layout mode 0. maxsplits is 3, so the
            // embedded pair takes a 600×300 row at the top, and the other 3 frames share a 900×300
            // row below, 300 wide each.
            int maxsplits = Math.max(nembeddeds, aframe.size() - nembeddeds);
            switch (position)
            {
            case 0:
              if (i != 1 && i != 2)
              {
                i = 3;
                layoutFrames(aframeE, 3, new Dimension(w / maxsplits * nembeddeds, h / 2), false, -1);
                y = h / 2;
                h /= 2;
                w = w / maxsplits * (nsplits - nembeddeds);
                break;
              }
              // Layout mode 1 or 2 at position 0 stacks the embedded group in the left half and
              // the rest in the right half, with heights scaled by maxsplits.
              i = 2;
              layoutFrames(aframeE, 2, new Dimension(w / 2, h / maxsplits * nembeddeds), false, -1);
              x = w / 2;
              w /= 2;
              h = h / maxsplits * (nsplits - nembeddeds);
              break;

            // Position 1: layout mode 2 stacks both groups, embedded frames in the top half; any
            // other mode lays both groups out as rows, embedded on top.
            case 1:
              if (i == 2)
              {
                i = 2;
                layoutFrames(aframeE, 2, new Dimension(w, h / 2 / maxsplits * nembeddeds), false, -1);
                y = h / 2;
                h = h / 2 / maxsplits * (nsplits - nembeddeds);
                break;
              }
              i = 3;
              layoutFrames(aframeE, 3, new Dimension(w / maxsplits * nembeddeds, h / 2), false, -1);
              y = h / 2;
              h /= 2;
              w = w / maxsplits * (nsplits - nembeddeds);
              break;

            // Position 2: frames sit side by side, the embedded group in the left half at
            // w/2/maxsplits per frame and the rest on the right; layout modes 1 and 2 stack them
            // as at position 0.
            case 2:
              if (i != 1 && i != 2)
              {
                i = 3;
                layoutFrames(aframeE, 3, new Dimension(w / 2 / maxsplits * nembeddeds, h), false, -1);
                x = w / 2;
                w = w / 2 / maxsplits * (nsplits - nembeddeds);
                break;
              }
              i = 2;
              layoutFrames(aframeE, 2, new Dimension(w / 2, h / maxsplits * nembeddeds), false, -1);
              x = w / 2;
              w /= 2;
              h = h / maxsplits * (nsplits - nembeddeds);
              break;

            default:
              break;
            }
            aframe = aframeA;
            nsplits -= nembeddeds;
          }
        }
        // Layout mode 0 with a position takes that position's mode: position 0 gives grid 1,
        // position 1 gives stacked 2, and position 2 gives side by side 3. With position -1, mode
        // 0 stays a grid.
        if (i == 0 && position >= 0)
          i = position + 1;
        switch (i)
        {
        case 0:
        case 1:
          {
            int xnumber = nsplits;
            int ynumber = 1;
            if (nsplits > 1)
            {
              // The column count starts near sqrt(n) times the aspect ratio, then rows and columns
              // are tightened by ceiling division. Example: 5 frames in 800×400 give round(2.236 ×
              // 2) = 4 columns and 2 rows, then 3 columns, leaving 1 empty cell. A zero height
              // makes the ratio infinite or NaN, which ends clamped at 1 column.
              xnumber = (int)Math.round(Math.sqrt(nsplits) * w / h);
              if (xnumber < 1)
                xnumber = 1;
              ynumber = (nsplits + xnumber - 1) / xnumber;
              xnumber = (nsplits + ynumber - 1) / ynumber;
              // When cells are empty, one more column or one more row is tried, and kept only if
              // it wastes fewer cells, with the extra column winning ties. For 5 frames in 3×2,
              // 4×2 wastes 3 and 2×3 wastes 1, so 3×2 stays.
              int waste = xnumber * ynumber - nsplits;
              if (xnumber > 1 && ynumber > 1 && waste > 0)
              {
                int xn2 = xnumber + 1;
                int yn2 = (nsplits + xn2 - 1) / xn2;
                int waste2 = xn2 * yn2 - nsplits;
                int yn3 = ynumber + 1;
                int xn3 = (nsplits + yn3 - 1) / yn3;
                int waste3 = xn3 * yn3 - nsplits;
                if (Math.min(waste2, waste3) < waste)
                  if (waste2 <= waste3)
                  {
                    xnumber = xn2;
                    ynumber = yn2;
                  } else
                  {
                    xnumber = xn3;
                    ynumber = yn3;
                  }
              }
            }
            int startX = x;
            int k = 0;
            // Cells fill row by row; after every xnumber frames, x returns to the start column.
            // Integer division can leave a few pixels unused at the right and bottom.
            do
            {
              if (k >= nsplits)
                break;
              JInternalFrame f = (JInternalFrame)aframe.get(k);
              f.setLocation(x, y);
              f.setSize(w / xnumber, h / ynumber);
              x += w / xnumber;
              if (k % xnumber == xnumber - 1)
              {
                y += h / ynumber;
                x = startX;
              }
              k++;
            } while (true);
            break;
          }

        // Each frame spans the full width; pixels left over from h / nsplits stay empty at the
        // bottom.
        case 2:
          for (int k = 0; k < nsplits; k++)
          {
            JInternalFrame f = (JInternalFrame)aframe.get(k);
            f.setLocation(x, y);
            f.setSize(w, h / nsplits);
            y += h / nsplits;
          }

          break;

        case 3:
          for (int k = 0; k < nsplits; k++)
          {
            JInternalFrame f = (JInternalFrame)aframe.get(k);
            f.setLocation(x, y);
            f.setSize(w / nsplits, h);
            x += w / nsplits;
          }

          break;
        }
      }

      /**
       * Sorts the visible child frames by ascending z-order behind frame 0, which always stays
       * first even when hidden; hidden children take no space. Frames with equal z-order keep
       * their order in frames. The sorted list and the cached mode fields then drive layoutFrames.
       */
      public final void doLayout()
      {
        setBackground(Color.white);
        Dimension d = getSize();
        if (frames.size() > 0)
        {
          Vector sframes = new Vector();
          sframes.add(frames.get(0));
          for (int i = 1; i < frames.size(); i++)
          {
            ImageInternalFrame frame = (ImageInternalFrame)frames.get(i);
            if (frame.isVisible())
            {
              int index = frame.getZOrder();
              int index2;
              for (index2 = 1; index2 < sframes.size(); index2++)
                if (index < ((ImageInternalFrame)sframes.get(index2)).getZOrder())
                  break;

              sframes.add(index2, frame);
            }
          }

          // The embedded split needs thumbnail mode and at least three laid-out frames: the
          // composite plus two children.
          boolean embeddedmode = session.isPageOpen() && viewMode == 5;
          layoutFrames(sframes, layoutMode, d, embeddedmode && sframes.size() > 2, currentDocIndex);
        } else
        {
          // Without frames, the overview panel is sized to the whole desktop.
          overview.setSize(d);
        }
        super.doLayout();
        repaint();
      }

      /**
       * Raises AnnotationDialog.painting and applies the session look and feel only while
       * painting; the finally block resets both even when painting throws.
       */
      public final void paint(Graphics g)
      {
        AnnotationDialog.painting = true;
        try
        {
          session.applySwingLookAndFeel();
          super.paint(g);
        }
        finally
        {
          session.restoreLookAndFeel();
          AnnotationDialog.painting = false;
        }
      }

    }

    desktop = new SessionDesktopPane();
    sidePanelBox = new JPanel();
    sidePanelBox.setLayout(new BoxLayout(sidePanelBox, 1));
    sidePanelBox.setBorder(BorderFactory.createLineBorder(ViewerLookAndFeel.getControlDarkShadow(), 1));
    if (Log.debug)
      Log.logMessage("Main panel init 3");
    // Desktop manager that pins the tiled frames. Drags of any ImageInternalFrame, or of the first
    // entry in frames, are ignored, while other internal frames on the desktop move normally.
    // Resizing is not blocked here.
    class FrameDrag extends DefaultDesktopManager
    {

      private boolean isPinned(JComponent c)
      {
        // The size check runs first, so get(0) is never called on an empty list.
        return (c instanceof ImageInternalFrame) || frames.size() > 0 && c.equals(frames.get(0));
      }

      public final void beginDraggingFrame(JComponent c)
      {
        if (isPinned(c))
          return;
        super.beginDraggingFrame(c);
      }

      public final void dragFrame(JComponent c, int x, int y)
      {
        if (isPinned(c))
          return;
        else
          super.dragFrame(c, x, y);
      }

      public final void endDraggingFrame(JComponent c)
      {
        if (isPinned(c))
          return;
        else
          super.endDraggingFrame(c);
      }

    }

    // The page desktop uses this pinning manager, while MainPanel itself uses the FrameDragManager
    // set in the constructor.
    desktop.setDesktopManager(new FrameDrag());
    if (Log.debug)
      Log.logMessage("Main panel init 4");
    // pageView needs the desktop and the main frame, and everything built after it refers to it,
    // so it must stay between them.
    pageView = new ViewHost(settings, session, frame, desktop, this);
    if (Log.debug)
      Log.logMessage("Main panel init 5");
    layoutPanel = new ToolbarUtil(session, pageView, settings);
    if (Log.debug)
      Log.logMessage("Main panel init 6");
    if (!session.hasSession())
      HeaderPanel.printEnabled = true;
    // HeaderPanel's print and spread flags are static, so setting them here affects every header;
    // this class only ever switches them on.
    if (session.hasSession() || session.isSecondaryMode() || session.isServerConnected() && !session.isEmbeddedServer())
      HeaderPanel.spreadEnabled = true;
    // Header choice: a standalone application gets the file toolbar; otherwise a session gets a
    // DiffPanel, told whether it has more than one page. An application whose current page has no
    // URL also gets the file toolbar. Any other case leaves documentView null, and no header is
    // added.
    if (applet.standalone && applet.application)
      documentView = new FileDiffToolbar(session, pageView, frame, true);
    else
    if (session.hasSession())
      documentView = new DiffPanel(session, pageView, frame, session.pages.size() > 1);
    else
    if (applet.application && session.currentPage.getUrl() == null)
      documentView = new FileDiffToolbar(session, pageView, frame, true);
    if (Log.debug)
      Log.logMessage("Main panel init 7");
    JPanel tbar = new ToolbarPanel(pageView, session);
    // The DiffAdjustFrame instance is not kept in a field.
    new DiffAdjustFrame(session, desktop);
    sidePanelHolder.setLayout(new BorderLayout());
    sidePanelHolder.add(desktop, "Center");
    sidePanelHolder.add(tbar, "North");
    tbar.setVisible(true);
    contentPanel.setLayout(contentLayout);
    if (applet.bitmapStyle)
      contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    else
      contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
    overview = new ScrollablePanel(pageView);
    desktop.add(overview, JLayeredPane.DEFAULT_LAYER);
    overview.setVisible(true);
    if (Log.debug)
      Log.logMessage("Main panel init 8");
    // Resize weights send extra width to mainSplit's right side and to innerSplit's left side, so
    // the page area grows with the window while the side box and layout panel keep their widths.
    mainSplit.setResizeWeight(0.0D);
    innerSplit.setResizeWeight(1.0D);
    mainSplit.setOneTouchExpandable(false);
    mainSplit.setDividerSize(5);
    mainSplit.setLeftComponent(sidePanelBox);
    mainSplit.setDividerLocation(settings.getIntSetting(125, 0));
    innerSplit.setRightComponent(layoutPanel);
    innerSplit.setOneTouchExpandable(false);
    innerSplit.setDividerSize(5);
    innerSplit.setContinuousLayout(true);
    // DividerAnchoredSplitPane takes an offset rather than a location; the default offset is 203.
    innerSplit.setDividerOffset(settings.getIntSetting(106, 203));
    contentPanel.add(innerSplit, "Center");
    // Starts with no docked side panel and with innerSplit in use; each docking call below re-runs
    // updateSplitLayout.
    setSplitLayout(false, true);
    contentPanel.add(Box.createRigidArea(new Dimension(0, 6)), "South");
    if (documentView != null)
      contentPanel.add(documentView, "North");
    // Positions are read before any panel opens, because each open call's flag setter overwrites
    // the same setting ids with a boolean.
    historyPanelState = settings.getIntSetting(30, 0);
    selectPanelState = settings.getIntSetting(31, 0);
    pagelistPanelState = settings.getIntSetting(32, 0);
    annotationPanelState = settings.getIntSetting(40, 0);
    if (Log.debug)
    {
      Log.logMessage((new StringBuilder()).append("Document History: ").append(historyPanelState).toString());
      Log.logMessage((new StringBuilder()).append("Document Select: ").append(selectPanelState).toString());
      Log.logMessage((new StringBuilder()).append("Pagelist: ").append(pagelistPanelState).toString());
      Log.logMessage((new StringBuilder()).append("Annotation List: ").append(annotationPanelState).toString());
    }
    if (restoring)
    {
      // When restoring, only the document list opens, whatever positions were stored.
      openSelectPanel(true);
    } else
    {
      // reopen the side panels in their stored order; a stored 0 means the panel was closed
      int histentry = historyPanelState;
      int annoentry = annotationPanelState;
      int slctentry = selectPanelState;
      int plstentry = pagelistPanelState;
      int unset = 10000000;
      // Each pass opens every panel whose pending position is the smallest, then zeroes it; zeroed
      // entries count as 10000000, so they never win. Example: history 2, annotation 1, select 0
      // and page list 3 open annotation first, then history, then the page list, over two passes.
      while (histentry + annoentry + slctentry + plstentry > 0)
      {
        if (histentry != 0 && histentry <= Math.min(annoentry == 0 ? unset : annoentry, Math.min(slctentry == 0 ? unset : slctentry, plstentry == 0 ? unset : plstentry)))
        {
          openHistoryPanel(true);
          histentry = 0;
        }
        if (annoentry != 0 && annoentry <= Math.min(histentry == 0 ? unset : histentry, Math.min(slctentry == 0 ? unset : slctentry, plstentry == 0 ? unset : plstentry)))
        {
          openAnnotationPanel(true);
          annoentry = 0;
        }
        if (slctentry != 0 && slctentry <= Math.min(histentry == 0 ? unset : histentry, Math.min(annoentry == 0 ? unset : annoentry, plstentry == 0 ? unset : plstentry)))
        {
          // The position is cleared even when the panel is not opened, so the loop still ends.
          if (session.hasMultiplePages())
            openSelectPanel(true);
          slctentry = 0;
        }
        if (plstentry != 0 && plstentry <= Math.min(histentry == 0 ? unset : histentry, Math.min(annoentry == 0 ? unset : annoentry, slctentry == 0 ? unset : slctentry)))
        {
          if (session.anyPageApproved())
            openPagelistPanel(true);
          plstentry = 0;
        }
      }

    }
    if (Log.debug)
      Log.logMessage("Main panel init 9");
    // Writes divider moves to settings. The updating flag makes the listener ignore the events
    // raised by its own setDividerOffset call. The last seen values keep repeated events at the
    // same position from writing again.
    splitListener = new PropertyChangeListener() {

      int mainDivider = mainSplit.getDividerLocation();
      int innerDivider = innerSplit.getDividerOffset();
      boolean updating = false;

      public final void propertyChange(PropertyChangeEvent e)
      {
        Object sc = e.getSource();
        if (!(sc instanceof JSplitPane))
          return;
        JSplitPane split = (JSplitPane)sc;
        if (split == mainSplit)
        {
          if (updating)
            return;
          try
          {
            updating = true;
            int loc = mainSplit.getDividerLocation();
            if (mainDivider != loc)
            {
              settings.setIntSetting(125, loc);
              mainDivider = loc;
            }
          }
          finally
          {
            updating = false;
          }
          return;
        }
        if (split == innerSplit)
        {
          if (updating)
            return;
          try
          {
            updating = true;
            int loc = innerSplit.getDividerOffset();
            if (innerDivider != loc)
            {
              int min = innerSplit.getMinimumDividerLocation();
              int max = innerSplit.getMaximumDividerLocation();
              // When the last seen offset differs from the stored one, the stored offset wins: it
              // is pushed back into the split pane and becomes loc.
              if (innerDivider != settings.getIntSetting(106, 0))
              {
                loc = settings.getIntSetting(106, 0);
                innerSplit.setDividerOffset(loc);
              }
              // An offset at the minimum or maximum is not saved, so collapsing the pane keeps the
              // previously stored offset for the next start.
              if (loc != min && loc != max)
                settings.setIntSetting(106, loc);
              innerDivider = loc;
              try
              {
                // A navigator resize failure is only printed; the finally block still clears
                // updating.
                layoutPanel.resizeNavigator(innerDivider);
              }
              catch (Throwable th)
              {
                th.printStackTrace();
              }
            }
          }
          finally
          {
            updating = false;
          }
        }
      }

    }
;
    mainSplit.addPropertyChangeListener(splitListener);
    innerSplit.addPropertyChangeListener(splitListener);
    settings.setPage(1);
    if (Log.debug)
      Log.logMessage("Main panel init done");
  }

  /**
   * Four arrangements of the content centre. With a side panel and the inner panel, innerSplit
   * holds mainSplit (side box and desktop holder) beside the layout panel. With the inner panel
   * only, innerSplit holds the desktop holder beside the layout panel. With a side panel only,
   * mainSplit stands alone; with neither, the desktop holder sits directly in the centre.
   */
  private void setSplitLayout(boolean hasSidePanel, boolean hasInnerPanel)
  {
    if (hasSidePanel && hasInnerPanel)
    {
      mainSplit.setRightComponent(sidePanelHolder);
      innerSplit.setLeftComponent(mainSplit);
      // The stored divider location is re-applied each time both splits are combined.
      mainSplit.setDividerLocation(settings.getIntSetting(125, 0));
      contentPanel.add(innerSplit, "Center");
    } else
    if (hasInnerPanel)
    {
      contentPanel.remove(mainSplit);
      innerSplit.setLeftComponent(sidePanelHolder);
      contentPanel.add(innerSplit, "Center");
    } else
    if (hasSidePanel)
    {
      contentPanel.remove(innerSplit);
      mainSplit.setRightComponent(sidePanelHolder);
      contentPanel.add(mainSplit, "Center");
    } else
    {
      contentPanel.remove(mainSplit);
      contentPanel.remove(innerSplit);
      contentPanel.add(sidePanelHolder, "Center");
    }
    revalidate();
  }

  private void updateSplitLayout()
  {
    // A side panel counts as present while sidePanelBox holds any component; setting 45, default
    // true, decides whether the inner split is used.
    boolean hasSidePanel = sidePanelBox.getComponentCount() > 0;
    boolean hasInnerPanel = settings.getBoolSetting(45, true);
    setSplitLayout(hasSidePanel, hasInnerPanel);
  }

  /**
   * Returns null when the session reports no colour components; otherwise it returns the channel
   * list of the layout panel's channels panel.
   */
  private Vector getDocumentList()
  {
    Vector list = null;
    if ((list = session.getColorComponents()) != null)
      list = layoutPanel.channelsPanel.channelList;
    return list;
  }

  private boolean isThumbnailMode()
  {
    boolean embeddedmode = session.isPageOpen() && viewMode == 5;
    return embeddedmode;
  }

  /**
   * Frames are needed in thumbnail mode (page open, viewMode 5), or when the channel list has at
   * least two entries and layoutMode is 1 or more. Example: three channels with layoutMode 0 need
   * frames only in thumbnail mode.
   */
  private boolean needsFrameLayout()
  {
    Vector docopts = getDocumentList();
    boolean framelayout = docopts != null && docopts.size() >= 2 && layoutMode >= 1;
    boolean fr = isThumbnailMode();
    if (fr || framelayout)
      fr = true;
    else
      fr = false;
    return fr;
  }

  /**
   * Tears down the current view and builds either the single overview or the composite frame plus
   * its children. Annotations are closed and the overview is taken off the desktop first, so it
   * can move into the composite frame. Only the view listener calls it.
   */
  private void rebuildFrames() throws Exception
  {
    boolean framelayout = needsFrameLayout();
    // With no frames and none needed, there is nothing to tear down or build.
    if (frames.size() == 0 && !framelayout)
      return;
    // Setting 107 is held false during the rebuild and restored at the end only if it was true;
    // there is no finally block, so an exception in between leaves it false.
    boolean alwaysDiff = settings.getBoolSetting(107, true);
    if (alwaysDiff)
      settings.setBoolSetting(107, false);
    session.closeAllAnnotations();
    desktop.remove(overview);
    for (int i = 0; i < frames.size(); i++)
    {
      JInternalFrame frame = (JInternalFrame)frames.get(i);
      desktop.remove(frame);
      if (frame instanceof ImageInternalFrame)
        ((ImageInternalFrame)frame).detach();
    }

    frames.removeAllElements();
    // Single view: the overview is re-added and laid out, the page view takes its size, and the
    // info panel and header are pointed at it again.
    if (!framelayout)
    {
      desktop.add(overview, JLayeredPane.DEFAULT_LAYER);
      desktop.doLayout();
      pageView.setSize(overview.getSize());
      attachPageView(pageView);
    } else
    {
      session.applySwingLookAndFeel();
      // The composite frame wraps the page view and the overview; its title is the current page
      // title in thumbnail mode and the composite caption otherwise. The look and feel applied
      // above is restored only after all frames are built.
      ImageInternalFrame f = new ImageInternalFrame(pageView, overview, null, -1, this, session.isEmbeddedServer());
      f.setTitle(isThumbnailMode() ? session.currentPage.getTitle() : Messages.getString("CaptionComposite"));
      desktop.add(f, JLayeredPane.DEFAULT_LAYER);
      f.setVisible(true);
      frames.add(f);
      // An open page adds one child view with mask 0, ahead of the per-channel children.
      if (session.isPageOpen())
      {
        ChildImagePane view = new ChildImagePane(pageView, 0L, 1, settings, session, frame, desktop, this);
        ImageInternalFrame child = new ImageInternalFrame(view, null, null, 1, this, session.isEmbeddedServer());
        desktop.add(child, JLayeredPane.DEFAULT_LAYER);
        frames.add(child);
      }
      if (layoutMode != 0)
      {
        long flagMask = 0L;
        Vector colors = getDocumentList();
        // One child per channel. It normally shows the channel's flag mask; in alternate-pair
        // modes or mode 9 it shows only the bit for the channel number, so number 3 gives 1L << 3
        // = 8.
        for (int j = 0; j < colors.size(); j++)
        {
          SpotColor color = (SpotColor)colors.get(j);
          long mask = color.flagMask;
          if (PageModes.isAltPair(viewMode) || viewMode == 9)
            mask = 1L << color.number;
          ChildImagePane view = new ChildImagePane(pageView, mask, color.colorMode & 1, settings, session, frame, desktop, this);
          flagMask = flagMask | color.flagMask;
          ImageInternalFrame child = new ImageInternalFrame(view, null, color, color.colorMode & 1, this, session.isEmbeddedServer());
          desktop.add(child, JLayeredPane.DEFAULT_LAYER);
          frames.add(child);
        }

        // frameMask becomes the OR of all channels' flag masks, so 0b01 | 0b100 gives 0b101, even
        // when the children were given single bits.
        frameMask = flagMask;
      }
      updateFrameTitles();
      // The composite frame is selected only after titles and child visibility are settled.
      f.setSelected(true);
      pageView.refreshView();
      session.restoreLookAndFeel();
    }
    // The focus check is queued, so it runs after the current event has finished with the rebuilt
    // component tree.
    Runnable updateTip = new Runnable() {

      public final void run()
      {
        try
        {
          UiUtil.errorHandler.refresh();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }

    }
;
    SwingUtilities.invokeLater(updateTip);
    if (alwaysDiff)
      settings.setBoolSetting(107, true);
  }

  /**
   * Titles frame 0 with the page title in thumbnail mode and the composite caption otherwise.
   * Children are then adjusted in two passes: first those that no longer accept the current
   * display mode, frameMask and layoutMode are hidden, then those that do are shown. A child that
   * accepts and is already visible is left as it is.
   */
  private void updateFrameTitles() throws Exception
  {
    if (frames.size() > 0)
    {
      boolean embeddedmode = session.isPageOpen() && viewMode == 5;
      JInternalFrame f = (JInternalFrame)frames.get(0);
      f.setTitle(embeddedmode ? session.currentPage.getTitle() : Messages.getString("CaptionComposite"));
      for (int i = 1; i < frames.size(); i++)
      {
        ImageInternalFrame f2 = (ImageInternalFrame)frames.get(i);
        if (f2.isVisible() && !f2.acceptsEvent(session.getDisplayMode(), frameMask, layoutMode))
          f2.setVisible(false);
      }

      for (int i = 1; i < frames.size(); i++)
      {
        ImageInternalFrame f2 = (ImageInternalFrame)frames.get(i);
        if (f2.acceptsEvent(session.getDisplayMode(), frameMask, layoutMode))
          f2.setVisible(true);
      }

    }
  }

  /**
   * Guards against layout before rootPanel exists or after stopPanel nulls it. rootPanel is sized
   * by hand, since a JDesktopPane has no layout manager for its children. The image-selection
   * notice is queued to run after this layout pass, while the focus check runs at once.
   */
  public final void doLayout()
  {
    Dimension d = getSize();
    if (rootPanel == null || d == null)
      return;
    rootPanel.setSize(d);
    super.doLayout();
    Runnable relayout = new Runnable() {

      public final void run()
      {
        try
        {
          session.notifyImageSelection(true);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }

    }
;
    SwingUtilities.invokeLater(relayout);
    UiUtil.errorHandler.refresh();
  }

  private void installKeyboardShortcuts()
  {
    // The handler is created at most once per panel and only on Java 1.4 or later; stopPanel
    // uninstalls it and sets the field back to null.
    if (JavaVersion.isJava14OrLater && shortcuts == null)
    {
      if (Log.debug)
        Log.logMessage("PanelMain: Adding global keyboard short-cuts.");
      shortcuts = new ShortcutHandler(this);
    }
  }

  private void restoreSplitComponents() throws Exception
  {
    JComponent left = null;
    JComponent right = null;
    left = sidePanelBox;
    right = layoutPanel;
    mainSplit.setLeftComponent(left);
    innerSplit.setRightComponent(right);
    revalidate();
  }

  public final void refreshDocument()
  {
    session.editChannelSettings();
  }

  public final JCheckBox createCheckBox(boolean annotation)
  {
    return layoutPanel.infoPanel.createCheckBox(annotation);
  }

  /**
   * Hides and removes a docked panel, then re-evaluates the split arrangement, which drops
   * mainSplit once the box is empty. The box is validated on both sides of that change.
   */
  private void removeSidePanel(JPanel panel)
  {
    panel.setVisible(false);
    sidePanelBox.remove(panel);
    sidePanelBox.validate();
    updateSplitLayout();
    sidePanelBox.validate();
  }

  private void setAnnotationFlag(boolean flag)
  {
    annotationOpen = flag;
    settings.setBoolSetting(40, flag);
  }

  /**
   * Removes docked annotation panels only; a floating annotation frame is not affected. Nothing
   * happens while the box is hidden or empty.
   */
  public final void closeAnnotationPanel()
  {
    if (sidePanelBox == null || !sidePanelBox.isVisible())
      return;
    if (sidePanelBox.getComponentCount() <= 0)
      return;
    for (int i = 0; i < sidePanelBox.getComponentCount(); i++)
    {
      Component c = sidePanelBox.getComponent(i);
      if (c instanceof AnnotationPanel)
      {
        AnnotationPanel panel = (AnnotationPanel)c;
        removeSidePanel(panel);
        setAnnotationFlag(false);
      }
    }

  }

  /**
   * Opens the annotation list docked (panel true) or as a floating internal frame. The open flag
   * is set before anything is built, so a second call returns early; any failure shows an error
   * and clears the flag again. Does nothing while annotations are turned off in settings.
   */
  public final void openAnnotationPanel(boolean panel)
  {
    try
    {
      if (!settings.showAnnotations)
        return;
      if (annotationOpen)
        return;
      setAnnotationFlag(true);
      session.setWaitCursor(true);
      try
      {
        if (panel)
        {
          AnnotationPanel e = new AnnotationPanel(session, new PanelListener() {

            public final void onPanelResized(JPanel panel)
            {
              sidePanelBox.validate();
              // Keeps the side box at least 2 pixels wider than the panel's minimum width whenever
              // the panel resizes.
              if (mainSplit.getDividerLocation() < panel.getMinimumSize().width + 2)
                mainSplit.setDividerLocation(panel.getMinimumSize().width + 2);
            }

            public final void onPanelClosed(JPanel panel)
            {
              removeSidePanel(panel);
              setAnnotationFlag(false);
            }

          }
, true);
          sidePanelBox.add(e);
          sidePanelBox.validate();
          // Initial docking enforces only the plain minimum width, without the 2-pixel margin used
          // on resize.
          if (mainSplit.getDividerLocation() < e.getMinimumSize().width)
            mainSplit.setDividerLocation(e.getMinimumSize().width);
          updateSplitLayout();
          sidePanelBox.validate();
        } else
        {
          // Floating case: the split arrangement is still refreshed before the frame is created.
          updateSplitLayout();
          sidePanelBox.validate();
          DocumentAnnotationFrame dlg = new DocumentAnnotationFrame(session, this);
          dlg.addInternalFrameListener(new InternalFrameAdapter() {

            public final void internalFrameClosed(InternalFrameEvent e)
            {
              setAnnotationFlag(false);
            }

          }
);
          // The size comes from settings 129 and 130, defaulting to the preferred size, and is
          // capped by this panel's size. Example: a stored width of 900 in a 700-wide panel opens
          // at 700.
          dlg.setSize(Math.min(getSize().width, settings.getIntSetting(129, dlg.getPreferredSize().width)), Math.min(getSize().height, settings.getIntSetting(130, dlg.getPreferredSize().height)));
          dlg.addComponentListener(new ComponentAdapter() {

            public final void componentResized(ComponentEvent e)
            {
              JComponent jc = (JComponent)e.getComponent();
              // The larger of preferred and actual size is stored, so a frame shrunk below its
              // preferred size is saved at the preferred size.
              int w = Math.max(jc.getPreferredSize().width, jc.getSize().width);
              int h = Math.max(jc.getPreferredSize().height, jc.getSize().height);
              settings.setIntSetting(129, w);
              settings.setIntSetting(130, h);
            }

          }
);
          dlg.centerOver(getParent());
          dlg.setVisible(true);
        }
      }
      finally
      {
        session.setWaitCursor(false);
      }
    }
    catch (Throwable th)
    {
      // Errors from building or showing either variant land here; the flag is cleared so the panel
      // can be opened again.
      UiUtil.showError(this.getMainFrame(), Messages.getString("DocumentAnnotationUpdateError"), th);
      setAnnotationFlag(false);
    }
  }

  private void setHistoryFlag(boolean flag)
  {
    historyOpen = flag;
    settings.setBoolSetting(30, flag);
  }

  public final void closeHistoryPanel()
  {
    if (sidePanelBox == null || !sidePanelBox.isVisible())
      return;
    if (sidePanelBox.getComponentCount() <= 0)
      return;
    for (int i = 0; i < sidePanelBox.getComponentCount(); i++)
    {
      Component c = sidePanelBox.getComponent(i);
      if (c instanceof DocumentHistoryPanel)
      {
        DocumentHistoryPanel panel = (DocumentHistoryPanel)c;
        removeSidePanel(panel);
        setHistoryFlag(false);
      }
    }

  }

  /**
   * Same flow as openAnnotationPanel but without the settings check; the floating frame's size is
   * kept in settings 123 and 124.
   */
  public final void openHistoryPanel(boolean panel)
  {
    try
    {
      if (historyOpen)
        return;
      setHistoryFlag(true);
      session.setWaitCursor(true);
      try
      {
        if (panel)
        {
          DocumentHistoryPanel e = new DocumentHistoryPanel(session, new PanelListener() {

            public final void onPanelResized(JPanel panel)
            {
              sidePanelBox.validate();
              if (mainSplit.getDividerLocation() < panel.getMinimumSize().width + 2)
                mainSplit.setDividerLocation(panel.getMinimumSize().width + 2);
            }

            public final void onPanelClosed(JPanel panel)
            {
              removeSidePanel(panel);
              setHistoryFlag(false);
            }

          }
, true);
          sidePanelBox.add(e);
          sidePanelBox.validate();
          if (mainSplit.getDividerLocation() < e.getMinimumSize().width)
            mainSplit.setDividerLocation(e.getMinimumSize().width);
          updateSplitLayout();
          sidePanelBox.validate();
        } else
        {
          updateSplitLayout();
          sidePanelBox.validate();
          DocumentHistoryFrame dlg = new DocumentHistoryFrame(session, this);
          dlg.addInternalFrameListener(new InternalFrameAdapter() {

            public final void internalFrameClosed(InternalFrameEvent e)
            {
              setHistoryFlag(false);
            }

          }
);
          dlg.setSize(Math.min(getSize().width, settings.getIntSetting(123, dlg.getPreferredSize().width)), Math.min(getSize().height, settings.getIntSetting(124, dlg.getPreferredSize().height)));
          dlg.addComponentListener(new ComponentAdapter() {

            public final void componentResized(ComponentEvent e)
            {
              JComponent jc = (JComponent)e.getComponent();
              int w = Math.max(jc.getPreferredSize().width, jc.getSize().width);
              int h = Math.max(jc.getPreferredSize().height, jc.getSize().height);
              settings.setIntSetting(123, w);
              settings.setIntSetting(124, h);
            }

          }
);
          dlg.centerOver(getParent());
          dlg.setVisible(true);
        }
      }
      finally
      {
        session.setWaitCursor(false);
      }
    }
    catch (Throwable th)
    {
      UiUtil.showError(this.getMainFrame(), Messages.getString("DocumentHistoryUpdateError"), th);
      setHistoryFlag(false);
    }
  }

  private void setSelectFlag(boolean flag)
  {
    selectOpen = flag;
    settings.setBoolSetting(31, flag);
  }

  /**
   * Casts the current page; any other DocumentItem type throws ClassCastException to the caller.
   */
  private ApprovableDocumentPage getMainDocument()
  {
    DocumentItem mainDocument = session.currentPage;
    return (ApprovableDocumentPage)mainDocument;
  }

  public final void closeSelectPanel()
  {
    if (sidePanelBox == null || !sidePanelBox.isVisible())
      return;
    if (sidePanelBox.getComponentCount() <= 0)
      return;
    for (int i = 0; i < sidePanelBox.getComponentCount(); i++)
    {
      Component c = sidePanelBox.getComponent(i);
      if (c instanceof DocumentListPanel)
      {
        DocumentListPanel panel = (DocumentListPanel)c;
        removeSidePanel(panel);
        setSelectFlag(false);
      }
    }

  }

  /**
   * With a session object, each page still lacking document info is made the session's document in
   * turn and loaded, and the current page is set back in finally. The first parse failure shows an
   * error and ends the loop, so later pages stay unloaded. Without a session object, all pages are
   * loaded at once.
   */
  private void syncDocumentInfo() throws Exception
  {
    if (session.hasSession())
    {
      for (int i = 0; i < session.pages.size(); i++)
      {
        ApprovableDocumentPage p2 = (ApprovableDocumentPage)session.pages.get(i);
        boolean needsInfo = p2.needsDocumentInfo(false);
        if (!needsInfo)
          continue;
        ApprovableDocumentPage mdoc = (ApprovableDocumentPage)session.currentPage;
        try
        {
          session.session.setDocument(p2);
          session.session.loadDocumentInfo();
        }
        catch (ParseException ex)
        {
          ex.printStackTrace();
          System.out.println("Session callback getdocumentinfo failed");
          String title = Messages.getString("DocumentViewError");
          title = (new StringBuilder()).append(title).append(" ").append(p2).toString();
          UiUtil.showError(getMainFrame(), title, ex);
          return;
        }
        finally
        {
          session.session.setDocument(mdoc);
        }
      }

    } else
    {
      session.loadAllPages(false);
    }
  }

  /**
   * Opens the document list used to pick the comparison, docked or floating, wiring in the toolbar
   * and orientation handlers of the DiffPanel header.
   */
  public final void openSelectPanel(boolean panel)
  {
    try
    {
      session.setWaitCursor(true);
      try
      {
        // Document info is synced before the open check, so a call made while the list is already
        // open still loads missing info.
        syncDocumentInfo();
        if (selectOpen)
          return;
        setSelectFlag(true);
        // These reads need documentView to be a DiffPanel; any other header, or none, throws here,
        // and the outer catch shows the error and clears the flag.
        AlignmentPanel mainTB = ((DiffPanel)documentView).toolbarHandler;
        DiffToolPanel mainTC = ((DiffPanel)documentView).printHandler;
        AlignmentPanel altTB = ((DiffPanel)documentView).secondaryView;
        DiffToolPanel altTC = ((DiffPanel)documentView).secondaryOrientation;
        SelectionHandler selection = new SelectionHandler() {

          // Returns whether the main document accepted the item as its comparison; anything other
          // than an ApprovableDocumentPage returns false without changes.
          public final boolean onSelectionChanged(Object selistem, int index)
            throws Exception
          {
            boolean selected = false;
            if (Log.debug)
              Log.logMessage((new StringBuilder()).append("selectionChanged: ").append(selistem).append("; index: ").append(index).toString());
            if (selistem instanceof ApprovableDocumentPage)
            {
              ApprovableDocumentPage mfile = (ApprovableDocumentPage)selistem;
              Vector mtemps = getMainDocument().getVersions();
              // The index maps to a version. For the main document it indexes its own versions.
              // For another document with listIndex not -1, it is index minus listIndex
              // into that document's list; offset 3 and index 5 give entry 2. With offset -1, the
              // main document's current version is used.
              selected = getMainDocument().acceptDiff(mfile, getMainDocument().equals(selistem) ? ((ListEntry)mtemps.get(index)).version : mfile.listIndex == -1 ? getMainDocument().getDiffVersion() : ((ListEntry)mfile.getBaseVersions().get(index - mfile.listIndex)).version);
              // On acceptance, the diff version is set the same way the check computed it, except
              // that for another document with listIndex -1 it is left as it is. The diff page
              // changes only if it differs, and switching to the current page again applies the
              // result.
              if (selected)
              {
                if (selistem.equals(getMainDocument()))
                  getMainDocument().setDiffVersion(((ListEntry)mtemps.get(index)).version);
                else
                if (mfile.listIndex != -1)
                {
                  Vector temps = mfile.getBaseVersions();
                  getMainDocument().setDiffVersion(((ListEntry)temps.get(index - mfile.listIndex)).version);
                }
                if (!getMainDocument().getDiffPage().equals(selistem))
                  getMainDocument().setDiffPage((ApprovableDocumentPage)selistem, false);
                session.switchPage(session.currentPage, false);
                if (session.isPageOpen() && session.getDisplayMode() == 0)
                  session.setDisplayMode(session.params.getIntSetting(21, 2));
              }
            }
            return selected;
          }

        }
;
        if (panel)
        {
          DocumentListPanel document = new DocumentListPanel(mainTB, mainTC, altTB, altTC, session, new PanelListener() {

            public final void onPanelResized(JPanel panel)
            {
              sidePanelBox.validate();
              if (mainSplit.getDividerLocation() < panel.getMinimumSize().width + 2)
                mainSplit.setDividerLocation(panel.getMinimumSize().width + 2);
            }

            public final void onPanelClosed(JPanel panel)
            {
              removeSidePanel(panel);
              setSelectFlag(false);
            }

          }
, true, restoring);
          document.addListener(selection);
          sidePanelBox.add(document);
          sidePanelBox.validate();
          if (mainSplit.getDividerLocation() < document.getMinimumSize().width)
            mainSplit.setDividerLocation(document.getMinimumSize().width);
          updateSplitLayout();
          sidePanelBox.validate();
        } else
        {
          updateSplitLayout();
          sidePanelBox.validate();
          DocumentListFrame document = new DocumentListFrame(null, mainTB, mainTC, altTB, altTC, session, this, restoring);
          document.setItems(selection);
          document.addInternalFrameListener(new InternalFrameAdapter() {

            public final void internalFrameClosed(InternalFrameEvent e)
            {
              setSelectFlag(false);
            }

          }
);
          // Size is kept in settings 121 and 122, with the same capping and saving rules as the
          // other floating panels.
          document.setSize(Math.min(getSize().width, settings.getIntSetting(121, document.getPreferredSize().width)), Math.min(getSize().height, settings.getIntSetting(122, document.getPreferredSize().height)));
          document.addComponentListener(new ComponentAdapter() {

            public final void componentResized(ComponentEvent e)
            {
              JComponent jc = (JComponent)e.getComponent();
              int w = Math.max(jc.getPreferredSize().width, jc.getSize().width);
              int h = Math.max(jc.getPreferredSize().height, jc.getSize().height);
              settings.setIntSetting(121, w);
              settings.setIntSetting(122, h);
            }

          }
);
          document.centerOver(getParent());
          document.setVisible(true);
        }
      }
      finally
      {
        session.setWaitCursor(false);
      }
    }
    catch (Throwable th)
    {
      th.printStackTrace();
      UiUtil.showError(getMainFrame(), Messages.getString("DocumentViewError"), th);
      setSelectFlag(false);
    }
  }

  private void setPagelistFlag(boolean flag)
  {
    pagelistOpen = flag;
    settings.setBoolSetting(32, flag);
  }

  public final void closePagelistPanel()
  {
    if (sidePanelBox == null || !sidePanelBox.isVisible())
      return;
    if (sidePanelBox.getComponentCount() <= 0)
      return;
    for (int i = 0; i < sidePanelBox.getComponentCount(); i++)
    {
      Component c = sidePanelBox.getComponent(i);
      if (c instanceof PagelistView)
      {
        PagelistView panel = (PagelistView)c;
        removeSidePanel(panel);
        setPagelistFlag(false);
      }
    }

  }

  /**
   * Follows openSelectPanel's sync-then-check order. The session look and feel is applied around
   * building the panel and restored in finally, before the wait cursor.
   */
  public final void openPagelistPanel(boolean panel)
  {
    try
    {
      syncDocumentInfo();
      if (pagelistOpen)
        return;
      setPagelistFlag(true);
      session.setWaitCursor(true);
      session.applySwingLookAndFeel();
      try
      {
        if (panel)
        {
          PagelistView e = new PagelistView(session, new PanelListener() {

            public final void onPanelResized(JPanel panel)
            {
              sidePanelBox.validate();
              if (mainSplit.getDividerLocation() < panel.getMinimumSize().width + 2)
                mainSplit.setDividerLocation(panel.getMinimumSize().width + 2);
            }

            public final void onPanelClosed(JPanel panel)
            {
              removeSidePanel(panel);
              setPagelistFlag(false);
            }

          }
, true);
          sidePanelBox.add(e);
          sidePanelBox.validate();
          if (mainSplit.getDividerLocation() < e.getMinimumSize().width)
            mainSplit.setDividerLocation(e.getMinimumSize().width);
          updateSplitLayout();
          sidePanelBox.validate();
        } else
        {
          updateSplitLayout();
          sidePanelBox.validate();
          PagelistFrame dlg = new PagelistFrame(session, this);
          dlg.addInternalFrameListener(new InternalFrameAdapter() {

            public final void internalFrameClosed(InternalFrameEvent e)
            {
              setPagelistFlag(false);
            }

          }
);
          dlg.setSize(Math.min(getSize().width, settings.getIntSetting(127, dlg.getPreferredSize().width)), Math.min(getSize().height, settings.getIntSetting(128, dlg.getPreferredSize().height)));
          dlg.addComponentListener(new ComponentAdapter() {

            public final void componentResized(ComponentEvent e)
            {
              JComponent jc = (JComponent)e.getComponent();
              int w = Math.max(jc.getPreferredSize().width, jc.getSize().width);
              int h = Math.max(jc.getPreferredSize().height, jc.getSize().height);
              settings.setIntSetting(127, w);
              settings.setIntSetting(128, h);
            }

          }
);
          dlg.centerOver(getParent());
          dlg.setVisible(true);
        }
      }
      finally
      {
        session.restoreLookAndFeel();
        session.setWaitCursor(false);
      }
    }
    catch (Throwable th)
    {
      th.printStackTrace();
      UiUtil.showError(getMainFrame(), Messages.getString("PagelistUpdateError"), th);
      setPagelistFlag(false);
    }
  }

  /**
   * Each position is a 1-based index in sidePanelBox, or 0 when the panel is absent or hidden.
   * When restoring, the values loaded at start are written back unchanged. Example: a box holding
   * history and then the document list, both visible, saves history 1 and select 2.
   */
  private void saveLayoutSettings()
  {
    if (!restoring)
    {
      historyPanelState = 0;
      selectPanelState = 0;
      pagelistPanelState = 0;
      annotationPanelState = 0;
      if (sidePanelBox != null && sidePanelBox.isVisible() && sidePanelBox.getComponentCount() > 0)
      {
        int i = 0;
        do
        {
          if (i >= sidePanelBox.getComponentCount())
            break;
          Component c = sidePanelBox.getComponent(i);
          if (c.isVisible())
            if (c instanceof DocumentListPanel)
              selectPanelState = i + 1;
            else
            if (c instanceof DocumentHistoryPanel)
              historyPanelState = i + 1;
            else
            if (c instanceof PagelistView)
              pagelistPanelState = i + 1;
            else
            if (c instanceof AnnotationPanel)
              annotationPanelState = i + 1;
          i++;
        } while (true);
      }
    }
    // These writes replace the boolean open flags kept under the same ids. The select and
    // page-list positions are written only when they apply; otherwise those settings keep their
    // current values.
    settings.setIntSetting(40, annotationPanelState);
    settings.setIntSetting(30, historyPanelState);
    if (session != null && session.hasMultiplePages())
      settings.setIntSetting(31, selectPanelState);
    if (session != null && session.anyPageApproved())
      settings.setIntSetting(32, pagelistPanelState);
  }

  /**
   * Only deactivation triggers the focus check.
   */
  public final void setActive(boolean state)
  {
    active = state;
    if (!active)
      UiUtil.errorHandler.refresh();
  }

  private static void exitProgram()
  {
    if (Log.debug)
      Log.logMessage("Exiting program");
    System.exit(0);
  }

  /**
   * Delegates to the applet's openHelp with the page view, and F1 in ShortcutHandler calls it;
   * does nothing without an applet.
   */
  public final void printDocument()
  {
    if (applet != null)
      applet.openHelp(pageView);
  }

  /**
   * Passes the message to the applet's openUrl; does nothing without an applet.
   */
  public final void showStatus(String message)
  {
    if (applet != null)
      applet.openUrl(message);
  }

  public final ImageIcon getLogoIcon()
  {
    if (applet != null)
      return applet.getApplicationIcon(true);
    else
      return null;
  }

  public final void redirectTo(String url)
  {
    if (applet != null)
    {
      // The context is taken before destroy because it is still used afterwards to show the new
      // URL. A malformed URL is only printed.
      AppletContext context = applet.getAppletContext();
      applet.destroy();
      if (url != null)
      {
        if (Log.debug)
          Log.logMessage((new StringBuilder()).append("Redirect: ").append(url).toString());
        URL u;
        try
        {
          u = new URL(url);
          context.showDocument(u);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Marks the panel as restarting, so stopPanel skips the save prompts, then releases the page
   * view and reloads the page with a fresh restart parameter.
   */
  public final void restartWithUrl(String url)
  {
    if (applet != null)
    {
      restarting = true;
      pageView.release();
      if (url != null)
      {
        // An earlier &restart= and everything after it are cut off, then the current time in
        // milliseconds is appended. Example: view?doc=7&restart=123&x=1 becomes
        // view?doc=7&restart=<now>, so the x parameter is lost.
        int start = url.indexOf("&restart=");
        if (start != -1)
          url = url.substring(0, start);
        url = (new StringBuilder()).append(url).append("&restart=").append(System.currentTimeMillis()).toString();
        if (Log.debug)
          Log.logMessage((new StringBuilder()).append("Reset: ").append(url).toString());
        URL u;
        try
        {
          u = new URL(url);
          applet.getAppletContext().showDocument(u);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Teardown order matters. Shortcuts go first; unless restarting, the session then offers pending
   * annotation and approval changes for saving. Settings are saved before clearAll wipes them, then
   * caches, listeners and frames are released and fields nulled. A settings write error is shown,
   * but teardown continues.
   */
  public final void stopPanel()
  {
    if (Log.debug)
      Log.logMessage("Main panel stop");
    if (shortcuts != null)
    {
      if (Log.debug)
        Log.logMessage("Unregister keyboard shortcuts");
      shortcuts.uninstall();
      shortcuts = null;
    }
    if (session != null && !restarting)
    {
      session.attachAnnotations();
      session.confirmSaveAnnotations(this, false);
      session.confirmAppChanges(this);
      session.closeAllFileSpecs();
    }
    try
    {
      if (applet.application)
      {
        // The mask 6 covers Frame's MAXIMIZED_HORIZ and MAXIMIZED_VERT bits, so a frame maximized
        // in either direction counts; the normal size is stored only when it is not maximized.
        boolean maximized = (frame.getExtendedState() & 6) != 0;
        if (!maximized)
          settings.setWindowSize(frame.getSize());
        settings.setMaximized(maximized);
      }
      // Layout positions must go into settings before the settings are saved.
      saveLayoutSettings();
      settings.saveSettings();
    }
    catch (Throwable th)
    {
      UiUtil.showError(this, Messages.getString("ServerSettingsWriteError"), th);
    }
    if (session != null)
    {
      session.imageCache.dispose();
      if (session.loader != null)
        session.loader.stopFetcher();
      if (session.hasSession())
        session.session.stop();
    }
    mainSplit.removePropertyChangeListener(splitListener);
    innerSplit.removePropertyChangeListener(splitListener);
    for (int i = 0; i < frames.size(); i++)
    {
      JInternalFrame frame = (JInternalFrame)frames.get(i);
      if (frame instanceof ImageInternalFrame)
        ((ImageInternalFrame)frame).detach();
    }

    frames.removeAllElements();
    if (pageView != null)
      pageView.release();
    removeAll();
    pageView = null;
    desktop = null;
    rootPanel = null;
    UiUtil.errorHandler = null;
    session = null;
    settings.clearListeners();
    settings.clearAll();
    MultiFileChannel.units = null;
    applet = null;
  }

  public final Frame getMainFrame()
  {
    return frame;
  }

  /**
   * Points the info panel, and the header when it is a FileHeaderPanel, at the given view;
   * rebuildFrames calls it when returning to the single view.
   */
  public final void attachPageView(ViewHost view)
  {
    layoutPanel.infoPanel.setView(view);
    if (documentView instanceof FileHeaderPanel)
      ((FileHeaderPanel)documentView).setSource(view);
  }

  /**
   * The null checks are needed because stopPanel nulls the session while the component can still
   * be painted; the look and feel is restored in finally.
   */
  public final void paint(Graphics g)
  {
    try
    {
      if (session != null)
        session.applySwingLookAndFeel();
      super.paint(g);
    }
    finally
    {
      if (session != null)
        session.restoreLookAndFeel();
    }
  }

}
