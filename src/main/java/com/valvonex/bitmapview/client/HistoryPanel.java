/*
 * Builds a read-only grid that lists history entries. Each entry gets one row holding its date
 * with an icon across two columns, the participant's name with an icon, and its status, which ends
 * the row and takes the spare width. If an entry has comments, the next row starts with a spacer
 * cell followed by a vertical stack of non-editable text panes, one per comment. The last entry
 * always gets a spacer that takes the spare height, so the rows stay packed at the top. Entries
 * come from a raw Vector of HistoryEntry, and each entry's comments from a Vector of CommentEntry.
 */
package com.valvonex.bitmapview.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

/**
 * The label and panel fields are reassigned for every entry, so after construction they refer only
 * to the components built for the last entry.
 */
public final class HistoryPanel extends JPanel {
    private JLabel spacerLabel;
    private JLabel spacerLabel2;
    private JLabel statusLabel;
    private JLabel statusLabel2;
    private JLabel dateLabel;
    private JLabel dateLabel2;
    private JLabel userNameLabel;
    private JLabel userNameLabel2;
    private JPanel commentPanel;
    private JPanel commentPanel2;
    private JScrollPane commentScroll;
    private JScrollPane commentScroll2;
    private JTextArea commentArea;
    private JTextArea commentArea2;

    /**
     * Every element of entries is cast to HistoryEntry, and each entry's date must be non-null
     * because its toString() is called. An empty vector leaves the panel with only its border.
     */
    @SuppressWarnings("unchecked")
    public HistoryPanel(Vector entries) {
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(new Insets(1, 1, 1, 3)));
        for (int i = 0; i < entries.size(); i++) {
            HistoryEntry e = (HistoryEntry) entries.get(i);

            dateLabel = new JLabel();
            dateLabel.setText(e.date.toString());
            dateLabel.setToolTipText(e.date.toString());
            dateLabel.setIcon(ApprovableDocumentPage.iconFor(e.iconName, this));
            dateLabel.setVerifyInputWhenFocusTarget(false);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // A width of two columns lets the date line up above the spacer cell plus the first
            // part of a comment row.
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(dateLabel, gridBagConstraints);

            userNameLabel = new JLabel();
            userNameLabel.setText(e.participant.getDisplayName());
            userNameLabel.setToolTipText(e.participant.getTooltip());
            userNameLabel.setIcon(ApprovableDocumentPage.iconFor(e.participant.getIconName(), this));
            userNameLabel.setVerifyInputWhenFocusTarget(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(userNameLabel, gridBagConstraints);

            statusLabel = new JLabel();
            statusLabel.setText(e.status);
            statusLabel.setToolTipText(e.getStatusTooltip());
            statusLabel.setVerifyInputWhenFocusTarget(false);

            gridBagConstraints = new GridBagConstraints();
            // REMAINDER closes the row, so the next component starts a new grid row. With weightx
            // 1.0 the status column absorbs extra width, which keeps the date and name columns at
            // their preferred size on the left.
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.ipadx = 6;
            gridBagConstraints.ipady = 6;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            add(statusLabel, gridBagConstraints);

            // A spacer is added when the entry has comments or is the last one. Example with three
            // entries where only the first has comments: spacer rows follow entry 0, which is then
            // filled by its comments, and entry 2, as the bottom filler. Entry 1 gets none.
            if (((e.comments != null) && (e.comments.size() > 0)) || (i == entries
                    .size() - 1)) {
                spacerLabel = new JLabel();
                spacerLabel.setText("      ");
                gridBagConstraints = new GridBagConstraints();
                // Only the last spacer gets weighty 1.0 with vertical fill, so all leftover height
                // goes below the final row instead of spreading rows apart.
                if (i == entries.size() - 1) {
                    gridBagConstraints.weighty = 1.0;
                    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
                }
                add(spacerLabel, gridBagConstraints);
            }

            if ((e.comments != null) && (e.comments.size() > 0)) {
                // The same border, with no bottom inset, is used for the comment panel and each
                // text pane.
                EmptyBorder emptyBorder = new EmptyBorder(new Insets(1, 1, 0,
                        1));

                commentScroll = new JScrollPane();

                commentPanel = new JPanel();
                commentPanel.setLayout(new javax.swing.BoxLayout(commentPanel,
                        javax.swing.BoxLayout.Y_AXIS));
                commentPanel.setBorder(emptyBorder);
                // Comments are stacked top to bottom in list order by the Y_AXIS BoxLayout.
                // LEFT_ALIGNMENT keeps every pane flush left in the box. This local commentArea is
                // a JTextPane and hides the field of the same name.
                for (int j = 0; j < e.comments.size(); j++) {
                    CommentEntry c = (CommentEntry) e.comments.get(j);
                    JTextPane commentArea;
                    commentArea = new JTextPane();
                    commentArea.setBorder(emptyBorder);
                    commentArea.setText(c.text);
                    commentArea.setAlignmentX(LEFT_ALIGNMENT);
                    commentArea.setEditable(false);
                    commentPanel.add(commentArea);
                }
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                // The comment stack starts after the spacer cell, runs to the end of the row and
                // stretches horizontally, so long comments use the full remaining width.
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.ipadx = 3;
                gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
                add(commentPanel, gridBagConstraints);
            }
        }// for entries
    }

