/*
 * Builds a read-only grid with one row per HistoryEntry in the given vector. Each row holds the
 * entry's icon with its text as tooltip, the participant's icon and name, the date, and the entry
 * text. All cells share one GridBagConstraints object whose fields change between adds; this works
 * because GridBagLayout copies the constraints on each add. A final filler label takes all spare
 * height so the rows stay at the top.
 */
package com.valvonex.bitmapview.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class LabelGridPanel extends JPanel {
	public LabelGridPanel(Vector entries) {
		setLayout(new GridBagLayout());
		setBorder(new EmptyBorder(new Insets(3, 1, 1, 1)));

		GridBagConstraints gridBagConstraints;

		gridBagConstraints = new GridBagConstraints();
		// Padding of 6 pixels and west anchoring apply to every label, since these fields are
		// never reset.
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = GridBagConstraints.WEST;

		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.get(i);
			JLabel label;
			label = new JLabel();
			label.setIcon(ApprovableDocumentPage.iconFor(entry.iconName, this));
			label.setText("");
			label.setToolTipText(entry.text);
			label.setVerifyInputWhenFocusTarget(false);
			label.setVerticalAlignment(JLabel.TOP);
			// The first two cells take no extra width and span one column.
			gridBagConstraints.weightx = 0.0D;
			gridBagConstraints.gridwidth = 1;
			add(label, gridBagConstraints);

			label = new JLabel();
			label.setIcon(ApprovableDocumentPage.iconFor(entry.participant.getIconName(), this));
			label.setText(entry.participant.getDisplayName());
			label.setToolTipText(entry.participant.getTooltip());
			label.setVerifyInputWhenFocusTarget(false);
			label.setVerticalAlignment(JLabel.TOP);
			gridBagConstraints.weightx = 0.0D;
			gridBagConstraints.gridwidth = 1;
			add(label, gridBagConstraints);

			label = new JLabel();
			label.setText(entry.date.toString());
			label.setToolTipText(entry.date.toString());
			label.setVerifyInputWhenFocusTarget(false);
			label.setVerticalAlignment(JLabel.TOP);
			// The date cell reuses the weight and width set just above.
			add(label, gridBagConstraints);

			JLabel spacerLabel = new JLabel();

			spacerLabel.setText(entry.text);
			spacerLabel.setToolTipText(entry.text);
			spacerLabel.setVerifyInputWhenFocusTarget(false);
			spacerLabel.setVerticalAlignment(JLabel.TOP);
			gridBagConstraints.weightx = 1.0D;
			// The text cell ends the row (REMAINDER) and, with weight 1, takes all extra width, so
			// the next entry starts a new row.
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			add(spacerLabel, gridBagConstraints);
		}

		JLabel fillerLabel = new JLabel("  ");
		// Weights and width are reset because the last text cell left them at 1 and REMAINDER.
		// With an empty vector the filler is the only child.
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		add(fillerLabel, gridBagConstraints);
	}
}
