/*
 * Adapts a Vector of Displayable items to a two-column table of a visibility check box and a
 * display name. Row 0 is an extra "all" row: its check box shows whether every item is visible,
 * and its label is the header text. Rows 1 to n map to items[row-1]. Editing a check box changes
 * the items' visibility directly and fires a data-change event only when some flag actually
 * changed, which the owning panel uses to recompute its masks.
 */
package com.valvonex.bitmapview.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.valvonex.bitmapview.client.xml.Displayable;

final class LayerTableModel extends AbstractTableModel
{
	public LayerTableModel(ViewPanel owner, Vector items, String label)
	{
		super();
		this.owner = owner;
		this.items = items;
		header = label;
		updateAllChecked();
	} // Constructor
	
	public final void setItems(Vector layers)
	{
		items = layers;
		updateAllChecked();
	} // setItems
	
	/**
	 * Caches in allChecked whether every Displayable entry is visible; other entries are skipped,
	 * and a null or empty vector counts as all visible.
	 */
	private boolean updateAllChecked()
	{
		boolean all = true;
		if (items != null)
		{
			Enumeration enumeration = items.elements();
			while (enumeration.hasMoreElements())
			{
				Object obj;
				if ((obj = enumeration.nextElement()) instanceof Displayable)
				{
					if (!((Displayable)obj).isVisible())
					{
						all = false;
						break;
					} // if some object is *not* visible
				}
			} // for all objects
		} // if any objects
		allChecked = all;
		return all;
	} // updateAllChecked

	public final int getColumnCount() { return 2; }

	/**
	 * A null vector gives no rows, so the "all" row exists only while items is non-null.
	 */
	public final int getRowCount() { return items == null ? 0 : items.size()+1; }

	public final Object getValueAt(int row, int col)
	{
		if (row == 0) switch(col)
		{
			case 0:
				return new Boolean(allChecked);
			case 1:
				return header;
			default:
				break;
		}
		// A bad index or an entry that is not Displayable is printed and falls through to the
		// Integer(0) return, as do unknown columns.
		try
		{
			Displayable dispObj = (Displayable)items.get(row-1);
			switch(col)
			{
				case 0:
					return new Boolean(dispObj.isVisible());
				case 1:
					return dispObj.getDisplayName();
				default:
					break;
			}
		} // try
		catch (Throwable t)
		{
			t.printStackTrace();
		} // catch
		return new Integer(0);
	} // getValueAt

	public final Class getColumnClass(int col)
	{
		switch(col)
		{
			case 0:
				// Each column class is loaded once and cached in ViewPanel's static fields.
				return ViewPanel.booleanType == null ? (ViewPanel.booleanType = ViewPanel.loadClass("java.lang.Boolean")) : ViewPanel.booleanType;
			case 1:
				return ViewPanel.stringType == null ? (ViewPanel.stringType = ViewPanel.loadClass("java.lang.String")) : ViewPanel.stringType;
		}
		return null;
	} // getColumnClass

	public final boolean isCellEditable(int row, int col)
	{
		switch(col)
		{
			case 0: // Visible?
				return true;
			case 1: // Name
				return true;
			default:
				return false;
		}
	} // isCellEditable

	public final void setValueAt(Object value, int row, int col)
	{
		boolean change = false;
		if (row == 0) switch (col)
		{
			// Only entries whose state differs are flipped, so no event fires when every entry
			// already matches.
			case 0: // "All" row switches every entry
				boolean allValue = ((Boolean)value).booleanValue();
				if (allChecked != allValue)
				{
					allChecked = allValue;
					Enumeration enumeration = items.elements();
					while (enumeration.hasMoreElements())
					{
						Displayable dispObj = (Displayable)enumeration.nextElement();
						if (dispObj.isVisible() != allChecked)
						{
							dispObj.setVisible(allChecked);
							change = true;
						}
					}
				} // if selection changed
				break;
		} // if clicked on label line
		else
		{
			Displayable dispObj = (Displayable)items.get(row-1);
			switch (col)
			{
				case 0: // Visible?
					boolean selected = ((Boolean)value).booleanValue();
					if (dispObj.isVisible() != selected)
					{
						dispObj.setVisible(selected);
						change = true;
						// With Ctrl held at the last check-box press, the clicked entry becomes
						// the only visible one, and allChecked is then true only if it is the
						// single item.
						if (ViewPanel.isDragging(owner))
						{
							Enumeration enumeration = items.elements();
							while (enumeration.hasMoreElements())
							{
								Displayable dispObj2 = (Displayable)enumeration.nextElement();
								dispObj2.setVisible(dispObj2 == dispObj);
							} // for all objects
							allChecked = items.size() == 1;
						} // if Ctrl held: show only this entry
						else if (allChecked != selected) // keep the "all" row in sync
						{
							// Example: three visible items, allChecked true; unticking item 2 sets
							// allChecked false, and ticking it again rescans, finds all three
							// visible and restores true.
							if (selected)
							{
								boolean all = true;
								Enumeration enumeration = items.elements();
								while (enumeration.hasMoreElements())
								{
									Displayable dispObj2 = (Displayable)enumeration.nextElement();
									if (!dispObj2.isVisible())
									{
										all = false;
										break;
									} // if some object is *not* visible
								} // for all objects
								if (all) allChecked = true;
							} // if enabling
							else allChecked = false;
						}
					} // if selection changed
					break;
				default:
					break;
			} // 2nd for switch(col)
		} // else not row 0
		if (change) fireTableDataChanged();
	} // setValueAt

	private boolean allChecked = false;
	private String header;
	private Vector items;
	private final ViewPanel owner;
}
