package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter ///{{{
{
	private String fileTypeName = Messages.getString("FileTypeUnknown");
	private String fallbackDescription = Messages.getString("FileHidden");
	private Hashtable extensions = null;
	private String description = null;
	private String cachedDescription = null;
	private boolean extensionsInDescription = true;

	/**
	 * Create an extension filter that accepts files of the given
	 * extension.
	 */
	private ExtensionFileFilter(String extension)
	{
		this(extension, null);
	}

	/**
	 * Create an extension filter that accepts files of the given
	 * extension and has the given description.
	 */
	private ExtensionFileFilter(String extension, String description)
	{
		this();
		if (extension!=null) addExtension(extension);
		if (description!=null) setDescription(description);
	}

	/**
	 * Construct a filter for the extensions in the array.
	 */
	private ExtensionFileFilter(String [] filters)
	{
		this(filters, null);
	}

	/**
	 * Construct a filter for the extensions in the array.
	 */
	private ExtensionFileFilter(String [] filters, String description)
	{
		this();
		for (int i = 0; i<filters.length; i++)
		{
			addExtension(filters[i]);
		}
		if (description!=null) setDescription(description);
	}

	/**
	 * Construct a filter with an empty extension list.
	 */
	public ExtensionFileFilter()
	{
		extensions = new Hashtable();
	}

	/**
	 * Return true if this file should be shown in the directory pane,
	 * false if it shouldn't.
	 *
	 * Directories are always accepted.
	 *
	 * @see #getFileExtension
	 */
	public final boolean accept(File f)
	{
		if (f != null)
		{
			if (f.isDirectory())
			{
				return true;
			}
			String extension = getFileExtension(f);
			// Keys are stored in lower case and the extension is lower-cased too, so matching
			// ignores case.
			if ((extension != null) && (extensions.get(getFileExtension(f)) != null))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the extension portion of the file's name in lower case.
	 *
	 * @see #accept
	 */
	private static String getFileExtension(File f)
	{
		if (f != null)
		{
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// i>0 rejects names starting with a dot such as ".profile", and the upper bound
			// rejects a trailing dot. Such names have no extension and are not accepted.
			if (i>0 && i<filename.length()-1)
			{
				return filename.substring(i+1).toLowerCase();
			};
		}
		return null;
	}

	/**
	 * Adds a filetype extension to filter against.
	 *
	 * For example: the following code will create a filter that filters
	 * out all files except those that end in ".jpg" and ".tif":
	 *
	 *	 ExtensionFileFilter filter = new ExtensionFileFilter();
	 *	 filter.addExtension("jpg");
	 *	 filter.addExtension("tif");
	 */
	public final void addExtension(String extension)
	{
		if (extensions == null)
		{
			extensions = new Hashtable(5);
		}
		// Only the presence of the key matters; adding a duplicate changes nothing. The cached
		// description is dropped so it is rebuilt with the new extension.
		extensions.put(extension.toLowerCase(), this);
		cachedDescription = null;
	}

	/**
	 * Returns the human readable description of this filter. For
	 * example: "JPEG and GIF Image Files (.jpg, .gif)"
	 *
	 * @see #setDescription
	 * @see #setExtensionsInDescription
	 */
	public final String getDescription()
	{
		// Built lazily and reset by every setter that affects it. Extensions appear in Hashtable
		// order, not in the order they were added.
		if (cachedDescription == null)
		{
			// With a description and extensionsInDescription off, the description is shown alone
			// without the extension list.
			if (description != null && !extensionsInDescription)
			{
				cachedDescription = description;
			}
			else
			{
				if (description == null) // omit "null" in description
				{
					cachedDescription = "(";
				}
				else
				{
					cachedDescription = description + " (";
				}
				Enumeration extensionsEnumeration;
				// build the description from the extension list
				if ((extensionsEnumeration = extensions.keys()).hasMoreElements())
				{
					cachedDescription += "." + (String) extensionsEnumeration.nextElement();
					while (extensionsEnumeration.hasMoreElements())
					{
						cachedDescription += ", ." + (String) extensionsEnumeration.nextElement();
					}
				}
				cachedDescription += ")";
			}
		}
		return cachedDescription;
	}

	/**
	 * Sets the human readable description of this filter. For
	 * example: filter.setDescription("Gif and JPG Images");
	 *
	 * @see #getDescription
	 */
	public final void setDescription(String description)
	{
		this.description = description;
		cachedDescription = null;
	}

	/**
	 * Determines whether the extension list (.jpg, .gif, etc) should
	 * show up in the human readable description.
	 *
	 * Only relevant if a description was provided in the constructor
	 * or using setDescription();
	 *
	 * @see #getDescription
	 * @see #isExtensionsInDescription
	 */
	private void setExtensionsInDescription(boolean b)
	{
		this.extensionsInDescription = b;
		cachedDescription = null;
	}

	/**
	 * Returns whether the extension list (.jpg, .gif, etc) should
	 * show up in the human readable description.
	 *
	 * @see #getDescription
	 * @see #setExtensionsInDescription
	 */
	private boolean isExtensionsInDescription()
	{
		return extensionsInDescription;
	}
} ///}}}
