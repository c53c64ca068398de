package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog around an ApprovalPanel in dialog mode, with its comment, all-pages and password rows.
 * OK applies the approval and closes the dialog; changed then tells the caller to refresh.
 */
final class AppInfoDialog extends JDialog {
	/** True after OK applied the approval. */
	boolean changed = false;

	private ApprovalPanel approvalPanel;

	AppInfoDialog(CadDocument document, Frame owner, boolean modal) {
		super(owner, modal);
		// The panel packs this dialog whenever its comment row changes, so the dialog must exist
		// before the panel is built.
		approvalPanel = new ApprovalPanel(document, true, false, this);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		mainPanel.add(approvalPanel, BorderLayout.CENTER);

		JButton okButton = new JButton(Messages.getString("OkButton"));
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// A failed or declined apply keeps the dialog open.
				if (approvalPanel.apply(false)) {
					changed = true;
					dispose();
				}
			}
		});
		JButton cancelButton = new JButton(Messages.getString("CancelButton"));
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		pack();
	}
}
