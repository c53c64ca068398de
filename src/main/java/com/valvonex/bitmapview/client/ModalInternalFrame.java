/*
 * Internal frame placed on a desktop's modal layer, with an optional glass panel behind it. The
 * constructor picks the listener: ModalFrameHost with the glass panel, or ModalFrameListener
 * without it. Either listener adds the frame to the desktop when it opens and removes it on close.
 * The placement helpers convert screen positions into desktop coordinates and clamp them to the
 * desktop.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MouseInputAdapter;

/**
 * Internal frame shown on the modal layer of a desktop pane, optionally
 * behind a transparent panel that swallows mouse input to the desktop.
 */
public class ModalInternalFrame
        extends JInternalFrame {
	/**
	 * Null when the frame is built without glass.
	 */
	private JPanel glassPane;
	private final JDesktopPane desktop;

	public ModalInternalFrame(boolean withGlass, JDesktopPane desktop, String title, Icon icon, boolean resizable, boolean closable) {
		super(title, resizable, true, closable, false);
		setFrameIcon(icon);
		this.desktop = desktop;
		if (withGlass) {
			glassPane = new JPanel();
			glassPane.setOpaque(false);

			MouseInputAdapter mia = new MouseInputAdapter() {
				private ModalInternalFrame owner;
			};
			glassPane.addMouseListener(mia);
			glassPane.addMouseMotionListener(mia);

			addInternalFrameListener(
					new ModalFrameHost(
							this, desktop, mia));

			glassPane.add(this);
			// The panel takes the desktop's size at construction time and is not resized here if
			// the desktop later changes size.
			Dimension desktopSize = desktop.getSize();
			glassPane.setSize(desktopSize);
		} else {
			addInternalFrameListener(
					new ModalFrameListener(
							this, desktop));
		}
	}

	public final void centerOver(Component center) {
		Point centerLocation = center.getLocationOnScreen();
		Point desktopLocation = desktop.getLocationOnScreen();

		Dimension centerSize = center.getSize();

		// Example: a component at screen x 300 on a desktop at screen x 100, with component width
		// 400 and frame width 200, gives x = 300 - 100 + (400 - 200) / 2 = 300.
		setLocationWithin(new Point(
				centerLocation.x - desktopLocation.x
						+ (centerSize.width - getSize().width) / 2,
				centerLocation.y - desktopLocation.y
						+ (centerSize.height - getSize().height) / 2));
	}

	public final void placeLeftOf(Component center) {
		Point centerLocation = center.getLocationOnScreen();
		Point desktopLocation = desktop.getLocationOnScreen();

		Dimension centerSize = center.getSize();

		setLocationWithin(new Point(
				centerLocation.x - desktopLocation.x
						- getSize().width,
				centerLocation.y - desktopLocation.y
						+ (centerSize.height - getSize().height) / 2));
	}

	/**
	 * Changes the given point in place, then applies it; null means the current location. The
	 * right and bottom checks run after the left and top ones, so a frame larger than the desktop
	 * ends up with a negative coordinate.
	 */
	public final void setLocationWithin(Point location) {
		if (location == null) {
			location = getLocation();
		}

		if (location.x < 0)
			location.x = 0;

		if (location.x + getSize().width > desktop.getSize().width)
			location.x = desktop.getSize().width - getSize().width;

		if (location.y < 0)
			location.y = 0;

		if (location.y + getSize().height > desktop.getSize().height)
			location.y = desktop.getSize().height - getSize().height;

		setLocation(location);
	}

	public void onClosing(InternalFrameEvent e) {
		setVisible(false);
		dispose();
	}

	static JPanel getGlassPane(ModalInternalFrame x) {
		return x.glassPane;
	}
}
