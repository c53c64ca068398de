package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Read-only approval status for the toolbar, shown instead of the ApprovalPanel when the approval
 * controls are hidden or disabled but the document has a status.
 */
final class ApprovalFeedbackPanel extends JPanel {
	private JLabel statusLabel;

	ApprovalFeedbackPanel(CadDocument document) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(0f);
		setOpaque(false);

		// Laid out like the titled ApprovalPanel next to it: a title row above the value.
		JPanel container = ToolbarUtil.createRowPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		ToolbarUtil.addLabelRow(container, Messages.getString("WCApprovalStatus"));
		statusLabel = new JLabel();
		statusLabel.setFont(PPMetalTheme.getPlainFont());
		container.add(statusLabel);

		JPanel holder = ToolbarUtil.createRowPanel();
		holder.add(ToolbarUtil.createStrut(), null);
		holder.add(container, null);
		add(holder, null);
	}

	void setApprovalStatus(String statusCode) {
		statusLabel.setText(statusCode);
	}
}
