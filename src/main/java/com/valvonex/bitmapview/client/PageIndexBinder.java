package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ItemPopupMenu;

import java.awt.Component;

// Popup menu which passes the selected index on to the owner's selector
final class PageIndexBinder extends ItemPopupMenu {
	PageIndexBinder(IndexSelectorPanel$2 a, Object[] items, Component parent, int x, int y)
			throws Exception {
		super(items, parent, x, y);
		owner = a;
	}
    private final IndexSelectorPanel$2 owner;

	/**
	 * Negative indices mean no item was chosen and are ignored; other indices go straight to the
	 * selector's model.
	 */
	public final void select(int selectedItem) {
	    if (selectedItem >= 0) 
	    IndexSelectorPanel.getTarget(IndexSelectorPanel$2.getOuter(owner)).selector.model.setIndex(selectedItem);
	}
}
