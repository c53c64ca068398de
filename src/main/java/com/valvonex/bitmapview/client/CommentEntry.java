package com.valvonex.bitmapview.client;

/**
 * A comment written on an approval history event.
 */
final class CommentEntry {
	HistoryEntry.Timestamp time = null;
	Participant author = null;
	String text = null;
}
