/*
 * Builds the diff-mode header toolbar and keeps it in step with the session. The constructor lays
 * out toggles, labels and either a page combo or a title field. It wires each button to a session
 * call and registers view and option listeners that call refresh or updateToggleStates. refresh
 * reads session.currentPage into currentFile, then rewrites the title, project label, version
 * label, panel visibility and toggle states, in that order. Toggle handlers first push the
 * button's selection into the session, then read the settings back, so the buttons reflect the
 * stored settings rather than the last click.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Header panel with toolbuttons (Diff mode)
 */
public final class DiffPanel extends HeaderPanel
{
    JLabel projectLabel = new JLabel(" "+Messages.getString("WCProject")+" ");
    JLabel infoLabel = new JLabel();
    JLabel documentLabel = new JLabel("  "+Messages.getString("WCDocument")+" "); /*File*/
    JLabel versionLabel = new JLabel("  "+Messages.getString("WCVersion")+" ");
    JLabel versionInfoLabel = new JLabel();
    JLabel userLabel = new JLabel("  "+Messages.getString("WCUser")+" "); /*User*/
    JTextField  userField = new JTextField();
   
    JToggleButton collaborationToggle = new JToggleButton();
    JToggleButton compareToggle = new JToggleButton();
    JToggleButton historyToggle = new JToggleButton();
    JToggleButton annotationsToggle = new JToggleButton();
    JButton undoButton = new JButton();
    
    JPanel toolbarPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JPanel comparePanel = new JPanel();
    JPanel controlPanel = new JPanel();
     
    /**
     * Opens the base-version chooser through ListManagerHandler; updateVersionLabel shows it only
     * when the current version has version choices.
     */
    JCheckBox popupCheckBox;
   
    /**
     * Built with the session's current page, the viewer frame's page view and the final flag true,
     * whereas the inherited toolbarHandler and printHandler get false; both are public for code
     * outside the header.
     */
    public AlignmentPanel secondaryView;
    public DiffToolPanel secondaryOrientation;
         
