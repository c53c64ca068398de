/*
 * Mouse listener for an AnnotationDialog that remembers the meta state on press, combines it with
 * the release event, and reports to AnnotationDialog.handleRelease whether the release counts as a
 * popup request.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MetaClickListener extends MouseAdapter {
    
    private final AnnotationDialog owner;
    
    /** Creates a new instance of MetaClickListener */
    MetaClickListener(AnnotationDialog owner) {
        super();
        this.owner = owner;
    }
    
    private boolean metaDown = false;
    public final void mousePressed(MouseEvent e)
    {
	metaDown = e.isMetaDown();
    }
	public final void mouseReleased(MouseEvent e)
	{
	    // Popup triggers arrive on press on some platforms and on release on others, so the
	    // pressed meta state is ORed in.
	    metaDown|=e.isMetaDown(); boolean popup = e.isPopupTrigger()||metaDown;
	    AnnotationDialog.handleRelease(owner, popup);
	}
}
