/*
 * Builds request URLs for the image server from one base URL and a numeric operation id, and opens
 * readers on the replies. Reads go through the GET-style helpers and writes through postData with
 * a body; both retry on SocketException with a one-second pause. postForm with RenderSettings
 * downloads the binary preview and turns it into an ImageView. It shares the client's monitor with
 * openSession, so those two requests do not overlap on one client.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UrlReader;

import java.awt.Component;
import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Fetches images, preview data and settings from the image server over HTTP.
 */
public final class ImageServerClient extends ClientBase
{
	private String baseUrl; private String host; private boolean dll; private boolean secure;
	public final String getServerBaseUrl() { return baseUrl; }
	private String getHost() { return host; }
	public final boolean isSecure() { return secure; }

	public static Reader openResponseReader(String command) throws Exception
	{
		// Makes up to UrlReader.retryCount attempts. Each SocketException uses one attempt and a
		// one-second wait, and the last one is rethrown; any other exception leaves at once. With
		// a count of 3, the third SocketException reaches the caller.
		for (int attempts = UrlReader.retryCount;;)
		{
			try
			{
				if (Log.debug) Log.logMessage(command);
				return UrlReader.openReader(command);
			}
			catch (SocketException se)
			{
				if (--attempts==0) throw se;
				if (Log.debug) Log.logMessage("SocketException catched in getRespond on "+command+"; will retry "+attempts+" more times: "+se.toString());
			}
			Thread.sleep(1000);
		}
	}
	public final ImageStatusParser openSession(String url) throws Exception
	{
		// Locking on this keeps the session request from overlapping the preview download in
		// postForm on the same client.
		synchronized (this) { return new ImageStatusParser(openResponseReader(url)); }
	}
	private String buildOperationUrl(int id, String query) throws Exception
	{
		String url = getServerBaseUrl();
		switch (id)
		{
		case 7: url = url+"getsettings.jsp?"; break;
		case 18: url = url+"getserverinfo.jsp?"; break;
		case 6: url = url+"userid.jsp?"; break;
		case 9: url = url+"info.jsp?"; break;
		case 1: url = url+"getimageview.jsp?"; break;
		case 2: url = url+"setimageview.jsp?"; break;
		case 11: url = url+"getannotations.jsp?"; break;
		// In dll mode the parameters page gets wc=6& ahead of the caller's query.
		case 5: url = url+"parameters.jsp?"; if (dll) url = url+"wc=6&"; break;
		case 3: url = url+"getcollaboration.jsp?"; break;
		case 14: url = url+"closefile.jsp?"; break;
		case 4: url = url+"previewdelete.jsp?"; break;
		case 17: url = url+"getcaddata.jsp?"; break;
		case 10: url = url+"preview.jsp?"; break;
		case 16: url = url+"previewdata.jsp?"; break;
		case 15: url = url+"viewsettings.jsp?"; break;
		default: throw new ParseException(Messages.getString("ServerGetOpError")+" "+id);
		}
		return url+query;
	}
	public final Reader openReader(int id, String query) throws Exception
	{
		// Id 13 is answered locally with a fixed status string and makes no request.
		switch (id)
		{
			case 13:
				return new StringReader("<status><value>0<value><status>");
		}
		return openResponseReader(buildOperationUrl(id, query));
	}

	private static Reader postData(String url, String contentType, String data) throws Exception
	{
		for (int attempts = UrlReader.retryCount;;)
		{
			try
			{
				if (Log.debug) Log.logMessage(url);
				URLConnection connection = UrlReader.openConnection2(url);
				// With no data the connection is only opened and read, with no request body.
				// Otherwise the body is written as UTF-8 with the given content type before the
				// reply is read, and the whole exchange is repeated on a SocketException.
				if (data!=null)
				{
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", contentType);
					connection.connect();
					DataOutputStream os = new DataOutputStream(connection.getOutputStream());
					os.write(data.getBytes("UTF-8"));
					os.close();
				}
				return UrlReader.getReader(connection);
			}
			catch (SocketException se)
			{
				if (--attempts==0) throw se;
				if (Log.debug) Log.logMessage("SocketException catched in sendData on "+url+"; will retry "+attempts+" more times: "+se.toString());
			}
			Thread.sleep(1000);
		}
	}
	/// Send a request using message body, return reader for acknowledgement or error info
	public static Reader postForm(String url, String data) throws Exception
	{
		return postData(url, "application/x-www-form-urlencoded", data);
	}
	/// Send a request using message body, return reader for acknowledgement or error info
	public final Reader openReader(int id, String query, String data) throws Exception
	{
		String url = getServerBaseUrl();
		// Only ids 8, 2 and 12 accept a body, sent as text/html; any other id throws, even one the
		// read table knows.
		switch (id)
		{
		case 8: url = url+"setsettings.jsp?"; break;
		case 2: url = url+"setimageview.jsp?"; break;
		case 12: url = url+"changeannotations.jsp?"; break;
		default: throw new ParseException(Messages.getString("ServerSendOpError")+" "+id);
		}
		return postData(url+query, "text/html", data);
	}

