/*
 * Hosts an AnnotationPanel in an internal frame. The frame grows when the panel reports a minimum
 * size larger than the frame, hides and disposes itself when the panel closes, and removes the
 * panel's listeners while it is closing.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame that shows the document annotation panel. 
 */
public final class DocumentAnnotationFrame extends ModalInternalFrame {
	
	AnnotationPanel detailPanel;
	
	public DocumentAnnotationFrame(
			CadDocument annotationManager,
			final JDesktopPane targetPane) {
		
		super(
				false, 
				targetPane,
				Messages.getString("DocumentAnnotationTitle"), 
				annotationManager.getViewerFrame().getLogoIcon(), 
				true, 
				false);

		detailPanel = new AnnotationPanel(annotationManager, new PanelListener() {
			
			public void onPanelResized(final JPanel sourcePanel) {
				// Example: for a 300x200 frame and a 400x150 minimum, the frame is set to 400x200
				// and then packed; if both sides already fit, nothing changes.
				if (getSize().width < sourcePanel.getMinimumSize().width ||	
						getSize().height < sourcePanel.getMinimumSize().height) {
					setSize(new Dimension(
							Math.max(getSize().width, sourcePanel.getMinimumSize().width),
							Math.max(getSize().height, sourcePanel.getMinimumSize().height)));					
					pack();
				}
			}

			public void onPanelClosed(JPanel _panel) {
				setVisible(false);
				dispose();
			}
			
		}, false);

		getContentPane().add(detailPanel);

		packFrame();
	}

	@Override
	public void onClosing(InternalFrameEvent evt) {
		// Removes the panel's listeners before the standard closing runs.
		detailPanel.removeListeners();
		super.onClosing(evt);
	}

	private void packFrame() {
		pack();
	}

}
