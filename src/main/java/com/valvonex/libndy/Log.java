/*
 * Prints timestamped debug lines to standard output only while the static debug flag is set;
 * setDebug switches it, and callers test Log.debug before building costly messages.
 */
package com.valvonex.libndy;

import java.util.Date;
import java.util.GregorianCalendar;

/**
* Minimal logger that prints timestamped messages to standard output
* when debug is enabled.
*/
public final class Log
{
	public static boolean debug = false;
	public static final boolean traceEnabled = false;

	static Dismissable sink;

	static GregorianCalendar calendar = new GregorianCalendar();

	public static void setDebug(boolean flag)
	{
		Log.debug = flag;
	}

	public static void log(String s)
	{
	}

	public static void logMessage(String s)
	{
		if (debug)
			System.out.println(timestamp() + " - " + s);
	}

	private static void setSink(Dismissable out)
	{
		Log.sink = out;
	}

	//Formatted time - used for logging
	private static String timestamp()
	{
		String s = null;
		// The shared calendar is mutated on every call, so it is locked; fields use the 12-hour
		// clock and no padding, e.g. 3:5:7.42.
		synchronized (calendar) 
		{
			calendar.setTime(new Date());
			s = "" + 
				calendar.get(GregorianCalendar.HOUR) + ":" +
				calendar.get(GregorianCalendar.MINUTE) + ":" +
				calendar.get(GregorianCalendar.SECOND) + "." +
				calendar.get(GregorianCalendar.MILLISECOND);
		}
		return s;
	}
}
