/*
 * Drives a JComboBox of pages through first, previous, next and last buttons and a text field that
 * shows the current page and the page count. Button clicks and page numbers typed into the field
 * all end in gotoPage, which sets the combo box index; refreshState then re-enables the controls
 * and rewrites the field. When reversed is set, the combo box lists pages backwards, so display
 * positions are mapped with count - 1 - index. When hasTrailingItem is set, the last combo item is
 * not counted as a page. A null combo box makes the navigation calls do nothing and leaves every
 * control disabled.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UiUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A component to provide navigation controls within a combo box.
 */
public final class PageNavigator extends JPanel {
  /**
   * Supplied by the caller and may be null; the navigation methods check for that before using it.
   */
  JComboBox pageSelector;
  boolean reversed;
  /**
   * When true, the combo box's last item is left out of the page count; for example, 6 items give
   * 5 pages.
   */
  boolean hasTrailingItem = true;
  /**
   * Set while the warning is showing, so a re-entrant parse, such as one from the field losing
   * focus to the dialog, shows no second warning.
   */
  boolean errorShown = false;

  private JButton firstButton;
  private JButton lastButton;
  private JButton nextButton;
  private JButton previousButton;
  private JTextField pageField;

  public PageNavigator(JComboBox theComboBox, boolean backwards, boolean hasTrailingItem) {
    this.pageSelector = theComboBox;
    this.reversed = backwards;
    this.hasTrailingItem = hasTrailingItem;
    buildControls();
    this.firstButton.setRolloverEnabled(true);
    this.firstButton.setMargin(ToolbarUtil.zeroInsets());
    this.firstButton.setIcon(UiUtil.loadIcon("First20.gif", this));
    this.firstButton.setDisabledIcon(UiUtil.loadIcon("First20Disabled.gif", this));
    this.firstButton.setToolTipText(Messages.getString("NavigatorFirstTT"));
    this.previousButton.setRolloverEnabled(true);
    this.previousButton.setMargin(ToolbarUtil.zeroInsets());
    this.previousButton.setIcon(UiUtil.loadIcon("Back20.gif", this));
    this.previousButton.setDisabledIcon(UiUtil.loadIcon("Back20Disabled.gif", this));
    this.previousButton.setToolTipText(Messages.getString("NavigatorPreviousTT"));
    this.nextButton.setRolloverEnabled(true);
    this.nextButton.setMargin(ToolbarUtil.zeroInsets());
    this.nextButton.setIcon(UiUtil.loadIcon("Forward20.gif", this));
    this.nextButton.setDisabledIcon(UiUtil.loadIcon("Forward20Disabled.gif", this));
    this.nextButton.setToolTipText(Messages.getString("NavigatorNextTT"));
    this.lastButton.setRolloverEnabled(true);
    this.lastButton.setMargin(ToolbarUtil.zeroInsets());
    this.lastButton.setIcon(UiUtil.loadIcon("Last20.gif", this));
    this.lastButton.setDisabledIcon(UiUtil.loadIcon("Last20Disabled.gif", this));
    this.lastButton.setToolTipText(Messages.getString("NavigatorLastTT"));
    // Sets the initial button states and page text from the combo box's current selection.
    refreshState();
  }

