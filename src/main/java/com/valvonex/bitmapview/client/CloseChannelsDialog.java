/*
 * Shows a dialog listing channel entries, which the list treats as SpotColor items, so the user
 * can pick which ones to close. The constructor builds the widgets in buildUi, fills in the texts,
 * list data and renderer, and then adds a listener that spreads a selection change to other
 * entries sharing a directory. OK stores the selection in selectedValues, while Cancel and closing
 * the window set cancelled. When the dialog is modal, a caller reads these public fields after
 * setVisible(true) returns.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class CloseChannelsDialog extends JDialog {

	/**
	 * The selection listener also overwrites this on every settled selection event, so it can be
	 * non-null even when the dialog was cancelled; check cancelled first.
	 */
	public Object[] selectedValues = null;
	/**
	 * Set by both Cancel and the window's close box; OK leaves it false.
	 */
	public boolean cancelled = false;
	private JTextArea infoText;
	private JList channelList;
	private JPanel buttonPanel;
	private JPanel mainPanel;
	private JScrollPane scrollPane;
	private JButton selectNoneButton;
	private JButton selectAllButton;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * A null files leaves the list empty; colorFile is passed through to the cell renderer.
	 */
	public CloseChannelsDialog(final Vector files, final Frame parent,
			final boolean colorFile, final boolean modal) {

		super(parent, modal);
		setTitle(Messages.getString("CloseChannelsTitle"));
		buildUi();

		this.selectAllButton.setText(Messages.getString("SelectAllButton"));
		this.selectNoneButton.setText(Messages.getString("SelectNoneButton"));
		this.okButton.setText(Messages.getString("OkButton"));
		this.cancelButton.setText(Messages.getString("CancelButton"));

		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		infoText.setEditable(false);
		// Borrows a label's default background so the read-only text area reads like a label.
		infoText.setBackground((new JLabel())
				.getBackground());
		infoText.setText(Messages.getString("CloseChannelsText"));

		if (files != null) {
			channelList.setListData(files);
		}

		final ColorListCellRenderer colorListCellRenderer = new ColorListCellRenderer(
				colorFile);
		// The list takes row height from the renderer's preferred size, so each row is 16 pixels
		// high.
		colorListCellRenderer.setPreferredSize(new Dimension(100, 16));
		channelList.setCellRenderer(colorListCellRenderer);

		// keeps entries of the same directory selected or deselected together
		channelList.addListSelectionListener(new ListSelectionListener() {
			// Re-entrancy guard: the add and remove selection calls below fire events back into
			// this listener, which return at once while the flag is set; finally clears it even if
			// a cast throws.
			boolean muss = false;

			public final void valueChanged(final ListSelectionEvent e) {
				if (muss)
					return;
				try {
					muss = true;
					if (!e.getValueIsAdjusting()) {
						// For each index in the changed range, selected is the state the user gave
						// it, and the passes below copy that state onto entries in the same
						// directory.
						for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
							final boolean selected = channelList
									.isSelectedIndex(i);
							selectedValues = channelList.getSelectedValues();

							if (selectedValues != null
									&& selectedValues.length > 0) {
								final ListModel lm = channelList.getModel();
								final int size = lm.getSize();

								// Propagation runs only for a partial selection; with every row
								// selected there is nothing to align.
								if (selectedValues.length < size) {
									// Collects the directory of each entry whose state equals
									// selected. Example: with entries a/x, a/y, b/z and the user
									// selecting a/x, selected is true and the set becomes {a}.
									final Vector topLevelFiles = new Vector(
											selectedValues.length);
									for (int j = 0; j < size; j++) {
										final SpotColor spot = (SpotColor) channelList
												.getModel().getElementAt(j);
										final String dir = spot.getDirectory();
										if (channelList.isSelectedIndex(j) == selected) {
											if (!topLevelFiles.contains(dir)) {
												topLevelFiles.add(dir);
											}
										}
									}

									for (int j = 0; j < size; j++) {
										final SpotColor spot = (SpotColor) channelList
												.getModel().getElementAt(j);
										final String dir = spot.getDirectory();
										// Entries in the opposite state whose directory is in the
										// set are switched to match, so in the example a/y becomes
										// selected while b/z stays unselected. An entry whose
										// directory equals its own filePath is never switched
										// here.
										if ((channelList.isSelectedIndex(j) != selected)
												&& !dir.equals(spot.filePath)) {
											if (topLevelFiles.contains(dir)) {
												if (selected) {
													channelList
															.addSelectionInterval(
																	j, j);
												} else {
													channelList
															.removeSelectionInterval(
																	j, j);
												}
											}
										}
									}
								}
							}
						}
						// Runs once per settled event, after propagation, so the button colours
						// reflect the final selection.
						updateButtons();
					}
				} finally {
					muss = false;
				}
			}
		});

		updateButtons();
		pack();

	}

	/**
	 * Buttons are greyed, not disabled. Select All takes the inactive colour when every row is
	 * selected and Select None when no row is; otherwise each takes the OK button's colour, and
	 * both stay clickable.
	 */
	private void updateButtons() {
		if (channelList.getSelectedValues().length != channelList.getModel()
				.getSize()) {
			selectAllButton.setForeground(okButton.getForeground());
		} else {
			selectAllButton.setForeground(PPMetalTheme.getInactiveTextColor());
		}

		if (channelList.getSelectedValues().length != 0) {
			selectNoneButton.setForeground(okButton.getForeground());
		} else {
			selectNoneButton.setForeground(PPMetalTheme.getInactiveTextColor());
		}
	}

	private void buildUi() {
		mainPanel = new JPanel();
		scrollPane = new JScrollPane();
		channelList = new JList();
		buttonPanel = new JPanel();
		selectAllButton = new JButton();
		selectNoneButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		infoText = new JTextArea();

		// Closing the window through its frame is treated the same as Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				dismiss();
			}
		});

		mainPanel.setLayout(new BorderLayout());

		mainPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

		channelList
				.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		scrollPane.setViewportView(channelList);
		scrollPane.setPreferredSize(new Dimension(350, 280));

		mainPanel.add(scrollPane, BorderLayout.CENTER);

		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				selectAll();
			}
		});

		selectNoneButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				selectNone();
			}
		});

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				confirm();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cancel();
			}
		});

		buttonPanel.add(selectAllButton);
		buttonPanel.add(selectNoneButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		mainPanel.add(infoText, BorderLayout.NORTH);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

	}

	private void selectAll() {
		// On an empty list the end index is -1, which the default selection model ignores, so
		// nothing is selected.
		channelList.setSelectionInterval(0, channelList.getModel().getSize() - 1);
	}

	private void selectNone() {
		channelList.clearSelection();
	}

	private void confirm() {
		// The selection is captured before dispose, and cancelled stays false.
		selectedValues = channelList.getSelectedValues();
		setVisible(false);
		dispose();
	}

	private void cancel() {
		cancelled = true;
		setVisible(false);
		dispose();
	}

	private void dismiss() {
		cancelled = true;
		setVisible(false);
		dispose();
	}

	private static void showDemo() {
		new CloseChannelsDialog(null, new JFrame(), false, true).setVisible(true);
	}
}
