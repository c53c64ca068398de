/*
 * Makes the server combo's editor pass on the first focus it receives. Once that focus is lost,
 * this listener removes itself and installs one that selects the editor's whole text each time it
 * later gains focus.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class ServerFieldFocusListener implements FocusListener
{
    private final ServerNameDialog owner;
    
    ServerFieldFocusListener(
        ServerNameDialog owner)
    {
        this.owner = owner;
    }
    
    public final void focusGained(FocusEvent e)
    {
        owner.serverCombo.getEditor().getEditorComponent().transferFocus();
    }
	    
    public final void focusLost(FocusEvent e)
    {
        owner.serverCombo.getEditor().getEditorComponent().removeFocusListener(this);
	owner.serverCombo.getEditor().getEditorComponent().addFocusListener(
	    new FocusListener(){
	        public final void focusGained(FocusEvent e){
		    getOwner(ServerFieldFocusListener.this).
		       serverCombo.getEditor().selectAll();
		}
	        public final void focusLost(FocusEvent e){
		}
	    });
     }
     
    static ServerNameDialog getOwner(ServerFieldFocusListener x) {
        return x.owner;
    }
}
