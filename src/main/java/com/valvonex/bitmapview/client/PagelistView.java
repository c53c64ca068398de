/*
 * Builds a Swing panel that shows the current document's page list as a grid of paired thumbnail
 * panels, with a filtered page selector and a page navigator below it. The constructor lays out
 * the components, wires the selector, buttons and listeners, and ends with refresh, which rebuilds
 * the selector items and thumbnails when the page list object changes or a rebuild is forced. The
 * updating flag is shared between refresh and the selector's action listener, so filling the
 * selector does not switch pages. resizeElements sizes the thumbnail grid and then calls
 * updateScrollbars. closeView and floatView both call detach, which stops icon fetching and drops
 * the view listener, before notifying the container.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A panel which displays the pages of the current document's page list
 * as thumbnails, together with a page selector.
 */
public final class PagelistView extends JPanel
{
    private JScrollPane scrollPane;
    private JPanel headerPanel;
    private JPanel contentPanel;
    private JPanel comboPanel;
    private JPanel elementPanel;
    private JPanel toolbar;
    private JPanel dockPanel;
    private JButton dockButton;
    private JPanel buttonPanel;
    private JButton refreshButton;
    private JButton closeButton;
    CadDocument session;
    PanelListener container;
    ViewListener sessionListener;
    /**
     * Raised only while refresh runs and around the selector's error snap-back.
     */
    private boolean updating = false;		// Ignore selector events while updating
    PageNavigator navigator;
    
    /**
     * Page list of the current page as last taken by refresh, or null when none has been found.
     * Its icon cache fetcher is stopped here before the list is replaced and started for the new
     * list.
     */
    TileLevels spreadList = null;
    private FilteredComboBox pageSelector;
    /**
     * Sizes used by the last scrollbar update. The initial -1 values guarantee that the first real
     * update runs, and updateScrollbars skips the work while both sizes stay the same.
     */
    private int lastViewportWidth = -1, lastElementWidth = -1;
    
    /**
     * Calls refreshPanels with the current page on every thumbnail panel. A panel that answers
     * true and lies outside the visible part of the element panel is scrolled into view.
     */
    void scrollToSelected()
    {    	
    	for (int i = 0; i < elementPanel.getComponentCount(); i ++)
	    {
	    	PairedChannelPanel next;
	    	if (elementPanel.getComponent(i) instanceof PairedChannelPanel
	    	     && (next = ((PairedChannelPanel) (elementPanel.getComponent(i)))).refreshPanels(session.currentPage))
	    	{
	    	    if (!elementPanel.getVisibleRect().contains(next.getBounds()))
				{	
		    	    // While the scrollbar is marked as adjusting, updateScrollbars returns early,
		    	    // so the scroll is not undone by a model reset.
		    	    scrollPane.getVerticalScrollBar().setValueIsAdjusting(true);
		    	    Rectangle scrollTarget = next.getBounds();
		    	    // scrollRectToVisible on the viewport expects viewport coordinates. For
		    	    // example, a panel at y=600 with the visible rectangle at y=400 gives a target
		    	    // at y=200.
		    	    scrollTarget.translate(-elementPanel.getVisibleRect().x, -elementPanel.getVisibleRect().y);
		    	    if (Log.debug)
		    	    	Log.logMessage("Scrolling to=" + scrollTarget);
		    	    scrollPane.getViewport().scrollRectToVisible(scrollTarget);
		    	    scrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
				}
	    	}
	    } 
	}

