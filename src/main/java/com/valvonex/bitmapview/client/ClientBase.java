package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Frame;
import java.io.Reader;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Connection to an image server: the remote one over HTTP (ImageServerClient) or the local one
 * through native code (LocalServerConnection). Requests are named by operation id.
 */
public abstract class ClientBase
{
	/// Send a request, return reader for the answer
	public abstract Reader openReader(int id, String query) throws Exception;
	/// Send a request using message body, return reader for acknowledgement or error info
	public abstract Reader openReader(int id, String query, String data) throws Exception;
	/// Get preview data and build the preview bitmap
	public abstract ImageStatusParser postForm(RenderSettings settings, String query) throws Exception;
	/// Get the CAD data of a file
	public abstract InputSource getCadInputSource(String url) throws Exception;
	/// Hand the user settings to the connection
	public abstract void setUserSettings(UserSettings settings);
	/// Compare the colors of the channels with the color palette of the server
	public abstract int checkColorProfiles(Vector channels, Frame owner, Component anchor, boolean forceUpdate, boolean silent, boolean clientSupportsDirectUpdate) throws Exception;

	/**
	 * Sends a request and parses the answer. A status other than 0 throws ParseException with the
	 * message of the answer. The answer is read while this connection is locked, like the other
	 * readers of answers.
	 */
	public final ImageStatusParser request(int id, String query) throws Exception
	{
		synchronized (this) { return new ImageStatusParser(openReader(id, query)); }
	}
}
