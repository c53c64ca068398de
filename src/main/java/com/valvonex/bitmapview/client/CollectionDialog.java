/*
 * Shows a list of entries, modal or not, and records which one the user picked in the public
 * selectedIndex field. The constructor builds the widgets, fills the list and preselects its last
 * entry. The OK button, a double click on an entry and closing the window each copy the list's
 * current selection into selectedIndex, then hide and dispose of the dialog. Callers read
 * selectedIndex after setVisible(true) returns, which for a modal dialog happens once the dialog
 * is closed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/** A dialog to choose an entry from a list. */
public final class CollectionDialog extends JDialog {

  private JLabel headerLabel;
  private JLabel footerLabel;
  private JList list;
  private JPanel buttonPanel;
  private JPanel mainPanel;
  private JPanel labelPanel;
  private JScrollPane scrollPane;
  private JToggleButton okButton;

  /**
   * Stays -1 when no list data is given; otherwise it starts at the last index, so a list of 3
   * entries starts at 2. After the dialog closes it holds the list's selection, which is -1 if
   * nothing is selected.
   */
  public int selectedIndex = -1;

  public CollectionDialog(Vector diffsources,
      java.awt.Frame frame, boolean modal) {
    super(frame, modal);
    setTitle(Messages.getString("CollTitle"));
    // The widgets must exist before the following lines set their texts.
    buildUi();
    okButton.setText(Messages.getString("OkButton"));
    headerLabel.setText(Messages.getString("CollText1"));
    footerLabel.setText(Messages.getString("CollText2"));
    if (diffsources != null) {
      // For an empty Vector this makes the starting index -1.
      selectedIndex = diffsources.size() - 1;
      list.setListData(diffsources);
      list.setSelectedIndex(selectedIndex);
    }
  }

  private void buildUi() {
    mainPanel   = new JPanel();
    scrollPane  = new JScrollPane();
    list        = new JList();
    buttonPanel = new JPanel();
    okButton    = new JToggleButton();
    labelPanel  = new JPanel();
    headerLabel = new JLabel();
    footerLabel = new JLabel();

    // Closing through the window frame goes through cancel, so selectedIndex is updated the same
    // way as on OK.
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent e) {
        cancel();
      }
    });

    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        handleDoubleClick(e);
      }
    });
    scrollPane.setViewportView(list);
    scrollPane.setPreferredSize(new Dimension(400, 180));
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        accept();
      }
    });
    buttonPanel.add(okButton);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    labelPanel.setLayout(new BorderLayout());
    labelPanel.add(headerLabel, BorderLayout.NORTH);
    labelPanel.add(footerLabel, BorderLayout.SOUTH);
    mainPanel.add(labelPanel, BorderLayout.NORTH);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    // pack sizes the dialog from the 400x180 preferred size of the scroll pane plus the labels and
    // the button.
    pack();
  }

  private void handleDoubleClick(MouseEvent e) {
    // Double-clicking right here is just like clicking OK
    if (e.getClickCount() == 2) {
      // doClick fires the button's action listener, so a double click runs accept.
      okButton.doClick();
    }
  }

  private void accept() {
    selectedIndex = list.getSelectedIndex();
    // Hiding the dialog lets a caller blocked in setVisible(true) on a modal dialog continue and
    // read selectedIndex.
    setVisible(false);
    dispose();
  }

  private void cancel() {
    selectedIndex = list.getSelectedIndex();
    setVisible(false);
    dispose();
  }

  private static void showDemoDialog() {
    // Passes null data, so the list stays empty and selectedIndex stays -1.
    new CollectionDialog(null, new JFrame(), true).setVisible(true);
  }
}
