package com.valvonex.bitmapview.client;

/**
 * An entry of the file and diff version boxes.
 */
final class VersionListItem {
	String name = null;
	String toolTip = null;
	/** Shown when the entry has no tool tip of its own. */
	String defaultToolTip = null;
}