    /**
     * multiFile fixes the layout once: with it, pageCombo, navigator and pageIndex are added;
     * without it, the read-only titleField is. The listeners registered at the end mean the panel
     * keeps reacting to session changes after construction.
     */
    public DiffPanel(CadDocument session, ViewHost g, Frame parent, boolean multiFile)
    {
        super(session,g,parent, multiFile, false, false);
      
        setLayout(new BorderLayout());                        
         
        add(toolbarPanel, BorderLayout.CENTER);                        
        add(buttonPanel, BorderLayout.EAST);     
        
        // toolbarHandler is the inherited handler whose align menu the compare toggle opens on
        // mouse press.
        toolbarHandler = new AlignmentPanel(session, currentFile, g, false);
        printHandler = new DiffToolPanel(session, Messages.getString("DiffOrientation"), false);
        secondaryView = new AlignmentPanel(session, session.currentPage, 
            	session.getViewerFrame().pageView, true);
        secondaryOrientation = new DiffToolPanel(session, Messages.getString("DiffOrientation"), true);
        
        infoLabel.setMinimumSize(new Dimension(40,20));
        
        infoLabel.setBorder(BorderFactory.createCompoundBorder(
        	BorderFactory.createLineBorder(PPMetalTheme.getWindowColor()),
        	BorderFactory.createEmptyBorder(2,4,2,4)));
        	
        infoLabel.setVerticalAlignment(SwingConstants.TOP);
        
        pageCombo.setMinimumSize(new Dimension(100,22));
        pageCombo.setMaximumSize(new Dimension(800,22)); 
        pageCombo.setFont(PPMetalTheme.getPlainFont());
        pageCombo.setMaximumRowCount(20);
         
        VersionCellRenderer rend1 = new VersionCellRenderer();
        rend1.setPreferredSize(new Dimension(800,20));   
        pageCombo.setRenderer(rend1);
       
        titleField.setMaximumSize(new Dimension(800,20));
        titleField.setMinimumSize(new Dimension(40,20));
        
        versionInfoLabel.setMinimumSize(new Dimension(20,20));
        
        versionInfoLabel.setBorder(
        	BorderFactory.createCompoundBorder(
        	BorderFactory.createLineBorder(PPMetalTheme.getWindowColor()),
        	BorderFactory.createEmptyBorder(1,4,2,4)));
        
        versionInfoLabel.setVerticalAlignment(SwingConstants.TOP);
        
        // One handler is shared for the popup checkbox; it reads the current version through
        // currentVersionOf at click time, so it follows page switches without being rebuilt.
        ListManagerHandler vl = new ListManagerHandler(this);
        popupCheckBox = new JCheckBox();
        popupCheckBox.setIcon(UiUtil.loadIcon("popup.gif", this));
        popupCheckBox.setMargin(new Insets(0,-2,0,0));
        popupCheckBox.addActionListener(vl);        
        popupCheckBox.setToolTipText(Messages.getString("WCVersionChangeTT"));
        popupCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        popupCheckBox.setFocusable(false);
         
        // userName info
        userField.setEditable(false);
        userField.setMinimumSize(new Dimension(40,20));
        userField.setText(session.params.getUserName());
        userField.setToolTipText(session.params.getUserName());
        // The width cap is taken from the preferred width after setText, so BoxLayout does not
        // stretch the field beyond the user name.
        userField.setMaximumSize(new Dimension(userField.getPreferredSize().width,20));
       
   	// A press opens the align menu, and a full click also runs onCompareToggled; both paths end in
   	// refreshToggles, so compareToggle is reset from setting 31 instead of keeping the state the
   	// click gave it.
   	ToolbarUtil.configureButton(compareToggle, this, "PanelCompare20.png",
		null, null, null, null, null,
		new MouseHandler(){
			public final void onMousePressed(MouseEvent e){						
				toolbarHandler.showAlignMenu(e);
				
				refreshToggles(DiffPanel.this);
			}

           		public final void onMouseClicked(MouseEvent e){
				onCompareToggled();
				refreshToggles(DiffPanel.this);
			}});
        
	ToolbarUtil.configureButton(historyToggle, this, "PanelHistory20.png",
		null, "DocumentHistoryTT", 
		null, new ActionListener(){
		public final void actionPerformed(ActionEvent e){
			onHistoryToggled();
		}}, null, null);                        
        
        ToolbarUtil.configureButton(annotationsToggle, this, "PanelAnnotations20.png",
		null, "DocumentAnnotationTT", 
		null, new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
			onAnnotationsToggled();
		}}, null, null);
               
        ToolbarUtil.configureButton(collaborationToggle, this, "handshake20.gif",
		null, "CollTT", null, new ActionListener(){
		public final void actionPerformed(ActionEvent e){			
			onCollaborationToggled();
		}}, null, null);
        
        // Reset goes through resetDocumentOf, which only calls session.resetPageSettings and does
        // not refresh the header itself.
        ToolbarUtil.configureButton(undoButton, this, "Undo20.gif",
		null, "WCResetTT", null, new ActionListener(){
		public final void actionPerformed(ActionEvent e){			
			resetDocumentOf(DiffPanel.this);
		}}, null, null);
               
        closeButton.setToolTipText(Messages.getString("WCCloseTT"));
        
        // Left-to-right order of the toolbar row; rigid areas insert fixed gaps of 2, 6 and 10
        // pixels between groups.
        toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.X_AXIS));
        toolbarPanel.add(Box.createRigidArea(new Dimension(2,0)));
              
        toolbarPanel.add(historyToggle);
        toolbarPanel.add(Box.createRigidArea(new Dimension(6,0)));
       
        toolbarPanel.add(annotationsToggle);
       	 
        toolbarPanel.add(comparePanel);
       	
        toolbarPanel.add(pagelistPanel);
       	
       	toolbarPanel.add(Box.createRigidArea(new Dimension(6,0)));
       	
        toolbarPanel.add(projectLabel);
        toolbarPanel.add(infoLabel);     
                         
        toolbarPanel.add(documentLabel);
       	
        // refresh branches on multiFile the same way, writing to pageCombo or titleField, so both
        // places must change together.
        if(multiFile)
        {
            toolbarPanel.add(pageCombo);
        }          
        else
            toolbarPanel.add(titleField);
         
        toolbarPanel.add(Box.createRigidArea(new Dimension(10,10)));
        toolbarPanel.add(versionLabel);
        toolbarPanel.add(versionInfoLabel);
        	
        toolbarPanel.add(popupCheckBox);
        
        toolbarPanel.add(Box.createRigidArea(new Dimension(10,10)));
        // navigator only exists in the row in multi-file mode, which is why refresh calls
        // navigator.refreshState only in that branch.
        if(multiFile){
            toolbarPanel.add(navigator);    
            toolbarPanel.add(pageIndex);
        }
         
        toolbarPanel.add(userLabel);
        
        toolbarPanel.add(userField);
                
        // comparePanel wraps compareToggle so updateVisibility can hide it as a unit when the
        // session does not have multiple pages.
        comparePanel.setAlignmentX(RIGHT_ALIGNMENT);
        comparePanel.setBorder(new EmptyBorder(0,6, 0, 0));
        comparePanel.setLayout(new BoxLayout(comparePanel, BoxLayout.X_AXIS));
        comparePanel.add(compareToggle);
 
        buttonPanel.setAlignmentX(RIGHT_ALIGNMENT);
        buttonPanel.setBorder(new EmptyBorder(0,0, 0, 0));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));   
        
        // spreadEnabled, showToolsPanel and printEnabled are checked once here, so their buttons
        // are added or left out for the panel's lifetime.
        if(spreadEnabled)
        {    
          buttonPanel.add(ToolbarUtil.createTallSpacer());        
          buttonPanel.add(spreadButton); 
        }  
       
        // controlPanel groups a spacer with distortionButton, so updateVisibility hides both when
        // the page does not support distortion.
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
       
        controlPanel.add(ToolbarUtil.createTallSpacer());
        controlPanel.add(distortionButton);
       
        buttonPanel.add(controlPanel);
        
        if(session.params.showToolsPanel)
        {
          buttonPanel.add(ToolbarUtil.createTallSpacer());        
          buttonPanel.add(toolbarButton); /*others*/
        } 
        
        if(printEnabled)
        { 
           printButton.setEnabled(true);
           buttonPanel.add(ToolbarUtil.createTallSpacer());        
           buttonPanel.add(printButton);
        }   
             
        buttonPanel.add(ToolbarUtil.createTallSpacer());        
        buttonPanel.add(undoButton); /*Reset*/
       	
        buttonPanel.add(ToolbarUtil.createTallSpacer());        
        buttonPanel.add(collaborationToggle); 
       	
        buttonPanel.add(ToolbarUtil.createTallSpacer());        
        buttonPanel.add(helpButton);
        
        buttonPanel.add(ToolbarUtil.createTallSpacer());
        buttonPanel.add(closeButton);
        
        // Index and selection changes trigger a full refresh, and a visibility change does so only
        // when it becomes hidden. Smooth changes update only the collaboration toggle's selection
        // and tooltip, with no full refresh.
        session.addViewListener(new ViewListener(){

            public final void onVisibilityChanged(boolean v)throws Exception
            {
                if(!v)
                    refreshOf(DiffPanel.this);
            }

            public final void onIndexChanged(int index) throws Exception
            {
                refreshOf(DiffPanel.this);
            }

            public final void onSmoothChanged(boolean smooth)throws Exception
            {	
    	    collaborationToggle.setToolTipText(
            	Messages.getString(
            	    smooth?"CollTT2":"CollTT"));

            collaborationToggle.setSelected(smooth);
        }

        public final void onSelectionChanged(ViewSettings source)throws Exception
        {
            refreshOf(DiffPanel.this);
        }});

        // One callback serves the five setting keys that updateToggleStates reads: 30 history, 40
        // annotations, 31 compare, 32 page list and 49 tools.
        Callback optionListener = new Callback(){
            public final void accept(Object x){
                refreshToggles(DiffPanel.this);
            }
        };
   
        session.params.addListener(30, optionListener);
        session.params.addListener(40, optionListener);
        session.params.addListener(31, optionListener);
        session.params.addListener(32, optionListener);
        session.params.addListener(49, optionListener);

        // Must stay last: refresh writes into the combo, labels and toggles configured above, and
        // it needs currentFile to be an ApprovableDocumentPage.
        refresh();
    }

    /**
     * Casts the inherited currentFile; callers assume the open page is an ApprovableDocumentPage,
     * and any other page type throws ClassCastException.
     */
    private ApprovableDocumentPage currentVersion()
    {
        return (ApprovableDocumentPage)currentFile;
    }

    private void refresh()
    {
        // currentFile is re-read first because every step below reads it, directly or through
        // currentVersion. A selected revision is passed by number, or as -1 when none is selected.
        currentFile = session.currentPage;

        // Update title field

        String tt = currentVersion().getDisplayTitle(
           true, session.getDisplayMode(), session.selectedRevision!= null? session.selectedRevision.number: -1);

        if(multiFile)
        {
           pageCombo.setSelectedItem(currentFile);
           pageCombo.setEnabled(true);
           pageCombo.setToolTipText(tt);
           pageCombo.repaint();            
           navigator.refreshState();
        }           
        else
        {
           titleField.setText(tt);
           titleField.setToolTipText(tt);
        }   

        // Update info label               
        tt = currentVersion().getProjectName(
            true, session.getDisplayMode());

        infoLabel.setText(tt);
        // Minimum width is the text width capped at 200, and maximum is the full text width, so
        // BoxLayout may squeeze a long project name. A 350-pixel label can shrink to 200; a
        // 120-pixel label stays at 120.
        infoLabel.setMinimumSize(new Dimension(Math.min(infoLabel.getPreferredSize().width,200),20));
        infoLabel.setMaximumSize(new Dimension(infoLabel.getPreferredSize().width,20));
        infoLabel.setToolTipText(tt);

        // These run after currentFile and the labels are updated, so the version label, visibility
        // and toggles all see the newly switched page.
        updateVersionLabel();
        updateVisibility();
        updateToggleStates();
    }
 
    /**
     * Each selection comes from session.params, not from the buttons themselves. Missing settings
     * default to false, except the tools toggle, which defaults to params.showToolsPanel; its
     * tooltip is chosen to offer the opposite of the current state.
     */
    private void updateToggleStates()
    {      
        compareToggle.setSelected(session.params.getBoolSetting(31, false));
       	
	// With a page open, the tooltip key depends on MainApplet.isMacOs; with no page open, the
	// short variant is used on every platform.
	String ttString = Messages.getString(session.isPageOpen()?
		(MainApplet.isMacOs()?"DocumentListMacTT":"DocumentListTT"):"DocumentListShortTT");       
    
        compareToggle.setToolTipText(ttString);
        
        historyToggle.setSelected(session.params.getBoolSetting(30, false));
        annotationsToggle.setSelected(session.params.getBoolSetting(40, false));
        pagelistButton.setSelected(session.params.getBoolSetting(32, false));
        boolean wlselected = session.params.getBoolSetting(49, session.params.showToolsPanel);
        toolbarButton.setSelected(wlselected);
        toolbarButton.setToolTipText(Messages.getString(wlselected?"ToolsPanelHide":"ToolsPanelShow"));
    }
  
    private void updateVisibility()
    {    
        // Distortion controls follow the current page, while the compare panel, page list panel
        // and spread button follow session-wide state.
        controlPanel.setVisible(currentFile.supportsDistortion());	
        distortionButton.setSelected(currentFile.isDistortionOn());        
        updateDistortionTooltip();
      
        comparePanel.setVisible(session.hasMultiplePages());
       	
        pagelistPanel.setVisible(session.anyPageApproved());
        
        if(spreadEnabled)
        {    
          // spreadButton is visible only when some page is approved and the session has a page
          // list, and it is selected only when the display mode equals 9.
          spreadButton.setVisible(session.anyPageApproved() && session.hasPageList());    
          spreadButton.setSelected(session.getDisplayMode() == 9);
        } 
    }
 
    private void updateVersionLabel()
    {    
        String tt = currentVersion().getVersionText(session.getDisplayMode(), 
            	session.selectedRevision != null? session.selectedRevision.number: -1);    
       	
        // Minimum and maximum are pinned to the preferred size after setText, so the label keeps
        // exactly its text width in the BoxLayout row.
        versionInfoLabel.setText(tt);
        versionInfoLabel.setToolTipText(tt);        
        boolean b = currentVersion().hasVersionChoices();
        popupCheckBox.setVisible(b);        
        versionInfoLabel.setMaximumSize(versionInfoLabel.getPreferredSize());
        versionInfoLabel.setMinimumSize(versionInfoLabel.getPreferredSize());
    }
    
    /**
     * If switching fails, the error is shown, currentFile is reset and the switch is tried once
     * more. A second failure is ignored, and refresh is not run on this path, so the labels keep
     * their previous text.
     */
    protected final void refreshPage(){
        try{
            session.switchPage(currentFile, false);
            refresh();
        }catch (Throwable x){
            x.printStackTrace();
            
            UiUtil.showError(this, 
                Messages.format("OpenError", new Object[]{currentVersion().getDocumentName()}),
                  x);                
            
            currentFile.reset();
            
            try{
                session.switchPage(currentFile, false);
            }catch(Throwable y){
            }
       }
    }

    /**
     * The notes setting is applied before the mode check. When a page is open and the display mode
     * is below 2, the mode stored under setting 21 is applied, or 2 if it is unset. A failure
     * there is reported, but the notes change stays in effect.
     */
    public final void onCompareToggled()
    {        
        session.setShowNotes(compareToggle.isSelected()); 
        
        if(session.isPageOpen() && session.getDisplayMode() < 2)
        {
            try
            {
                session.setDisplayMode(
                    session.params.getIntSetting(21, 2));
            }
            catch(Exception x)
            {
                x.printStackTrace();
                UiUtil.showError(this, Messages.format(
                    "FileDiffModeError", new Object[]{currentVersion().getDocumentName()}), x);
            }
       }
    }

    public final void closeFile(){
        session.showDocumentInfo();
    }
   
    public final void openFile()
    {}

    public final void openFileDiff()
    {}

    public final void openFiles(File[] fl)
    {}
    
    private void resetDocument()  {
        session.resetPageSettings();
    }
    
    /**
     * Pushes the toggle into session.setShowMarkers, then reloads every toggle from settings, so
     * the button ends in the state the session stored.
     */
    final void onHistoryToggled() 
    {
        session.setShowMarkers(historyToggle.isSelected());
        updateToggleStates();
    }
    
    /**
     * Same pattern as history: the session call comes first, then every toggle is re-read from
     * settings.
     */
    final void onAnnotationsToggled() 
    {
        session.setShowGridLines(annotationsToggle.isSelected());
        updateToggleStates();
    }
    
    /**
     * The base class handles the click first; the resync afterwards makes pagelistButton follow
     * setting 32.
     */
    protected final void onPagelistClick(EventObject e)
    {
        super.onPagelistClick(e);
        updateToggleStates();
    }
    
    public final void clearList()
    {        
    }
   
    /**
     * Only asks the session to toggle. The button's selection and tooltip are set from
     * onSmoothChanged in the view listener, and session errors are shown in a dialog.
     */
    final void onCollaborationToggled(){
   	    
        try{
            session.toggleCollectionChanged();
        }catch(Throwable x){
            UiUtil.showError(this, Messages.getString("CollError"), x);
        }
    }
    
    final class VersionCellRenderer extends JLabel implements ListCellRenderer
    {
        public VersionCellRenderer()
        {
            super();
            setOpaque(true);               
            setHorizontalAlignment(LEFT);
        }

        /**
         * Index -1 is the combo's closed display cell, so the first getDisplayTitle argument is
         * true only there, matching the true that refresh passes. Values that are not
         * ApprovableDocumentPage leave the label's previous text and colours unchanged.
         */
        public final Component getListCellRendererComponent(JList list,
                                                      Object value, // value to display
                                                      int index,    // cell index
                                                      boolean isSelected, // is the cell selected
                                                      boolean cellHasFocus) // the list and the cell have the focus
        {
            if(value instanceof ApprovableDocumentPage)
            {    
               if(isSelected)
               {
                   setBackground(list.getSelectionBackground());
                   setForeground(list.getSelectionForeground());
               }    
               else
               {
                   setBackground(list.getBackground());
                   setForeground(list.getForeground());
               }    
                
               ApprovableDocumentPage rec = (ApprovableDocumentPage)value;         
               String desc = rec.getDisplayTitle(index == -1, session.getDisplayMode(), 
                   session.selectedRevision!=null? session.selectedRevision.number: -1);
            
               // HTML titles are left as they are because a leading space would stop Swing from
               // treating the text as HTML. Plain titles get one space of padding, and both
               // branches centre vertically.
               if(desc.startsWith("<html>"))
            	  setVerticalAlignment(SwingConstants.CENTER);          
               else
               {
            	  setVerticalAlignment(SwingConstants.CENTER);
            	  desc = " "+desc;
               } 
            
               setFont(list.getFont());    
               setText(desc);
               setToolTipText(desc);
          }

          return this;
       }
    }
 
    /**
     * Package-level accessors for private members, used by the anonymous listeners above and by
     * ListManagerHandler.
     */
    static ApprovableDocumentPage currentVersionOf(DiffPanel x) {
        return x.currentVersion();
    }
    static void refreshToggles(DiffPanel x) {
        x.updateToggleStates();
    }
    static void resetDocumentOf(DiffPanel x) {
        x.resetDocument();
    }
    static void refreshOf(DiffPanel x) {
        x.refresh();
    }
    
}
