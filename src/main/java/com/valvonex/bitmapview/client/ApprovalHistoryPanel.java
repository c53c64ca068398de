/*
 * Renders an approval history as a GridBagLayout list. The constructor walks a Vector of
 * HistoryEntry objects and gives each one a grid row of status icon, participant, date and status,
 * where the status cell ends the row. An entry with comments adds a further row whose first cell
 * is a blank gap label and whose remaining width is a vertical stack of comment header rows and
 * read-only text panes. The component fields are reassigned for each entry, so after construction
 * they refer to the last components made. buildLayout lays out a fixed two-entry sample of the
 * same shape with placeholder text.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class ApprovalHistoryPanel extends JPanel {



	//{{{ buildLayout method
	private void buildLayout()
	{//{{{
		userLabel = new javax.swing.JLabel();
		dateLabel = new javax.swing.JLabel();
		statusLabel = new javax.swing.JLabel();
		gapLabel = new javax.swing.JLabel();
		contentScroll = new javax.swing.JScrollPane();
		contentPanel = new javax.swing.JPanel();
		headerRowPanel = new javax.swing.JPanel();
		timeLabel = new javax.swing.JLabel();
		spacerLabel = new javax.swing.JLabel();
		prefixLabel = new javax.swing.JLabel();
		commentArea = new javax.swing.JTextArea();
		lowerTimeLabel = new javax.swing.JLabel();
		secondCommentArea = new javax.swing.JTextArea();
		lowerUserLabel = new javax.swing.JLabel();
		lowerDateLabel = new javax.swing.JLabel();
		lowerStatusLabel = new javax.swing.JLabel();
		bottomSpacer = new javax.swing.JLabel();
		lowerScroll = new javax.swing.JScrollPane();
		lowerContentPanel = new javax.swing.JPanel();
		bottomTimeLabel = new javax.swing.JLabel();
		lowerCommentArea = new javax.swing.JTextArea();

		setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 6, 3, 6));
		setLayout(new java.awt.GridBagLayout());

		userLabel.setText("userName");
		userLabel.setVerifyInputWhenFocusTarget(false);
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		// Spans two columns, so the date and status start in the third.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(userLabel, gridBagConstraints);

		dateLabel.setText("2007-05-01 19:00:00");
		dateLabel.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		add(dateLabel, gridBagConstraints);

		statusLabel.setText("approval status");
		statusLabel.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		// REMAINDER ends the grid row, and weightx 1.0 hands the row's spare width to this cell.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		add(statusLabel, gridBagConstraints);

		// The blank text gives the gap cell a width, which indents the comment block that follows
		// in the same row.
		gapLabel.setText("      ");
		gridBagConstraints = new java.awt.GridBagConstraints();
		add(gapLabel, gridBagConstraints);

		// The vertical scroll bar is never shown, so the block is shown at its full height rather
		// than scrolled.
		contentScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		contentPanel.setLayout(new javax.swing.BoxLayout(contentPanel, javax.swing.BoxLayout.Y_AXIS));

		headerRowPanel.setAlignmentX(0.0F);
		headerRowPanel.setLayout(new javax.swing.BoxLayout(headerRowPanel, javax.swing.BoxLayout.X_AXIS));

		timeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		timeLabel.setText("2007-05-01 19:00:00");
		timeLabel.setVerifyInputWhenFocusTarget(false);
		headerRowPanel.add(timeLabel);

		spacerLabel.setText("  ");
		headerRowPanel.add(spacerLabel);

		prefixLabel.setText("On Behalf of:");
		headerRowPanel.add(prefixLabel);

		contentPanel.add(headerRowPanel);

		contentPanel.add(commentArea);

		lowerTimeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		lowerTimeLabel.setText("2007-05-01 19:00:00");
		lowerTimeLabel.setVerifyInputWhenFocusTarget(false);
		contentPanel.add(lowerTimeLabel);

		contentPanel.add(secondCommentArea);

		contentScroll.setViewportView(contentPanel);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		add(contentScroll, gridBagConstraints);

		lowerUserLabel.setText("userName");
		lowerUserLabel.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(lowerUserLabel, gridBagConstraints);

		lowerDateLabel.setText("2007-05-01 19:00:00");
		lowerDateLabel.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		add(lowerDateLabel, gridBagConstraints);

		lowerStatusLabel.setText("approval status");
		lowerStatusLabel.setVerifyInputWhenFocusTarget(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		add(lowerStatusLabel, gridBagConstraints);

		bottomSpacer.setText("      ");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		// weighty 1.0 with vertical fill makes this last row absorb extra height, keeping the rows
		// above packed at the top.
		gridBagConstraints.weighty = 1.0;
		add(bottomSpacer, gridBagConstraints);

		lowerScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		lowerScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		lowerContentPanel.setLayout(new javax.swing.BoxLayout(lowerContentPanel, javax.swing.BoxLayout.Y_AXIS));

		bottomTimeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		bottomTimeLabel.setText("2007-05-01 19:00:00");
		bottomTimeLabel.setVerifyInputWhenFocusTarget(false);
		lowerContentPanel.add(bottomTimeLabel);

		lowerContentPanel.add(lowerCommentArea);

		lowerScroll.setViewportView(lowerContentPanel);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		add(lowerScroll, gridBagConstraints);

	}//}}}

	//{{{ Components

	private javax.swing.JLabel bottomSpacer;
	private javax.swing.JLabel bottomTimeLabel;
	private javax.swing.JTextArea commentArea;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JScrollPane contentScroll;
	private javax.swing.JLabel dateLabel;
	private javax.swing.JLabel gapLabel;
	private javax.swing.JPanel headerRowPanel;
	private javax.swing.JPanel lowerContentPanel;
	private javax.swing.JTextArea lowerCommentArea;
	private javax.swing.JLabel lowerDateLabel;
	private javax.swing.JScrollPane lowerScroll;
	private javax.swing.JLabel lowerStatusLabel;
	private javax.swing.JLabel lowerTimeLabel;
	private javax.swing.JLabel lowerUserLabel;
	private javax.swing.JLabel prefixLabel;
	private javax.swing.JTextArea secondCommentArea;
	private javax.swing.JLabel spacerLabel;
	private javax.swing.JLabel statusLabel;
	private javax.swing.JLabel timeLabel;
	private javax.swing.JLabel userLabel;
	//}}}

	//{{{ constructor 
	public ApprovalHistoryPanel(Vector items)
	{//{{{
		// Uses the grid directly with a 1,1,1,3 empty border; every row below comes from items,
		// and an empty Vector leaves the panel with no rows.
		this.setLayout(new GridBagLayout());
		this.setBorder(new EmptyBorder(new Insets(1, 1, 1, 3)));

		for (int i = 0; i < items.size(); i++) {

			// Each element must be a HistoryEntry, otherwise the cast throws ClassCastException.
			HistoryEntry item = (HistoryEntry)(items.get(i));

			userLabel = new javax.swing.JLabel();
			userLabel.setText("");
			// First cell: icon only, chosen by the entry's iconName, with the status text as
			// tooltip.
			userLabel.setToolTipText(item.status);
			userLabel.setIcon(ApprovableDocumentPage.iconFor(
					item.iconName, this));
			userLabel.setVerifyInputWhenFocusTarget(false);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.ipadx = 6;
			gridBagConstraints.ipady = 6;
			gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
			this.add(userLabel, gridBagConstraints);

			userLabel = new javax.swing.JLabel();
			userLabel.setText(item.participant.getDisplayName());
			userLabel.setToolTipText(item.participant.getTooltip());
			userLabel.setIcon(ApprovableDocumentPage.iconFor(
					item.participant.getIconName(), this));
			userLabel.setVerifyInputWhenFocusTarget(false);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.ipadx = 6;
			gridBagConstraints.ipady = 6;
			gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
			this.add(userLabel, gridBagConstraints);

			dateLabel = new javax.swing.JLabel();
			// Shows the date's toString, so the displayed format is whatever that type produces.
			dateLabel.setText(item.date.toString());
			dateLabel.setToolTipText(item.date.toString());
			dateLabel.setVerifyInputWhenFocusTarget(false);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.ipadx = 6;
			gridBagConstraints.ipady = 6;
			this.add(dateLabel, gridBagConstraints);

			statusLabel = new javax.swing.JLabel();
			statusLabel.setText(item.status);
			statusLabel.setToolTipText(item.getStatusTooltip());
			statusLabel.setVerifyInputWhenFocusTarget(false);
			gridBagConstraints = new GridBagConstraints();
			// REMAINDER closes this entry's row; weightx 1.0 gives the spare width to the status
			// column so the other cells stay at their preferred widths.
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.ipadx = 6;
			gridBagConstraints.ipady = 6;
			gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints.weightx = 1.0;
			this.add(statusLabel, gridBagConstraints);

			// A gap cell is added when a comment block follows or when this is the last entry.
			// Example with three entries where only the first has comments: entry 0 gets a gap
			// plus comments, entry 1 gets neither, and entry 2 gets a gap only.
			if ((item.comments != null && item.comments.size() > 0) ||
					i == items.size()-1) 
			{
				gapLabel = new javax.swing.JLabel();
				gapLabel.setText("      ");
				gridBagConstraints = new GridBagConstraints();
				// Only the last entry's gap takes weighty 1.0 and vertical fill, so spare height
				// collects in the final row and the history stays at the top.
				if (i == items.size()-1) {
					gridBagConstraints.weighty = 1.0;
					gridBagConstraints.fill = GridBagConstraints.VERTICAL;
				}
				this.add(gapLabel, gridBagConstraints);
			}			
			
			if (item.comments != null && item.comments.size() > 0) 
			{

				// One border instance, with 1 pixel on the top and sides and none at the bottom,
				// is shared by the stack, each time label and each comment pane.
				EmptyBorder firstBorder = new EmptyBorder(new Insets(1,1,0,1));
				contentScroll = new javax.swing.JScrollPane();
				contentPanel = new javax.swing.JPanel();
				contentPanel.setLayout(new javax.swing.BoxLayout(
						contentPanel, javax.swing.BoxLayout.Y_AXIS));
				contentPanel.setBorder(firstBorder);

				for (int j = 0; j < item.comments.size(); j++) 
				{

					CommentEntry comment = (CommentEntry)(item.comments.get(j));
					timeLabel = new javax.swing.JLabel();
					JTextPane commentPane = new JTextPane();
					timeLabel.setBorder(firstBorder);
					timeLabel.setHorizontalAlignment(SwingConstants.LEFT);
					timeLabel.setText(comment.time.toString());
					timeLabel.setVerifyInputWhenFocusTarget(false);

					headerRowPanel = new javax.swing.JPanel();
					// Alignment 0 here and on the comment pane left-aligns both in the vertical
					// BoxLayout; mixed alignments would offset them against each other.
					headerRowPanel.setAlignmentX(0.0F);
					headerRowPanel.setLayout(new javax.swing.BoxLayout(
							headerRowPanel, javax.swing.BoxLayout.X_AXIS));
					headerRowPanel.add(timeLabel);
					// Rigid 5-pixel spacers separate the time from the author or participant
					// labels that may follow.
					headerRowPanel.add(Box.createRigidArea(new Dimension(5, 10)));

					// A By: label with the author is shown when the entry's participant is a
					// group, or when the comment's author is a different object from the
					// participant; the test compares references, not ids.
					if (item.participant instanceof HistoryItemGroup 
							|| item.participant != comment.author) 
					{
						prefixLabel = new javax.swing.JLabel();
						prefixLabel.setText("By:");
						headerRowPanel.add(prefixLabel);
						headerRowPanel.add(Box.createRigidArea(new Dimension(5, 10)));
						prefixLabel = new javax.swing.JLabel();
						prefixLabel.setText(comment.author.getDisplayName());
						prefixLabel.setToolTipText(
								comment.author.getTooltip());
						prefixLabel.setIcon(ApprovableDocumentPage.iconFor(
								comment.author.getIconName(), this));
						headerRowPanel.add(prefixLabel);
					}
					else if (item.forParticipants != null 
							&& (item.forParticipants.size() > 1 
							|| item.forParticipants.size() == 1 
							&& (Participant)(item.forParticipants.get(0)) 
							instanceof HistoryItemGroup)) {
						// The For: list is reached only when there are several participants, or a
						// single one that is a group; a single user, or a null or empty list,
						// leaves only the time in the header.
						prefixLabel = new javax.swing.JLabel();
						prefixLabel.setText("For:");
						headerRowPanel.add(prefixLabel);
						for (int k = 0; k < item.forParticipants.size(); k++) {
							Participant participant = (Participant)(
									item.forParticipants.get(k));
							headerRowPanel.add(Box.createRigidArea(new Dimension(5, 10)));
							prefixLabel = new javax.swing.JLabel();
							prefixLabel.setText(participant.getDisplayName());
							prefixLabel.setToolTipText(participant.getTooltip());
							prefixLabel.setIcon(ApprovableDocumentPage.iconFor(
									participant.getIconName(), this));
							headerRowPanel.add(prefixLabel);
						}
					}
					contentPanel.add(headerRowPanel);

					commentPane.setBorder(firstBorder);
					commentPane.setText(comment.text);
					commentPane.setAlignmentX(0.0F);
					// Read-only, so the comment text can be selected but not changed.
					commentPane.setEditable(false);
					contentPanel.add(commentPane);

				}			

				contentScroll.setVerticalScrollBarPolicy(
						ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.ipadx = 3;
				gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
				// The stack is added with REMAINDER and horizontal fill, taking the rest of the
				// row after the gap cell; NORTHEAST keeps it at the top when the last row is
				// stretched.
				this.add(contentPanel, gridBagConstraints);

			}			

		}

	}//}}}
	//}}}
}
