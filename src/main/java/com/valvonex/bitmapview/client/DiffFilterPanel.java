package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The compare filter and threshold as a toolbar row: the inline form of DiffAdjustFrame. It starts
 * hidden; the compare menu of DiffModePanel shows and hides it.
 */
final class DiffFilterPanel extends JPanel {
	private CadDocument document;
	private double threshold;
	private int filterIndex;
	private boolean errorShowing = false;
	private CommitTextField thresholdField;
	private JComboBox filterCombo;

	DiffFilterPanel(CadDocument document) {
		this.document = document;
		threshold = document.getZoomLevel();
		filterIndex = document.getZoomMode();

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(0f);
		setOpaque(false);

		// The entry order is the filter index passed to setZoom: 0 automatic, 1 off, 2 to 5
		// filters A to D.
		filterCombo = new JComboBox(new String[] { Messages.getString("DiffFilterAutomatic"),
			Messages.getString("DiffFilterOff"), Messages.format("DiffFilter", new Object[] { "A" }),
			Messages.format("DiffFilter", new Object[] { "B" }), Messages.format("DiffFilter", new Object[] { "C" }),
			Messages.format("DiffFilter", new Object[] { "D" }) });
		filterCombo.setMaximumSize(filterCombo.getPreferredSize());
		filterCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				applyThreshold();
			}
		});

		thresholdField = new CommitTextField();
		thresholdField.setMinimumSize(new Dimension(30, 21));
		thresholdField.setPreferredSize(new Dimension(40, 21));
		thresholdField.setMaximumSize(new Dimension(40, 21));
		thresholdField.setCommitListener(new SessionTask() {
			public final void execute(CommitTextField f) {
				applyThreshold();
			}
		});

		add(ToolbarUtil.createStrut());
		add(new JLabel(Messages.getString("DiffAdjustFilter")));
		add(ToolbarUtil.createStrut());
		add(filterCombo);
		add(ToolbarUtil.createStrut());
		add(new JLabel(Messages.getString("DiffAdjustThreshold")));
		add(ToolbarUtil.createStrut());
		add(thresholdField);
		add(new JLabel("%"));

		document.addViewListener(new ViewListener() {
			public final void onThresholdChanged(int mode, double level) throws Exception {
				// applyThreshold stores its values before calling setZoom, so its own notification
				// leaves the user's text and selection alone.
				if (threshold != level || filterIndex != mode) {
					threshold = level;
					filterIndex = mode;
					showValues();
				}
			}
		});

		showValues();
		setVisible(false);
	}

	/**
	 * Passes the filter and the threshold to the document when either changed.
	 */
	private void applyThreshold() {
		try {
			double t = Double.parseDouble(thresholdField.getText());
			int fi = filterCombo.getSelectedIndex();
			if (t != threshold || fi != filterIndex) {
				threshold = t;
				filterIndex = fi;
				document.setZoom(filterIndex, threshold);
			}
		} catch (NumberFormatException e) {
			// The flag stops a second message while one is still shown.
			if (!errorShowing) {
				errorShowing = true;
				thresholdField.requestFocus();
				thresholdField.selectContents();
				UiUtil.showMessage(this, Messages.getString("PrintErrorFloatingPointNumber"), Messages
					.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
				errorShowing = false;
			}
		} catch (Exception e) {
			if (!errorShowing) {
				errorShowing = true;
				UiUtil.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[] { e.getMessage() }),
					Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
				errorShowing = false;
			}
		}
	}

	/**
	 * Shows the document's filter and threshold.
	 */
	private void showValues() {
		boolean selectAll = thresholdField.isFocusOwner();
		thresholdField.setText(Double.toString(threshold));
		// Setting the index fires applyThreshold, which finds nothing changed.
		filterCombo.setSelectedIndex(filterIndex);
		if (selectAll) {
			thresholdField.selectContents();
		}
	}
}
