/*
 * Draws the black line shown for null entries by ColorListCellRenderer, with a fixed 5 by 7
 * preferred size; the line spans the full width at y = 4.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

final class SeparatorComponent extends JComponent {

    private final Dimension size = new Dimension(5, 7);
    private int spacing;
    private ColorListCellRenderer owner;

    SeparatorComponent(ColorListCellRenderer owner) {
        setOpaque(false);
    }

    public final Dimension getPreferredSize() {
        return size;
    }

    public final void paintComponent(Graphics g) {
        g.setColor(Color.black);
        g.drawLine(0, 4, getWidth(), 4);
    }
}
