/*
 * On each resize of the component it is registered on, asks the owner's ModalInternalFrame to
 * reposition itself through setLocationWithin with a null point, logging when debugging is
 * enabled.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ModalFrameResizeListener extends ComponentAdapter
{
	private final ModalFrameListener owner;

	ModalFrameResizeListener(ModalFrameListener owner)
	{
		super();

		this.owner = owner;
	}

	public final void componentResized(ComponentEvent e)
	{
		if (Log.debug) Log.logMessage("ModalInternalFrame: Component resized");
		ModalInternalFrame f = ModalFrameListener.getFrame(owner);
		f.setLocationWithin((Point) null);
	}
}
