/*
 * Popup menu over a table cell whose choice switches the compared version. The chosen entry's
 * version is set on the diff panel for the owner's owner, and then that owner's page is refreshed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ItemPopupMenu;

import java.awt.Component;
import java.util.Vector;

final class ItemSelectionAction
extends ItemPopupMenu
{
    private final ListManagerHandler owner;

    ItemSelectionAction( ListManagerHandler owner_,
                         Vector itemVector,
                         Component tableContainer, int colIndex, int rowIndex )
    throws Exception
    {
        super( itemVector, tableContainer, colIndex, rowIndex );
        owner = owner_;
    }

    public final void select( int index )
    {
        // An index of -1 means no entry was chosen, so nothing changes.
        if ( index != -1 )
        {
            DiffPanel.currentVersionOf( ListManagerHandler.getOwner( owner ) ).
                    setVersion( ( ( ListEntry )items[ index ] ).version );
            ListManagerHandler.getOwner( owner ).refreshPage();
        }
    }
}
