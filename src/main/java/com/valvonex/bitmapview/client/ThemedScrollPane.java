/*
 * Wraps a JScrollPane so that every constructor, after the superclass sets up the pane, applies
 * PPMetalTheme colors to both scroll bars and the viewport.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * JScrollPane whose scroll bars and viewport take their colors from
 * PPMetalTheme.
 */
public final class ThemedScrollPane extends JScrollPane {

    public ThemedScrollPane() {
        super();
        styleScrollBars();
    }

    private ThemedScrollPane(Component view) {
        super(view);
        styleScrollBars();
    }

    private ThemedScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        styleScrollBars();
    }

    /**
     * Runs after the superclass constructor has created the scroll bars and viewport, so they
     * exist to be recolored; the viewport border is dropped so only the pane's own border shows.
     */
    private void styleScrollBars() {
        setViewportBorder(null);
        getVerticalScrollBar().setBackground(PPMetalTheme.getWindowColor());
        getHorizontalScrollBar().setBackground(PPMetalTheme.getWindowColor());
        getViewport().setBackground(PPMetalTheme.getFrameColor());
    }
}
