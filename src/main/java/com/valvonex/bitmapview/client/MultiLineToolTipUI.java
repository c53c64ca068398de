/*
 * Tool tip UI that lays out and draws the tip text as separate lines. getPreferredSize splits the
 * text at line breaks, stores the lines in tipLines and sizes the tip from the widest line and the
 * line count. paint then draws those stored lines, so it relies on a size query having run first
 * and draws no text while tipLines is null.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalToolTipUI;

/**
 * Multi-line tool tip UI.
 */
public final class MultiLineToolTipUI
extends MetalToolTipUI
{
    private String[] tipLines;

    public final void paint( Graphics graphics, JComponent c )
    {
        FontMetrics fontMetrics;
        Dimension size;

        fontMetrics = graphics.getFontMetrics();
        size = c.getSize();
        graphics.setColor( c.getBackground() );
        graphics.fillRect( 0, 0, size.width, size.height );
        graphics.setColor( c.getForeground() );
        if ( tipLines != null )
        {
            for ( int i = 0; i < tipLines.length; i++ )
            {
                graphics.drawString( tipLines[ i ],
                                     3, ( i + 1 ) * fontMetrics.getHeight() );
            }
        }
    }

    public final Dimension getPreferredSize( JComponent c )
    {
        FontMetrics fontMetrics;
        Vector vector;
        int maxWidth;
        String tipText;
        BufferedReader reader;
        String str;
        int strWidth;
        int lineCount;
        int maxHeight;
        int i;
        Enumeration lineEnum;

        fontMetrics = c.getFontMetrics( c.getFont() );
        if ( ( tipText = ( ( JToolTip )c ).getTipText() ) == null )
        {
            tipText = "";
        }
        reader = new BufferedReader( new StringReader( tipText ) );
        maxWidth = 0;
        vector = new Vector();
        try
        {
            while ( ( str = reader.readLine() ) != null )
            {
                strWidth = SwingUtilities.computeStringWidth( fontMetrics, str );

                // pick the longest line
                maxWidth = ( maxWidth < strWidth ) ? strWidth : maxWidth;

                // store the string for drawing
                vector.addElement( str );
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        lineCount = vector.size();
        // Empty or null text gives no lines, because readLine returns null at once, but the height
        // of one line is still reserved.
        if ( lineCount < 1 )
        {
            tipLines = null;
            lineCount = 1;
        }
        else
        {
            tipLines = new String[ lineCount ];
            i = 0;
            lineEnum = vector.elements();
            while ( lineEnum.hasMoreElements() )
            {
                tipLines[ i++ ] = ( String )lineEnum.nextElement();
            }
        }
        maxHeight = fontMetrics.getHeight() * lineCount;

        // Adds 6 px of width and 4 px of height around the text. For example, three lines at font
        // height 15 with a widest line of 120 px give a size of 126 by 49.
        return new Dimension( maxWidth + 6, maxHeight + 4 );
    }
}
