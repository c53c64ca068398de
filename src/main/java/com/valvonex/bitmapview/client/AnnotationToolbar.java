/*
 * Builds a Swing panel of annotation tools for a CadDocument: toggle buttons that put a tool
 * number into the document's page setting, plus delete, next and save buttons, and two popup
 * menus. A sort menu chooses how the next button steps through annotations. A context menu encodes
 * each entry as mode * 256 + action, and one shared listener decodes the low byte. Much of the
 * state lives in controller.params under numeric setting keys, which both the menus and the
 * refresh methods read and write. The panel also caches the annotation count, selection and
 * display mode, and document listeners keep these caches current. The constructor builds the
 * buttons, loads the sort settings, lays out the panel, creates the listeners and registers them,
 * then calls refreshPanels before refreshButtons.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import com.valvonex.libndy.UiUtil;

/**
 * A JPanel whose buttons run along the X axis or down the Y axis, as chosen by the constructor's
 * horizontal flag.
 */
public final class AnnotationToolbar extends JPanel {
  ViewHost frame;
  JButton deleteButton = new JButton();
  JToggleButton rectangleButton = new JToggleButton();
  JToggleButton ovalButton = new JToggleButton();
  JToggleButton freehandButton = new JToggleButton();
  JToggleButton lineButton = new JToggleButton();
  JToggleButton arrowButton = new JToggleButton();
  JToggleButton highlightButton = new JToggleButton();
  JToggleButton noteButton = new JToggleButton();
  JButton nextButton = new JButton();
  JButton saveButton = new JButton();
  /**
   * Every handler reaches the settings through controller.params, so the methods that use it
   * expect the document passed to the constructor.
   */
  CadDocument controller = null;
  JPopupMenu sortMenu;
  JPanel bottomPanel;
  JPanel optionsPanel;
  /**
   * Starts at -1, outside the label range, so the first setSortIndex call with a stored index
   * always differs, writes it back and builds the tooltip; updateSortTooltip clamps -1 to 0 before
   * indexing.
   */
  int sortIndex = -1;
  int dateSortMode = -1;
  /**
   * Positions 0 to 3 are the sort indexes passed to cycleSelection and stored under setting 4; the
   * array length also divides sort-menu commands from date-mode commands.
   */
  private final String[] sortLabels = {
      Messages.getString("AnnSortDate"), Messages.getString("AnnSortThread"), Messages.getString("AnnSortThreadFit"),
      Messages.getString("AnnSortAreaFit")
  };
  /**
   * Index 0 or 1 is stored under setting 54; in the sort menu these entries carry the commands 4
   * and 5, offset by sortLabels.length.
   */
  private final String[] dateSortLabels = {
      Messages.getString("DateSortModification"), Messages.getString("DateSortCreation")
  };
  /**
   * The cached display mode; refreshButtons enables the next button only when PageModes.isSpecial
   * accepts it.
   */
  int pageIndex = 0;
  /**
   * The cached count of visible annotations and whether one is selected; checkAnnotationChange
   * compares fresh values against these to decide whether a full refreshButtons is needed.
   */
  int annotationCount = 0;
  boolean hasReview = false;
  /**
   * Appended to the next button's tooltip after the reverse-order text.
   */
  String sortDirectionText = ToolbarUtil.rightClickHint;
  /**
   * Two icon pairs that updateSaveIcon swaps onto the save button, depending on whether
   * annotations are modified.
   */
  Icon updateIcon;
  Icon updateDisabledIcon;
  Icon saveIcon;
  Icon saveDisabledIcon;
  /**
   * Both popup menus are rebuilt on every press, so one listener instance per menu is created once
   * and attached to each new item.
   */
  ActionListener sortMenuListener;
  ActionListener contextMenuListener;

