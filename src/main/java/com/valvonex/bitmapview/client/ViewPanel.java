/*
 * Builds a vertical panel of view controls for a CAD document: three mutually exclusive view-mode
 * buttons, a names toggle, a bridges toggle, and two check-box tables for layer and class
 * visibility. Every control writes into one shared ViewSettings object and, when a document is
 * present, hands it back through setViewState. The document calls back through a ViewListener into
 * refreshState or applySettings. Each setter returns early when its value is unchanged, so
 * reapplying matching values makes no call to the document. Visibility is packed into int masks
 * where a cleared bit marks a hidden row, and pane heights are kept in document params under keys
 * 112 and 113.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.ClassInfo;
import com.valvonex.bitmapview.client.xml.LayerNode;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Field initializers at the end of the class run before the constructor body, so settings, buttons
 * and name arrays already exist when the constructor reads them.
 */
public final class ViewPanel extends JPanel {
	
/**
 * Creates the view controls panel.
 * @param doc		Document to monitor, may be null
 * @param host		Hosting view
 */
	public ViewPanel(CadDocument doc, ViewHost host)
	{
		super();
		document = doc;
		// The combined-view button takes a MouseHandler instead of an ActionListener: a click
		// applies the remembered level as view mode 2+bothLevel, and a press opens the level menu.
		ToolbarUtil.configureButton(bothButton, this, "Cad2View20.gif", "Cad2View20Disabled.gif", null, null, null, null,
			new MouseHandler()
			{
				public final void onMouseClicked(MouseEvent e) {
					// View modes 0 and 1 are the graphics and CAD views; 2 and above are the
					// combined view at level viewMode-2, so bothLevel 1 gives view mode 3.
					onButtonSelected(e, 2+bothLevel);
				} // onMouseClicked
				public final void onMousePressed(MouseEvent e) {
					showViewMenu();
				} // onMousePressed
			}
				);
		// Menu items carry their index as the action command (set in showViewMenu), so picking
		// item 2 requests view mode 4.
		viewMenuListener = new ActionListener()
		{
			public final void actionPerformed(ActionEvent e) {
				String command = ((JMenuItem)e.getSource()).getActionCommand();
				int viewMode = new Integer(command).intValue();
				try
				{
					// Errors are printed here rather than passed on to the Swing event dispatch.
					setViewMode(2+viewMode);
				} // try
				catch (Throwable t) { t.printStackTrace(); }
			} // actionPerformed
		};
		ToolbarUtil.configureButton(normalButton, this, "Cad0View20.gif", "Cad0View20Disabled.gif", "CadViewGraphicsTT", null,
			new ActionListener()
				{
					public final void actionPerformed(ActionEvent e)
					{
						onGraphicsClicked(e);
					}
				}, null, null
					);
		ToolbarUtil.configureButton(cadButton, this, "Cad1View20.gif", null, "CadViewCadTT", null,
			new ActionListener()
				{
					public final void actionPerformed(ActionEvent e)
					{
						onCadClicked(e);
					}
				}, null, null
					);
		// The ButtonGroup keeps only one of the three view buttons selected at a time.
		viewGroup.add(bothButton);
		viewGroup.add(normalButton);
		viewGroup.add(cadButton);
		ToolbarUtil.configureButton(namesButton, this, "CadNames20.gif", "CadNames20Disabled.gif", "CadOneupTT", null,
			new ActionListener()
				{
					public final void actionPerformed(ActionEvent e)
					{
						toggleNames();
					}
				}, null, null
					);
		ToolbarUtil.configureButton(bridgesButton, this, "CadBridges20.gif", null, null, null, null, null,
			new MouseHandler()
			{
				public final void onMouseClicked(MouseEvent e) {
					toggleBridges();
				} // onMouseClicked
				public final void onMousePressed(MouseEvent e) {
					showBridgeMenu();
				} // onMousePressed
			}
				);
		// Item 0 turns bridges off and keeps the current bitmap mode; items 1-3 turn them on with
		// bitmap mode 0-2.
		bridgeMenuListener = new ActionListener()
		{
			public final void actionPerformed(ActionEvent e) {
				String command = ((JMenuItem)e.getSource()).getActionCommand();
				// Example: command "3" calls setBridgeMode(true, 2), while "0" calls
				// setBridgeMode(false, settings.bitmapMode).
				int bridgeMode = new Integer(command).intValue();
				try
				{
					setBridgeMode(bridgeMode != 0, bridgeMode != 0 ? bridgeMode-1 : settings.bitmapMode);
				} // try
				catch (Throwable t) { t.printStackTrace(); }
			} // actionPerformed
		};

		// The layers vector is still null here; refreshTables supplies the real items later
		// through setItems.
		layerModel = new LayerTableModel(this, layers, Messages.getString("CadAllLayers"));
		// Any edit in the layer table, such as ticking a check box, recomputes the mask from the
		// nodes' visible flags and pushes it through setLayerMask.
		layerModel.addTableModelListener(new TableModelListener()
				{
					public final void tableChanged(TableModelEvent e)
					{
						try
						{
							setLayerMask(layerMask());
						} // try
						catch (Throwable t) { t.printStackTrace(); }
					} // tableChanged
				}
				);

		// Selection events still reach the standard JTable handling; row selection is turned off
		// below, so the table works only as a check-box list.
		layerTable = new JTable()
			{
				boolean busy = false;
				public final void valueChanged(ListSelectionEvent e)
				{
					try
					{
						super.valueChanged(e);
						if (ViewPanel.this == null || document == null) return;
						else if (e.getValueIsAdjusting()) return;
						else if (busy) return; else busy = true;
						busy = false;
					} // try
					catch (Throwable t) { t.printStackTrace(); }
				} // valueChanged
			};
		layerTable.setModel(layerModel);
		layerTable.setTableHeader(null);
		layerTable.setRowHeight(ROW_HEIGHT);
		layerTable.setAlignmentX(Component.LEFT_ALIGNMENT);
		layerTable.setRowSelectionAllowed(false);

		// Ctrl-click on a check box shows only that entry
		final JCheckBox box = new JCheckBox();
		// Ctrl held at press time sets dragging, which other code reads through isDragging; this
		// same check box also serves as the class table's editor.
		box.addMouseListener(new MouseAdapter() { public final void mousePressed(MouseEvent e) { dragging = (e.getModifiers() & InputEvent.CTRL_MASK) != 0; } });
		// Column 0 holds the check box at a fixed 20 px width; column 1 holds the label.
		final TableColumn layerCbColumn = layerTable.getColumnModel().getColumn(0);
		layerCbColumn.setMinWidth(20);
		layerCbColumn.setMaxWidth(20);
		layerCbColumn.setCellEditor(new DefaultCellEditor(box));

		final TableColumn layerLabelColumn = layerTable.getColumnModel().getColumn(1);
		layerLabelColumn.setCellEditor(new LabelCellEditor(this));

		// Fancy resize handle at bottom of scroll panel
		layerCorner = new JLabel(UiUtil.loadIcon("resizeCorner.png", this));

		layerCorner.addMouseListener(
			new MouseAdapter()
			{
				// The press point is kept as the drag origin; a double-click passes height 0,
				// which auto-sizes the pane to fit every layer row.
				public final void mousePressed(MouseEvent e) { dragStart = e.getPoint(); if (e.getClickCount() > 1) resizeLayerPane(0, true); }
				public final void mouseReleased(MouseEvent e)
				{
					// On release the current height is snapped to whole rows and stored.
					Dimension size = layerScroll.getSize();
					resizeLayerPane(size.height, true);
				} // mouseReleased
			});
		layerCorner.addMouseMotionListener(new MouseMotionAdapter() { public final void mouseDragged(MouseEvent e)
			{
				// New height is the drag offset added to the current height, never below one row
				// plus the 3 px line; dragging 20 px down on a 100 px pane asks for 120.
				int newHeight = Math.max(ROW_HEIGHT+3, e.getPoint().y-dragStart.y+layerScroll.getSize().height);
				resizeLayerPane(newHeight, false);
			}
		});

		// The class table repeats the layer table's setup, writing through setClassMask instead.
		classModel = new LayerTableModel(this, classes, Messages.getString("CadAllClasses"));
		classModel.addTableModelListener(new TableModelListener()
				{
					public final void tableChanged(TableModelEvent e)
					{
						try
						{
							setClassMask(classMask());
						} // try
						catch (Throwable t) { t.printStackTrace(); }
					} // tableChanged
				}
				);

		classTable = new JTable()
			{
				boolean busy = false;
				public final void valueChanged(ListSelectionEvent e)
				{
					try
					{
						super.valueChanged(e);
						if (ViewPanel.this == null || document == null) return;
						else if (e.getValueIsAdjusting()) return;
						else if (busy) return; else busy = true;
						busy = false;
					} // try
					catch (Throwable t) { t.printStackTrace(); }
				} // valueChanged
			};
		classTable.setModel(classModel);
		classTable.setTableHeader(null);
		classTable.setRowHeight(ROW_HEIGHT);
		classTable.setAlignmentX(Component.LEFT_ALIGNMENT);
		classTable.setRowSelectionAllowed(false);

		final TableColumn classCbColumn = classTable.getColumnModel().getColumn(0);
		classCbColumn.setMinWidth(20);
		classCbColumn.setMaxWidth(20);
		classCbColumn.setCellEditor(new DefaultCellEditor(box));

		final TableColumn classLabelColumn = classTable.getColumnModel().getColumn(1);
		classLabelColumn.setCellEditor(new LabelCellEditor(this));

		// Fancy resize handle at bottom of scroll panel
		classCorner = new JLabel(UiUtil.loadIcon("resizeCorner.png", this));

		classCorner.addMouseListener(
			new MouseAdapter()
			{
				public final void mousePressed(MouseEvent e) { dragStart = e.getPoint(); if (e.getClickCount() > 1) resizeClassPane(0, true); }
				public final void mouseReleased(MouseEvent e)
				{
					Dimension size = classScroll.getSize();
					resizeClassPane(size.height, true);
				} // mouseReleased
			});
		classCorner.addMouseMotionListener(new MouseMotionAdapter() { public final void mouseDragged(MouseEvent e)
			{
				int newHeight = Math.max(ROW_HEIGHT+3, e.getPoint().y-dragStart.y+classScroll.getSize().height);
				resizeClassPane(newHeight, false);
			}
		});
		
		// Layout
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel filterRow = ToolbarUtil.createRowPanel();
		filterRow.add(bothButton, null);
		filterRow.add(ToolbarUtil.createTallSpacer());
		filterRow.add(normalButton, null);
		filterRow.add(ToolbarUtil.createTallSpacer());
		filterRow.add(cadButton, null);
		filterRow.add(ToolbarUtil.createTallSpacer());
		filterRow.add(namesButton, null);
		filterRow.add(ToolbarUtil.createTallSpacer());
		filterRow.add(bridgesButton, null);
		
		layerScroll = new JScrollPane(layerTable);
		layerScroll.setAlignmentX(LEFT_ALIGNMENT);

		classScroll = new JScrollPane(classTable);
		classScroll.setAlignmentX(LEFT_ALIGNMENT);

		layerCorner.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
		classCorner.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));

		add(filterRow);

		add(layerScroll);
		add(Box.createRigidArea(new Dimension(0, 4)));
		add(layerCorner);
		add(classScroll);
		add(Box.createRigidArea(new Dimension(0, 4)));
		add(classCorner);

		// Buttons start from the default ViewSettings; refreshState below overwrites them with the
		// document's state.
		normalButton.setSelected(settings.viewMode == 0);
		cadButton.setSelected(settings.viewMode == 1);
		bothButton.setSelected(settings.viewMode >= 2);
		// bothLevel is clamped to 0 when viewMode is 0 or 1, so the tooltip lookup stays inside
		// viewModeNames.
		bothLevel = Math.max(0, settings.viewMode-2);
		bothButton.setToolTipText(Messages.format("CadViewBothTT", new Object[] { viewModeNames[bothLevel] }));
		namesButton.setSelected(settings.hasSon);
		bridgesButton.setSelected(settings.showBorder);
		bridgesButton.setToolTipText(Messages.getString(settings.showBorder ? "CadBridgesTT2" : "CadBridgesTT")+ToolbarUtil.rightClickHint);

		// Without a document no listener is registered and no refresh runs.
		if (doc != null)
		{
			doc.addViewListener(new ViewListener()
					{
						// A visibility change refreshes with postLoad set to viewCad, and true
						// skips rebuilding the tables.
						public final void onVisibilityChanged(boolean viewCad) throws Exception { refreshState(viewCad); } // onVisibilityChanged
						public final void onSelectionChanged(ViewSettings settings) throws Exception { applySettings(settings); } // onSelectionChanged
					}
					);
			try
			{
				// The first refresh passes false, so the tables are built from the document XML.
				refreshState(false);
			} // try
			catch (Exception e) { e.printStackTrace(); }
		} // if
	} // Constructor

	/**
	 * Applies the document's view state, enables the graphics and combined buttons only while the
	 * current document is locked, and restores pane heights from params (83 when nothing is
	 * stored).
	 */
	private void refreshState(boolean postLoad) throws Exception
	{
		applySettings(document.viewState);
		normalButton.setEnabled(document.isCurrentLocked());
		bothButton.setEnabled(document.isCurrentLocked());
		resizeLayerPane(document.params.getIntSetting(112, 83), false);
		resizeClassPane(document.params.getIntSetting(113, 83), false);
		if (!postLoad) refreshTables();
	} // refreshState

	private void applySettings(ViewSettings settings) throws Exception
	{
		// Order matters: view mode and toggles first, then the two masks, which depend on the
		// layers and classes vectors.
		setViewMode(settings.viewMode);
		setNamesShown(settings.hasSon);
		setBridgeMode(settings.showBorder, settings.bitmapMode);
		setLayerMask(settings.leftMargin);
		setClassMask(settings.centerMargin);
	} // applySettings
	
	// Listeners
	final void onGraphicsClicked(ActionEvent e) { applyViewMode(e, 0); }

	final void onCadClicked(ActionEvent e) { applyViewMode(e, 1); }

	/**
	 * iOption is used directly as the view mode, so 2+bothLevel selects the combined view.
	 */
	final void onButtonSelected(java.util.EventObject e, int iOption) { applyViewMode(e, iOption); }

	final void showViewMenu()
	{
		try
		{
			// The popup is built between applySwingLookAndFeel and restoreLookAndFeel; the finally
			// restores the look and feel even if building the menu throws.
			document.applySwingLookAndFeel();
			JPopupMenu popup = new JPopupMenu();
			for (int i = 0; i < viewModeNames.length; i++)
			{
				// Only the item for the current bothLevel starts checked; the three names map to
				// view modes 2 through 4.
				JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(viewModeNames[i], i == bothLevel);
				JMenuItem jItem = popup.add(menuItem);
				jItem.setActionCommand(String.valueOf(i));
				jItem.addActionListener(viewMenuListener);
			} // for all items
			// Opens at the button's right edge, level with its top.
			popup.show(bothButton, bothButton.getWidth(), 0); // Open beside the button
		} // try
		finally { document.restoreLookAndFeel(); }
	} // showViewMenu

	final void toggleNames()
	{
		try { setNamesShown(!settings.hasSon); } // try
		catch (Exception ex) { ex.printStackTrace(); }
	} // toggleNames

	final void toggleBridges()
	{
		// Toggling keeps the current bitmap mode, so bridges come back with the same sub-mode.
		try { setBridgeMode(!settings.showBorder, settings.bitmapMode); } // try
		catch (Exception ex) { ex.printStackTrace(); }
	} // toggleBridges

	final void showBridgeMenu()
	{
		try
		{
			document.applySwingLookAndFeel();
			JPopupMenu popup = new JPopupMenu();
			// Menu index for the current state: off gives 0, on with bitmapMode 1 gives 2.
			int bridgeMode = settings.showBorder ? settings.bitmapMode+1 : 0;
			for (int i = 0; i < bridgeModeNames.length; i++)
			{
				JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(bridgeModeNames[i], i == bridgeMode);
				JMenuItem jItem = popup.add(menuItem);
				jItem.setActionCommand(String.valueOf(i));
				jItem.addActionListener(bridgeMenuListener);
			} // for all items
			popup.show(bridgesButton, bridgesButton.getWidth(), 0); // Open beside the button
		} // try
		finally { document.restoreLookAndFeel(); }
	} // showBridgeMenu

	// Custom methods
	public final void setViewMode(int viewMode) throws Exception
	{
		// The early return stops a document callback that carries the same mode from calling
		// setViewState again.
		if (viewMode == settings.viewMode) return;
		settings.viewMode = viewMode;
		normalButton.setSelected(viewMode == 0);
		cadButton.setSelected(viewMode == 1);
		bothButton.setSelected(viewMode >= 2);
		// bothLevel changes only for combined modes, so switching to mode 0 or 1 keeps the last
		// level for the next click.
		if (viewMode >= 2)
		{
			bothLevel = viewMode-2;
			bothButton.setToolTipText(Messages.format("CadViewBothTT", new Object[] { viewModeNames[bothLevel] }));
		} // if
		if (document != null) document.setViewState(settings);
	} // setViewMode

	private void setNamesShown(boolean shown) throws Exception
	{
		if (shown == settings.hasSon) return;
		settings.hasSon = shown;
		namesButton.setSelected(shown);
		if (document != null) document.setViewState(settings);
	} // setNamesShown
	
	public final void setBridgeMode(boolean shown, int bitmapMode) throws Exception
	{
		// Both values must match to skip; changing only the bitmap mode still updates the tooltip
		// and the document.
		if (shown == settings.showBorder && bitmapMode == settings.bitmapMode) return;
		settings.showBorder = shown;
		settings.bitmapMode = bitmapMode;
		bridgesButton.setSelected(shown);
		String labels[] = { "CadBridgesTT", "CadBridgesTT2", "CadBridgesTT3", "CadBridgesTT4" };
		// Tooltip index: off gives 0; on with bitmapMode 2 gives 3.
		bridgesButton.setToolTipText(Messages.getString(labels[shown ? 1+bitmapMode : 0])+ToolbarUtil.rightClickHint);
		if (document != null) document.setViewState(settings);
	} // setBridgeMode

	private void refreshTables()
	{
		// The document XML's children vector is used as is, so setLayerMask writes visible flags
		// straight into those nodes.
		layers = document.hasDocumentXml() ? document.getDocumentXml().children : null;
		layerModel.setItems(layers);
		layerTable.revalidate();
		layerTable.repaint();
		layerScroll.setVisible(layers != null);
		layerCorner.setVisible(layers != null);

		// Insertion sort by order: each class goes after every entry whose order is not greater,
		// so ties keep input order; orders 5, 2, 5 come out as 2, 5, 5 with the first 5 still
		// ahead.
		if (document.hasDocumentXml() && document.getDocumentXml().classInfos != null)
		{
			// Insert classes sorted by their order value
			classes = new Vector(document.getDocumentXml().classInfos.size());
			for (Enumeration enumeration = document.getDocumentXml().classInfos.elements(); enumeration.hasMoreElements();)
			{
				ClassInfo info = (ClassInfo)enumeration.nextElement();
				int insertHere = 0;
				for (Enumeration enumeration2 = classes.elements(); enumeration2.hasMoreElements();)
				{
					ClassInfo info2 = (ClassInfo)enumeration2.nextElement();
					if (info2.order > info.order) break;
					else insertHere++;
				} // for all classes already in vector array
				classes.add(insertHere, info);
			} // for all classes in properties xml
		} // if classes exist
		else classes = null;
		classModel.setItems(classes);
		classTable.revalidate();
		classTable.repaint();
		// The class pane hides when the list is empty as well as null; the layer pane hides only
		// when it is null.
		classScroll.setVisible(classes != null && classes.size() > 0);
		classCorner.setVisible(classes != null && classes.size() > 0);

		// The names button is disabled while the XML mode is 1.
		if (document.hasDocumentXml()) namesButton.setEnabled(document.getDocumentXml().getMode() != 1);
	} // refreshTables

	private void applyViewMode(java.util.EventObject e, int iOption)
	{
		// The source button is reselected so it shows as pressed even when the mode does not
		// change.
		if (e != null) ((JToggleButton)e.getSource()).setSelected(true);
		try
		{
			setViewMode(iOption);
		} // try
		catch (Exception ex) { ex.printStackTrace(); }
	} // applyViewMode

	/**
	 * Height 0 auto-sizes to one extra row; with 4 layers that is 3 + 5*18 = 93. Snapping rounds
	 * to the nearest row: 100 gives (97+9)/18 = 5 rows, so 93. Equal minimum and maximum heights
	 * fix the pane's height in the BoxLayout, and the value is stored under key 112.
	 */
	private void resizeLayerPane(int height, boolean snapToRows)
	{
		int numRows, rowHeight, lineHeight;
		if (height == 0)
		{
			lineHeight = 3;
			numRows = layers == null ? 1 : layers.size()+1;
			rowHeight = ROW_HEIGHT;
			height = lineHeight + numRows*rowHeight;
		} // if auto-size
		else if (snapToRows)
		{
			lineHeight = 3;
			numRows = (height-lineHeight+ROW_HEIGHT/2)/ROW_HEIGHT;
			rowHeight = ROW_HEIGHT;
			height = lineHeight + numRows*rowHeight;
		} // round to integral number of rows
		layerScroll.setMaximumSize(new Dimension(Short.MAX_VALUE, height));
		layerScroll.setMinimumSize(new Dimension(155, height));
		document.params.setIntSetting(112, height);
		this.revalidate();
	} // resizeLayerPane

	private void resizeClassPane(int height, boolean snapToRows)
	{
		int numRows, rowHeight, lineHeight;
		if (height == 0)
		{
			lineHeight = 3;
			numRows = classes == null ? 1 : classes.size()+1;
			rowHeight = ROW_HEIGHT;
			height = lineHeight + numRows*rowHeight;
		} // if auto-size
		else if (snapToRows)
		{
			lineHeight = 3;
			numRows = (height-lineHeight+ROW_HEIGHT/2)/ROW_HEIGHT;
			rowHeight = ROW_HEIGHT;
			height = lineHeight + numRows*rowHeight;
		} // round to integral number of rows
		classScroll.setMaximumSize(new Dimension(Short.MAX_VALUE, height));
		classScroll.setMinimumSize(new Dimension(155, height));
		document.params.setIntSetting(113, height);
		this.revalidate();
	} // resizeClassPane

	// Properties
	public final Dimension getPreferredSize()
	{
		// Preferred size equals the minimum, so the panel asks only for the fixed pane heights set
		// by the resize methods.
		return super.getMinimumSize();
	} // getPreferredSize

	/**
	 * Bit i is cleared when layer i is hidden and every other bit stays set; with layer 1 hidden
	 * the result is ~0b010. No layers gives ~0, all ones.
	 */
	private int layerMask()
	{
		int mask = 0;
		if (layers != null)
		{
			for (int i = 0; i < layers.size(); i++)
			{
				LayerNode lnLayer = (LayerNode)layers.get(i);
				if (!lnLayer.visible) mask |= 1<<i;
			} // for
		} // if layers
		return ~mask;
	} // layerMask

	private int classMask()
	{
		int mask = 0;
		if (classes != null)
		{
			for (int i = 0; i < classes.size(); i++)
			{
				ClassInfo ciClass = (ClassInfo)classes.get(i);
				if (!ciClass.visible) mask |= 1<<i;
			} // for
		} // if classes
		return ~mask;
	} // classMask

	/**
	 * fireTableDataChanged below reaches the table listener, which calls this method again with
	 * the same mask; the equality check at the top ends that second call.
	 */
	public final void setLayerMask(int mask) throws Exception
	{
		if (settings.leftMargin == mask) return;
		settings.leftMargin = mask;
		// Flags are rewritten only when they disagree with the mask, so a mask produced from the
		// table itself changes nothing.
		if (layerMask() != mask)
		{
			for (int i = 0; i < layers.size(); i++)
			{
				LayerNode lnLayer = (LayerNode)layers.get(i);
				lnLayer.visible = (mask & 1<<i) != 0;
			} // for
			layerModel.setItems(layers);
			layerModel.fireTableDataChanged();
		} // if layers
		if (document != null) document.setViewState(settings);
	} // setLayerMask

	public final void setClassMask(int mask) throws Exception
	{
		if (settings.centerMargin == mask) return;
		settings.centerMargin = mask;
		if (classMask() != mask)
		{
			for (int i = 0; i < classes.size(); i++)
			{
				ClassInfo ciClass = (ClassInfo)classes.get(i);
				ciClass.visible = (mask & 1<<i) != 0;
			} // for
			classModel.setItems(classes);
			classModel.fireTableDataChanged();
		} // if classes
		if (document != null) document.setViewState(settings);
	} // setClassMask

	static Class booleanType = null;
	static Class stringType = null;

	/**
	 * A missing class is rethrown as a NoClassDefFoundError with the ClassNotFoundException as its
	 * cause.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (java.lang.ClassNotFoundException x) {
			throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(x);
		}
	}

	/**
	 * Gives outside code read access to the private Ctrl-press flag.
	 */
	static boolean isDragging(ViewPanel panel) {
		return panel.dragging;
	}

