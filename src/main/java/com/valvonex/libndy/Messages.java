/*
 * Holds one process-wide resource bundle and locale. Load must run first: it builds the locale
 * from a code such as en_US, optionally sets the JVM default, and loads the bundle either normally
 * or from the given URL. Until then getString returns the key with a note, and format and
 * getString fall back to the key when a lookup fails.
 */
package com.valvonex.libndy;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	private static ResourceBundle bundle = null;
	private static Locale locale;

	public static void load(String lang, String bundleName, URL resourceLocation, boolean setDefault) throws Exception {
		if (lang == null)
			locale = Locale.getDefault();
		else {
			String[] p = lang.split("_");
			if (setDefault) {
				if (p.length > 1)
					Locale.setDefault(new Locale(p[0].toLowerCase(), p[1]));
				else														  
					Locale.setDefault(new Locale(lang));   
			}
			// The locale carries the variant CU (for a one-part code like de, CU lands in the
			// country slot), so bundle lookup tries the more specific name first and falls back to
			// plainer ones.
			if (p.length > 1) {
				locale = new Locale(p[0].toLowerCase(), p[1], "CU");
			} else {		  
				locale = new Locale(lang.toLowerCase(), "CU");   
			}
		}
		if (Log.debug) {
			Log.logMessage("Current Locale: "+locale.toString());
		}
		if (resourceLocation != null) {
			ClassLoader cl = new URLClassLoader(new URL[] {resourceLocation});
			bundle = ResourceBundle.getBundle(bundleName, locale, cl);
		} else {
			bundle = ResourceBundle.getBundle(bundleName, locale);
		}
	}

	public static String format(String key, Object[] params) {
		try {
			MessageFormat mf = new MessageFormat("");
			mf.setLocale(locale);
			// Apostrophes are doubled so quotes in bundle text print literally instead of starting
			// MessageFormat quoted sections, while {0} placeholders are still filled.
			mf.applyPattern(getString(key).replaceAll("'", "''")); 
			return mf.format(params);
		} catch (Throwable t) {
			return key; 
		}
	}

	public static String getString(String key) {
		try {
			if (bundle == null)
				return key + " (ResourceBundle not loaded)"; 
			else
				return bundle.getString(key);
		} catch (MissingResourceException e) {
			e.printStackTrace();
			return key;
		}
	}

	public static Locale getLocale() {
		return locale;
	}
}
