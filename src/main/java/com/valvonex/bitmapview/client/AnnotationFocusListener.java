/*
 * Focus listener bound at construction to one AnnotationDialog, kept in a final field; its only
 * override is focusLost, which has an empty body.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/*package*/ final class AnnotationFocusListener extends FocusAdapter
{
    private final AnnotationDialog owner;
    
    /** Creates a new instance of AnnotationFocusListener */
    AnnotationFocusListener(AnnotationDialog owner) {
        super();
        this.owner = owner;
    }
    
	public final void focusLost(FocusEvent fe)
	{		
	}
}
