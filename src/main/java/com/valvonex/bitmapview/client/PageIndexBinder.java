package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ItemPopupMenu;

import java.awt.Component;

// Popup menu which passes the selected index on to the owning IndexSelectorPanel
final class PageIndexBinder extends ItemPopupMenu {
	PageIndexBinder(IndexSelectorPanel a, Object[] items, Component parent, int x, int y)
			throws Exception {
		super(items, parent, x, y);
		owner = a;
	}
    private final IndexSelectorPanel owner;

	/**
	 * Negative indices mean no item was chosen and are ignored; other indices go straight to the
	 * owner.
	 */
	public final void select(int selectedItem) {
	    if (selectedItem >= 0) 
	    owner.setIndex(selectedItem);
	}
}
