package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

/**
 * Displays a pagelist panel in an internal frame.
 */
public final class PagelistFrame 
				extends ModalInternalFrame 
{
	PagelistView pagelistView;

		public PagelistFrame(CadDocument session, final JDesktopPane desktop)
		{
		    super(false, desktop, Messages.getString("PagelistTitle"),
		    		session.getViewerFrame().getLogoIcon(), true, false);
		    // Passes false, so the frame uses the bottom toolbar rather than the floating header.
		    pagelistView = new PagelistView(session, new PanelListener() {
		        public final void onPanelResized(JPanel panel) {
		    	// The frame only grows to the panel's minimum size and never shrinks here; pack
		    	// then applies the preferred size.
		    	if (getSize().width < panel.getMinimumSize().width
		    	     || getSize().height < panel.getMinimumSize().height)
	    		    {	// Make the frame big enough for the panel
		    		setSize(new Dimension(
		    			Math.max(getSize().width, panel.getMinimumSize().width), 
		    			Math.max(getSize().height, panel.getMinimumSize().height)));
		    		pack();
		    	    }
		    	}
		    	// Closing the panel hides the frame and disposes it.
		    	public final void onPanelClosed(JPanel panel) {
		    	setVisible(false);
		    	dispose();
		        }}, false);
		getContentPane().add(pagelistView);
		packWindow();
    }
    
    
    public final void onClosing(InternalFrameEvent e) 
    {
    	// Detaches before the frame closes so the document stops notifying this view.
    	pagelistView.detach();	// Disconnect from the view listener
    	super.onClosing(e);
    }
    
    /** Packs the window to the preferred size of the view. */
    private void packWindow()
    {
	    pack();			// Resize window to preferred size of view
	}
}
