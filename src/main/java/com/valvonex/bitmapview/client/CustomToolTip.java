package com.valvonex.bitmapview.client;

import javax.swing.JToolTip;

/**
 *  Tool tip drawn by MultiLineToolTipUI
 */
final public class CustomToolTip extends JToolTip {
	
	public CustomToolTip() {
		
		// Each tooltip is built with the multi-line UI installed.
		setUI(new MultiLineToolTipUI());
		
	}
}
