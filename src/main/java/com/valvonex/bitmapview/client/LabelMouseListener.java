package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * A press on the name label of a layer or class row flips that row's visibility check box, as a
 * press on the check box itself would.
 */
final class LabelMouseListener extends MouseAdapter
{
	LabelMouseListener(LabelCellEditor editor)
	{
		super();
		this.editor = editor;
	} // Constructor

	public final void mousePressed(MouseEvent e)
	{
		JTable table = LabelCellEditor.getTable(editor);
		int row = LabelCellEditor.getRow(editor);
		boolean visible = ((Boolean)table.getValueAt(row, 0)).booleanValue();
		table.setValueAt(new Boolean(!visible), row, 0);
	} // mousePressed

	private final LabelCellEditor editor;
} // LabelMouseListener
