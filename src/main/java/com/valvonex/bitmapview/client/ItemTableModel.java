/*
 * Table model that shows each annotation on two rows, with row r belonging to item r / 2. Even
 * rows carry the number, the type icon and the comment line. Odd rows carry formatted HTML in
 * column 2, built at the current row height. Column -1 on either row returns the annotation
 * itself, and top-level items without a stored sequence number are numbered from the items before
 * them.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public final class
        ItemTableModel
extends AbstractTableModel
{
    private Vector items;
    /**
     * Height passed to getFormattedHtml for the HTML row. It is 80 until setRowHeight changes it.
     */
    private int rowHeight = 80;

    public ItemTableModel( Vector items_ )
    {
        items = items_;
    }

    public final int getColumnCount()
    {
        return 3;
    }

    public final int getRowCount()
    {
        return ( items == null ) ? 0 : items.size() * 2;
    }
    
    /** Compute item number */
    public final String computeItemNumber( Annotation item )
    {
    	if ( item.getSequenceNumber() != null )
    	{   		
    		return item.getSequenceNumber();  		
    	}
    	else
    	{
    		// Walks backwards over earlier items, keeping the largest sequence number among
    		// top-level items and counting the top-level items that have none. For example,
    		// earlier top-level items "4", unnumbered and unnumbered give maxSeq 4 and seq 3, so
    		// the result is "7". An item missing from the list gets indexOf -1, skips the loop and
    		// is numbered "1".
    		int maxSeq = 0;
    		int seq = 1;
    		int i = items.indexOf( item ) - 1;
    		while ( i >= 0 )
    		{
    			Annotation thisItem = ( Annotation )items.get( i );
    			if ( thisItem.inReplyTo == null && !thisItem.hasParent() )
    			{
    				if ( thisItem.getSequenceNumber() != null )
    				{
    					// Stored sequence numbers on earlier items must be decimal integers, or
    					// parseInt throws NumberFormatException.
    					int thisSeq = Integer.parseInt( thisItem.getSequenceNumber() );
    					
    					if ( thisSeq > maxSeq )
    					{
    						maxSeq = thisSeq; 
    					}
    				}
    				else
    				{
    					seq++;
    				}
    			}
    			i--;
    		}
    		
    		return ( ( maxSeq + seq ) + "" );
    	}
    }

    public final Object getValueAt( int rowIndex, int colIndex )
    {
    	Object value;
    	Annotation item;

        if ( ( item = ( Annotation )items.get( rowIndex / 2 ) ) == null )
        {
            value = null;
        }
        else if ( rowIndex % 2 == 0 )   // first row
        {
            switch ( colIndex )
            {
                case -1:
                    value = item;
                    break;
                case 0:  // Order
                	// Replies get no number in the Order column.
                	if ( item.inReplyTo == null )
                	{
                		value = computeItemNumber( item);
                	}
                	else
                	{
                		value = null;	
                	}
                    break;
                case 1:  // Icon
                    value = AnnotationDialog.getTypeIcon( item );
                    break;
                case 2:
                	value = item.getCommentLine( true );
                    break;
                default:
                    value = null;
            }
        }
        else    // second row
        {
            if ( colIndex == 2 )
            {
                try
                {
                    value = item.getFormattedHtml( rowHeight );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    value = null;
                }
            }
            else if ( colIndex == -1 )
            {
                value = item;
            }
            else
            {
                value = null;
            }
        }

        return value;
    }

    public final Class getColumnClass( int columnIndex )
    {
        return ( columnIndex == 0 ) ? String.class :
                ( columnIndex == 1 ) ? ImageIcon.class :
                ( columnIndex == 2 ) ? String.class : null;
    }

    public final boolean isCellEditable( int row, int col )
    {
        return false;
    }

    public final int getRowHeight()
    {
        return rowHeight;
    }

    public final void setRowHeight( int height )
    {
        rowHeight = height;
    }
}
