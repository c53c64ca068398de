/*
 * Horizontal toolbar made of page list, navigation and measurement, compare, annotation and
 * approval sections, each followed by a separator, with a sidebar toggle at the right. Which
 * sections show is set by a bit mask in integer setting 48, and whether the whole panel shows is
 * set by boolean setting 49. Listeners on both settings and on the document's view events all lead
 * to updateVisibility. A right-click menu flips mask bits or hides the panel, hiding slides the
 * panel upward before it disappears, and paintComponent draws a gradient behind the non-opaque
 * children.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public final class ToolbarPanel
extends JPanel
{
    /**
     * Section bits for the mask in setting 48. Each value is a distinct power of two, so one
     * section can be toggled by XOR without touching the others.
     */
    static final int NAVIGATION_FLAG = 1;
    static final int MEASUREMENT_FLAG = 2;
    /**
     * The navigation toolbar shows when either of these two bits is set.
     */
    static final int NAVIGATION_MEASUREMENT_FLAGS = NAVIGATION_FLAG | MEASUREMENT_FLAG;
    static final int FLAG_4 = 4;
    static final int ANNOTATION_FLAG = 8;
    static final int APP_TOOLS_FLAG = 16;
    static final int PAGELIST_FLAG = 32;
    static final int COMPARE_FLAG = 64;
    /**
     * 32 | 1 | 8 | 16 | 64 = 121, which turns every section on except measurement.
     */
    static final int DEFAULT_FLAGS = PAGELIST_FLAG | NAVIGATION_FLAG | ANNOTATION_FLAG | APP_TOOLS_FLAG | COMPARE_FLAG;
    /**
     * This is not a mask bit. It is larger than the sum of all the bits (127), so the menu handler
     * separates it with value < HIDE_PANEL_FLAG and treats it as a request to hide the panel.
     */
    static final int HIDE_PANEL_FLAG = 1000;

    /**
     * Color at the top of the background gradient, where it also repeats. It is also given to the
     * parent while the panel slides away.
     */
    final Color gradientStart = com.valvonex.bitmapview.client.CollapsibleToggleButton.defaultBackground;
    final Color gradientEnd = PPMetalTheme.getWindowColor();

    /**
     * Each section panel is paired with its trailing separator so both are shown or hidden
     * together. The annotation and approval fields stay null when the constructor skips those
     * sections.
     */
    JPanel pageList = null;
    JPanel spacerAfterPageList = null;
    ViewToolbar navigationPanel = null;
    JPanel spacerAfterNavigation = null;
    JPanel comparePanel = null;
    JPanel spacerAfterCompare = null;
    JPanel annotationPanel = null;
    JPanel spacerAfterAnnotation = null;
    JPanel appApprovalPanel = null;
    ApprovalFeedbackPanel approvalFeedbackPanel;
    JPanel spacerAfterApproval = null;
    JToggleButton sidebarToggle = new JToggleButton();
    UserSettings settings;
    CadDocument appContext;

    /**
     * Set on first paint. Until then, setVisible hides the panel at once without reading screen
     * locations, because AWT only gives those for a component that is showing.
     */
    private boolean painted = false;
    
    public ToolbarPanel( ViewHost host, CadDocument appContext )
    {
        this.appContext = appContext;
        settings = appContext.params;

        setLayout( new java.awt.BorderLayout() );
        // Non-opaque, so the superclass paint does not fill over the gradient drawn in
        // paintComponent.
        setOpaque( false );

        {
        	JPanel controlPanel;

        	( controlPanel = new JPanel() ).setLayout( new FlowLayout( FlowLayout.CENTER, 5, 0 ) );
        	controlPanel.setOpaque( false );
        
            // Zero-width spacer that fixes the toolbar height
            {
            	JPanel leftSpace;
            	
	            ( leftSpace = new JPanel() ).setPreferredSize( new Dimension( 0, 50 ) );
	            controlPanel.add( leftSpace );
            }
        
            controlPanel.add( ToolbarUtil.createSeparator() );
            pageList = new SpreadNavigationPanel( appContext );
            controlPanel.add( pageList );
            spacerAfterPageList = ToolbarUtil.createSeparator();
            controlPanel.add( spacerAfterPageList );
            navigationPanel = new ViewToolbar( host, appContext, settings, true );
            controlPanel.add( navigationPanel );
            spacerAfterNavigation = ToolbarUtil.createSeparator();
            controlPanel.add( spacerAfterNavigation );
            comparePanel = new DiffModePanel( appContext, true );
            controlPanel.add( comparePanel );
            spacerAfterCompare = ToolbarUtil.createSeparator();
            controlPanel.add( spacerAfterCompare );
            
            // Annotation tools are built only when annotations are enabled in the settings.
            if ( settings.showAnnotations )
            {
	            annotationPanel = new AnnotationToolbar( appContext, host, true );
	            controlPanel.add( annotationPanel );
	            spacerAfterAnnotation = ToolbarUtil.createSeparator();
	            controlPanel.add( spacerAfterAnnotation );
            }
            
            // Approval tools also need an active session. The approval panel is added before the
            // feedback panel, and the two share one trailing separator.
            if ( settings.showApproval && appContext.hasSession() )
            {
            	approvalFeedbackPanel = new ApprovalFeedbackPanel( appContext );
            	appApprovalPanel = new ApprovalPanel( appContext, false, true, null );
	            
	            controlPanel.add( appApprovalPanel );
	            controlPanel.add( approvalFeedbackPanel );
	            spacerAfterApproval = ToolbarUtil.createSeparator();
	            controlPanel.add( spacerAfterApproval );
            }
        
            ToolbarUtil.configureButton( sidebarToggle, this, "showsidebarright20.png",
                                          null, "MoreToolsTT", null,
                                         new ActionListener()
                                         {
                                             public final void actionPerformed( ActionEvent aEvent )
                                             {
                                                 saveSidebarOf( ToolbarPanel.this );
                                             }
                                         }, null, null );
            // The initial toggle state comes from boolean setting 45, which is true when unset,
            // and each click writes it back through saveSidebarOf.
            sidebarToggle.setSelected( settings.getBoolSetting( 45, true ) );
        
            {
            	JPanel rightSpace;

	            ( rightSpace = new JPanel() ).setOpaque( false );
	            rightSpace.add( ToolbarUtil.createSeparator() );
	            rightSpace.add( sidebarToggle );
	            add( controlPanel, BorderLayout.CENTER );
	            add( rightSpace, BorderLayout.EAST );
	            setToolTipText( Messages.getString( "RightClickOptionTT" ) );
        
	            addMouseListener
                (
                    new MouseAdapter()
                    {
                    	private Date lastPressed;
                        private boolean metaDown = false;

                        public final void mousePressed( MouseEvent aEvent )
                        {
                        	new Date();
                            // The meta state from the press is remembered and ORed with the
                            // release state, so a press flagged as meta still opens the menu on
                            // release; AWT reports the right mouse button as meta-down.
                            metaDown = aEvent.isMetaDown();
                        }

                        public final void mouseReleased( MouseEvent aEvent )
                        {
                            new Date();
                            metaDown |= aEvent.isMetaDown();
                            // isPopupTrigger covers platforms that report the popup gesture on
                            // release.
                            if ( aEvent.isPopupTrigger() || metaDown )
                            {
                                showContextMenuOf( ToolbarPanel.this, aEvent );
                            }
                        }
                    }
                );

	            if ( appContext != null )
	            {
	                // View events re-run the visibility rules because several sections depend on
	                // document state, such as a page list, an open page or a lock.
	                appContext.addViewListener
	                (
	                    new ViewListener()
	                    {
	                        public final void onVisibilityChanged( boolean visibleState )
	                        throws Exception
	                        {
	                            refreshToolbarOf( ToolbarPanel.this );
	                        }
	                        
	                        public final void onRefresh()
	                        throws Exception
	                        {
	                        	updateVisibilityOf( ToolbarPanel.this );
	                        }
	                    }
	                );
	            }
	            // Changes to setting 49 (panel shown) and setting 48 (section mask) re-apply
	            // visibility, so changes made anywhere take effect here.
	            settings.addListener
                (
                    49,
                    new Callback()
                    {
                        public final void accept( Object aUnused )
                        {
                            updateVisibilityOf( ToolbarPanel.this );
                        }
                    }
                );
	            settings.addListener
                (
                    48,
                    new Callback()
                    {
                        public final void accept( Object aUnused )
                        {
                            updateVisibilityOf( ToolbarPanel.this );
                        }
                    }
                );
            
	            // Applies the stored mask once at construction, which can already hide the whole
	            // panel through setting 49.
	            refreshToolbar();
            }
        }
    }

    /** Sets the visible */
    public final void setVisible( final boolean visible )
    {   
        // Only hiding a visible panel can animate. Showing the panel, or hiding one that is
        // already hidden, goes straight to the superclass.
        if ( !visible && this.isVisible() )
        {
            final Component parent;
            boolean visibleOnscreen = true;
        	
            if ( this.getParent() != null && painted)
            {
                final JPanel self = this;
                Point childLocation, parentLocation;
                Dimension childSize;
        	
                childLocation = this.getLocationOnScreen();
                parentLocation = ( ( parent = this.getParent() ) ).getLocationOnScreen();
                childSize = this.getSize();
                // The panel still reaches below the parent's top edge, so it is moved instead of
                // hidden. Each queued step waits 10 ms on the event thread, lifts the panel 5 px
                // and calls this override again, until the panel has cleared the edge. For
                // example, a 50 px panel that starts at the parent's top takes ten steps.
                if ( childLocation.y + childSize.height > parentLocation.y )
                {
            	
                    parent.setBackground( gradientStart );
                    
                    // Slide the panel up before hiding it
                    SwingUtilities.invokeLater
                    (
                    	new Runnable()
                    	{ 
                            public final void run()
                            {
                                Point childLocation;
                            	
                                childLocation = self.getLocation();

                                try 
                                {
                            	    Thread.sleep( 10L );
                                }
                                catch ( InterruptedException ignore )
                                {
                                }

                                childLocation.y -= 5;
                                self.setLocation( childLocation );
                                // self is typed as JPanel, but dispatch still reaches this
                                // override, which decides whether another step is needed.
                                self.setVisible( false );
                            }
                        }
                    );
                    
                    // Stops the superclass hide from running now, because the last slide step
                    // hides the panel.
                    visibleOnscreen = false;
                }
                else
                {
                    // The panel has cleared the parent's top edge, so it is placed at
                    // parent.getLocation() and then hidden by the superclass call below.
                    this.setLocation( parent.getLocation() );
                }
            }
            if ( visibleOnscreen )
            {
                super.setVisible( visible );
            }
        }
        else 
        {
            super.setVisible( visible );
        }
    }

    public final void paintComponent( Graphics aGraphics )
    {
        painted = true;
    	
        Rectangle bounds;
        Graphics2D g2;
        Paint paint;

        bounds = this.getBounds();
        g2 = ( Graphics2D )aGraphics;

        paint = g2.getPaint();
        // Cyclic vertical gradient: gradientStart at the top, gradientEnd at half height, then
        // back to gradientStart at the bottom. For example, at height 50 the end color falls on y
        // = 25. The previous paint is restored afterwards so later drawing is not affected.
        g2.setPaint( new GradientPaint( 0, 0, gradientStart, 0, bounds.height / 2, gradientEnd, true ) );
        g2.fillRect( 0, 0, bounds.width, bounds.height );
        g2.setPaint( paint );
        super.paintComponent( aGraphics );
    }

	/** Refresh tool bar */
    private void refreshToolbar()
    {
    	updateVisibility();
    }

	/** Saves the side bar toggle */
	private void saveSidebarToggle()
	{
		// Saves the toggle under boolean setting 45, the key read in the constructor.
		settings.setBoolSetting( 45, sidebarToggle.isSelected() );
	}
	
	/** Update visibility */
	private void updateVisibility()
	{
	    int mask;
	    boolean isVisible;
	    
	    // Each section shows only when its mask bit is set and the document state it needs is
	    // present. The whole mask is also passed to the navigation toolbar through setToolMask.
	    mask = settings.getIntSetting( 48, DEFAULT_FLAGS );
		isVisible = ( ( mask & PAGELIST_FLAG ) != 0 ) && appContext.hasPageList();
		pageList.setVisible( isVisible );
        spacerAfterPageList.setVisible( isVisible );

		isVisible = ( ( mask & COMPARE_FLAG ) != 0 ) && appContext.isPageOpen();
		comparePanel.setVisible( isVisible );
        spacerAfterCompare.setVisible( isVisible );

        // Either the navigation bit or the measurement bit keeps the navigation toolbar shown, so
        // a mask of 2 alone still shows it.
        isVisible = ( mask & NAVIGATION_MEASUREMENT_FLAGS ) != 0;
		navigationPanel.setVisible( isVisible );

		// Set toolbar tools mask
		navigationPanel.setToolMask( mask );
		
        if ( annotationPanel != null )
        {
        	spacerAfterNavigation.setVisible( isVisible );
        
	        // Annotation tools need the mask bit, the annotation setting, and either a locked
	        // current document or document XML.
	        isVisible = ( ( mask & ToolbarPanel.ANNOTATION_FLAG) != 0 ) && settings.showAnnotations &&
	                ( appContext.isCurrentLocked() || appContext.hasDocumentXml() );
	        annotationPanel.setVisible( isVisible );
	        spacerAfterAnnotation.setVisible( isVisible );
        }

        // The approval panel needs the mask bit, a locked current document or document XML, and
        // either approval controls that are both visible and enabled or a set approver.
        if ( appApprovalPanel != null )
        {
        	// Approval Panel
        	isVisible = ( ( mask & ToolbarPanel.APP_TOOLS_FLAG) != 0 ) && ( ( appContext.isCurrentLocked() || appContext.hasDocumentXml() ) &&
        			( ( appContext.approval.getControlsVisible() && appContext.approval.getControlsEnabled() ) || appContext.approval.getApprover() != null ) );

        	appApprovalPanel.setVisible( isVisible );
        	
        	System.out.println( "panelApproval visible=" + isVisible );

        	// Approval Feedback Panel
        	isVisible = ( ( mask & ToolbarPanel.APP_TOOLS_FLAG) != 0 ) && ( ( appContext.isCurrentLocked() || appContext.hasDocumentXml() ) &&
        		   ( 
        		   !(appContext.approval.getControlsVisible() && appContext.approval.getControlsEnabled() ) &&
        		   appContext.approval.approvalStatus.getApprovalStatusCode() != null &&
        		   appContext.approval.approvalStatus.getApprovalStatusCode().trim().length() > 0
        		   )
        		   );
        	
        	if ( isVisible )
        	{
        		approvalFeedbackPanel.setApprovalStatus( appContext.approval.approvalStatus.getApprovalStatusCode() );
        	}
        	
        	System.out.println( "panelApprovalFeedback visible=" + isVisible );
        	
        	System.out.println( "getControlsVisible returns " + appContext.approval.getControlsVisible() );
        	System.out.println( "getControlsEnabled returns " + appContext.approval.getControlsEnabled() );
        	System.out.println( "getStatusVisible returns " + appContext.approval.getStatusVisible() );
        	System.out.println( "getApprovalStatusCode returns " + appContext.approval.approvalStatus.getApprovalStatusCode() );
        
        	approvalFeedbackPanel.setVisible( isVisible );
        	
            // The shared separator shows whenever either approval panel is shown.
            isVisible = ( approvalFeedbackPanel.isVisible() || 
            	appApprovalPanel.isVisible() );

        	spacerAfterApproval.setVisible( isVisible );
        }
        
        validate();
        // Whole-panel visibility is applied last from boolean setting 49, which defaults to the
        // read-only flag when unset. Hiding goes through the sliding override.
        setVisible( settings.getBoolSetting( 49, settings.readOnly ) );
	}

	private void showContextMenu( MouseEvent aMouseEvent )
	{
	    String[] choices;
	    Icon[] iconArray;
	    int[] valuesAsInt;
	    boolean[] choiceFlags;
	    Boolean[] outlineFlags;
	    ActionListener actionListener;
	    int mask;

	    // The arrays below are parallel: index i of each one describes menu entry i, and a null
	    // title with value -1 marks the separator.
	    choices = new String[]
        {
            	Messages.getString( "PagelistTitle" ),
                Messages.getString( "NavigationToolsTitle" ),
                Messages.getString( "MeasurementToolsTitle" ),
                Messages.getString( "CompareToolsTitle" ),
                Messages.getString( "AnnToolsTitle" ),
                Messages.getString( "AppToolsTitle" ),
                null,   /* separator */
                Messages.getString( "ToolsPanelHide" )
            };
	    mask = settings.getIntSetting( 48, DEFAULT_FLAGS );

        iconArray = new Icon[]
        {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        };
        valuesAsInt = new int[]
        {
            PAGELIST_FLAG,
            NAVIGATION_FLAG,
            MEASUREMENT_FLAG,
            COMPARE_FLAG,
            ANNOTATION_FLAG,
            APP_TOOLS_FLAG,
            -1,
            HIDE_PANEL_FLAG
        };
        // Per-entry flags for the popup. The page list entry's flag is false on an embedded
        // server, and the annotation and approval entries follow their settings.
        choiceFlags = new boolean[]
        {
            !appContext.isEmbeddedServer(),
            true,
            true,
            true,
            settings.showAnnotations,
            settings.showApproval,
            true,
            true
        };
        // Current mask bit for each section entry, and null for the separator and the hide entry.
        outlineFlags = new Boolean[]
        {
            ( mask & PAGELIST_FLAG ) != 0,
            ( mask & NAVIGATION_FLAG ) != 0,
            ( mask & MEASUREMENT_FLAG ) != 0,
            ( mask & COMPARE_FLAG ) != 0,
            ( mask & ANNOTATION_FLAG ) != 0,
            ( mask & APP_TOOLS_FLAG ) != 0,
            null,
            null
        };
        actionListener = new ActionListener()
        {
            public final void actionPerformed( ActionEvent aEvent )
            {
                JMenuItem item;
                String eventName;
                int value;
                int mask;

                item = ( JMenuItem )aEvent.getSource();
                eventName = item.getActionCommand();
                // The item's action command is parsed as an int. Values from 0 up to
                // HIDE_PANEL_FLAG XOR their bit into the mask, so mask 121 with MEASUREMENT_FLAG 2
                // becomes 123 and a second click restores 121. HIDE_PANEL_FLAG or more turns
                // setting 49 off. Negative values change nothing but still re-run
                // updateVisibility.
                value = Integer.parseInt( "" + eventName );
                if ( value >= 0 )
                {
                    if ( value < HIDE_PANEL_FLAG ) // toggle bit flag
                    {
                        mask = settings.getIntSetting( 48, DEFAULT_FLAGS );
                        mask ^= value;
                        settings.setIntSetting( 48, mask );
                    }
                    else
                    {
                        settings.setBoolSetting( 49, false );
                    }
                }
                updateVisibilityOf( ToolbarPanel.this );
            }
        };

        // The application's Swing look and feel is applied only while the popup is shown, and
        // finally calls restoreLookAndFeel even if showing the menu throws.
        try
        {
            appContext.applySwingLookAndFeel();
            ToolbarUtil.showPopupMenu( aMouseEvent, choices, iconArray, valuesAsInt, choiceFlags, outlineFlags, null, actionListener );
        }
        finally
        {
        	appContext.restoreLookAndFeel();
        }
	}

	/**
	 * Package-level entry points that let the anonymous listeners above call the private methods.
	 */
	static void saveSidebarOf( ToolbarPanel aToolbarPanel )
	{
		aToolbarPanel.saveSidebarToggle();
	}

	static void showContextMenuOf( ToolbarPanel aToolbarPanel,
								   MouseEvent aMouseEvent )
	{
		aToolbarPanel.showContextMenu( aMouseEvent );
	}

	static void refreshToolbarOf( ToolbarPanel aToolbarPanel )
	{
	    aToolbarPanel.refreshToolbar();
	}

	static void updateVisibilityOf( ToolbarPanel aToolbarPanel )
	{
	    aToolbarPanel.updateVisibility();
	}
}
