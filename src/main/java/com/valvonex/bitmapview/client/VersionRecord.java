package com.valvonex.bitmapview.client;

import java.util.Vector;

import javax.swing.Icon;

/**
 * One version of a session document with its approval cycle and history (HistoryEntry).
 */
final class VersionRecord {
	String version = null;
	/** Revision number of the version. */
	int number = 0;
	Participant author = null;
	/** Plain text, or HTML when it contains "<html>". */
	String comment = null;
	String approvalCycle = null;
	String status = null;
	/** "2" when no approver is pending. */
	String statusCode = null;
	String statusIconName = null;
	HistoryEntry.Timestamp dueDate = null;
	Vector history = null;

	Icon getStatusIcon() {
		return ApprovableDocumentPage.iconFor(statusIconName, this);
	}

	public String toString() {
		return version != null ? version : "";
	}
}
