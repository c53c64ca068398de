package com.valvonex.bitmapview.client;

import com.valvonex.libndy.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A button that offers the pages of a page selector in a popup menu (PageIndexBinder); the page
 * chosen is selected in the selector, which shows it.
 */
final class IndexSelectorPanel extends JPanel {
	private final JComboBox selector;
	/** The selector's last item is no page (e.g. "clear list"). */
	private final boolean hasTrailingItem;
	private final JButton button = new JButton();

	IndexSelectorPanel(JComboBox selector, boolean hasTrailingItem) {
		this.selector = selector;
		this.hasTrailingItem = hasTrailingItem;
		button.setIcon(UiUtil.loadIcon("Down20.gif", this));
		button.setMargin(ToolbarUtil.zeroInsets());
		button.setFocusable(false);
		button.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				showItems();
			}
		});
		setOpaque(false);
		setMaximumSize(new java.awt.Dimension(ToolbarUtil.buttonHeight(), ToolbarUtil.buttonHeight()));
		setLayout(new java.awt.BorderLayout());
		add(button);
	}

	/** The pages by their descriptions (label and page number). */
	private void showItems() {
		try {
			int count = selector.getItemCount() - (hasTrailingItem ? 1 : 0);
			Object[] items = new Object[Math.max(0, count)];
			for (int i = 0; i < items.length; i++) {
				Object item = selector.getItemAt(i);
				items[i] = item instanceof DocumentItem ? ((DocumentItem) item).getDescription() : item;
			}
			new PageIndexBinder(this, items, button, 0, button.getHeight());
		} catch (Exception e) {
			UiUtil.showError(this, "", e);
		}
	}

	final void setIndex(int index) {
		selector.setSelectedIndex(index);
	}
}