    /**
     * Lays out two fixed rows in the same grid pattern as the constructor, using JTextArea
     * comments wrapped in scroll panes. Only the second spacer takes the spare vertical space.
     */
    private void initComponents() {
        dateLabel = new JLabel();
        userNameLabel = new JLabel();
        statusLabel = new JLabel();
        spacerLabel = new JLabel();
        commentScroll = new JScrollPane();
        commentPanel = new JPanel();
        commentArea = new JTextArea();
        dateLabel2 = new JLabel();
        userNameLabel2 = new JLabel();
        statusLabel2 = new JLabel();
        spacerLabel2 = new JLabel();
        commentScroll2 = new JScrollPane();
        commentPanel2 = new JPanel();
        commentArea2 = new JTextArea();

        setLayout(new java.awt.GridBagLayout());

        setBorder(new EmptyBorder(new Insets(3, 6, 3, 6)));
        dateLabel.setText("2007-05-01 19:00:00");
        dateLabel.setVerifyInputWhenFocusTarget(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        add(dateLabel, gridBagConstraints);

        userNameLabel.setText("userName");
        userNameLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(userNameLabel, gridBagConstraints);

        statusLabel.setText("approval status");
        statusLabel.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(statusLabel, gridBagConstraints);

        spacerLabel.setText("      ");
        gridBagConstraints = new GridBagConstraints();
        add(spacerLabel, gridBagConstraints);

        commentPanel.setLayout(new BoxLayout(commentPanel,
                BoxLayout.Y_AXIS));

        commentArea.setText("asasmasmæasm");
        commentArea.setAlignmentX(LEFT_ALIGNMENT);
        commentPanel.add(commentArea);

        commentScroll.setViewportView(commentPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        add(commentScroll, gridBagConstraints);

        dateLabel2.setText("2007-05-01 19:00:00");
        dateLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        add(dateLabel2, gridBagConstraints);

        userNameLabel2.setText("userName");
        userNameLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(userNameLabel2, gridBagConstraints);

        statusLabel2.setText("approval status");
        statusLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 6;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(statusLabel2, gridBagConstraints);

        spacerLabel2.setText("      ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        add(spacerLabel2, gridBagConstraints);

        commentPanel2.setLayout(new BoxLayout(
                commentPanel2, BoxLayout.Y_AXIS));

        commentArea2.setText("asasmasmæasm");
        commentArea2.setAlignmentX(LEFT_ALIGNMENT);
        commentPanel2.add(commentArea2);

        commentScroll2.setViewportView(commentPanel2);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        add(commentScroll2, gridBagConstraints);

    }
}