/**
 * Used for table row height, the minimum drag height and row snapping.
 */
private static final int ROW_HEIGHT = 18;
	ViewHost viewHost;
	CadDocument document = null;
	/**
	 * The one settings object that every setter changes and that is passed to
	 * document.setViewState.
	 */
	ViewSettings settings = new ViewSettings();
	Vector layers = null;
	Vector classes = null;
	boolean adjusting;
	/**
	 * True when Ctrl was held as a check box was pressed.
	 */
	private boolean dragging;
	/**
	 * Index 0 to 2 into viewModeNames for the combined view.
	 */
	int bothLevel = 0;
	final String viewModeNames[] = { Messages.getString("CadNormal"), Messages.getString("CadLighten"), Messages.getString("CadLightenMore") };
	final String bridgeModeNames[] = { Messages.getString("CadBridgesShowNone"), Messages.getString("CadBridgesShowBridges"), Messages.getString("CadBridgesShowNicks"), Messages.getString("CadBridgesShowBoth") };
	JToggleButton bothButton = new JToggleButton();
	JToggleButton normalButton = new JToggleButton();
	JToggleButton cadButton = new JToggleButton();
	ButtonGroup viewGroup = new ButtonGroup();
	JToggleButton namesButton = new JToggleButton();
	JToggleButton bridgesButton = new JToggleButton();
	JScrollPane layerScroll;
	JLabel layerCorner;
	JScrollPane classScroll;
	JLabel classCorner;
	
	ActionListener viewMenuListener;
	ActionListener bridgeMenuListener;

	/**
	 * Press point inside a corner label, shared by both resize handles since only one drag runs at
	 * a time.
	 */
	private Point dragStart = new Point(0, 0);

	JTable layerTable = null;
	JTable classTable = null;
	LayerTableModel layerModel = null;
	LayerTableModel classModel = null;
}
