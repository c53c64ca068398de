package com.valvonex.bitmapview.client;

/**
 * One version row of the document lists: the version, the key of its preview icon and the label
 * shown for it. Labels must be unique within a list, since popups find items by their text.
 */
final class ListEntry {
	/** null stands for no version. */
	String version = null;
	String source = null;
	String label = null;

	public String toString() {
		return label;
	}
}
