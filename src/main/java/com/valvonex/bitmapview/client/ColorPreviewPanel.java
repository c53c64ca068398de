package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Preview panel for a JColorChooser: the colour the chooser started with on the left, the colour
 * chosen now on the right. The chooser passes each new colour in through setForeground.
 */
final class ColorPreviewPanel extends JPanel {
	private final Color initialColor;

	ColorPreviewPanel(Color initialColor) {
		this.initialColor = initialColor;
		setForeground(initialColor);
		setPreferredSize(new Dimension(200, 30));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		g.setColor(initialColor);
		g.fillRect(in.left, in.top, w / 2, h);
		g.setColor(getForeground());
		g.fillRect(in.left + w / 2, in.top, w - w / 2, h);
		g.setColor(PPMetalTheme.getTextColor());
		g.drawRect(in.left, in.top, w - 1, h - 1);
	}
}