    /**
     * @param session the document whose pages are shown
     * @param container notified when the panel is closed
     * @param divFloating true to show the header with the refresh, float
     * and close buttons instead of the bottom toolbar
     */
    public PagelistView(final CadDocument session, PanelListener container, final boolean divFloating)
    {
	this.session = session;
	this.container = container;
	buildLayout();
	// Accepts an index only when a page list is present, the item is a DocumentItem, and that item
	// is viewable or already loaded. Any other item, including a plain String, is rejected.
	pageSelector = new FilteredComboBox(new SelectionFilter() 
	{ public final boolean accepts(FilteredComboBox combo, int index) { 
	    return (spreadList == null
		    || !(combo.getItemAt(index) instanceof DocumentItem)
		    || !(((DocumentItem) combo.getItemAt(index)).isViewable()
		         || ((DocumentItem) combo.getItemAt(index)).isLoaded())) ? false
			    : true; }
	}, false);
	// Selector events raised while refresh repopulates the list are ignored. A rejected choice
	// snaps the selector back to the current page. Failures while switching pages are reported
	// and the selector snaps back to the current page.
	pageSelector.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent e) { if (updating) return;
		if (pageSelector.filter.accepts(pageSelector,
			    pageSelector.getSelectedIndex())) try
			    { session.switchPage(
				    (DocumentItem) pageSelector.getSelectedItem(), false); }
		catch (Exception ee) { ee.printStackTrace();
		    UiUtil.showError(PagelistView.this, Messages.getString("DocumentViewError") + " " + pageSelector.getSelectedItem(), ee);
		    // The flag keeps the action event fired by this snap-back from reaching switchPage
		    // again.
		    updating = true; pageSelector.setSelectedItem(session.currentPage); updating = false; }
		else pageSelector.setSelectedItem(session.currentPage);
	}});
	pageSelector.setRenderer(new DefaultListCellRenderer() 
	{   
	    // index -1 paints the selected item of the closed combo box
	    public final Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
	    {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof DocumentItem)
		{
		    DocumentItem item = (DocumentItem) value;
		    // Drop the trailing parenthesised part in the closed combo box
		    String name = item.getDescription();
		    // Cuts off the character before the last '(' as well. For example, "Page 4 (draft)"
		    // becomes "Page 4" in the closed combo box, while open list rows keep the full text.
		    if (index == -1 && name.lastIndexOf("(") != -1)
		    	name = name.substring(0, name.lastIndexOf("(") - 1);
		    setText(name);
		    // Fall back to the default icon
		    Icon icon;
		    if ((icon = item.getIcon()) == null)
			    icon = item.getDefaultIcon();
		    setIcon(icon);
		} else if (!(value instanceof String)) return this;
		else { setText((String) value); setIcon(null); }
		return this;
    }});
	comboPanel.add(pageSelector);

	// The navigator works on the same selector, so refresh updates its state after setting the
	// selection.
	navigator = new PageNavigator(pageSelector, false, false);
	comboPanel.add(navigator);
	// The floating variant replaces the bottom toolbar with a header holding a collapse toggle, a
	// title and three icon-only buttons.
	if (divFloating)
	{
	    // refreshButton, closeButton already created in buildLayout()
	    Color headerFill = new Color(PPMetalTheme.getHighlightColor().getRGB());
	    headerPanel.setBackground(headerFill);
	    headerPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
	    
	    JLabel titleLabel;
	    // The toggle button is given the content panel, which holds the thumbnails and the
	    // selector row.
	    headerPanel.add(new CollapsibleToggleButton(true, null, new JComponent[] { contentPanel })); 
	    (titleLabel = new JLabel(Messages.getString("PagelistTitle"))).setForeground(Color.white);
	    // The large maximum width lets the title take the spare width in the header's horizontal
	    // box layout, which pushes the buttons to the right.
	    titleLabel.setMaximumSize(new Dimension(2000, 50));
	    titleLabel.setFont(PPMetalTheme.getBoldFont());
	    headerPanel.add(titleLabel);
	    refreshButton.setIcon(UiUtil.loadIcon("Refresh16.png", this));
	    refreshButton.setText("");
	    refreshButton.setToolTipText(Messages.getString("PanelRefresh"));
	    refreshButton.setFocusable(false);
	    refreshButton.setBorderPainted(false);
	    refreshButton.setPreferredSize(new Dimension(18, 18));
	    refreshButton.setRolloverEnabled(true);
	    refreshButton.setBackground(headerFill);
	    refreshButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
	    refreshButton.addActionListener(new ActionListener() { public final void actionPerformed(ActionEvent e) { reloadDocument(); }});
	    headerPanel.add(refreshButton);
	    headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

	    JButton floatButton = new JButton();
	    floatButton.setIcon(UiUtil.loadIcon("Float16.png", this));
	    floatButton.setText("");
	    floatButton.setToolTipText(Messages.getString("PanelFloat"));
	    floatButton.setFocusable(false);
	    floatButton.setBorderPainted(false);
	    floatButton.setPreferredSize(new Dimension(18, 18));
	    floatButton.setRolloverEnabled(true);
	    floatButton.setBackground(headerFill);
	    floatButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
	    floatButton.addActionListener(new ActionListener() { public final void actionPerformed(ActionEvent e) { floatView(); }});
	    headerPanel.add(floatButton);
	    headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

	    closeButton.setIcon(UiUtil.loadIcon("Close16.png", this));
	    closeButton.setText("");
	    closeButton.setToolTipText(Messages.getString("PanelClose"));
	    closeButton.setFocusable(false);
	    closeButton.setBorderPainted(false);
	    closeButton.setPreferredSize(new Dimension(18, 18));
	    closeButton.setRolloverEnabled(true);
	    closeButton.setBackground(headerFill);
	    closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
	    closeButton.addActionListener(new ActionListener() { public final void actionPerformed(ActionEvent e) { closeView(); }});
	    headerPanel.add(closeButton);
	    // The header buttons take over the toolbar's job here, so the toolbar is hidden.
	    toolbar.setVisible(false);
	} else {
	    dockButton.setText(Messages.getString(divFloating ? "PanelFloat" : "PanelDock"));
	    refreshButton.setText(Messages.getString("PanelRefresh"));
	    closeButton.setText(Messages.getString("PanelClose"));
	}
	// When the view is hidden, the panel refreshes without forcing a rebuild. A session refresh
	// reloads the info of the other pages first.
	sessionListener = new ViewListener()
	{
	    public final void onVisibilityChanged(boolean visible) throws Exception { if (!visible) refresh(false); }
	    public final void onRefresh() throws Exception { loadDocumentInfo(); }
	};
	session.addViewListener(sessionListener);
	contentPanel.addComponentListener(new PagelistResizeListener(this));
	// A change to this setting, which is the same key refresh reads to pick the thumbnail size,
	// forces a full rebuild.
	session.params.addListener(34, new Callback() 
	{ public final void accept(Object dummy) { refresh(true); }});
	// Initial fill. It returns early if the current page is neither locked nor remote, or has no
	// page list.
	refresh(false);
    }

    /** Reloads the page information of the other pages in the current page
     * list from the session, then refreshes the panel.
     * @throws Exception
     */
    private void loadDocumentInfo() throws Exception
    {
	// The other pages are fetched only when a page is loaded, a session exists and its approval
	// applies to all pages. The refresh below runs in every case.
	if (session.hasPageLoaded()
	       && session.hasSession()
	       && session.session.currentState.isAllPages())
	{ 
	    try {
		session.setWaitCursor(true);
		Vector v = spreadList.entries;
		DocumentItem displayed = session.currentPage;
		// Don't update the page currently displayed. 
		try {
		    for (int i = 0; i < v.size(); i ++)
	{
			DocumentItem item;
			if ((item = (DocumentItem) v.get(i)) == null 
			       || !session.pages.contains(item)	// Not one of the document's pages
			       || item == displayed				// No need to update currently displayed page
			    		   || !(item instanceof ApprovableDocumentPage))
				continue;
		    // The session holds one document at a time, so each other page is made the session's
		    // document before its info is loaded. The finally block below then restores the
		    // displayed page.
		    session.session.setDocument((ApprovableDocumentPage) item);
			session.session.loadDocumentInfo(); 
	}
		} catch (ParseException e) { e.printStackTrace(); 
		System.out.println("Session callback getdocumentinfo failed"); 
		UiUtil.showError(this, Messages.getString("DocumentViewError") + " " + displayed, e); }
		finally { if (displayed instanceof ApprovableDocumentPage)
				session.session.setDocument((ApprovableDocumentPage) displayed); }				
	}
	finally { session.setWaitCursor(false); }}
	refresh(true);	// Update the panel, since cached info on non-current pages may have changed
    }
    
    /** Recompute the width of the element panel and updates the scrollbars as needed. */
    private synchronized void updateScrollbars()
    {
	if (elementPanel.getComponentCount() == 0) return; 
	// else - assume that all page panels have the same size
	if (scrollPane.getSize() == null || scrollPane.getSize().width == 0 || scrollPane.getSize().height == 0)
	    return;
	// Returns while a scroll is in progress.
	if (scrollPane.getVerticalScrollBar().getValueIsAdjusting())
	    return;
	// else
	PairedChannelPanel next;		
	if ((next = (PairedChannelPanel) elementPanel.getComponent(0)) == null
		|| elementPanel == null || elementPanel.getSize() == null
		|| spreadList == null || next.getSize() == null
		|| next.getSize().width == 0)
	    return;
	if (scrollPane.getSize().width == lastViewportWidth
			&& next.getSize().width == lastElementWidth)
		return; // Same size as last time, so don't do it again
	lastViewportWidth = scrollPane.getSize().width;
	lastElementWidth = next.getSize().width;
		
	if (Log.debug)
	    Log.logMessage("Re-formatting scrollbars:"
	    		 + " total size=" + elementPanel.getSize()
	    		 + "; Scroll pane size=" + scrollPane.getSize());
	if (Log.debug)
	    Log.logMessage("Re-formatting scrollbars: element size=" + next.getSize());
	// Resets the position to the top. The extent is the panel height, and the maximum is the
	// larger of that height and the thumbnail height times the level count. For example, a
	// 900-pixel panel with 120-pixel thumbnails and 10 levels gives a maximum of 1200 with a 900
	// extent.
	scrollPane.getVerticalScrollBar().setModel(
	    new DefaultBoundedRangeModel(0, elementPanel.getSize().height,
		    0, 
		    Math.max(elementPanel.getSize().height,
			    next.getSize().height * spreadList.getLevelCount())));
	// Paging moves one thumbnail height, and arrow steps move a quarter of one.
	scrollPane.getVerticalScrollBar().setBlockIncrement(next.getSize().height);
	scrollPane.getVerticalScrollBar().setUnitIncrement(next.getSize().height / 4);
	scrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
    }
    
    /** Prevents scrollable view from growing during vertical resize.  
     * @see javax.swing.JComponent#getMaximumSize()
     */
    public final Dimension getMaximumSize()
    {
	// While the content is collapsed, the maximum height is held at the preferred height, so a
	// parent layout cannot stretch the header-only panel.
	if (!contentPanel.isVisible())
	    return new Dimension(super.getMaximumSize().width,
		    getPreferredSize().height);
	else return super.getMaximumSize();
    }

    /** Stops the icon loading and disconnects from the document's view listener. */
    public final void detach()
    {
	// Stops the current list's icon fetcher before unhooking from the document. After this the
	// panel gets no more view callbacks.
	if (spreadList != null && spreadList.cache != null)
	    spreadList.cache.stopFetcher();
	session.removeViewListener(sessionListener); 
    }
    
	/* Shows or hides the header and content panels. */
	private void updateVisibility()
	{
	    // Visibility stays as it is until at least one page is approved.
	    if (!session.anyPageApproved())
		return;
	    
		// Update the visibility of the content panel for this view (thumbnails) 
	    boolean flag, newFlag;
		// Shows the header and content only when boolean setting 32 is on and the current page is
		// locked or remote with a page list. Both panels change only when that result differs from
		// the content panel's current visibility.
		if ((newFlag = ((flag = (session.params.getBoolSetting(32, false))) 
			    & ((session.isCurrentLocked() || session.isCurrentRemote()) && session.hasPageList()))) 
			 != contentPanel.isVisible())
		{ headerPanel.setVisible(newFlag); contentPanel.setVisible(newFlag); }
	}
	
    /** Fill the page selector with all the pages for the current document. */
    private void refresh(boolean alwaysUpdatePair)
    {
    	updateVisibility();
    	
    	// The visibility update above always runs. Nothing else changes unless the current page is
    	// locked or remote and has a page list.
    	if ((!session.isCurrentLocked() && !session.isCurrentRemote())
    			           || !session.hasPageList())
    	    return;
    	
    	updating = true;
    	// A rebuild happens when the current page belongs to a different page list object than
    	// last time, or when the caller forces it.
    	if (CadDocument.getPageListOf(session.currentPage) != spreadList || alwaysUpdatePair)
        { 	
   		    if (CadDocument.getPageListOf(session.currentPage) != spreadList)	// Is a new pagelist needed?
   		    {
   			    if (spreadList != null && spreadList.cache != null) 
   				    spreadList.cache.stopFetcher();	// Stop loading icons of the old spreadList
   			    spreadList = CadDocument.getPageListOf(session.currentPage); 
                if (spreadList != null)
	      	    {  
	      	    	// A failure to load the pages is reported, but the rebuild goes on with the
	      	    	// new list.
	      	    	try { session.loadAllPages(false); }
	      	    	catch (Exception e)
	      	    	{ 
	      	    	    e.printStackTrace(); 
	      	    	    UiUtil.showError(session.getViewerFrame(), Messages.getString("PagelistUpdateError"), e);
	      	    	}
		       	    if (spreadList.cache != null) 
		       	    	spreadList.cache.startFetcher();  // Start loading any new icons
	      	    }
	    	}
    		if (Log.debug && spreadList != null)
    			Log.logMessage("Create pagelist view: spread count=" + spreadList.getLevelCount());
	
    			// Fill the page selector
            pageSelector.removeAllItems();
            if (spreadList != null)
            {
            	// The selector gets the first size entries of the list, which are the items the
            	// filter and navigator work on.
            	for (int i = 0; i < spreadList.size; i ++)
                   pageSelector.addItem(spreadList.entries.get(i));	 
            	// Remove the old icon sequence panels and re-add using the current page list
            	elementPanel.removeAll();
            	try {
		            JPanel nextPanel;
		            // Icon sizes for each page list size setting
		            int[][] elementsPerPage =
		            		{ { 75, 150 }, { 100, 200 }, { 150, 300 }};
		            int displayType = session.params.getIntSetting(34, 1);
		            for (int i = 0; i < spreadList.getLevelCount(); i ++)
		            {
		                // Each level becomes one paired panel built from its true and false
		                // entries, and all panels share an icon cache sized by the selected row.
		                nextPanel = new PairedChannelPanel(spreadList.getEntryAt(i, true),
		                         spreadList.getEntryAt(i, false),
		                         spreadList.getIconCache(session,
			                          elementsPerPage[displayType][0],elementsPerPage[displayType][1]), session); 
		                // Fixing the maximum at the preferred size keeps every cell the same size,
		                // which the grid arithmetic in resizeElements assumes.
		                nextPanel.setMaximumSize(nextPanel.getPreferredSize());
		                nextPanel.setBackground(PPMetalTheme.getWindowColor());
		                nextPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		                elementPanel.add(nextPanel);
		            }
	        	} catch (Exception e)
	        	{ e.printStackTrace(); 
			      UiUtil.showError(session.getViewerFrame(), Messages.getString("PagelistUpdateError"), e);}
				elementPanel.setBackground(PPMetalTheme.getWindowColor());
		    	// validate lays out the new panels so they have real sizes before resizeElements
		    	// reads the first one.
		    	elementPanel.validate();
		    	resizeElements();
		    	// Repaint on Mac OS
		    	if (MainApplet.isMacOs() && alwaysUpdatePair)
		    		elementPanel.repaint();
            }
     	} 
    	if (spreadList != null)
    	{        
    	    // The scroll is queued to run after this refresh returns, by which time the selector
    	    // and navigator have been updated.
    	    SwingUtilities.invokeLater(new Runnable() { public final void run() { scrollToSelected(); }});
    	    // This selection happens while updating is still true, so the listener ignores it and
    	    // no page switch occurs.
    	    pageSelector.setSelectedItem(session.currentPage);
    	    navigator.refreshState();
    	}
    	updating = false;
    }
    
    void resizeElements()
    {
    	// Falls back to the scroll pane size when there are no thumbnails. In that case the grid
    	// becomes one column of zero height.
    	int w = scrollPane.getSize().width; 
    	int h = scrollPane.getSize().height;
    	for (int i = 0; i < elementPanel.getComponentCount(); i ++)
    		if (elementPanel.getComponent(i) instanceof PairedChannelPanel)
    		{
    			PairedChannelPanel thumbnail = (PairedChannelPanel) elementPanel.getComponent(i);
    			// The first thumbnail's size is used as the cell size for the whole grid.
    			w = thumbnail.getSize().width;
    			h = thumbnail.getSize().height;
    			break;
    		}
    	
    	if (w > 0 && h > 0)
    	{
	    	// The 10 pixels are a margin, and the extra 16 below leave room for a vertical
	    	// scrollbar when the panels do not fit on one screen. For example, with a 330x400 pane
	    	// and 100x120 thumbnails, 3 columns by 3 rows fit; 12 panels exceed 9, so the width is
	    	// rechecked as (330-26)/100=3 columns.
	    	int columnsAcross = Math.max(1, (scrollPane.getSize().width - 10) / w);
	    	int columnsDown =  Math.max(1, (scrollPane.getSize().height - 10) / h);
	    	// Leave room for the vertical scrollbar if needed
	    	if (elementPanel.getComponentCount() > columnsAcross * columnsDown)
	    		columnsAcross = Math.max(1, (scrollPane.getSize().width - 10 - 16) / w);
	    	if (Log.debug)
	    	    Log.logMessage("Pagelist resizePanelElements (w,h,cnt,dx)=(" 
			 + w + ", " + h
			 + ", " + elementPanel.getComponentCount() 
			 + ", " + columnsAcross + ")");
	    	// The number of rows is rounded up. For example, 12 panels in 3 columns give 4 rows,
	    	// so the preferred size is 300x480.
	    	elementPanel.setPreferredSize(new Dimension(columnsAcross * w, h 
	    			* ((elementPanel.getComponentCount() + columnsAcross - 1) / columnsAcross)));
	    	if (Log.debug)
	    	    Log.logMessage("Pagelist resizePanelElements new Preferred Size=" + elementPanel.getPreferredSize());
    	}
    	// Runs even when no size is known, and updateScrollbars returns early in that case.
    	updateScrollbars();
    }
    
    /**
     * Creates every component that the constructor later decorates, so it must run before the
     * constructor touches the buttons or panels. The header goes north, the content goes in the
     * center, and the toolbar goes south.
     */
    private void buildLayout() {
        headerPanel = new JPanel();
        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        elementPanel = new JPanel();
        comboPanel = new JPanel();
        toolbar = new JPanel();
        dockPanel = new JPanel();
        dockButton = new JButton();
        buttonPanel = new JPanel();
        refreshButton = new JButton();
        closeButton = new JButton();

        setLayout(new BorderLayout());

        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

        add(headerPanel, BorderLayout.NORTH);

        contentPanel.setLayout(new BorderLayout());

        // Zero gaps keep each cell exactly the thumbnail size, and left-aligned flow wraps the
        // panels into rows at the preferred width set by resizeElements.
        elementPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        scrollPane.setViewportView(elementPanel);

        contentPanel.add(scrollPane, BorderLayout.CENTER);

        comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));

        contentPanel.add(comboPanel, BorderLayout.SOUTH);

        add(contentPanel, BorderLayout.CENTER);

        toolbar.setLayout(new BorderLayout());

        dockButton.setFocusPainted(false);
        dockButton.setFocusable(false);
        dockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                PagelistView.this.floatView();        }
        });

        dockPanel.add(dockButton);

        toolbar.add(dockPanel, BorderLayout.WEST);

        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                PagelistView.this.reloadDocument();        }
        });

        buttonPanel.add(refreshButton);

        closeButton.setFocusPainted(false);
        closeButton.setFocusable(false);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                PagelistView.this.closeView();        }
        });

        buttonPanel.add(closeButton);

        toolbar.add(buttonPanel, BorderLayout.EAST);

        add(toolbar, BorderLayout.SOUTH);

    }
    
    /**
     * Reloads info only for the session's current document, unlike loadDocumentInfo, which walks
     * the other pages. The forced refresh runs even when there is no session.
     */
    private void reloadDocument()
    {
        if (session.hasSession()) {
            try {
                session.setWaitCursor(true);
                session.session.loadDocumentInfo();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Session callback getdocumentinfo failed");
                UiUtil.showError(this, Messages.getString("DocumentViewError")
                    + " " + session.currentPage, e); }
            finally {
                session.setWaitCursor(false); }}
        refresh(true);	// Update the panel, since cached info on non-current pages may have changed
    }
    
    private void closeView() {
        detach();
        container.onPanelClosed(this);
    }
    
    /**
     * Closes like closeView, then toggles the labels setting and sets it on, so labels end up
     * shown whatever their state was before.
     */
    private void floatView() {
        detach();
        container.onPanelClosed(this);
        session.toggleShowLabels();
        session.setShowLabels(true);
    }
    
}
