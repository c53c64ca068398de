package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.JInternalFrame;

/**
 * The print frame of a page view, and two flags shared by the whole viewer.
 */
final class UiFlags extends JInternalFrame {
	/** Set while a dialog is open; the focus fallback then leaves the focus alone. */
	static boolean dialogOpen;
	/** Set when page parameters are loaded on the calling thread. */
	static boolean synchronousLoading;

	UiFlags(MainPanel owner, CadDocument document, ViewHost view) {
	}

	/**
	 * Receives the result when printing ends.
	 */
	void setCallback(PrintCallback callback) {
	}

	void centerIn(Component c) {
	}
}