  private void buildControls() {
    firstButton = new JButton();
    previousButton = new JButton();
    pageField = new JTextField();
    nextButton = new JButton();
    lastButton = new JButton();

    setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));

    setMaximumSize(new Dimension(162, 27));
    setMinimumSize(new Dimension(162, 27));
    setPreferredSize(new Dimension(162, 27));
    setRequestFocusEnabled(false);
    // The buttons cannot take focus, so clicking one leaves focus in the page field and does not
    // fire its focusLost parse.
    firstButton.setFocusable(false);
    firstButton.setMargin(new Insets(0, 14, 0, 14));
    firstButton.setMaximumSize(new Dimension(23, 23));
    firstButton.setMinimumSize(new Dimension(10, 10));
    firstButton.setPreferredSize(new Dimension(23, 23));
    firstButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        firstClicked();
      }
    });
    add(firstButton);

    previousButton.setFocusable(false);
    previousButton.setMargin(new Insets(0, 14, 0, 14));
    previousButton.setMaximumSize(new Dimension(23, 23));
    previousButton.setMinimumSize(new Dimension(10, 10));
    previousButton.setPreferredSize(new Dimension(23, 23));
    previousButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        previousClicked();
      }
    });
    add(previousButton);

    pageField.setHorizontalAlignment(SwingConstants.CENTER);
    pageField.setToolTipText(Messages.getString("NavigatorPageTT"));
    pageField.setMaximumSize(new Dimension(60, 23));
    pageField.setMinimumSize(new Dimension(60, 23));
    pageField.setPreferredSize(new Dimension(60, 23));
    pageField.addFocusListener(new FocusAdapter() {
      public final void focusGained(FocusEvent e) {
        selectAllFromField(e);
      }
      public final void focusLost(FocusEvent e) {
        // Leaving the field applies whatever page number was typed.
        applyPageFromField(e);
      }
    });
    pageField.addKeyListener(new KeyAdapter() {
      public final void keyPressed(KeyEvent e) {
        onEnterKey(e);
      }
    });
    add(pageField);

    nextButton.setFocusable(false);
    nextButton.setMargin(new Insets(0, 14, 0, 14));
    nextButton.setMaximumSize(new Dimension(23, 23));
    nextButton.setMinimumSize(new Dimension(10, 10));
    nextButton.setPreferredSize(new Dimension(23, 23));
    nextButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        nextClicked();
      }
    });
    add(nextButton);

    lastButton.setFocusable(false);
    lastButton.setMargin(new Insets(0, 14, 0, 14));
    lastButton.setMaximumSize(new Dimension(23, 23));
    lastButton.setMinimumSize(new Dimension(10, 10));
    lastButton.setPreferredSize(new Dimension(23, 23));
    lastButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        lastClicked();
      }
    });
    add(lastButton);
  }

  private static void selectAllText(JTextField textfield) {
    textfield.setSelectionStart(0);
    textfield.setSelectionEnd(textfield.getText().length());
  }

  private void applyPageNumber(JTextField textfield) {
    int count = 0;
    int index = -1;

    if (this.pageSelector != null) {
      count = getPageCount();
      if (reversed) {
        // Current page in display order, zero-based, so typed input can be compared with it.
        index = count - 1 - this.pageSelector.getSelectedIndex();
      } else {
        index = this.pageSelector.getSelectedIndex();
      }
    }

    try {
      // Reads the first space-separated word as the page number; if that word is not a number, it
      // is dropped and the rest is retried. Text like "Page 3 / 10" fails on "Page" and then
      // parses "3" as index 2. Text with no space that fails to parse goes to the warning.
      String editPageNo = textfield.getText().trim();
      while (true) {
        String testVal = editPageNo;
        if (editPageNo.indexOf(' ') != -1) {
          testVal = testVal.substring(0, testVal.indexOf(' '));
        }
        if (Log.debug) {
          Log.logMessage("editPageNo: " + editPageNo + "; " + testVal);
        }
        int newIndex;
        try {
          newIndex = Integer.parseInt(testVal) - 1;
        } catch (NumberFormatException e) {
          if (editPageNo.indexOf(' ') != -1) {
            editPageNo = editPageNo.substring(editPageNo.indexOf(' ') + 1,
                editPageNo.length());
            continue;
          } else {
            throw e;
          }
        }
        // Entering the current page only refreshes, restoring the field's formatted text.
        if (newIndex == index) {
          refreshState();
          return;
        } else if (newIndex >= 0 && newIndex < count) {
          if (reversed) {
            newIndex = count - 1 - newIndex;
          }
          gotoPage(newIndex);
          return;
        } else {
          // Out-of-range numbers reach the same warning as text that cannot be parsed.
          throw new ParseException(Messages.getString("PagesNumberError"));
        }
      }
    } catch (Exception ex) {
      // Throw up message dialog only once
      if (!errorShown) {
        errorShown = true;
        textfield.requestFocus();
        selectAllText(textfield);
        // The warning states the page count. The field keeps the rejected text, selected, so it
        // can be retyped.
        UiUtil.showMessage(this,
            Messages.format("PagesNumberError2", new Object[] { new Integer(count) }),
            Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
        errorShown = false;
      }
    }
  }

  /**
   * Item count less one when hasTrailingItem is set, or 0 without a combo box.
   */
  private int getPageCount() {
    int count = 0;
    if (this.pageSelector != null) {
      count = this.pageSelector.getItemCount();
      if (hasTrailingItem) {
        --count;
      }
    }
    return count;
  }

  private void applyPageFromField(FocusEvent e) {
    JTextField textfield = (JTextField)e.getSource();
    applyPageNumber(textfield);
  }

  private void selectAllFromField(FocusEvent e) {
    JTextField textfield = (JTextField)e.getSource();
    selectAllText(textfield);
  }

  public final void goFirst() {
    if (this.pageSelector != null) {
      gotoPage(reversed ? getPageCount() - 1 : 0);
    }
  }

  public final void goLast() {
    if (this.pageSelector != null) {
      gotoPage(reversed ? 0 : getPageCount() - 1);
    }
  }

  /**
   * Keeps a combo index in range; with 5 pages, 7 becomes 4 and -1 becomes 0.
   */
  private int clampIndex(int index) {
    if (index <= 0) {
      return 0;
    } else if (index >= getPageCount() - 1) {
      return getPageCount() - 1;
    } else {
      return index;
    }
  }

  public final void goNext() {
    if (this.pageSelector != null) {
      // Works on combo indexes: in reversed order the next page is the item before, so the step is
      // -1.
      gotoPage(clampIndex(
          this.pageSelector.getSelectedIndex() + (reversed ? -1 : 1)));
    }
  }

  public final void goPrevious() {
    if (this.pageSelector != null) {
      gotoPage(clampIndex(
          this.pageSelector.getSelectedIndex() - (reversed ? -1 : 1)));
    }
  }

  private void lastClicked() {
    goLast();
  }

  private void nextClicked() {
    goNext();
  }

  private void previousClicked() {
    goPrevious();
  }

  private void firstClicked() {
    goFirst();
  }

  private void onEnterKey(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      // Enter applies the number, then selects the field's text, which is either the refreshed
      // page text or the rejected input.
      applyPageNumber((JTextField)e.getSource());
      selectAllText((JTextField)e.getSource());
    }
  }

  private void gotoPage(int index) {
    try {
      if (this.pageSelector != null) {
        // JComboBox throws for an index below -1 or past the last item; the catch turns that into
        // an error dialog.
        this.pageSelector.setSelectedIndex(index);
      }
      refreshState();
    } catch (Exception ex) {
      UiUtil.showError(this, Messages.getString("PagesIndexError"), ex);
    }
  }

  public final void refreshState() {
    int pageCount = 0;
    int pageIndex = -1;

    if (this.pageSelector != null) {
      pageCount = getPageCount();
      if (reversed) {
        pageIndex = pageCount - 1 - this.pageSelector.getSelectedIndex();
      } else {
        pageIndex = this.pageSelector.getSelectedIndex();
      }
    }

    // Computed from the display position, so with reversed set these refer to displayed page
    // numbers, not combo indexes.
    boolean last = (pageIndex == (pageCount - 1));
    boolean first = (pageIndex <= 0);
    // Remember the focus before the controls are enabled or disabled
    boolean isFocused = pageField.hasFocus();

    firstButton.setEnabled(!first);
    previousButton.setEnabled(!first);
    pageField.setText(Messages.format("PagesNumber",
      new Object[] { new Integer(pageIndex + 1), new Integer(pageCount) }));
    // The field is disabled only when the current page is both first and last, as with a single
    // page or no combo box.
    pageField.setEnabled(!first || !last);
    // Reselects the new text when the user was in the field, so typing replaces it.
    if (pageField.isEnabled() && isFocused) {
      selectAllText(pageField);
    }
    nextButton.setEnabled(!last);
    lastButton.setEnabled(!last);
  }
}