  public AnnotationToolbar(CadDocument doc, ViewHost parent, boolean horizontal) {
    this.controller = doc;
    frame = parent;
    updateIcon = UiUtil.loadIcon("Update20.gif", this);
    updateDisabledIcon = UiUtil.loadIcon("Update20Disabled.gif", this);
    saveIcon = UiUtil.loadIcon("Save20.png", this);
    saveDisabledIcon = UiUtil.loadIcon("Save20Disabled.png", this);
    ToolbarUtil.configureButton(deleteButton, this, "Del20.gif", "Del20Disabled.gif", "AnnDeleteTT2", null, new ActionListener() {
      public void actionPerformed(ActionEvent e) {deleteSelected();}
    }, null, null);
    ToolbarUtil.configureButton(rectangleButton, this, "Rectangle20.png", "Rectangle20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnRectTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateRectangleTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 0);}
        });
    ToolbarUtil.configureButton(ovalButton, this, "Oval20.png", "Oval20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnOvalTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateOvalTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 4);}
        });
    ToolbarUtil.configureButton(freehandButton, this, "Freehand20.png", "Freehand20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnFreehandTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateFreehandTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 3);}
        });
    ToolbarUtil.configureButton(lineButton, this, "Line20.png", "Line20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnLineTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateLineTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 1);}
        });
    ToolbarUtil.configureButton(arrowButton, this, "Arrow20.png", "Arrow20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnArrowTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateArrowTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 5);}
        });
    ToolbarUtil.configureButton(highlightButton, this, "Highlight20.png", "Highlight20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnHighlightTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateHighlightTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 6);}
        });
    ToolbarUtil.configureButton(noteButton, this, "Note20.png", "Note20Disabled.png", null,
        "<html>&nbsp;" + Messages.getString("AnnNoteTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {activateNoteTool(e);}
          @Override
          public void onMousePressed(MouseEvent e) {showContextMenu(e, 2);}
        });
    // The save button starts with the update icons; updateSaveIcon switches it to the save icons
    // once modified annotations exist.
    ToolbarUtil.configureButton(saveButton, this, "Update20.gif", "Update20Disabled.gif", null,
        "<html>&nbsp;" + Messages.getString("AnnUpdateTT") + "<br>&nbsp;" + Messages.getString("AnnUpdate2TT") + "</html>", new ActionListener() {
          public void actionPerformed(ActionEvent e) {saveAnnotations(e);}
        }, null, null);
    // A click steps the selection in the current sort order, and a shift-click passes true as
    // cycleSelection's second argument. A press opens the sort menu. The tooltip given here is
    // replaced by updateSortTooltip once a sort index is applied.
    ToolbarUtil.configureButton(nextButton, this, "Down20.gif", "Down20Disabled.gif", null,
        "<html>&nbsp;" + Messages.getString("AnnNoteTT") + "<br>&nbsp;" + Messages.getString("AnnAddTT") + "</html>", null, null, new MouseHandler() {
          @Override
          public void onMouseClicked(MouseEvent e) {navigateAnnotation(sortIndex, (e.getModifiers() & MouseEvent.SHIFT_MASK) != 0);}
          @Override
          public void onMousePressed(MouseEvent e) {showSortMenu();}
        });
    // Loads the stored sort order (setting 4, default 1) and date mode (setting 54, default 0);
    // both setters write the values back and rebuild the tooltip.
    if (doc != null) {
      setSortIndex(doc.params.getIntSetting(4, 1)); // sort by thread
      setDateSortMode(doc.params
          .getIntSetting(54, 0));
    }

    setAlignmentX(0.0f);
    setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    setOpaque(false);
    JPanel buttonPanel = ToolbarUtil.createRowPanel();
    buttonPanel.add(rectangleButton, null);
    // bottomPanel and optionsPanel take turns holding the oval, freehand, line, arrow and
    // highlight buttons; refreshPanels fills one and empties the other.
    bottomPanel = ToolbarUtil.createRowPanel();
    buttonPanel.add(bottomPanel);
    buttonPanel.add(ToolbarUtil.createTallSpacer());
    optionsPanel = ToolbarUtil.createRowPanel();
    // In the horizontal layout optionsPanel sits inside the button row; in the vertical layout it
    // is stacked below the row instead, at the else branch.
    if (horizontal) {
      buttonPanel.add(optionsPanel);
    }
    buttonPanel.add(noteButton, null);
    buttonPanel.add(ToolbarUtil.createTallSpacer());
    buttonPanel.add(deleteButton, null);
    buttonPanel.add(ToolbarUtil.createTallSpacer());
    buttonPanel.add(nextButton, null);
    buttonPanel.add(ToolbarUtil.createTallSpacer());
    buttonPanel.add(saveButton, null);
    if (horizontal) {
      JPanel outerPanel = ToolbarUtil.createRowPanel();
      outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
      ToolbarUtil.addLabelRow(outerPanel, Messages.getString("AnnToolsTitle"));
      add(ToolbarUtil.createStrut());
      outerPanel.add(buttonPanel);
      add(outerPanel);
      add(ToolbarUtil.createStrut());
    }
    else {
      add(buttonPanel);
      add(optionsPanel);
    }
    // The command string is the menu position: "2" selects sort index 2, and "5" is at least
    // sortLabels.length (4), so it selects date mode 5 - 4 = 1.
    sortMenuListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem) e.getSource();
        String index = item.getActionCommand();
        Integer mode = new Integer(index);
        if (mode.intValue() < sortLabels.length) {
          setSortIndex(mode.intValue());
          // Steps at once when stepping is possible, so the user sees the new order take effect.
          if (nextButton.isEnabled()) navigateAnnotation(sortIndex, false);
        }
        else setDateSortMode(mode.intValue() - sortLabels.length);
      }
    };
    // Decodes a context-menu command and runs it against the document's current settings and
    // selection.
    contextMenuListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        final CadDocument session = controller;
        UserSettings params = session.params;
        JMenuItem item = (JMenuItem) e.getSource();
        String index = item.getActionCommand();
        Integer mode = new Integer(index);
        // the low byte of the command selects the action
        int action = (256 + mode.intValue()) % 256;
        switch (action) {
          case 0: deleteSelected(); break;
          case 1:
          case 2: // change or reset the selected annotation's color
            // Colors are changed on the selected root annotation, and only when the current user
            // owns it; an annotation of another user gets an information message.
            Annotation current = session.getSelectedRoot();
            if (current != null) {
              if (current.isOwnedByUser()) {
                Color oldColor = current.getColor();
                try {
                  // Reset (2) takes the stored default: setting 38 (yellow) for subtype 2,
                  // otherwise setting 39 (red). Change (1) asks the user, starting from the
                  // current color.
                  Color newColor = (action == 2)
                      ? new Color(
                          params.getIntSetting(current.subtype == 2 ? 38
                              : 39, current.subtype == 2 ? Color.yellow.getRGB() : Color.red.getRGB()))
                      : session.pickColor(oldColor);
                  // Skips setColor when the chosen color equals the present one, so an unchanged
                  // pick causes no update.
                  if (!newColor.equals(current.getColor())) current.setColor(newColor);
                }
                catch (Exception e2) {UiUtil.showError(AnnotationToolbar.this, Messages.getString("AnnUpdateError"), e2);}
                // Leaves the switch so the access message below is shown only for annotations the
                // user does not own.
                break;
              }
              UiUtil.showMessage(frame, Messages.getString("AnnAccessError"), Messages.getString("AnnTitle"),
                  JOptionPane.INFORMATION_MESSAGE);
            }
            break;
          case 3: // default note color
          case 4: // default shape color
          case 5: // both default colors
            // Action 5 starts the picker from the shape default (setting 39) but, when changed,
            // writes the result into both keys.
            int rgb = params.getIntSetting(action == 3 ? 38 : 39,
                action == 3 ? Color.yellow.getRGB() : Color.red.getRGB());
            Color color = new Color(rgb);
            Color newColor = color;
            // If pickColor throws, newColor keeps the starting color, so the comparison below
            // finds no change and nothing is stored.
            try {
              newColor = session.pickColor(color);
            }
            catch (Exception e2) {UiUtil.showError(AnnotationToolbar.this, Messages.getString("AnnUpdateError"), e2);}
            if (newColor.getRGB() != rgb) {
              color = newColor;
              if (action == 3 || action == 5)
                  params.setIntSetting(38, color.getRGB());
              if (action == 4 || action == 5)
                  params.setIntSetting(39, color.getRGB());
            }
            break;
          case 6: // reset colors
            params.setIntSetting(38, Color.yellow.getRGB());
            params.setIntSetting(39, Color.red.getRGB());
            break;
          case 7: // toggle count display
            // Setting 50 and AnnotationDialog.defaults.showCharCount are flipped together.
            // showContextMenu reads the flag to label this entry, so the two must not drift apart.
            boolean value = !params.getBoolSetting(50, false);
            AnnotationDialog.defaults.showCharCount = value;
            params.setBoolSetting(50, value);
            session.closeAllAnnotations();
            break;
          case 8: saveReview(); break;
          case 9: refreshAnnotations(); break;
          case 10: revertChanges(); break;
          case 11: duplicateAnnotation(false); break;
          case 12: duplicateAnnotation(true); break;
          case 13: reloadDocument(); break;
          case 14: {
            boolean show = !params.getBoolSetting(52, false);
            params.setBoolSetting(52, show);
            refreshPanels();
            refreshButtons();
            break;
          }
          // Tool-selection entries: action 100 + k sets tool mode k. The note mode 2 (action 102)
          // has no case, and the menu builds no such entry.
          case 100:
          case 101:
          case 103:
          case 104:
          case 105:
          case 106: {
            // ptype is both the stored tool mode (setting 53) and the index into ViewHost.MODES
            // for the page to activate.
            int ptype = action - 100;
            params.setIntSetting(53, ptype);
            params.setPage(ViewHost.MODES[ptype]);
            refreshButtons();
            break;
          }
          default:
            break;
        }
        // After any default-color action (3 to 6) the user's own visible annotations may be
        // recolored. The prompt is reached whether or not a default actually changed.
        Vector v = null;
        if (((action == 3) || (action == 4) || (action == 5) || (action == 6))
            && (v = session.listVisibleAnnotations(true, false, false)) != null && v.size() > 0) {
          Vector pages = v;
          // Walks backwards so removing index i does not shift the elements still to be checked.
          // The list returned by listVisibleAnnotations is filtered in place.
          for (int i = pages.size() - 1; i >= 0; i--) {
            Annotation a = (Annotation) pages.get(i);
            if (!a.isOwnedByUser()) pages.remove(i);
          }
          // A result of 0 is the YES answer of a YES_NO dialog; each annotation then takes the
          // default for its subtype, as in the reset case.
          if (pages.size() > 0
              && UiUtil.showConfirm(frame, Messages.getString("AnnUpdateColors"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_OPTION) == 0) {
            for (int i = pages.size() - 1; i >= 0; i--) {
              Annotation a = (Annotation) pages.get(i);
              Color color = new Color(params.getIntSetting(a.subtype == 2 ? 38
                  : 39, a.subtype == 2 ? Color.yellow.getRGB() : Color.red.getRGB()));
              a.setColor(color);
            }
          }
        }
      }
    };
    // Seeds the caches before registering listeners, so the first change event compares against
    // real values.
    if (doc != null) {
      annotationCount = doc.listVisibleAnnotations(false, false, false).size();
      pageIndex = doc.getDisplayMode();
      hasReview = doc.getSelectedAnnotation() != null;
      // Changes to setting 105 resync the toggle buttons' selected state with the active page.
      doc.params.addListener(105, new Callback() {
        public void accept(Object state) {updateSelection();}
      });
      // When the view is hidden, or its flags or index change, the cached count, selection and
      // display mode are rechecked; showing the view refreshes the buttons directly.
      doc.addViewListener(new ViewListener() {
        public void onVisibilityChanged(boolean visible) throws Exception {
          if (visible) refreshButtons();
          else {
            checkAnnotationChange();
            setPageIndex(controller.getDisplayMode());
          }
        }
        public void onIndexChanged(int index) throws Exception {
          setPageIndex(index);
        }
        public void onFlagsChanged(boolean state, boolean invert, boolean swap, boolean flip, boolean warn) throws Exception {
          checkAnnotationChange();
        }
      });
    }
    // refreshPanels must run first so the shape buttons are in their panel before refreshButtons
    // sets their visibility and enabled state.
    refreshPanels();
    refreshButtons();
  }

  /**
   * Clears the panel, spacers included, and then adds the five shape buttons. Adding a component
   * to a container removes it from its previous parent in AWT, so the other panel loses them.
   */
  private void fillToolPanel(JPanel panel, boolean useSpacers) {
    panel.removeAll();
    panel.add(ovalButton, null);
    if (useSpacers) {panel.add(ToolbarUtil.createTallSpacer());}
    panel.add(freehandButton, null);
    if (useSpacers) {panel.add(ToolbarUtil.createTallSpacer());}
    panel.add(lineButton, null);
    if (useSpacers) {panel.add(ToolbarUtil.createTallSpacer());}
    panel.add(arrowButton, null);
    if (useSpacers) {panel.add(ToolbarUtil.createTallSpacer());}
    panel.add(highlightButton, null);
    if (useSpacers) {panel.add(ToolbarUtil.createTallSpacer());}
  }

  /**
   * The options layout applies only when Annotation.DEBUG_OUTPUT is set and setting 52 is true.
   * Otherwise the buttons go without spacers into bottomPanel, and optionsPanel is hidden.
   */
  private void refreshPanels() {
    boolean showOptions = Annotation.DEBUG_OUTPUT
        && controller.params.getBoolSetting(52, false);
    if (showOptions) {
      bottomPanel.removeAll();
      fillToolPanel(optionsPanel, true);
    }
    else {
      optionsPanel.removeAll();
      fillToolPanel(bottomPanel, false);
    }
    bottomPanel.setVisible(!showOptions);
    optionsPanel.setVisible(showOptions);
  }

  /**
   * Recomputes the icon, visibility and enabled state of every button from the settings and the
   * cached count, selection and display mode.
   */
  private void refreshButtons() {
    updateSaveIcon();
    boolean showGroup = Annotation.DEBUG_OUTPUT
        && controller.params.getBoolSetting(52, false);
    int mode = Annotation.DEBUG_OUTPUT ? controller.params.getIntSetting(53, 0)
        : 0;
    // Unless the options group is shown, only the shape matching setting 53 stays visible. Without
    // DEBUG_OUTPUT the mode is 0, so only the rectangle shows; for example, mode 5 leaves only the
    // arrow. The note button is never hidden here.
    rectangleButton.setVisible(showGroup || mode == 0);
    ovalButton.setVisible(showGroup || mode == 4);
    freehandButton.setVisible(showGroup || mode == 3);
    lineButton.setVisible(showGroup || mode == 1);
    arrowButton.setVisible(showGroup || mode == 5);
    highlightButton.setVisible(showGroup || mode == 6);
    boolean approve = controller.checkApprovalAllowed((Component) null);
    rectangleButton.setEnabled(approve);
    ovalButton.setEnabled(approve);
    freehandButton.setEnabled(approve);
    lineButton.setEnabled(approve);
    arrowButton.setEnabled(approve);
    highlightButton.setEnabled(approve);
    noteButton.setEnabled(approve);
    deleteButton.setEnabled(approve && hasReview);
    // Stepping needs somewhere to go. With two or more annotations it is enabled, and with exactly
    // one it is enabled only if that one is not already selected.
    nextButton.setEnabled(PageModes.isSpecial(pageIndex)
        && (annotationCount > 1 || (annotationCount == 1 && !hasReview)));
    saveButton.setEnabled(approve);
    // When approval is refused while a tool is active, the page falls back to 1, so no drawing
    // tool stays armed with its button disabled.
    if (!approve && ViewHost.isActiveMode(controller.params.getPage())) {
      controller.params.setPage(1);
    }
  }

  /**
   * Shows the save icons when modified annotations exist and the update icons otherwise, for both
   * the enabled and the disabled state.
   */
  private void updateSaveIcon() {
    boolean modified = controller.hasModifiedAnnotations(false);
    saveButton.setIcon(modified ? saveIcon : updateIcon);
    saveButton.setDisabledIcon(modified ? saveDisabledIcon : updateDisabledIcon);
  }

  /**
   * The full refresh runs only when the count or selection changed. The save icon is updated in
   * either case, since modification state can change while both stay the same.
   */
  private void checkAnnotationChange() {
    int count = controller.listVisibleAnnotations(false, false, true).size();
    boolean selected = controller.getSelectedAnnotation() != null;
    if (annotationCount == count && hasReview == selected) {
      updateSaveIcon();
      return;
    }
    annotationCount = count;
    hasReview = selected;
    refreshButtons();
  }

  /**
   * Ignores repeated indexes to avoid needless refreshes.
   */
  private void setPageIndex(int index) {
    if (index == pageIndex) return;
    pageIndex = index;
    refreshButtons();
  }

  private void updateSelection() {
    int index = controller.params.getPage();
    rectangleButton.setSelected(9 == index);
    ovalButton.setSelected(19 == index);
    freehandButton.setSelected(16 == index);
    lineButton.setSelected(18 == index);
    arrowButton.setSelected(20 == index);
    noteButton.setSelected(10 == index);
    highlightButton.setSelected(21 == index);
  }

  /**
   * Failures are reported in an error dialog rather than propagated to the button listener.
   */
  final void deleteSelected() {
    try {
      controller.deleteSelectedAnnotation();
      frame.repaint();
    }
    catch (Exception ex) {UiUtil.showError(this, Messages.getString("AnnUpdateError"), ex);}
  }

  /**
   * A plain click also clears the selection; with shift held the current selection is kept while
   * the tool changes. The other activate methods follow the same pattern with their own page
   * numbers.
   */
  final void activateRectangleTool(MouseEvent e) {
    controller.params.setPage(9);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  final void activateOvalTool(MouseEvent e) {
    controller.params.setPage(19);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  final void activateFreehandTool(MouseEvent e) {
    controller.params.setPage(16);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  final void activateLineTool(MouseEvent e) {
    controller.params.setPage(18);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  final void activateArrowTool(MouseEvent e) {
    controller.params.setPage(20);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  final void activateHighlightTool(MouseEvent e) {
    controller.params.setPage(21);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  final void activateNoteTool(MouseEvent e) {
    controller.params.setPage(10);
    if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) controller.selectAnnotation((Annotation) null);
  }

  /**
   * Catches Throwable, so any failure while cycling ends in an error dialog on the frame.
   */
  final void navigateAnnotation(int sortIndex, boolean changeAppearance) {
    try {
      controller.cycleSelection(sortIndex, changeAppearance, true, true);
      frame.repaint();
    }
    catch (Throwable ex) {UiUtil.showError(frame, Messages.getString("AnnNextError"), ex);}
  }

  /**
   * Rebuilds the menu on every press with the current sort index and date mode preselected. The
   * finally block restores the look and feel even if building or showing the menu throws.
   */
  final void showSortMenu() {
    try {
      controller.applySwingLookAndFeel();
      sortMenu = new JPopupMenu();
      for (int i = 0; i < sortLabels.length; i++) {
        JMenuItem item = (JMenuItem) sortMenu.add(new JRadioButtonMenuItem(sortLabels[i], i == sortIndex));
        item.setActionCommand(String.valueOf(i));
        item.addActionListener(sortMenuListener);
      }
      sortMenu.addSeparator();
      for (int i = 0; i < dateSortLabels.length; i++) {
        JMenuItem item = (JMenuItem) sortMenu.add(new JRadioButtonMenuItem(dateSortLabels[i], i == dateSortMode));
        item.setActionCommand(String.valueOf(i + sortLabels.length));
        item.addActionListener(sortMenuListener);
      }
      sortMenu.show(nextButton, nextButton.getWidth(), 0);
    }
    finally {
      controller.restoreLookAndFeel();
    }
  }

  /**
   * Builds a context menu for the tool that opened it; mode goes into the high part of every
   * command value so the listener can recover the action from the low byte. Nothing happens until
   * the settings are initialized.
   */
  public final void showContextMenu(MouseEvent e, int mode) {
    if (!controller.params.initialized) return;
    boolean minimized = AnnotationDialog.defaults.showCharCount;
    boolean showOptions = Annotation.DEBUG_OUTPUT
        && controller.params.getBoolSetting(52, false);
    // Set only in debug builds, and only for modes other than the note (2) and -1.
    boolean requireLock = Annotation.DEBUG_OUTPUT && mode != 2 && mode != -1;
    Annotation selectedAnnotation = controller.getSelectedRoot();
    boolean selection = selectedAnnotation != null;
    Annotation selectedAnnotation2 = controller.getSelectedAnnotation();
    boolean hasStatus = false;
    JMenu statusMenu = null;
    // The review-status submenu exists only when an annotation is selected; each entry's command
    // is its index 0 to 4, passed to setStatus on the root with the current user name.
    if (selectedAnnotation2 != null) {
      statusMenu = new JMenu(Messages.getString("AnnReviewStatus"));
      final Annotation tempAnnotation = selectedAnnotation2;
      final String[] statusSet =
        {
            Messages.getString("AnnStatusNone"), Messages.getString("AnnStatusAccepted"), Messages.getString("AnnStatusRejected"),
            Messages.getString("AnnStatusCancelled"), Messages.getString("AnnStatusCompleted")
        };
      ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e1) {
          JMenuItem item = (JMenuItem) e1.getSource();
          String index = item.getActionCommand();
          Integer status = new Integer(index);
          try {
            tempAnnotation.getRoot().setStatus(status.intValue(), controller.params.getUserName(), controller.params);
          }
          catch (Throwable ex) {
            ex.printStackTrace();
            UiUtil.showError(tempAnnotation.dialog, Messages.getString("AnnReviewStatusChangeError"), ex);
          }
        }
      };
      // The raw status becomes a message key by prefixing "AnnStatus". The matching entry is
      // preselected only when the looked-up text equals one of the five labels, and hasStatus then
      // chooses the status icon below.
      String status = tempAnnotation.getRoot().getStatusOf(controller.params.getUserName());
      if (status != null) {
        status = Messages.getString("AnnStatus" + status);
        hasStatus = true;
      }
      for (int i = 0; i < statusSet.length; i++) {
        JMenuItem item = (JMenuItem) statusMenu.add(new JRadioButtonMenuItem(statusSet[i], statusSet[i].equals(status)));
        item.setActionCommand("" + i);
        item.addActionListener(listener);
      }
    }

    boolean canUndo = controller.hasModifiedAnnotations(false);
    boolean canDelete = selection && selectedAnnotation2.isOwnedByUser();
    // items, values and icons each have 31 entries matched by position; each null item is a
    // separator, paired with -1 in values, and the statusMenu entry is a submenu, also with -1.
    Object[] items =
      {
          Messages.getString("AnnRectTT"), Messages.getString("AnnOvalTT"), Messages.getString("AnnFreehandTT"), Messages.getString("AnnLineTT"),
          Messages.getString("AnnArrowTT"), Messages.getString("AnnHighlightTT"), null,
          Messages.getString(showOptions ? "AnnOptionsHide" : "AnnOptionsShow"), null,
          Messages.getString("AnnUpdate"), Messages.getString("AnnSave"), Messages.getString("AnnRevert"), null,
          Messages.getString("AnnNewRectGlobal"), null,
          Messages.getString("AnnDeleteTT2"), Messages.getString("AnnReply"), Messages.getString("AnnReplyCopy"), Messages.getString("AnnDuplicateTT"),
          null, Messages.getString("AnnColorChange"), Messages.getString("AnnColorReset"), null,
          Messages.getString("AnnColorDefaultNote"), Messages.getString("AnnColorDefaultRect"), Messages.getString("AnnColorDefaultBoth"),
          Messages.getString("AnnColorDefaultsReset"), null, statusMenu, null,
          Messages.getString(minimized ? "AnnCountHide" : "AnnCountShow")
      };
    // Both the update and the save entries carry action 8, so each runs saveReview. The entry
    // labelled for duplicating carries action 9 and runs refreshAnnotations, while the two reply
    // entries carry 11 and 12 and run duplicateAnnotation.
    int[] values =
      {
          mode * 256 + 100 + 0, mode * 256 + 100 + 4, mode * 256 + 100 + 3,
          mode * 256 + 100 + 1, mode * 256 + 100 + 5, mode * 256 + 100 + 6, -1,
          mode * 256 + 14, -1, mode * 256 + 8, mode * 256 + 8, mode * 256 + 10, -1,
          mode * 256 + 13, -1,
          mode * 256 + 0, mode * 256 + 11, mode * 256 + 12, mode * 256 + 9,
          -1, mode * 256 + 1, mode * 256 + 2, -1, mode * 256 + 3, mode * 256 + 4, mode * 256 + 5,
          mode * 256 + 6, -1,
          -1, -1, mode * 256 + 7
      };
    // Per-entry flags drawn from showOptions, requireLock, canUndo, selection and canDelete.
    boolean[] states =
      {
          !showOptions && requireLock, !showOptions && requireLock, !showOptions && requireLock, !showOptions && requireLock,
          !showOptions && requireLock, !showOptions && requireLock, !showOptions && requireLock, requireLock, requireLock, !canUndo, canUndo,
          canUndo, true, true, true, canDelete, selection, selection,
          selection, selection, selection, selection, selection, true, true, true, true, true,
          selection, selection, true, true
      };
    // The change-color entry shows the selected root's color, and the default entries show the
    // stored defaults from settings 38 and 39. The status entry uses the user's status icon scaled
    // to 20 by 20.
    Icon[] icons =
      {
          UiUtil.loadIcon("Rectangle20.png", this), UiUtil.loadIcon("Oval20.png", this), UiUtil.loadIcon("Freehand20.png", this),
          UiUtil.loadIcon("Line20.png", this), UiUtil.loadIcon("Arrow20.png", this), UiUtil.loadIcon("Highlight20.png", this), null,
          UiUtil.loadIcon("empty20.gif", this), null, UiUtil.loadIcon("Update20.gif", this), UiUtil.loadIcon("Save20.png", this),
          UiUtil.loadIcon("Undo20.gif", this), null,
          UiUtil.loadIcon("Rectangle20.png", this), null,
          UiUtil.loadIcon("Del20.gif", this), UiUtil.loadIcon("Reply20.png", this), UiUtil.loadIcon("Reply20.png", this),
          UiUtil.loadIcon("empty20.gif", this),
          null, selection ? DiffModePanel.colorIcon(selectedAnnotation.getColor()) : null, UiUtil.loadIcon("Undo20.gif", this), null,
          DiffModePanel.colorIcon(new Color(controller.params.getIntSetting(38, Color.yellow.getRGB()))),
          DiffModePanel.colorIcon(new Color(controller.params.getIntSetting(39, Color.red.getRGB()))),
          DiffModePanel.swatchIcon(new Color(controller.params.getIntSetting(38, Color.yellow.getRGB())), new Color(
              controller.params.getIntSetting(39, Color.red.getRGB()))),
          UiUtil.loadIcon("Undo20.gif", this), null,
          hasStatus ? new ImageIcon(AnnotationDialog.defaults
              .statusIcon(selectedAnnotation2.getRoot().getStatusOf(controller.params.getUserName()), this).getImage().getScaledInstance(20, 20,
                  java.awt.Image.SCALE_SMOOTH)) : UiUtil.loadIcon("empty20.gif", this), null,
          UiUtil.loadIcon("empty20.gif", this)
      };
    // The document's Swing look and feel is applied only while the menu is built and shown, and
    // restored in finally.
    try {
      controller.applySwingLookAndFeel();
      ToolbarUtil.showPopupMenu(e, items, icons, values, states, null, null, contextMenuListener);
    }
    finally {
      controller.restoreLookAndFeel();
    }
  }

  /**
   * Saves right away when nothing is modified; otherwise it saves only if checkApprovalAllowed
   * agrees. The selected annotation's uniqueName is passed along, or null when none is selected.
   */
  private void saveReview() {
    try {
      Annotation top = controller.getSelectedAnnotation();
      String current = top != null ? top.uniqueName : null;
      if (!controller.hasModifiedAnnotations(false) || controller.checkApprovalAllowed(this))
          controller.saveAnnotations(true, true, current);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      UiUtil.showError(frame, Messages.getString("AnnUpdateError"), ex);
    }
  }

  /**
   * Does nothing when there are no modifications; otherwise it asks for confirmation and calls
   * saveAnnotations with false as the first argument, the same call a shift-click on the save
   * button makes.
   */
  private void revertChanges() {
    try {
      if (controller.hasModifiedAnnotations(false)
          && UiUtil.showConfirm(this, Messages.getString("AnnRevertPrompt"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_OPTION) == 0)
              controller.saveAnnotations(false, true, null);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      UiUtil.showError(frame, Messages.getString("AnnUpdateError"), ex);
    }
  }

  /**
   * Creates a reply from the selected annotation, closes all open annotations and then refreshes
   * the new reply's view; clear is passed to createReply. Without a selection or approval nothing
   * happens.
   */
  private void duplicateAnnotation(boolean clear) {
    try {
      Annotation selected = controller.getSelectedAnnotation();
      if (selected != null && controller.checkApprovalAllowed(this)) {
        Annotation a = selected.createReply(clear);
        controller.closeAllAnnotations();
        a.refreshView();
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      UiUtil.showError(frame, Messages.getString("AnnUpdateError"), ex);
    }
  }

  /**
   * Reopens through the frame with a null path and true as the second argument.
   */
  private void reloadDocument() {
    try {
      frame.openDocument((String) null, true);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      UiUtil.showError(frame, Messages.getString("AnnUpdateError"), ex);
    }
  }

  /**
   * Without shift and with modifications, approval is required and the save runs with true. With
   * shift and modifications, the revert prompt appears and a yes runs the save with false,
   * matching revertChanges. Without modifications the save runs directly with !shift and no
   * prompt.
   */
  final void saveAnnotations(ActionEvent e) {
    try {
      boolean quickAction = ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
      boolean locked = controller.hasModifiedAnnotations(false);
      boolean approved = locked && !quickAction;
      if (approved && !controller.checkApprovalAllowed(this)) return;
      if (approved
          || !locked
          || UiUtil.showConfirm(this, Messages.getString("AnnRevertPrompt"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_OPTION) == 0)
          controller.saveAnnotations(!quickAction, true, null);
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      UiUtil.showError(frame, Messages.getString("AnnUpdateError"), ex);
    }
  }

  /**
   * Math.max keeps both lookups in range while either index is still -1, such as during
   * construction, when the sort index is set before the date mode.
   */
  private void updateSortTooltip() {
    nextButton.setToolTipText("<html>&nbsp;"
        + Messages.format("AnnNextTT2", new Object[]
        {
            sortLabels[Math.max(sortIndex, 0)],
            dateSortLabels[Math.max(dateSortMode, 0)]
        }) + "<br>&nbsp;" + Messages.getString("AnnSortReverseOrder") + sortDirectionText + "</html>");
  }

  /**
   * Stores the index under setting 4 and refreshes the tooltip only when it changes, so repeated
   * menu picks cost nothing.
   */
  private void setSortIndex(int newSortIndex) {
    if (newSortIndex != sortIndex) {
      sortIndex = newSortIndex;
      controller.params.setIntSetting(4, sortIndex);
      updateSortTooltip();
    }
  }

  /**
   * Same pattern as setSortIndex, using setting 54.
   */
  private void setDateSortMode(int newDateSortMode) {
    if (newDateSortMode != dateSortMode) {
      dateSortMode = newDateSortMode;
      controller.params.setIntSetting(54, dateSortMode);
      updateSortTooltip();
    }
  }

  /**
   * Runs for menu action 9; it calls the document's duplicateAnnotation and shows any failure in
   * an error dialog.
   */
  private void refreshAnnotations() {
    try {
      controller.duplicateAnnotation();
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      UiUtil.showError(frame, Messages.getString("AnnUpdateError"), ex);
    }
  }
}
