package com.valvonex.bitmapview.client;

import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JTextPane;
import javax.swing.event.InternalFrameEvent;

/**
 * The note window of an annotation: an internal frame that shows the text of the annotation and
 * its replies. Its listeners are TextViewMouseHandler, FrameCloseHandler, AnnotationFocusListener
 * and MetaClickListener.
 */
final class AnnotationDialog extends JInternalFrame {
	/** Set while the desktop paints with a swapped look and feel. */
	static boolean painting;
	/** While set, deactivating a dialog does not close it. */
	static boolean suppressDeactivate;
	/** Settings shared by all dialogs. */
	static final Defaults defaults = new Defaults();

	/** The annotation shown. */
	Annotation host;
	/** While set, moves of the dialog are not passed to the annotation. */
	boolean ignoreMove;

	/**
	 * Settings shared by all dialogs.
	 */
	static final class Defaults {
		/** Show the annotation numbers; kept as setting 50. */
		boolean showCharCount;

		/**
		 * Icon for a review status of an annotation.
		 */
		ImageIcon statusIcon(String status, Component c) {
			return null;
		}
	}

	/** Toolbar icon of each subtype, indexed by the Annotation subtype constants. */
	private static final String[] TYPE_ICONS = { "Rectangle20.png", "Line20.png", "Note20.png",
			"Freehand20.png", "Oval20.png", "Arrow20.png", "Highlight20.png" };

	/**
	 * The icon of the annotation's subtype, as on the annotation toolbar.
	 */
	static ImageIcon getTypeIcon(Annotation a) {
		return UiUtil.loadIcon(TYPE_ICONS[a.subtype], a);
	}

	static JTextPane getTextPane(AnnotationDialog d) {
		return null;
	}

	static void onPlainClick(AnnotationDialog d) {
	}

	static void handleRelease(AnnotationDialog d, boolean popup) {
	}

	/**
	 * Background of the dialog, also used for its close button.
	 */
	Color getFillColor() {
		return null;
	}

	/**
	 * True when the dialog shows the given annotation, the root or one of its replies.
	 */
	boolean showsAnnotation(Annotation a) {
		return false;
	}

	void refreshDisplay() {
	}

	void openUrl(String url) {
	}

	void onClosing(InternalFrameEvent e) {
	}

	void onActivated() {
	}

	void setActive(boolean active) {
	}

	void close() {
	}
}
