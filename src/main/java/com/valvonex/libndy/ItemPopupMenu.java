package com.valvonex.libndy;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* JPopupMenu subclass
* Provides a convenient API for populating and displaying a vector or array of items
*/
public abstract class ItemPopupMenu extends  javax.swing.JPopupMenu {
	public Object[] items;
	boolean closed = false;
	
	/**
		* Construct a new popup menu and display it.
		* @param items the set of objects from which the menu should be built
		*/
	public ItemPopupMenu(java.util.Vector items, Component parent, int x, int y) throws Exception {
		// Copies the elements, so later changes to the Vector do not affect the menu.
		this.items = new Object[items.size()];
		for (int i = 0; i < items.size(); i++) this.items[i] = items.elementAt(i);
		buildAndShow(parent, x, y);
	}

	//Array version of the java.util.Vector constructor
	public ItemPopupMenu(Object[] items, Component parent, int x, int y) throws Exception {
		// Keeps the caller's array itself, not a copy.
		this.items = items;
		buildAndShow(parent, x, y);
	}

	private void buildAndShow(Component parent, int x, int y) {
		for (int i = 0; i < items.length; i++) {
			// Items are labelled with toString, so a null element throws.
			javax.swing.JMenuItem mi = new javax.swing.JMenuItem(items[i].toString());
			this.add(mi);
			// Instance initializers run before this constructor body, so itemListener is already
			// set here.
			mi.addActionListener(itemListener);
		}
		// The pointer leaves the menu, not just its border for an item.
		addMouseListener(new java.awt.event.MouseAdapter() {
			public final void mouseExited(java.awt.event.MouseEvent e) { if (!contains(e.getPoint())) dismiss(); }
		});
		addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			public final void mouseMoved(java.awt.event.MouseEvent e) { if (e.getID() == java.awt.event.MouseEvent.MOUSE_EXITED) dismiss(); }
		});
		this.show(parent, x, y); //Show it
	}

	private void dismiss() {
		// Both the exit and move listeners can fire, but select(-1) is reported at most once.
		if (closed) return; else closed = true; //one close event max
		select(-1);
		this.setVisible(false);
	}

	//When a menu item is selected, we just locate the item in our menu, and issue the command
	ActionListener itemListener = new ActionListener() {
		public final void actionPerformed(ActionEvent evt) {
			for (int i = 0; i < ItemPopupMenu.this.items.length; i++)
				if (ItemPopupMenu.this.getComponent(i) == evt.getSource())
					select(i);
		}
	};


	/**
	* Receives the index of the selected menu item, or -1 when the menu is
	* dismissed
	*/
	public abstract void select(int itemNo);
}
