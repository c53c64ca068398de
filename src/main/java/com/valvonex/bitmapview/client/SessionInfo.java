/*
 * Holds one server session's id, title, initiator and origin. A negative id marks the entry for
 * creating a new session.
 */
package com.valvonex.bitmapview.client;

/** Contains information on one session on the server. */
final class SessionInfo {
	public int sessionId = -1;
	public String title;
	public String initiator = "";
	public String origin = "";
	
	public final String toString() 
	{
	// Cuts the origin at its last dot, so "alpha.beta" shows as "alpha".
	if (sessionId >= 0)
	    return "Session " + sessionId
			+ " initiated by " + initiator
			+ " on " 
			+ (origin.lastIndexOf('.') < 0 ? origin : origin.substring(0, origin.lastIndexOf('.')));
	else return "Create new session";
	}
}
