/*
 * Counterpart of the glass-panel host for frames built without one. Opening places the frame on
 * the desktop's modal layer and registers a resize listener, and closing removes both. Closing
 * requests go to the frame's onClosing, whose dispose leads to internalFrameClosed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.event.ComponentAdapter;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class ModalFrameListener
        extends InternalFrameAdapter {
	/**
	 * Kept so the same instance is removed on close; it is null before the frame opens.
	 */
	ComponentAdapter resizeListener = null;
	private final JDesktopPane desktop;
	private final ModalInternalFrame frame;

	ModalFrameListener(ModalInternalFrame frame, JDesktopPane desktop) {
		this.frame = frame;
		this.desktop = desktop;
	}

	public final void internalFrameOpened(InternalFrameEvent e) {
		desktop.add(frame, JLayeredPane.MODAL_LAYER);

		if (Log.debug)
			Log.logMessage("ModalInternalFrame: OPENED");

		resizeListener = new ModalFrameResizeListener(this);
		desktop.addComponentListener(resizeListener);
	}

	public final void internalFrameClosing(InternalFrameEvent e) {
		frame.onClosing(e);
	}

	public final void internalFrameClosed(InternalFrameEvent e) {
		if (Log.debug)
			Log.logMessage("ModalInternalFrame: CLOSED");
		desktop.remove(frame);
		desktop.removeComponentListener(resizeListener);
	}

	static ModalInternalFrame getFrame(ModalFrameListener x) {
		return x.frame;
	}
}
