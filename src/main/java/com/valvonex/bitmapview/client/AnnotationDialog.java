package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.text.BadLocationException;

/**
 * The note window of an annotation: an internal frame over the page view that shows the text of
 * the annotation or of one of its replies, and lets its author edit it. The view creates it for
 * an annotation whose popup is open and places it with Annotation.positionDialog. Its listeners
 * are TextViewMouseHandler, FrameCloseHandler, AnnotationFocusListener and MetaClickListener.
 */
final class AnnotationDialog extends JInternalFrame {
	/** Set while the desktop paints with a swapped look and feel. */
	static boolean painting;
	/** While set, deactivating a dialog does not close it. */
	static boolean suppressDeactivate;
	/** Settings shared by all dialogs. */
	static final Defaults defaults = new Defaults();

	/** The annotation shown: the root of its reply group. */
	Annotation host;
	/** While set, moves of the dialog are not passed to the annotation. */
	boolean ignoreMove;

	/** Characters after which the text is wrapped. */
	private static final int WRAP = 60;

	/** The root or the reply of the group whose text is in the text pane. */
	private Annotation shown;
	private final JTextPane textPane = new JTextPane();
	private final JLabel countLabel = new JLabel(" ");
	/** The text as loaded, to see whether it was edited. */
	private String loadedText;
	private boolean active;
	private boolean disposed;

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
			String name = Annotation.ACCEPTED.equals(status) ? "approve20.png"
				: Annotation.REJECTED.equals(status) ? "reject20.png"
				: Annotation.COMPLETED.equals(status) ? "fapprove20.png"
				: Annotation.CANCELLED.equals(status) ? "freject20.png" : "empty20.gif";
			return UiUtil.loadIcon(name, c);
		}
	}

	AnnotationDialog(Annotation host) {
		super("", true, true, false, false);
		this.host = host;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		textPane.setContentType("text/html");
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(textPane), BorderLayout.CENTER);
		getContentPane().add(countLabel, BorderLayout.SOUTH);
		addInternalFrameListener(new FrameCloseHandler(this));
		textPane.addMouseListener(new TextViewMouseHandler(this));
		textPane.addFocusListener(new AnnotationFocusListener(this));
		JComponent titlePane = getUI() instanceof BasicInternalFrameUI
			? ((BasicInternalFrameUI) getUI()).getNorthPane() : null;
		(titlePane != null ? (Component) titlePane : countLabel).addMouseListener(new MetaClickListener(this));
		textPane.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { showCount(); }
			public void removeUpdate(DocumentEvent e) { showCount(); }
			public void changedUpdate(DocumentEvent e) { }
		});
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				if (!ignoreMove && !painting && !disposed && isVisible())
					AnnotationDialog.this.host.onDialogMoved();
			}
			public void componentResized(ComponentEvent e) {
				if (!ignoreMove && !painting && !disposed && isVisible())
					AnnotationDialog.this.host.onDialogResized();
			}
		});
		setSize(Math.max(host.popupSize.x, 80), Math.max(host.popupSize.y, 60));
		refreshDisplay();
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
		return d.textPane;
	}

	/**
	 * A plain click in the text selects the annotation shown.
	 */
	static void onPlainClick(AnnotationDialog d) {
		d.select();
	}

	/**
	 * A release on the title: the annotation context menu with popup, else the annotation shown
	 * is selected.
	 */
	static void handleRelease(AnnotationDialog d, boolean popup) {
		if (!popup) {
			d.select();
			return;
		}
		ViewHost view = d.host.getView();
		if (view != null && view.document.getViewerFrame() != null) {
			d.select();
			view.document.getViewerFrame().layoutPanel.annotationPanel.showContextMenu(
				new java.awt.event.MouseEvent(view, java.awt.event.MouseEvent.MOUSE_RELEASED,
					System.currentTimeMillis(), 0, d.getX() + 8, d.getY() + 8, 1, true), -1);
		}
	}

	/**
	 * Background of the dialog's close button: the annotation colour, lighter while inactive.
	 */
	Color getFillColor() {
		return active ? host.getColor() : host.getColor().brighter();
	}

	/**
	 * True when the dialog shows the given annotation, the root or one of its replies.
	 */
	boolean showsAnnotation(Annotation a) {
		// a new reply names its parent by inReplyTo only; a loaded one is also attached to it
		ViewHost view = host.getView();
		for (Annotation b = a; b != null && !b.isDeleted(); b = b.inReplyTo != null && view != null
				? view.document.findAnnotationById(b.inReplyTo) : b.hasParent() ? b.getRoot() : null) {
			if (b == host || b.getRoot() == host)
				return true;
		}
		return false;
	}

	/**
	 * Shows the selected annotation when it belongs to this dialog's group, else the root. Edits
	 * of the one shown before are kept.
	 */
	void refreshDisplay() {
		commit();
		ViewHost view = host.getView();
		Annotation selected = view != null ? view.document.getSelectedAnnotation() : null;
		shown = showsAnnotation(selected) ? selected : host;
		String number = shown.getSequenceNumber();
		setTitle((number != null ? number + " " : "") + shown.getAuthor() + shown.getLabel(true));
		setToolTipText(shown.getDescription(true));
		try {
			textPane.setText(shown.getFormattedHtml(WRAP));
		} catch (Exception e) {
			textPane.setText("");
			if (Log.debug)
				Log.logMessage("Annotation text not shown: " + e);
		}
		textPane.setEditable(shown.isOwnedByUser() && !shown.isLocked() && !shown.isReviewStatus());
		textPane.setCaretPosition(textPane.getDocument().getLength());
		loadedText = textPane.getText();
		showCount();
	}

	/**
	 * Takes the edited text into the annotation shown.
	 */
	void commit() {
		if (shown == null || loadedText == null || !textPane.isEditable())
			return;
		String text = textPane.getText();
		if (text.equals(loadedText))
			return;
		try {
			shown.setContents(text, true);
			loadedText = text;
		} catch (Exception e) {
			UiUtil.showError(this, null, e);
		}
	}

	private void showCount() {
		countLabel.setVisible(defaults.showCharCount);
		if (defaults.showCharCount) {
			try {
				countLabel.setText(" " + textPane.getDocument().getText(0, textPane.getDocument().getLength()).trim().length());
			} catch (BadLocationException e) {
			}
		}
	}

	private void select() {
		ViewHost view = host.getView();
		if (view != null && shown != null)
			view.document.setSelectedAnnotation(shown, true, true, false, false, false);
	}

	void openUrl(String url) {
		ViewHost view = host.getView();
		if (view != null && view.document.getViewerFrame() != null)
			view.document.getViewerFrame().redirectTo(url);
	}

	/**
	 * The close button: keeps the text, closes the popup of the annotation and drops the dialog.
	 */
	void onClosing(InternalFrameEvent e) {
		commit();
		host.setPopupOpen(false);
		host.closeDialog();
		if (host.getView() != null)
			host.getView().repaint();
	}

	/**
	 * Marks the dialog active. The desktop also activates a dialog when another one closes, so
	 * selecting is left to clicks on the text or the title.
	 */
	void onActivated() {
		setActive(true);
	}

	void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Closing on deactivation keeps the text; the window stays while the popup is open.
	 */
	void close() {
		if (disposed)
			return;
		commit();
		if (!host.popupOpen)
			host.closeDialog();
	}

	public void dispose() {
		disposed = true;
		super.dispose();
	}
}
