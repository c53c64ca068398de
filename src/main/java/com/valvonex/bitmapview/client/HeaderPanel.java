/*
 * Base toolbar holding the page combo, the read-only title field, the optional navigator and index
 * panel, and buttons for tools panel, spread, print, help, close, distortion and page list, each
 * wired by ToolbarUtil.configureButton to a method here. The combo uses the document's pages
 * vector as its model, and its action listener drives onPageSelected, which either confirms and
 * clears the list when the clear-list entry is chosen or makes the chosen item current and defers
 * refreshPage. Subclasses supply opening, closing, clearing and refreshing. printEnabled and
 * spreadEnabled are read in the constructor, so they must be set before a panel is built.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Superclass for desktop toolbars.  Sets up common buttons and related
 * actions.
 */
public abstract class HeaderPanel extends JPanel
{
  static boolean printEnabled = false;

  static boolean spreadEnabled = false;

  /**
   * Matched by identity (==) in onPageSelected, so only this exact instance in the combo triggers
   * clearing.
   */
  static String clearListLabel =
    "... " + Messages.getString("FileClearList") + " ...";

  protected JButton printButton = new JButton();

  protected JButton helpButton = new JButton();

  protected JButton closeButton = new JButton();

  protected JToggleButton distortionButton = new JToggleButton();

  protected JToggleButton toolbarButton = new JToggleButton();

  protected PageNavigator navigator;
  /** The pages of pageCombo in a popup, beside the navigator. */
  protected IndexSelectorPanel pageIndex;

  protected JComboBox pageCombo;

  protected JTextField titleField;

  protected JToggleButton spreadButton = new JToggleButton();

  protected JPanel pagelistPanel = new JPanel();

  protected JToggleButton pagelistButton = new JToggleButton();

  protected ActionListener menuListener = null;

  /**
   * Rebuilt on every press of the page-list button.
   */
  private JPopupMenu popupMenu;

  protected CadDocument session;

  protected ViewHost viewSource;

  protected Frame owner;

  /**
   * Comes from isPrimary: it creates navigator and pageIndex and enables the duplicate and
   * per-file refresh handling in FileHeaderPanel's drop().
   */
  protected boolean multiFile;

  /**
   * The same Vector object as the document's pages; JComboBox built on a Vector uses it directly
   * as its model storage.
   */
  protected Vector pageItems;

  /**
   * Shared with subclasses; starts as the document's current page and is replaced by selection,
   * close and clear actions.
   */
  protected DocumentItem currentFile;

  public AlignmentPanel toolbarHandler = null;

  public DiffToolPanel printHandler = null;

  public abstract void openFile();

  public abstract void openFileDiff();

  public abstract void openFiles(File[] files);

  public abstract void clearList();

  public abstract void closeFile();

  protected abstract void refreshPage();

  /**
   * The wait cursor and the Swing look apply only while the frame is built and sized; both are
   * undone in finally even when building fails, and any Throwable is reported as a print error.
   */
  final void printDocument()
  {
    try
    {
      session.setWaitCursor(true);

      session.applySwingLookAndFeel();

      final UiFlags printFrame;

      try {
        printFrame = new UiFlags(session.getViewerFrame(), session, viewSource);

        // A false result reports a print error against the view host.
        printFrame.setCallback(new PrintCallback() {
          public final void onComplete(
            boolean result)
            throws Exception
          {
            if (!result) {
              UiUtil.showError(
                viewSource,
                Messages.getString("PrintError"),
                null);
            }
          }
        });

        printFrame.addInternalFrameListener(new InternalFrameAdapter() {
          private HeaderPanel panel;

          public final void internalFrameClosed(
            InternalFrameEvent evt)
          {
          }
        });

        printFrame.setSize(printFrame.getPreferredSize());

        printFrame.centerIn(session.getViewerFrame());
      } finally {
        session.restoreLookAndFeel();

        session.setWaitCursor(false);
      }

      printFrame.setVisible(true);

      // Queued to run after the current event, hiding and showing the frame once more after it
      // first appears.
      SwingUtilities.invokeLater(new Runnable() {
        private HeaderPanel panel;

        public final void run() {
          printFrame.setVisible(false);
          printFrame.setVisible(true);
        }
      });
    }
    catch (Throwable ex)
    {
      UiUtil.showError(this, Messages.getString("PrintError"), ex);
    }
  }

  /**
   * Does nothing without a session; any failure of refreshFrame is reported as a help error.
   */
  final void showHelp()
  {
    if (session != null)
    {
      try {
        session.refreshFrame();
      } catch (Throwable ex) {
        UiUtil.showError(this, Messages.getString("HelpError"), ex);
      }
    }
  }

