package com.valvonex.bitmapview.client;

import com.valvonex.libndy.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A button that offers a list of items in a popup menu (PageIndexBinder) and keeps the index of
 * the item chosen.
 */
final class IndexSelectorPanel extends JPanel {
	private final Object[] items;
	private final JButton button = new JButton();
	/** -1 until an item is chosen. */
	int index = -1;

	IndexSelectorPanel(Object[] items) {
		this.items = items;
		button.setIcon(UiUtil.loadIcon("Down20.gif", this));
		button.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				showItems();
			}
		});
		add(button);
	}

	private void showItems() {
		try {
			new PageIndexBinder(this, items, button, 0, button.getHeight());
		} catch (Exception e) {
			UiUtil.showError(this, "", e);
		}
	}

	final void setIndex(int index) {
		this.index = index;
	}
}
