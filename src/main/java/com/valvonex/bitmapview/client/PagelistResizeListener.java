/*
 * Keeps the pagelist thumbnails laid out when their panel is resized or shown. Each event
 * recomputes the element grid at once, then defers scrolling to the selected page until the queued
 * events have run, so the scroll uses the new layout.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

final class PagelistResizeListener extends ComponentAdapter { 
    private final PagelistView owner;
	                PagelistResizeListener(PagelistView pagelistView) {
		    owner = pagelistView;
		}
	
		@Override
		public final void componentResized(ComponentEvent e) {
		if (Log.debug)
		  Log.logMessage("Pagelist panel resized");
		owner.resizeElements();
	    SwingUtilities.invokeLater(new Runnable() { public final void run() { owner.scrollToSelected(); }});
		}
		
		@Override
		public final void componentShown(ComponentEvent e) {
		if (Log.debug)
		  Log.logMessage("Pagelist panel shown");	
		owner.resizeElements();
	    SwingUtilities.invokeLater(new Runnable() { public final void run() { owner.scrollToSelected(); }});
		}
	};
