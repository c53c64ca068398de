package com.valvonex.bitmapview.client;

import javax.swing.JPanel;

/**
 *	Listener notified when a panel is resized or closed.
 */
public abstract interface PanelListener
{
	/**
	 * DocumentListFrame uses these callbacks to grow itself to fit the panel and to dispose itself
	 * on close.
	 */
	public void onPanelResized(JPanel panel);
	public void onPanelClosed(JPanel panel);
}