  /**
   * The item's setting changes before switchPage so the switch uses it; the tooltip updates only
   * on success, and a failure leaves the new setting in place.
   */
  final void toggleDistortion()
  {
    currentFile.setDistortion(distortionButton.isSelected());

    try {
      session.switchPage(currentFile, true);

      updateDistortionTooltip();
    } catch (Throwable ex) {
      UiUtil.showError(this, Messages.getString("FileDistError"), ex);
    }
  }

  final void closeDocument()
  {
    closeFile();
  }

  /**
   * Every combo entry other than the clear-list label must be a DocumentItem, or the cast throws
   * ClassCastException. Declining the prompt reselects the current item, whose listener pass then
   * matches currentFile and does nothing.
   */
  protected final void onPageSelected()
  {
    Object newPage;

    if ((newPage = pageCombo.getSelectedItem()) == clearListLabel)
    {
      if (UiUtil.showConfirm(
            this, Messages.getString("FileClearPrompt"),
            Messages.getString("FileClearTitle"),
            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      {
        pageCombo.setSelectedItem(currentFile);
      } else {
        clearList();
      }

    } else if (currentFile != (DocumentItem) newPage)
    {
      currentFile = (DocumentItem) pageCombo.getSelectedItem();

      // Deferred so the refresh runs after the combo's own event handling ends.
      SwingUtilities.invokeLater(new Runnable() {
        public final void run() {
          refreshPage();
        }
      });
    }
  }

  /**
   * Orientation 1 when the button is selected, 0 otherwise; failures are reported and leave the
   * button's state as it is.
   */
  final void toggleSpread()
  {
    try {
      session.setOrientation(
        spreadButton.isSelected() ? 1 : 0);
    } catch (Throwable ex) {
      UiUtil.showError(this, Messages.getString("ReaderSpreadError"), ex);
    }
  }

  protected void onPagelistClick(EventObject e)
  {
    session.setShowLabels(pagelistButton.isSelected());
  }

  /**
   * Shows three radio items with the one at index getIntSetting(34, 1) selected, so medium by
   * default; each item's action command is its index, which menuListener writes back to setting
   * 34. The Swing look is undone in finally even if the popup fails.
   */
  private void showPagelistMenu(MouseEvent e)
  {
    try {
      session.applySwingLookAndFeel();

      String items[] = {
        Messages.getString("PagelistIconSizeSmall"),
        Messages.getString("PagelistIconSizeMedium"),
        Messages.getString("PagelistIconSizeLarge")
      };

      popupMenu = new JPopupMenu();

      JMenuItem item;

      int selected = session.params.getIntSetting(34, 1);

      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          item = (JMenuItem) popupMenu.add(
            new JRadioButtonMenuItem(items[i], i == selected));

          item.setActionCommand("" + i);

          item.addActionListener(menuListener);
        } else {
          popupMenu.addSeparator();
        }
      }

      JToggleButton sourceButton = (JToggleButton) e.getSource();

      popupMenu.show(sourceButton, sourceButton.getWidth(), 0);
    } finally {
      session.restoreLookAndFeel();
    }

    // Syncs the label setting with the toggle after every press, as a click does.
    session.setShowLabels(pagelistButton.isSelected());
  }

  /**
   * scrollUp goes to the first page and scrollDown to the last; without a navigator, as in a
   * non-primary panel, all four scroll methods do nothing.
   */
  public final void scrollUp()
  {
    if (navigator != null) navigator.goFirst();
  }

  public final void scrollDown()
  {
    if (navigator != null) navigator.goLast();
  }

  /**
   * scrollLeft maps to goNext and scrollRight to goPrevious.
   */
  public final void scrollLeft()
  {
    if (navigator != null) navigator.goNext();
  }

  public final void scrollRight()
  {
    if (navigator != null) navigator.goPrevious();
  }

  /**
   * Shows the current scale percentages (and the diff layer's, when
   * different) in the distortion button's tooltip.
   */
  protected final void updateDistortionTooltip()
  {
    // Each scale is shown as a percentage with two decimals, so a y scale of 1.25 becomes 100.0 *
    // 1.25 = 125; without a scale both stay "100". A diff scale that is non-null and differs is
    // added after " / ", and message line breaks become padded HTML breaks.
    String scaleY = "100";
    String scaleX = "100";

    Point2D.Double scale = currentFile.getScale();

    if (scale != null) {
      scaleY = UnitConverter.formatDecimals(100.0 * scale.y, 2);
      scaleX = UnitConverter.formatDecimals(100.0 * scale.x, 2);
    }

    Point2D.Double diffScale = currentFile.getDiffScale();

    if (diffScale != null && !diffScale.equals(scale)) {
      scaleY = scaleY + " / " + UnitConverter.formatDecimals(100.0 * diffScale.y, 2);
      scaleX = scaleX + " / " + UnitConverter.formatDecimals(100.0 * diffScale.x, 2);
    }

    distortionButton.setToolTipText("<html>&nbsp;" +
      Messages.format(
        currentFile.isDistortionOn() ? "FileDistOnTT" : "FileDistOffTT",
        new Object[] { scaleY, scaleX })
        .replaceAll("\n", "&nbsp;<br>&nbsp;") +
      "</html>");
  }

