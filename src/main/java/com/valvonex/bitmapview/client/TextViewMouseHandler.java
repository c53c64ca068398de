/*
 * Handles mouse clicks on an AnnotationDialog's text pane. A ctrl-click opens the URL found at the
 * clicked text position, and any other click goes to AnnotationDialog.onPlainClick. A release
 * shows the annotation panel's context menu when it is a popup trigger or the meta button was down
 * on press or release.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

	final class TextViewMouseHandler extends MouseAdapter {
		private boolean metaDown = false;
		private final AnnotationDialog dialog;

		TextViewMouseHandler( AnnotationDialog annotationDialog ) {
			super();
			dialog = annotationDialog;
		}

		public final void mouseClicked( MouseEvent event ) {
			if ( ( event.getModifiers() & MouseEvent.CTRL_MASK ) != 0 ) { // ctrl-click
				Point attachPoint = event.getPoint();
				int offset = AnnotationDialog.getTextPane( dialog ).viewToModel( attachPoint );
				// viewToModel gives -1 when the point maps to no position, and such clicks do
				// nothing.
				if ( offset >= 0 ) {
					Document doc = AnnotationDialog.getTextPane( dialog ).getDocument();
					try {
						// The whole text is read because getUrlAt takes an offset into the full
						// document text.
						String text = doc.getText( 0, doc.getLength() );
						String url = Annotation.getUrlAt(text, offset);
						if(url!=null) {
							dialog.openUrl( url );
						}
	} catch ( BadLocationException e ) {
						e.printStackTrace();
					}
				}
			} else {
				AnnotationDialog.onPlainClick( dialog );
			}
		}

		/**
		 * Remembers whether the meta button was down on press, so that the
		 * release opens the popup even when the release event alone is not
		 * a popup trigger.
		 */
		public final void mousePressed( MouseEvent event ) {
			metaDown = event.isMetaDown();
		}

		public final void mouseReleased( MouseEvent event ) {
			metaDown |= event.isMetaDown();

			boolean popup = event.isPopupTrigger() || metaDown;

			if ( popup ) {
				dialog.host.getView().document.getViewerFrame().layoutPanel.annotationPanel.showContextMenu(
						event, -1 );
			}
		}
	}
