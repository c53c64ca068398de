/*
 * Metal scroll bar look that fills the thumb with a repeated 4x4 texture tile loaded from a
 * class-relative image, falling back to a plain fill in thumbColor, and outlines it in
 * borderColor. createUI also fixes the scroll bar background to the theme window color.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

/**
 * A Metal scroll bar UI that paints the thumb with a texture.
 */

public class PPScrollBarUI extends MetalScrollBarUI
{
    Color thumbColor;
    Color borderColor;
    TexturePaint thumbTexture = null;
    
    /**
     * A plain Color copied from the RGB value; LookAndFeel.installColors replaces only null or
     * UIResource backgrounds, so the color set in createUI survives installUI.
     */
    static Color defaultBackground = new Color(PPMetalTheme.getWindowColor().getRGB());
    static public ComponentUI createUI(JComponent c) {
        c.setBackground(defaultBackground);

        return new PPScrollBarUI();
    }

    public PPScrollBarUI()
    {
        this(PPMetalTheme.getPanelColor(), PPMetalTheme.getControlInfoColor());
    }

    public PPScrollBarUI(Color thumbColor, Color borderColor)
    {
        this.thumbColor = thumbColor;
        this.borderColor = borderColor;

        try {
            // A missing image or a read failure is printed and leaves thumbTexture null, which
            // makes the thumb a solid thumbColor fill.
            URL imageurl = this.getClass().getResource("images/ThumbTexture4.png");
            thumbTexture =
                new TexturePaint(ImageIO.read(imageurl),
                    new Rectangle2D.Double(0, 0, 4, 4)
                    );
        } catch (Exception e) { e.printStackTrace(); }
    }

    static boolean isLeftToRight2(Component c)
    {
        return c.getComponentOrientation().isLeftToRight();
    }

    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        // A disabled scroll bar gets no thumb drawn.
        if (!c.isEnabled()) {
            return;
        }
        boolean leftToRight = isLeftToRight2(c);

        // Drawing is done relative to the thumb origin and undone at the end; only width and
        // height change in between, so the reverse translate is exact.
        g.translate(thumbBounds.x, thumbBounds.y);

        if( scrollbar.getOrientation() == JScrollBar.VERTICAL ) {
            // thumbBounds is the UI's own thumb rectangle, so each size change here is reverted
            // after drawing. Otherwise the thumb would grow or shrink on every paint.
            if ( !isFreeStanding ) {
                if ( !leftToRight ) {
                    thumbBounds.width += 1;
                    g.translate( -1, 0 );
                } else {
                    thumbBounds.width += 2;
                }
            } else {
                thumbBounds.width -= 1;
            }

            g.setColor( thumbColor );

            // setPaint replaces the color set just above, so thumbColor only shows when no texture
            // loaded.
            if (thumbTexture != null)
                ((Graphics2D)g).setPaint(thumbTexture);

            // The fill is inset by one pixel inside the outline; for a width of 10 it covers x
            // from 1 to 8, and the border covers 0 to 9.
            g.fillRect(1, 1, thumbBounds.width - 2, thumbBounds.height-2);
            
            g.setColor(borderColor);
            g.drawRect(0, 0, thumbBounds.width - 1, thumbBounds.height - 1);
            
            // Restore the original values.

            if ( !isFreeStanding ) {
                if ( !leftToRight ) {
                    thumbBounds.width -= 1;
                    g.translate( 1, 0 );
                } else {
                    thumbBounds.width -= 2;
                }
            } else {
                thumbBounds.width += 1;
            }
            
        } else { // HORIZONTAL
            if ( !isFreeStanding ) {
                thumbBounds.height += 2;
            } else {
                thumbBounds.height -= 1;
            }
            g.setColor( thumbColor );

            if (thumbTexture != null)
                ((Graphics2D)g).setPaint(thumbTexture);

            g.fillRect(1, 1, thumbBounds.width - 2, thumbBounds.height-2);
            
            g.setColor(borderColor);
            g.drawRect(0, 0, thumbBounds.width - 1, thumbBounds.height - 1);
            
            // Restore the original values.
            if ( !isFreeStanding ) {
                thumbBounds.height -= 2;
            } else {
                thumbBounds.height += 1;
            }
        }

        g.translate(-thumbBounds.x, -thumbBounds.y);
    } 
}