  /**
   * Assigns the session, host, frame, page vector and current item before building any control,
   * since the listeners and subclass code read them.
   */
  public HeaderPanel(
    CadDocument owner, ViewHost source, Frame parent,
    boolean isPrimary, boolean reverse, boolean trailing)
  {
    this.session = owner;
    this.viewSource = source;
    this.owner = parent;
    this.multiFile = isPrimary;

    this.pageItems = owner.pages;
    this.currentFile = owner.currentPage;

    if (Log.debug) Log.logMessage("Header panel init 1");
    {
      pageCombo = new JComboBox(pageItems);

      // A prototype value makes the combo size itself from this string instead of measuring every
      // page.
      pageCombo.setPrototypeDisplayValue(new String("hello"));

      pageCombo.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          onPageSelected();
        }
      });

      titleField = new JTextField();

      titleField.setEditable(false);

    }

    if (Log.debug) Log.logMessage("Header panel init 2");
    {
      // Only a primary panel gets a navigator and index panel; both share pageCombo as their
      // model.
      if (isPrimary) {
        navigator = new PageNavigator(pageCombo, reverse, trailing);
        pageIndex = new IndexSelectorPanel(pageCombo, trailing);
      }
    }

    if (Log.debug) Log.logMessage("Header panel init 3");
    {
      ToolbarUtil.configureButton(
        toolbarButton, this, "showtoptoolbar20.png", null,
        null, null,
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            // Option 49 is toggled, with showToolsPanel as its default.
            session.params.setBoolSetting(49,
              !session.params.getBoolSetting(49,
                session.params.showToolsPanel));
          }
        },
        null, null
      );

      if (spreadEnabled) {
        ToolbarUtil.configureButton(spreadButton, this,
          "ReaderSpread20.png", null, "ReaderSpreadTT", null,
          new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
              toggleSpread();
            }
          },
          null, null
        );
      }

      if (printEnabled) {
        ToolbarUtil.configureButton(printButton, this,
          "Print20.gif", "Print20Disabled.gif", "PrintTT", null,
          new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
              printDocument();
            }
          },
          null, null
        );

        // Starts disabled; in FileHeaderPanel it becomes enabled when the view host reports mode
        // 100.
        printButton.setEnabled(false);
      }

      ToolbarUtil.configureButton(
        helpButton, this, "Help20.gif", null, "FileHelpTT",
        null,
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            showHelp();
          }
        },
        null, null
      );

      ToolbarUtil.configureButton(
        closeButton, this, "close20.gif", null, "FileCloseTT",
        null,
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            closeDocument();
          }
        },
        null, null
      );

      ToolbarUtil.configureButton(distortionButton, this,
        "DistortionOff20.png", null,
        null, null,
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            toggleDistortion();
          }
        },
        null, null
      );

      distortionButton.setSelectedIcon(
        UiUtil.loadIcon("DistortionOn20.png", this));

      // Has no action listener: a click syncs the label setting through onPagelistClick and a
      // press opens the size menu.
      ToolbarUtil.configureButton(pagelistButton, this,
        "Pagelist20.png", null,
        "PagelistTT", null,
        null,
        null, new MouseHandler() {
          public final void onMouseClicked(MouseEvent e) {
            onPagelistClick((EventObject) e);
          }

          public final void onMousePressed(MouseEvent e) {
            showPagelistMenu(e);
          }
        }
      );

      // Parses the item's action command as an integer index; the parse sits outside the try, so
      // only a failing setIntSetting is reported to the user.
      menuListener = new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          JMenuItem source = (JMenuItem) e.getSource();

          String command = source.getActionCommand();

          int value = new Integer(command).intValue();

          try {
            session.params.setIntSetting(34, value);
          } catch (Throwable ex) {
            UiUtil.showError(HeaderPanel.this,
              Messages.getString("PagelistDisplayError"), ex);
          }
        }
      };

      pagelistPanel.setAlignmentX(JToggleButton.RIGHT_ALIGNMENT);

      pagelistPanel.setBorder(new EmptyBorder(0, 6, 0, 0));

      pagelistPanel.setLayout(
        new BoxLayout(pagelistPanel, BoxLayout.X_AXIS));

      pagelistPanel.add(pagelistButton);
    }

    if (Log.debug) Log.logMessage("Header panel init done");
  }
}
