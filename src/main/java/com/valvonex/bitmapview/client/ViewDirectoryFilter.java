/*
 * Filters a file chooser to show folders, plus files that have a matching folder inside a sibling
 * ".view" directory, while hiding every name that starts with a dot.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ViewDirectoryFilter extends javax.swing.filechooser.FileFilter {
	private String description = null;

	public ViewDirectoryFilter() {
	}

	private ViewDirectoryFilter(String description) {
		this();
		if (description != null) {
			setDescription(description);
		}
	}

	public final boolean accept(File f) {
		File tempFile;
        String name;

        if (f != null) {
			// Dot names are rejected before the directory test, so hidden folders cannot be
			// browsed either.
			if ((name = f.getName()).startsWith(".")) { //$NON-NLS-1$
				return false;
			}
			// accept all folders so they can be browsed
			if (f.isDirectory()) {
				return true;
			}
			// accept files that have a matching folder in the sibling ".view" folder
			if ((tempFile = new File(new StringBuffer().append(f.getParent()).append(File.separator)
                .append(".view").append(File.separator).append(name).toString())).exists() && tempFile.isDirectory()) { //$NON-NLS-1$
                // e.g. /data/scan.tif is accepted because /data/.view/scan.tif exists and is a
                // directory.
                return true;
            }
		}

		return false;
	}

	public final String getDescription() {
		if (description == null) {
			// Filled lazily with the localized default on first request unless setDescription
			// supplied one.
			description = Messages.getString("FileBackStage"); //$NON-NLS-1$
		}
		return description;
	}

	final public void setDescription(String description) {
		this.description = description;
	}
}
