/*
 * Opens URLs and reads what they return as a Reader, a String or raw bytes. openConnection2
 * retries on SocketException, sleeping between attempts. getReader turns whatever the connection's
 * content object is into a Reader, and readText builds on it to return one string. readBytes
 * bypasses content handlers and gathers the raw stream through readAll.
 */
package com.valvonex.libndy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Ouverture d'URLs (http, file too!)
 */
public final class UrlReader
{
    public static final int RETRY_DELAY_MS = 1000;

    /**
     * Shared by all callers, and the count includes the first attempt: with 50, there are up to 50
     * attempts and 49 waits. A value of 0 or less never reaches zero at 445, so retries go on
     * without limit.
     */
    public static int retryCount = 50;

    public static void setRetryCount (int quantity)
    {
        retryCount = quantity;
    }

    private static String fetchText (String urlStr)
	throws Exception
    {
	URLConnection connexion = openConnection2 (urlStr);
        return readText (connexion);
    }

    public static Reader openReader (String urlStr)
	throws Exception
    {
	URLConnection connexion = openConnection2 (urlStr);
        return getReader (connexion);
    }

    public static URLConnection openConnection2 (String urlStr)
	throws Exception
    {
	int chances = retryCount;
	do {
	    try {
	        URL url = new URL (urlStr);
	        URLConnection connexion = url.openConnection ();
		return connexion;
	    }
	    catch (SocketException e) {
		if (--chances == 0) throw e;
		if (Log.debug)
		    Log.logMessage ("SocketException catched in getURLConnection on " + urlStr +
				    "; will retry " + chances + " more times: " + e.toString ());
		// Petite attente
		Thread.sleep (RETRY_DELAY_MS);
	    }
	} while (true);
    }

    /**
     * Dispatches on the type of getContent's result. Streams are always decoded as UTF-8, whatever
     * charset the server gives, and are unzipped only when the content encoding is exactly "gzip".
     */
    public static Reader getReader (URLConnection connexion)
	throws Exception
    {
        // debug si possible infos diverses sur la connexion
        if (Log.debug && connexion instanceof HttpURLConnection)
	    Log.logMessage("getURLReader HttpURLConnection response "+((HttpURLConnection)connexion).getResponseCode()+" "+((HttpURLConnection)connexion).getResponseMessage());

        Object content = connexion.getContent ();
	if (content instanceof String)
	    return new StringReader ((String) content);
	if (content instanceof InputStream) {
            InputStream in = (InputStream)content;
            String encoding = connexion.getContentEncoding();
            if (encoding != null && encoding.equals("gzip")) {
                // Le serveur compresse en gzip. Il faut utiliser un
                // GZIPInputStream pour décompresser au passage.
                return new BufferedReader(new InputStreamReader(new GZIPInputStream(in),"UTF-8"));
            }
            else
                // cas 'normal' : le content n'est pas compressé. On ne fait
                // que décoder le flux binaire en UNICODE.
	        return new BufferedReader (new InputStreamReader (in, "UTF-8"));
	}
	if (content instanceof BufferedReader)
	    return (BufferedReader) content;
	if (content instanceof Reader)
	    return new BufferedReader ((Reader) content);
	else throw new ParseException (Messages.format ("NdyURLError", new Object[]
							{
							    content
	}));
    }

    /**
     * String content is returned as is; otherwise lines are joined with "\r" and no trailing one,
     * e.g. "a","b" gives "a\rb". The cast holds because getReader returns a BufferedReader for
     * every content type except String.
     */
    private static String readText (URLConnection connexion)
	throws Exception
    {
        Object content = connexion.getContent ();
        if (content instanceof String) return (String) content;

        BufferedReader reader = (BufferedReader) getReader (connexion);
        StringBuffer result = new StringBuffer (400);
        String buffer;
        try {
        while ((buffer = reader.readLine ()) != null)
	{
	    if (result.length () > 0) result.append ("\r");
            result.append (buffer);
	}
        } finally {
        reader.close ();
        }
        return result.toString ();
    }

     public static byte[] readBytes (URL url)
	 throws IOException
     {
	InputStream in;
	// In debug mode the connection is opened explicitly so that the HTTP status can be logged
	// before the stream is read.
	if (Log.debug) {
	    URLConnection urlConn = url.openConnection ();
	    if (urlConn instanceof HttpURLConnection)
		Log.logMessage("readURL HttpURLConnection response "+((HttpURLConnection)urlConn).getResponseCode()+" "+((HttpURLConnection)urlConn).getResponseMessage());
	    in = urlConn.getInputStream ();
	}
	else
	    in = url.openStream ();
	try {
	    byte[] result = readAll (in);
	    return result;
	} finally {
	    in.close ();
	}
    }

    /**
     * Lecture de tous les octets du flux spécifié, et retour dans un
     * tableau d'octets.
     */
    private static byte[] readAll (InputStream in)
	throws IOException
    {
	// Fills 30000-byte buffers in turn, then copies them into one array of the exact total. For
	// example, 70000 bytes fill two buffers and 10000 bytes of a third, and the last copy takes
	// min(30000, 10000).
	Vector list = new Vector ();
	int total = 0;
	BufferLoop: for (;;)
	{
	    byte[] buffer = new byte[30000];
	    list.add (buffer);
	    int pos = 0;
	    BufferFill: for (;;)
	    {
		int read = in.read (buffer, pos, buffer.length - pos);
		// End of stream reached.
		if (read == -1) break BufferLoop;
		pos += read;
                total += read;
		// Buffer full: continue with a new one.
		if (pos == buffer.length) break BufferFill;
	    }
	}
	// When the total is an exact multiple of 30000, the last buffer stays empty and its copy moves
	// 0 bytes.
	byte[] result = new byte[total];
	int remaining = total;
	int pos = 0;
	for (Iterator it = list.iterator (); it.hasNext ();)
	{
	    byte[] buffer = (byte[]) it.next ();
	    int length = Math.min (buffer.length, remaining);
	    System.arraycopy (buffer, 0, result, pos, length);
	    pos += length;
	    remaining -= length;
	}
	return result;
    }
}
