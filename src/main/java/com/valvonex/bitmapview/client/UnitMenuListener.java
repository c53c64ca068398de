package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Opens the unit menu of a ChannelPanel below its value header on a press of it. With physical values the
 * menu offers the length units and percent, otherwise the screen units, the angle and both.
 * ModeSelectListener applies the chosen entry by its index.
 */
final class UnitMenuListener extends MouseAdapter {
	final ChannelPanel owner;

	UnitMenuListener(ChannelPanel owner) {
		this.owner = owner;
	}

	public final void mousePressed(MouseEvent e) {
		Vector items = new Vector();
		if (owner.physicalValues != null) {
			// Entries 0 to 3 line up with the unit label array; entry 4 is percent.
			String[] units = UnitConverter.getUnitLabels(true);
			for (int i = 0; i < units.length; i++) {
				items.add(units[i]);
			}
			items.add("%");
		} else {
			// Screen units 1 to 3, the angle, then screen units 1 to 3 with the angle.
			String[] screens = { Messages.getString("UnitScreenmm"), Messages.getString("UnitScreencm"),
					Messages.getString("UnitScreenInch") };
			String degree = Messages.getString("UnitDegreeShort");
			for (int i = 0; i < screens.length; i++) {
				items.add(screens[i]);
			}
			items.add(degree);
			for (int i = 0; i < screens.length; i++) {
				items.add(screens[i] + " " + degree);
			}
		}
		try {
			new ModeSelectListener(this, items, e.getComponent(), 0, e.getComponent().getHeight());
		} catch (Exception ex) {
			UiUtil.showError(owner, Messages.getString("InfoUnitError"), ex);
		}
	}
}
