/*
 * Turns a popup menu pick into unit and value display settings on owner.owner, reading the index
 * one way when physical values exist and another way otherwise.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.util.Vector;

final class ModeSelectListener extends com.valvonex.libndy.ItemPopupMenu {
	private final UnitMenuListener owner;
	ModeSelectListener(UnitMenuListener owner, Vector items, Component host, int x, int y)
		throws Exception {
		super(items, host, x, y);
		this.owner= owner;
	}
	public final void select(int index) {
		// Indices 1 to 3 also set the matching unit index with unitMode 2; 0 gives unitMode 1, 4
		// gives 0, then labels refresh.
		if (owner.owner.physicalValues != null) {
			switch (index) {
				case 0:
					owner.owner.unitMode= 1;
					break;
				case 1:
					owner.owner.model.params.settingsHandler.setUnitIndex(1);
					owner.owner.unitMode= 2;
					break;
				case 2:
					owner.owner.model.params.settingsHandler.setUnitIndex(2);
					owner.owner.unitMode= 2;
					break;
				case 3:
					owner.owner.model.params.settingsHandler.setUnitIndex(3);
					owner.owner.unitMode= 2;
					break;
				case 4:
					owner.owner.unitMode= 0;
					break;
			}
			ChannelPanel.updateLabelsOf(owner.owner);
		} else {
			// Index 3 keeps the screen unit, and 4 to 6 reuse units 1 to 3, so 5 sets unit 2 and
			// valueMode 2, stored as int setting 11.
			switch (index) {
				case 0:
				case 4:
					owner.owner.model.params.settingsHandler.setScreenUnit(1);
					break;
				case 1:
				case 5:
					owner.owner.model.params.settingsHandler.setScreenUnit(2);
					break;
				case 2:
				case 6:
					owner.owner.model.params.settingsHandler.setScreenUnit(3);
					break;
			}
			switch (index) {
				case 0:
				case 1:
				case 2:
					owner.owner.valueMode= 0;
					break;
				case 3:
					owner.owner.valueMode= 1;
					break;
				case 4:
				case 5:
				case 6:
					owner.owner.valueMode= 2;
					break;
			}
			owner.owner.model.params.setIntSetting(11, owner.owner.valueMode);
			ChannelPanel.saveLayoutOf(owner.owner);
		}
	}
}
