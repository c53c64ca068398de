/*
 * Listener that makes a ModalInternalFrame modal over its desktop using the frame's glass panel.
 * On open it adds the panel on the palette layer and the frame on the higher modal layer, so
 * clicks outside the frame land on the panel. It then registers a resize adapter. On close it
 * undoes each step: it detaches the panel's mouse listeners, hides and removes the panel and the
 * frame, and removes the same resize adapter instance.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.event.ComponentAdapter;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MouseInputAdapter;

final class ModalFrameHost
        extends InternalFrameAdapter {
	/**
	 * Kept so internalFrameClosed removes the exact instance added on open; it is null until the
	 * frame opens.
	 */
	ComponentAdapter resizeListener = null;

	private final JDesktopPane desktop;
	private final MouseInputAdapter mouseAdapter;
	private final ModalInternalFrame frame;

	ModalFrameHost(ModalInternalFrame frame, JDesktopPane desktop, MouseInputAdapter mouseAdapter) {
		this.frame = frame;
		this.desktop = desktop;
		this.mouseAdapter = mouseAdapter;
	}

	public final void internalFrameOpened(InternalFrameEvent e) {
		desktop.add(
				ModalInternalFrame.getGlassPane(frame),
				JLayeredPane.PALETTE_LAYER);

		desktop.add(frame, JLayeredPane.MODAL_LAYER);

		ModalInternalFrame.getGlassPane(frame).setVisible(true);

		if (Log.debug)
			Log.logMessage("ModalInternalFrame: MODALITY ON");

		resizeListener = new ModalFrameResizeAdapter(this);
		desktop.addComponentListener(resizeListener);
	}

	public final void internalFrameClosing(InternalFrameEvent e) {
		frame.onClosing(e);
	}

	public final void internalFrameClosed(InternalFrameEvent e) {
		ModalInternalFrame.getGlassPane(frame).removeMouseListener(mouseAdapter);
		ModalInternalFrame.getGlassPane(frame).removeMouseMotionListener(mouseAdapter);
		ModalInternalFrame.getGlassPane(frame).setVisible(false);

		if (Log.debug)
			Log.logMessage("ModalInternalFrame: MODALITY OFF");
		desktop.remove(ModalInternalFrame.getGlassPane(frame));
		desktop.remove(frame);
		desktop.removeComponentListener(resizeListener);
	}

	static JDesktopPane getDesktop(ModalFrameHost x) {
		return x.desktop;
	}

	static ModalInternalFrame getFrame(ModalFrameHost x) {
		return x.frame;
	}
}