	/// Get preview data from the server and build the preview bitmap
	public final ImageStatusParser postForm(RenderSettings settings, String query) throws Exception
	{
		ImageStatusParser parser = new ImageStatusParser();
		parser.previewFile = null;
		parser.previewCanceled = false;
		String url = buildOperationUrl(16, query);
		if (Log.debug) Log.logMessage(url);
		byte[] data;
		synchronized (this) { data = UrlReader.readBytes(new URL(url)); }
		if (data==null)
		{
			throw new ParseException(Messages.getString("ServerPreviewNullError"));
		}
		if (data.length<1)
		{
			throw new ParseException(Messages.format("ServerPreviewDataError", new Object[] { new Integer(data.length) }));
		}
		// The reply is binary, with byte 0 as the status. Status 0 needs at least three bytes:
		// byte 1 is the quality and the rest is the bitmap, so 0, 5, a, b gives quality 5 and a
		// two-byte bitmap. Any other status is reported with the remaining bytes as UTF-8 text, or
		// with the status number alone.
		byte status = data[0];
		if (status==0)
		{
			if (data.length<3)
				throw new ParseException(Messages.format("ServerPreviewDataError", new Object[] { new Integer(data.length) }));
			parser.previewQuality = data[1];
			byte bitmap[] = new byte[data.length-2];
			System.arraycopy(data, 2, bitmap, 0, bitmap.length);
			parser.previewBitmap = new ImageView(settings, bitmap, parser.previewQuality);
			return parser;
		}
		if (data.length>1)
			throw new ParseException(Messages.getString("ServerPreviewError")+": "+new String(data,1,data.length-1,"UTF-8"));
		// data[0] is a signed byte, so a status of 200 prints as -56.
		throw new ParseException(Messages.getString("ServerPreviewError")+" ("+data[0]+")");
	}

	/// Get the CAD data of a file from the server
	/**
	* @param url address of the file, passed to the server as the url parameter
	*/
	public final InputSource getCadInputSource(String url) throws Exception
	{
		// The file address is URL-encoded into the url parameter of the CAD data page, and retries
		// follow the same rule as openResponseReader.
		String u = buildOperationUrl(17, "url="+DocumentItem.urlEncode(url));
		for (int attempts = UrlReader.retryCount;;)
		{
			try
			{
				if (Log.debug) Log.logMessage(u);
				return new InputSource(UrlReader.openReader(u));
			}
			catch (SocketException se)
			{
				if (--attempts == 0) throw se;
				if (Log.debug) Log.logMessage("SocketException catched in getCadInputSource on "+u+"; will retry "+attempts+" more times: "+se.toString());
			}
			Thread.sleep(1000);
		}
	}

	public ImageServerClient(String path, String scheme, String host, int port, boolean dll)
	{
		this.host = host;
		this.dll = dll;
		baseUrl =
		scheme+"://"+host
			+(port>0 && host.indexOf(':')==-1 ? ":"+port : "")
			+"/"+path+"/";
		secure = scheme.equalsIgnoreCase("https");
	}

	public final Vector getEntries() throws Exception { return null; }
	public final void setUserSettings(UserSettings s) {}
	public final int checkColorProfiles(Vector files, Frame owner, Component resultTarget, boolean allowReconnect, boolean allowRepeat, boolean select) throws Exception { return 0; }
}
