package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * The document history of a session document: its description, its versions (VersionRecord) and
 * the participants of the approval (Participant).
 */
final class ActivityListResponse {
	/** Plain text, or HTML when it contains "<html>". */
	String description = null;
	Vector versions = null;
	Vector participants = null;
}
