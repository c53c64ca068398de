package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Length unit menu of the ImageInfoPanel. The entries line up with the UNIT_ constants, so the
 * chosen index is the new unit; the converter's listeners refresh the panel. The owner is the
 * panel's anonymous action listener, so the panel is found from the host check box.
 */
final class UnitPopup extends com.valvonex.libndy.ItemPopupMenu {
	private final Component host;

	UnitPopup(ActionListener owner, String[] items, Component host, int x, int y) throws Exception {
		super(items, host, x, y);
		this.host = host;
	}

	public final void select(int index) {
		// Closing the menu without a choice reports -1.
		if (index < 0)
			return;
		ImageInfoPanel panel = (ImageInfoPanel) SwingUtilities.getAncestorOfClass(ImageInfoPanel.class, host);
		ImageInfoPanel.getDocument(panel).params.settingsHandler.setUnitIndex(index);
	}
}
