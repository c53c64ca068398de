/*
 * Shows the current page's title, description, versions and approval history in a Swing panel, and
 * rebuilds the view when the editor reports changes. The constructor lays out the widgets through
 * initComponents, sets their localized text and restores the history view choice from setting 22.
 * It then registers a ViewListener on the editor and calls refresh once. refresh loads the page's
 * history through the session when forced or when none is cached, fills the version combo and
 * passes the newest version to showEntry. showEntry filters that version's history and adds one
 * view panel for it. The `initialized` flag keeps both combo handlers idle until the constructor
 * has finished, and releaseListener detaches the panel from the editor.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public final class DocumentHistoryPanel extends JPanel {

	/**
	 * Source of the current page, its session, display mode and stored settings; the panel reads
	 * all its data through this object.
	 */
	CadDocument editor;
	PanelListener host;

	/**
	 * Display mode last seen by the listener or by refresh. Modes 0 and 9 count as one group, the
	 * only one in which the version history is shown.
	 */
	private int versionState;
	ViewListener versionListener;
	/**
	 * Stays false until the constructor's first refresh has run, so combo events fired while the
	 * panel is being filled do not call showEntry or write setting 22.
	 */
	private boolean initialized = false;
	
	public DocumentHistoryPanel(CadDocument editor, PanelListener host, boolean asFloatingWindow) {
		this.editor = editor;
		this.host = host;
		
		initComponents();
		
		// Initialize localized labels
		String[] historyViewNames = 
		{
				Messages.getString("WCHistSummary"), 
				Messages.getString("WCHistDetailsApprover"),
				Messages.getString("WCHistDetailsDate"), 
				Messages.getString("WCHistDetailsUser")
		}; 
		// Adding the first item to an empty JComboBox selects it and fires an action event;
		// onHistoryViewChanged returns at once because initialized is still false.
		for (int i = 0; i < historyViewNames.length; i++)
			historyViewCombo.addItem(historyViewNames[i]);

		// Restores the last chosen history view, defaulting to 0. The stored value must be -1 to
		// 3, the range setSelectedIndex accepts for four items; a larger value makes it throw.
		historyViewCombo.setSelectedIndex(editor.params.getIntSetting(22, 0));

		// A floating panel gets a coloured header with a collapse toggle, title and icon buttons,
		// and the bottom button bar is hidden. Otherwise the text buttons in that bar stay in use.
		if (asFloatingWindow)
		{
			final Color highlight = new Color(PPMetalTheme.getHighlightColor().getRGB());
			toolbarPanel.setBackground(highlight);
			toolbarPanel.setBorder(BorderFactory.createEmptyBorder(1,0,1,0));
			
			// The toggle is given centerPanel, which getMaximumSize checks to tell whether the
			// panel is collapsed.
			CollapsibleToggleButton button = new CollapsibleToggleButton(true, null, new JComponent[] {centerPanel});
			toolbarPanel.add(button);
			JLabel label = new JLabel(Messages.getString("DocumentHistoryTitle"));
			label.setForeground(Color.white);
			label.setMaximumSize(new Dimension(2000, 50));
			label.setFont(PPMetalTheme.getBoldFont());
			toolbarPanel.add(label);
			// Replaces the field's button built in initComponents; that one stays inside
			// buttonBarPanel, which is hidden at the end of this branch.
			refreshButton = new JButton();
			refreshButton.setIcon(UiUtil.loadIcon("Refresh16.png", this));
			refreshButton.setText("");
			refreshButton.setToolTipText(Messages.getString("PanelRefresh"));
			refreshButton.setFocusable(false);
			refreshButton.setBorderPainted(false);
			refreshButton.setPreferredSize(new Dimension(18, 18));
			refreshButton.setRolloverEnabled(true);
			refreshButton.setBackground(highlight);
			refreshButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			refreshButton.addActionListener(new ActionListener() { public final void actionPerformed(ActionEvent e) { onRefresh(); }});
			toolbarPanel.add(refreshButton);
			toolbarPanel.add(Box.createRigidArea(new Dimension(2, 10)));
			// This local button and closeButton below hide the fields of the same name; the field
			// buttons stay in the hidden bar.
			JButton floatButton = new JButton();
			floatButton.setIcon(UiUtil.loadIcon("Float16.png", this));
			floatButton.setText("");
			floatButton.setToolTipText(Messages.getString("PanelFloat"));
			floatButton.setFocusable(false);
			floatButton.setBorderPainted(false);
			floatButton.setPreferredSize(new Dimension(18, 18));
			floatButton.setRolloverEnabled(true);
			floatButton.setBackground(highlight);
			floatButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			floatButton.addActionListener(new ActionListener() { public final void actionPerformed(ActionEvent e) { onFloat(); }});
			toolbarPanel.add(floatButton);
			toolbarPanel.add(Box.createRigidArea(new Dimension(2, 10)));
			JButton closeButton = new JButton();
			closeButton.setIcon(UiUtil.loadIcon("Close16.png", this));
			closeButton.setText("");
			closeButton.setToolTipText(Messages.getString("PanelClose"));
			closeButton.setFocusable(false);
			closeButton.setBorderPainted(false);
			closeButton.setPreferredSize(new Dimension(18, 18));
			closeButton.setRolloverEnabled(true);
			closeButton.setBackground(highlight);
			closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			closeButton.addActionListener(new ActionListener() { public final void actionPerformed(ActionEvent e) { onClose(); }});
			toolbarPanel.add(closeButton);
			buttonBarPanel.setVisible(false);
		}
		else
		{
			floatButton.setText(Messages.getString(asFloatingWindow ? "PanelFloat" : "PanelDock"));
			refreshButton.setText(Messages.getString("PanelRefresh"));
			closeButton.setText(Messages.getString("PanelClose"));
		}
		
		documentLabel.setText(Messages.getString("WCDocument"));
		descriptionLabel.setText(Messages.getString("WCDocDescription"));
		versionLabel.setText(Messages.getString("WCVersion"));
		versionAuthorLabel.setText(Messages.getString("WCVersionAuthor"));
		versionCommentLabel.setText(Messages.getString("WCVersionComment"));
		approvalCycleLabel.setText(Messages.getString("WCApprovalCycle"));
		approvalStatusLabel.setText(Messages.getString("WCApprovalStatus"));
		approvalDueDateLabel.setText(Messages.getString("WCApprovalDueDate"));

		detailsLabel.setText(Messages.getString("WCHistDetails"));
		
		// The prototype fixes the combo's width at four characters, whatever version strings it
		// later holds.
		versionCombo.setPrototypeDisplayValue("0123");
		versionCombo.setMaximumRowCount(20);
		
		// Add a ViewListener to keep up to date
		versionListener = new ViewListener()
		{
			// Reloads only when the mode moves into or out of the {0, 9} group. Example: 0 to 9
			// leaves the group unchanged and does nothing; 9 to 3 leaves it and reloads, and
			// refresh then shows the warning text.
			public final void onIndexChanged(int newState) throws Exception
			{
				boolean modeGroupChanged = (versionState == 0 || versionState == 9) !=
						(newState == 0 || newState == 9);
				versionState = newState;
				
				if (modeGroupChanged)
					refresh(false);	// Reload when the display mode group changes
			}
			
			// Only the switch out of fullscreen triggers a reload; entering fullscreen leaves the
			// panel as it is.
			public final void onVisibilityChanged(boolean newIsFullscreen) throws Exception
			{
				if (!newIsFullscreen)
					refresh(false);	
			}
			
			// Clears cached history on the other pages before the forced reload of the current
			// one.
			public final void onRefresh() throws Exception
			{
				resetAndRefresh();
			}
		};
		
		// Registered before the first refresh. Any later owner must call releaseListener, or the
		// editor keeps calling this panel after it is gone.
		editor.addViewListener(versionListener);
		
		// Uses cached history if present; initialized is set only after this, so the version combo
		// events fired while it is filled are ignored.
		refresh(false);
		initialized = true;
	}
	
	/**
	 * While centerPanel is collapsed the height is capped at the preferred height, so a layout
	 * that honours maximum size cannot stretch the header-only panel vertically.
	 */
	public final Dimension getMaximumSize()
	{
		return (centerPanel.isVisible() ? super.getMaximumSize() : new Dimension(super.getMaximumSize().width, getPreferredSize().height)) ;
	}
	
	/**
	 * Called by onFloat and onClose before the host is told the panel has closed.
	 */
	public final void releaseListener()
	{
		editor.removeViewListener(versionListener);
	}

	/**
	 * Builds the widget tree: a toolbar at the top, a grid form of label and value rows in the
	 * centre, and the float, refresh and close bar at the bottom. Each label sits in column 0, and
	 * its value fills the rest of the row.
	 */
	private void initComponents() {
		java.awt.GridBagConstraints gridBagConstraints;

		JPanel contentPanel = new JPanel();
		toolbarPanel = new JPanel();
		centerPanel = new JPanel();
		formPanel = new JPanel();
		documentLabel = new JLabel();
		documentValue = new JLabel();
		descriptionLabel = new JLabel();
		descriptionValue = new JLabel();
		versionLabel = new JLabel();
		versionAuthorValue = new JLabel();
		versionCombo = new JComboBox<Object>();
		authorWarningLabel = new JLabel();
		versionAuthorLabel = new JLabel();
		versionCommentValue = new JLabel();
		versionCommentLabel = new JLabel();
		versionCommentLabelValue = new JLabel();
		approvalCycleLabel = new JLabel();
		approvalCycleValue = new JLabel();
		approvalStatusLabel = new JLabel();
		approvalStatusIcon = new JLabel();
		approvalDueDateLabel = new JLabel();
		dueDateValue = new JLabel();
		detailsLabel = new JLabel();
		historyViewCombo = new JComboBox<Object>();
		historyScrollPane = new JScrollPane();
		historyContentPanel = new JPanel();
		southPanel = new JPanel();
		southCenterPanel = new JPanel();
		buttonBarPanel = new JPanel();
		westButtonPanel = new JPanel();
		floatButton = new JButton();
		eastButtonPanel = new JPanel();
		refreshButton = new JButton();
		closeButton = new JButton();

		setLayout(new java.awt.BorderLayout());

		toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.X_AXIS));

		this.add(toolbarPanel, java.awt.BorderLayout.NORTH);

		centerPanel.setLayout(new java.awt.BorderLayout());

		formPanel.setLayout(new java.awt.GridBagLayout());

		formPanel.setBorder(new EmptyBorder(new java.awt.Insets(1, 5, 1, 5)));
		documentLabel.setText("Document:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(documentLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(documentValue, gridBagConstraints);

		descriptionLabel.setText("Description:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(descriptionLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(descriptionValue, gridBagConstraints);

		versionLabel.setText("Version:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(versionLabel, gridBagConstraints);

		// The version text label and versionCombo both occupy column 1 of row 2; refresh shows
		// only one of them, depending on how many versions exist.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(versionAuthorValue, gridBagConstraints);

		versionCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onVersionSelected();
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(versionCombo, gridBagConstraints);

		// Gets its own full-width row below the version, indented 12 pixels; showEntry shows it
		// only when the selected version differs from the page's version.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
		formPanel.add(authorWarningLabel, gridBagConstraints);

		versionAuthorLabel.setText("Version Author:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
		formPanel.add(versionAuthorLabel, gridBagConstraints);

		// Sits beside versionAuthorLabel; showEntry fills it with the entry's author and the
		// author's tooltip.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(versionCommentValue, gridBagConstraints);

		versionCommentLabel.setText("Version Comment:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
		formPanel.add(versionCommentLabel, gridBagConstraints);

		// Sits beside versionCommentLabel; showEntry fills it with the entry's comment.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(versionCommentLabelValue, gridBagConstraints);

		approvalCycleLabel.setText("Approval Cycle:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
		formPanel.add(approvalCycleLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(approvalCycleValue, gridBagConstraints);

		approvalStatusLabel.setText("Approval Status:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
		formPanel.add(approvalStatusLabel, gridBagConstraints);

		approvalStatusIcon.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(approvalStatusIcon, gridBagConstraints);

		approvalDueDateLabel.setText("Approval Due Date:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
		formPanel.add(approvalDueDateLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(dueDateValue, gridBagConstraints);

		detailsLabel.setText("Details:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(detailsLabel, gridBagConstraints);

		historyViewCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onHistoryViewChanged();
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		formPanel.add(historyViewCombo, gridBagConstraints);
		
		// Keeps at least 80 pixels of history height when the form is squeezed.
		historyScrollPane.setMinimumSize(new Dimension(24, 80));

		// Vertical stacking for the history view; showEntry clears it and adds at most one panel
		// each time it runs.
		historyContentPanel.setLayout(new BoxLayout(historyContentPanel, BoxLayout.Y_AXIS));
		
		historyScrollPane.setViewportView(historyContentPanel);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		// All spare width and height go to the history area, so the rows above keep their natural
		// size.
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(3, 0, 0, 0);
		formPanel.add(historyScrollPane, gridBagConstraints);

		centerPanel.add(formPanel, java.awt.BorderLayout.CENTER);

		southPanel.setLayout(new java.awt.BorderLayout());

		southPanel.add(southCenterPanel, java.awt.BorderLayout.CENTER);

		centerPanel.add(southPanel, java.awt.BorderLayout.SOUTH);

		this.add(centerPanel, java.awt.BorderLayout.CENTER);

		buttonBarPanel.setLayout(new java.awt.BorderLayout());

		floatButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFloat();
			}
		});
		westButtonPanel.add(floatButton);

		buttonBarPanel.add(westButtonPanel, java.awt.BorderLayout.WEST);

		refreshButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRefresh();
			}
		});
		eastButtonPanel.add(refreshButton);

		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onClose();
			}
		});
		eastButtonPanel.add(closeButton);

		buttonBarPanel.add(eastButtonPanel, java.awt.BorderLayout.EAST);

		this.add(buttonBarPanel, java.awt.BorderLayout.SOUTH);

	}

	// Variables declaration - do not modify
	private javax.swing.JPanel historyContentPanel;
	private javax.swing.JLabel detailsLabel;
	private javax.swing.JComboBox historyViewCombo;
	private javax.swing.JScrollPane historyScrollPane;
	private javax.swing.JPanel formPanel;
	private javax.swing.JPanel toolbarPanel;
	private javax.swing.JPanel buttonBarPanel;
	private javax.swing.JPanel southPanel;
	private javax.swing.JLabel documentLabel;
	private javax.swing.JLabel approvalDueDateLabel;
	private javax.swing.JLabel versionLabel;
	private javax.swing.JLabel authorWarningLabel;
	private javax.swing.JLabel approvalCycleLabel;
	private javax.swing.JLabel approvalStatusLabel;
	private javax.swing.JLabel approvalCycleValue;
	private javax.swing.JButton floatButton;
	private javax.swing.JButton refreshButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JPanel eastButtonPanel;
	private javax.swing.JPanel southCenterPanel;
	private javax.swing.JPanel westButtonPanel;
	private javax.swing.JLabel versionCommentLabel;
	private javax.swing.JComboBox versionCombo;
	private javax.swing.JLabel descriptionLabel;
	private javax.swing.JLabel approvalStatusIcon;
	private javax.swing.JLabel versionCommentLabelValue;
	private javax.swing.JLabel dueDateValue;
	private javax.swing.JLabel versionAuthorValue;
	private javax.swing.JLabel descriptionValue;
	private javax.swing.JLabel versionCommentValue;
	private javax.swing.JPanel centerPanel;
	private javax.swing.JLabel documentValue;
	private javax.swing.JLabel versionAuthorLabel;
	// End of variables declaration

	private void onVersionSelected() {
		if (!initialized)
			return;
		
	    VersionRecord entry = (VersionRecord)versionCombo.getSelectedItem();
	    showEntry(entry);
	}
	
	/**
	 * Saves the chosen view to setting 22 and redraws the selected version. With only one version
	 * the combo is hidden but still holds and selects that item, so the redraw still finds it.
	 */
	private void onHistoryViewChanged() {
		if (!initialized)
			return;
		
		editor.params.setIntSetting(22, historyViewCombo.getSelectedIndex());
	    VersionRecord entry = (VersionRecord)versionCombo.getSelectedItem();
	    showEntry(entry);
	}
	
	/**
	 * Detaches and closes like onClose, then toggles markers and sets them on, so the final marker
	 * state is shown whatever the toggle produced.
	 */
	private void onFloat() {
		releaseListener();
		host.onPanelClosed(this);
		
		editor.toggleShowMarkers();
		editor.setShowMarkers(true);
	}
	
	private void onClose() {
		releaseListener();
		host.onPanelClosed(this);
	}
	
	private void onRefresh() {
		refresh(true);
	}
	
	private void resetAndRefresh()
	throws Exception
	{
		// This runs only with a page list and a session, and with a loaded page list only when the
		// approval applies to all pages. It drops the cached activity lists of the other pages in the
		// current page set, so each one reloads lazily the next time refresh finds its list null.
		// The current page is reloaded directly by refresh(true).
		if (editor.hasPageList() && editor.hasSession() && !(editor.hasPageLoaded() && !editor.session.currentState.isAllPages()))
		{
			// Only pages other than the current one, present in editor.pages and of the approvable
			// type, have their cache dropped; null entries are skipped.
			DocumentItem current = editor.currentPage;
			@SuppressWarnings("rawtypes")
			Vector v = current.getPageList().entries;
			for (int i = 0; i < v.size(); i++)
			{
				DocumentItem other = (DocumentItem)v.get(i);
				if (other != null && editor.pages.contains(other) && other != current)
					if (other instanceof ApprovableDocumentPage)
						((ApprovableDocumentPage)other).activityList = null;
			}
		}
		refresh(true);
	}
	
	/**
	 * The history border is drawn only while details are shown, so an empty history area shows no
	 * frame.
	 */
	private void setDetailsVisible(boolean visible)
	{
		detailsLabel.setVisible(visible);
		historyViewCombo.setVisible(visible);
		historyContentPanel.setVisible(visible);
		historyScrollPane.setBorder(visible ? BorderFactory.createLineBorder(PPMetalTheme.getWindowColor()) : BorderFactory.createEmptyBorder());
	}
	
	/**
	 * newEnabled forces a reload from the session even when history is already cached. Otherwise
	 * it reloads only for an approvable page whose activityList is null. The mode is reread here,
	 * so callers need not set versionState first.
	 */
	private void refresh(boolean newEnabled) {
		versionState = editor.getDisplayMode();
		
		ApprovableDocumentPage page = null;
		
		if (editor.currentPage instanceof ApprovableDocumentPage)
		{
			page = (ApprovableDocumentPage)editor.currentPage;					
		    // Shows the page title first; the branch below replaces it with mode text when history
		    // cannot be shown.
		    this.documentValue.setText("<html>" + TextNode.escapeHtml(page.getTitle()) + "</html>");
		    
			try
			{
				if (newEnabled || page.activityList == null)
				{
					try
					{
						// The finally block clears the wait cursor even when loading throws. The
						// error is then reported and the panel goes on with whatever activityList
						// the page holds.
						editor.setWaitCursor(true);								
						editor.session.loadDocumentHistory();
					}
					finally
					{
						editor.setWaitCursor(false);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				UiUtil.showError(DocumentHistoryPanel.this, Messages.getString("DocumentHistoryUpdateError"), ex);
			}
		}
	    
	    // Hidden by default; showEntry shows the details again only when the filtered history is
	    // not empty.
	    setDetailsVisible(false);

	    // Call this if not viewing history
	    if (!(versionState == 0 || versionState == 9) ||
	    		page == null ||
	    		page.activityList == null)
		{
			// Mode 9 shows the bold version warning; mode 0 reaches this branch only with no
			// approvable page or no history, and shows the page's toString text. Any other mode
			// also shows the warning.
			this.documentValue.setText("<html>" + (versionState != 0 ?
					"<b>" + TextNode.escapeHtml(Messages.getString("WCVersionWarning1")) :
					TextNode.escapeHtml(editor.currentPage.toString())
					) + (versionState != 0 ? "</b></html>" : "</html>"));
			descriptionValue.setText("");
			versionAuthorValue.setVisible(true);
			versionAuthorValue.setText("");
			versionCombo.setVisible(false);
			// Pass null to display none selected
			showEntry(null);
		}
	    else
	    {
	    		final ActivityListResponse activityList = page.activityList;
			if (activityList != null)
			{
				// An empty or null description shows nothing. Text already containing "<html>" in
				// any case is used as is; anything else is escaped and wrapped so that Swing
				// renders it literally.
				descriptionValue.setText((activityList.description == null || activityList.description.length() <= 0) ? "" :
					(activityList.description.toLowerCase().indexOf("<html>") == -1 ? 
					"<html>" + TextNode.escapeHtml(activityList.description) + "</html>" : 
					activityList.description));
				
				// Example: 3 versions show the combo with all three and select the last; 1 version
				// shows the plain label, the hidden combo still holding that item; 0 versions
				// leave the combo empty and showEntry(null) clears the fields.
				int numDocs = activityList.versions == null ? 0 : activityList.versions.size();
				versionAuthorValue.setVisible(numDocs <= 1);
				versionCombo.setVisible(numDocs > 1);
				versionCombo.removeAllItems();
				if (numDocs > 0)
				{
					for (int i = 0; i < numDocs; i++)
						versionCombo.addItem(activityList.versions.get(i));
					// Selecting the newest version fires onVersionSelected once initialized is
					// set; showEntry is called below anyway, which covers construction too.
					versionCombo.setSelectedItem(activityList.versions.get(numDocs - 1));					
				}
				// Pass null to display none selected
				showEntry(numDocs > 0 ? (VersionRecord)activityList.versions.get(numDocs - 1) : null);
			}
	    }
	    
	    // Tooltips repeat the final text, including any html wrapping, for labels too narrow to
	    // show it in full.
	    this.documentValue.setToolTipText(this.documentValue.getText());
	    descriptionValue.setToolTipText(descriptionValue.getText());
	}
	
	/**
	 * Fills the version fields from entry, or clears them when entry is null. For a non-null entry
	 * it builds the filtered history list and adds the view chosen in historyViewCombo. It assumes
	 * the current page is an ApprovableDocumentPage whenever entry is non-null.
	 */
	private void showEntry(VersionRecord entry)
	{
		boolean authorMismatch = false;
		
		try
		{
			historyContentPanel.removeAll();

			if (entry != null) // null means no version
			{
			    // Display the selected version's details
			    Vector historyFiltered = new Vector();
			    ApprovableDocumentPage page = (ApprovableDocumentPage)editor.currentPage;
			    final ActivityListResponse activityList = page.activityList;		
			    
			    // A null version never counts as a mismatch; otherwise any difference from the
			    // page's own version shows the warning.
			    authorMismatch = 
				    (entry.version != null &&
					!entry.version.equals(page.getVersion()));
			    versionAuthorValue.setText(entry.version != null ? entry.version : "");
				authorWarningLabel.setText(authorMismatch ? "<html><b>" + TextNode.escapeHtml(Messages.getString("WCVersionWarning2")) + "</b></html>" : "");
				versionCommentValue.setText(entry.author != null ? entry.author.toString() : ""); 
				versionCommentValue.setToolTipText(entry.author != null ? entry.author.getTooltip() : "");
				versionCommentLabelValue.setText((entry.comment != null && entry.comment.length() > 0) ? (entry.comment.toLowerCase().indexOf("<html>") == -1 ?
						"<html>" + TextNode.escapeHtml(entry.comment) + "</html>" :
						entry.comment) : "");
				approvalCycleValue.setText(entry.approvalCycle != null ? entry.approvalCycle : "");
				approvalStatusIcon.setIcon(entry.getStatusIcon());
				approvalStatusIcon.setText(entry.status != null ? entry.status : "");
				dueDateValue.setText(entry.dueDate != null ? entry.dueDate.toString() : "");
				
				if (entry.history != null)
				{
					// Views 2 and 3 expand each history entry against the activity list and sort
					// the result in reverse natural order, which needs comparable elements. Views
					// 0 and 1 keep the history as stored.
					if (historyViewCombo.getSelectedIndex() == 2 ||
							historyViewCombo.getSelectedIndex() == 3)
					{
						for (int i = 0; i < entry.history.size(); i++)
						{
							HistoryEntry histEntry = (HistoryEntry)entry.history.get(i);					
							Vector group = histEntry.expand(activityList);
							historyFiltered.addAll(group);
						}
					    // Order items by date/approver.
						Collections.sort(historyFiltered, Collections.reverseOrder());
					}
					else
					{
						historyFiltered.addAll(entry.history);
					}
				}
				
				// Status code "2" skips pending entries. Otherwise each participant with no entry
				// in the raw history gets one. Example: participants A, B, C with history for A
				// only adds pending entries for B and C. They are appended after any sorting, so
				// they come last.
				if (entry.statusCode != null && !entry.statusCode.equals(String.valueOf(2)) && activityList.participants != null)
				{
					// Counts the unfiltered entry.history, not historyFiltered, so expanded or
					// merged items do not affect who counts as assigned.
					int numFiltered = entry.history != null ? entry.history.size() : 0;
					
					for (int i = 0; i < activityList.participants.size(); i++)
					{
						boolean isAssigned = false;						
						Participant participant = (Participant)activityList.participants.get(i);
						
						for (int j = 0; j < numFiltered; j++)
						{
							HistoryEntry entry2 = (HistoryEntry)entry.history.get(j);
							if (participant.getId().equals(entry2.participant.getId()))
							{
								isAssigned = true;
								break;
							}
						}

						if (!isAssigned)
						{
							// Add pseudo-entry for remaining approvers.
							HistoryEntry assignedEntry = page.createPendingEntry(participant, activityList);
							historyFiltered.add(assignedEntry);
						}
					}
				}								
				
				// Exclude exempt groups
				Vector exemptions = editor.params.extraSettings;
				// With no exemption list no group is removed. With one, a group entry stays only
				// if its display name matches a pattern after both are passed through
				// stripParentheses; a group with a null name is always removed.
				if (exemptions != null)
				{
					if (historyFiltered.size() > 0)
					{
						// Walks backwards so that remove(i) shifts only entries already checked.
						for (int i = historyFiltered.size() - 1; i >= 0; i--)
						{
							HistoryEntry historyEntry = (HistoryEntry)historyFiltered.get(i);
							if (historyEntry.participant instanceof HistoryItemGroup)
							{
								HistoryItemGroup group = (HistoryItemGroup)historyEntry.participant;
								
								boolean removeGroup = true;
								if (group.getDisplayName() != null)
								{
									Enumeration enumer = exemptions.elements();
									while (enumer.hasMoreElements())
									{
										String groupPattern = (String)enumer.nextElement();
										if (UserSettings.stripParentheses(groupPattern).equals(UserSettings.stripParentheses(group.getDisplayName())))
										{
											removeGroup = false;
											break;
										}
									}
								}
								if (removeGroup)
									historyFiltered.remove(i);
							}
						}
					}
				}

				// This visibility is decided from the count after pending entries are added and
				// groups are removed.
				setDetailsVisible(historyFiltered.size() > 0);

				if (historyFiltered.size() > 0)
				{
					// Views 0 and 1 get the filtered list as is, views 2 and 3 get it merged by
					// mergeEntries. Any other index falls through to the case 0 grid.
					switch (historyViewCombo.getSelectedIndex())
					{
					case 1:
						historyContentPanel.add(new ApprovalHistoryPanel(historyFiltered));
						break;
					case 2:
						historyContentPanel.add(new HistoryPanel(mergeEntries(historyFiltered)));
						break;
					case 3:
						historyContentPanel.add(new ApprovalHistoryPanel(mergeEntries(historyFiltered)));
						break;							
					default:
						// fall through
					case 0:
						historyContentPanel.add(new LabelGridPanel(historyFiltered));
						break;
					}
				}
			}
			else
			{
				// Clear history				
				versionAuthorValue.setText(""); 
				authorWarningLabel.setText(""); 
				versionCommentValue.setText(""); 
				versionCommentValue.setToolTipText(""); 
				versionCommentLabelValue.setText(""); 
				approvalCycleValue.setText("");
				approvalStatusIcon.setIcon(null);
				approvalStatusIcon.setText("");
				dueDateValue.setText("");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		historyContentPanel.validate();
		// Hiding and reshowing the panel after validate makes Swing lay it out and repaint it with
		// the new child.
		historyContentPanel.setVisible(false);
		historyContentPanel.setVisible(true);
		
		authorWarningLabel.setVisible(authorMismatch);
		
		formPanel.validate();
		
	    authorWarningLabel.setToolTipText(authorWarningLabel.getText());
	    versionCommentLabelValue.setToolTipText(versionCommentLabelValue.getText());
	}
	
	// Combines entries that share participant, day and source into one
	private static Vector mergeEntries(Vector vec)
	{
		// A null list gives an empty result. Each item is compared with every item kept so far, so
		// the cost grows with the square of the count.
		int num = vec != null ? vec.size() : 0;
		Vector mergedVec = new Vector();
		
		for (int i = 0; i < num; i++)
		{
			HistoryEntry item = (HistoryEntry)vec.get(i);			
			int numMerged = mergedVec.size();
			
			boolean foundMatch = false;
			for (int j = 0; j < numMerged; j++)
			{
				HistoryEntry entry = (HistoryEntry)mergedVec.get(j);
				
				// Merges only when participant id, day and source match and both comment lists
				// exist. The first item is kept and later items' comments are appended to it in
				// place. Example: A day 1 source x twice and A day 2 give two results, the first
				// holding both comment lists.
				if (entry.participant.getId().equals(item.participant.getId()) &&
						entry.date.isSameDay(item.date) &&
						entry.source.equals(item.source) &&
						entry.comments != null && item.comments != null)
				{
					entry.comments.addAll(item.comments);
					foundMatch = true;
					break;
				}
			}
			
			if (!foundMatch)
				mergedVec.add(item);
		}
		
		return mergedVec;
	}

}
