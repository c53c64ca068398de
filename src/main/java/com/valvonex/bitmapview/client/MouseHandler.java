/*
 * Offers empty click, press and release callbacks for subclasses to override.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

public class MouseHandler
{
	public void onMouseClicked(MouseEvent e)
	{
	}

	public void onMousePressed(MouseEvent e)
	{
	}

	public void onMouseReleased(MouseEvent e)
	{
	}
}
