/*
 * Shows a DocumentListPanel inside a modal internal frame on the given desktop, titled from the
 * message bundle and using the viewer frame's logo icon. The panel talks back through an anonymous
 * PanelListener. When the panel grows past the frame, the frame is enlarged and repacked. When the
 * panel closes, the frame hides and disposes itself. Closing the frame detaches the panel's
 * listener before the superclass closing logic runs.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

/**
 *	Popup Document List Frame.
 *
 */
public final class DocumentListFrame extends ModalInternalFrame
{
	/**
	 * Assigned once in the constructor; onClosing and setItems both dereference it.
	 */
	DocumentListPanel panel;

	public DocumentListFrame(
		Vector 			items,
		AlignmentPanel	cadAlignment,
		DiffToolPanel	cadTool,
		AlignmentPanel diffAlignment,
		DiffToolPanel diffTool,
		CadDocument		document,
		JDesktopPane 	desktop,
		boolean compact
		)
	{
		super(
			false,
			desktop,
			Messages.getString("DocumentListTitle"),
			document.getViewerFrame().getLogoIcon(),
			true, false
		);

		panel = new DocumentListPanel(
			cadAlignment,
			cadTool,
			diffAlignment,
			diffTool,
			document,
			new PanelListener()
			{
				public final void onPanelResized(JPanel panel)
				{
					// Inside this listener, getSize() is the frame's size and panel is the
					// parameter, which shadows the field. For example, a 300x200 frame with a
					// 350x150 panel minimum gives setSize(350x200), and then pack() recomputes the
					// size.
					if (getSize().width < panel.getMinimumSize().width
						|| getSize().height < panel.getMinimumSize().height)
					{
						DocumentListFrame.this.setSize(new Dimension(
							Math.max(getSize().width, panel.getMinimumSize().width),
							Math.max(getSize().height, panel.getMinimumSize().height)
						));
						DocumentListFrame.this.pack();
					}
				}
				public final void onPanelClosed(JPanel panel)
				{
					setVisible(false);
					dispose();
				}
			},
			false, compact
		);

		getContentPane().add(panel);
		packFrame();
	}

	public final void onClosing(InternalFrameEvent e)
	{
		panel.detachListener();
		super.onClosing(e);
	}

	private void packFrame()
	{
		pack();
	}

	public final void setItems(SelectionHandler l)
	{
		panel.addListener(l);
	}
}
