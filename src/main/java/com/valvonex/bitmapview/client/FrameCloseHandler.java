/*
 * Relays an internal frame's closing and activation events to its AnnotationDialog; on
 * deactivation it marks the dialog inactive and closes it unless
 * AnnotationDialog.suppressDeactivate is set.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

// Forwards the events of a JInternalFrame container to its dialog
final class FrameCloseHandler extends InternalFrameAdapter{
	private final AnnotationDialog D;
	FrameCloseHandler(AnnotationDialog D){ this.D=D; }
	public final void internalFrameClosing(InternalFrameEvent evt){ D.onClosing(evt); }
	public final void internalFrameActivated(InternalFrameEvent evt){ D.onActivated(); }
	public final void internalFrameDeactivated(InternalFrameEvent evt){
		D.setActive(false);
		if(AnnotationDialog.suppressDeactivate) return;
		D.close();
	}
}
