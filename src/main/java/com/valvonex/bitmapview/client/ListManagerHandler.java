/*
 * Handles clicks on the diff header's version popup checkbox by offering the current version's
 * base versions for selection. It reads the owner's current version at click time, so it follows
 * page switches. Any failure, including an event source that is not a JComponent, is reported in
 * an error dialog.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;

final class ListManagerHandler implements ActionListener
{
    private final DiffPanel owner;

    ListManagerHandler(
        DiffPanel owner)
    {
        this.owner = owner;            
    }
    
    public final void actionPerformed(ActionEvent evt)
    {
        try
        {
            JComponent source = (JComponent)evt.getSource();
            
            Vector revisions = 
                 DiffPanel.currentVersionOf(owner).getBaseVersions();
           
            new ItemSelectionAction(
               this, revisions,
               source,
               0, -5);
        }
        catch(Throwable x)
        {
            UiUtil.showError(owner, 
                Messages.getString("WCVersionChangeError"), x);
        } 
    }
    
    static DiffPanel getOwner(ListManagerHandler x) {
        return x.owner;
    }
       
}
