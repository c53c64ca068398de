package com.valvonex.bitmapview.client;

/**
 * A side panel of the main window that lists the document's annotations and can be told to
 * refresh. CadDocument.refreshAnnotationPanel passes true, false, whether the display mode is 1,
 * and true.
 */
interface AnnotationListPanel {
	void refresh(boolean reload, boolean keepSelection, boolean secondMode, boolean repaint);
}
