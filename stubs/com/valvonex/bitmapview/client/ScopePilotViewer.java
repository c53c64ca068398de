/*
 * Stand-in for the host application's API that FileDiffToolbar calls in secondary mode: a file
 * selector, a verify step, an info dialog and the host's look and feel. Everything is done
 * locally: the selector is a file chooser, verify accepts what it is given and the info dialog
 * shows the path.
 */
package com.valvonex.bitmapview.client;

import java.awt.Frame;
import java.io.File;
import java.net.URI;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

final class ScopePilotViewer {
	static final Pilot pilot = new Pilot();
	static String pilotLookAndFeel = UIManager.getSystemLookAndFeelClassName();

	static final class Pilot {
		/** Accepts every file. */
		URI[] VerifyForViewing(URI[] files, Object errorReporter) {
			return files;
		}

		Object CreateDefaultErrorReporter(Frame owner) {
			return owner;
		}

		URLSelector MakeURLSelector(Frame owner) {
			return new URLSelector(owner);
		}

		void ShowInfoDialog(Frame owner, URI file) {
			JOptionPane.showMessageDialog(owner, file.getPath());
		}
	}

	static final class URLSelector {
		private final Frame owner;

		URLSelector(Frame owner) {
			this.owner = owner;
		}

		/** The chosen files as file: URIs; none when the chooser is cancelled. */
		URI[] SelectURLs() {
			JFileChooser chooser = new JFileChooser();
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
				return new URI[0];
			}
			File[] files = chooser.getSelectedFiles();
			URI[] uris = new URI[files.length];
			for (int i = 0; i < files.length; i++) {
				uris[i] = files[i].toURI();
			}
			return uris;
		}
	}
}
