/*
 * Wraps a document history panel in an internal frame on the given desktop and sizes it to the
 * panel with pack. The panel reports back through a listener: on resize the frame grows to at
 * least the panel's minimum size, and on close the frame hides and disposes itself. When the frame
 * closes, it releases the panel's listener.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

public final class DocumentHistoryFrame extends ModalInternalFrame {
	DocumentHistoryPanel historyPanel;

	public DocumentHistoryFrame(CadDocument document, JDesktopPane desktop) {
		super(false, desktop, Messages.getString("DocumentHistoryTitle"), document.getViewerFrame()
			.getLogoIcon(), true, false);
		historyPanel = new DocumentHistoryPanel(document, new PanelListener() {
			public final void onPanelResized(JPanel panel) {
				// Grows only when a dimension is below the panel's minimum; e.g. frame 300x200
				// with minimum 400x150 becomes 400x200 before pack runs.
				if (DocumentHistoryFrame.this.getSize().width < panel.getMinimumSize().width ||
						DocumentHistoryFrame.this.getSize().height < panel.getMinimumSize().height)
				{
					DocumentHistoryFrame.this.setSize(new Dimension(Math.max(
						DocumentHistoryFrame.this.getSize().width, panel.getMinimumSize().width),
						Math.max(DocumentHistoryFrame.this.getSize().height, panel
							.getMinimumSize().height)));
					DocumentHistoryFrame.this.pack();
				}
			}

			public final void onPanelClosed(JPanel panel) {
				DocumentHistoryFrame.this.setVisible(false);
				DocumentHistoryFrame.this.dispose();
			}
		}, false);
		getContentPane().add(historyPanel);
		packFrame();
	}

	public final void onClosing(InternalFrameEvent e) {
		// Releases the panel's listener before the superclass handles the closing.
		historyPanel.releaseListener();
		super.onClosing(e);
	}

	private void packFrame() {
		this.pack();
	}
}
