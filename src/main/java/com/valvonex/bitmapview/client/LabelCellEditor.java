/*
 * Supplies a read-only table cell editor whose component is a JLabel showing the cell text, also
 * as its tooltip. Each edit start records the table and row so LabelMouseListener can read them
 * back through the static getRow and getTable accessors.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

final class LabelCellEditor implements TableCellEditor
{
	public LabelCellEditor(ViewPanel owner)
	{
		super();
		label = new JLabel();
		label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
		label.addMouseListener(new LabelMouseListener(this));
	} // Constructor

	public final Component getTableCellEditorComponent(JTable _table, Object value, boolean isSelected, int iRow, int column)
	{
		// The table and row are overwritten on every edit start; a value that is not a String
		// leaves the label showing the previous text.
		table = _table;
		if (value instanceof String)
		{
			label.setText((String)value);
			label.setToolTipText((String)value);
		} // if value is string
		row = iRow;
		return label;
	} // getTableCellEditorComponent

	/**
	 * Listener registration is ignored, so stopping or cancelling an edit never notifies the table
	 * through listeners.
	 */
	public final void addCellEditorListener(CellEditorListener cellEditorlistener) { }

	public final void cancelCellEditing() {	}

	public final Object getCellEditorValue() { return label.getText(); }

	public final boolean isCellEditable(EventObject anevent) { return true; }

	public final void removeCellEditorListener(CellEditorListener celleditorlistener) { }

	public final boolean shouldSelectCell(EventObject anevent)  { return true; }

	public final boolean stopCellEditing() { return true; }

	static int getRow(LabelCellEditor editor) { return editor.row; }

	static JTable getTable(LabelCellEditor editor) { return editor.table; }

	private JLabel label = null;
	private ViewPanel owner = null;
	private int row = -1;
	private JTable table = null;
} // LabelCellEditor
