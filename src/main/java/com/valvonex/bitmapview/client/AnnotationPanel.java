/*
 * Builds a Swing panel that lists a CadDocument's annotations in a PageListPanel table, with a
 * filter combo above and three option checkboxes below, and keeps the list and the document in
 * step both ways. The constructor builds the widgets, then registers a ViewListener and a setting
 * callback on the document, so removeListeners must run before the panel is dropped; both close
 * paths call it first. Document events decide whether to reload, repopulate the filter or move the
 * list to the document's selected annotation. Mouse and selection events on the table push the
 * chosen annotation back into the document, and reload and populateFilter share lastVersion and
 * lastUpdate with those listeners.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class AnnotationPanel extends JPanel
{
	CadDocument document;
	PanelListener host;
	ViewListener documentListener;
	Callback refreshListener;
	PageListPanel annotationView;

	/**
	 * Display mode seen at the last reload or index event; only a move into or out of modes 0 and
	 * 1 triggers a reload.
	 */
	private int lastVersion;
	/**
	 * Set only around scrollToItem in onFlagsChanged, so showAnnotation returns at once while the
	 * list is following the document's selection.
	 */
	private boolean ignoreEvents = false;
	/**
	 * Time of the last populateFilter; a document annotation newer than this forces a repopulate
	 * on the next flags event.
	 */
	Date lastUpdate = new Date();

	public AnnotationPanel(CadDocument document, PanelListener host, boolean attachedToFrame)
	{
		this.document = document;
		this.host = host;

		// buildUi creates every widget field, so it must run before the code below touches
		// headerPanel, the buttons or annotationView.
		buildUi();

		// Inside the frame, the buttons sit in a colored header as 18x18 icon-only buttons and the
		// footer is hidden; otherwise they keep text labels in the footer.
		if (attachedToFrame)
		{
			Color blue = new Color(PPMetalTheme.getHighlightColor().getRGB());
			headerPanel.setBackground(blue);
			headerPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

			// Collapsing hides contentPanel, which getMaximumSize checks to cap the panel's
			// height.
			CollapsibleToggleButton collapsibleButton = new CollapsibleToggleButton(true, null, new JComponent[] { contentPanel });
			headerPanel.add(collapsibleButton);

			JLabel label = new JLabel(Messages.getString("DocumentAnnotationTitle"));
			label.setForeground(Color.white);
			label.setMaximumSize(new Dimension(2000, 50));
			label.setFont(PPMetalTheme.getBoldFont());
			headerPanel.add(label);

			refreshButton.setIcon(UiUtil.loadIcon("Refresh16.png", this));
			refreshButton.setText("");
			refreshButton.setToolTipText(Messages.getString("PanelRefresh"));
			refreshButton.setFocusable(false);
			refreshButton.setBorderPainted(false);
			refreshButton.setPreferredSize(new Dimension(18, 18));
			refreshButton.setRolloverEnabled(true);
			refreshButton.setBackground(blue);
			refreshButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			refreshButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refresh();
				}
			});
			headerPanel.add(refreshButton);
			headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

			floatButton.setIcon(UiUtil.loadIcon("Float16.png", this));
			floatButton.setText("");
			floatButton.setToolTipText(Messages.getString("PanelFloat"));
			floatButton.setFocusable(false);
			floatButton.setBorderPainted(false);
			floatButton.setPreferredSize(new Dimension(18, 18));
			floatButton.setRolloverEnabled(true);
			floatButton.setBackground(blue);
			floatButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			floatButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
			headerPanel.add(floatButton);
			headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

			closeButton.setIcon(UiUtil.loadIcon("Close16.png", this));
			closeButton.setText("");
			closeButton.setToolTipText(Messages.getString("PanelClose"));
			closeButton.setFocusable(false);
			closeButton.setBorderPainted(false);
			closeButton.setPreferredSize(new Dimension(18, 18));
			closeButton.setRolloverEnabled(true);
			closeButton.setBackground(blue);
			closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			headerPanel.add(closeButton);

			footerPanel.setVisible(false);
		}
		else
		{
			dockButton.setText(Messages.getString(attachedToFrame ? "PanelFloat" : "PanelDock"));
			refreshButton.setText(Messages.getString("PanelRefresh"));
			closeButton.setText(Messages.getString("PanelClose"));
		}

		documentListener = new ViewListener()
		{
			public void onIndexChanged(int index) throws Exception
			{
				// Only crossings of modes 0 and 1 count: from 2 to 3 both tests are false and
				// nothing reloads, while from 0 to 2 the first test differs and the panel reloads.
				boolean changed = (lastVersion == 0) != (index == 0)
						|| (lastVersion == 1) != (index == 1);

				lastVersion = index;

				if (changed)
					reload();
			}

			public void onVisibilityChanged(boolean attachedToFrame) throws Exception
			{
				if (!attachedToFrame)
					reload();
			}

			public void onRefresh() throws Exception
			{
			}

			public void onFlagsChanged(boolean bestFitChanged, boolean showHighlightsChanged, boolean showNotesChanged,
					boolean showMarkupChanged, boolean showOverlaysChanged) throws Exception
			{
				// A best-fit change is handled like an overlay change, so the filter and list are
				// always repopulated for it.
				if (bestFitChanged)
					showOverlaysChanged = true;

				if (!showOverlaysChanged)
				{
					// Repopulate if the document's annotations changed after the last update.

					Date oldestAnnotation = document.getNewestAnnotationDate();
					if (oldestAnnotation.after(lastUpdate))
						showOverlaysChanged = true;
				}

				if (showOverlaysChanged)
					populateFilter();

				Annotation a1 = document.getSelectedAnnotation();
				Annotation a2 = annotationView.getSelectedItem();

				// The list moves only when exactly one side has a selection, or both do with
				// different roots; annotations under the same root count as the same selection, so
				// the list is left where it is.
				if (a1 == null != (a2 == null) || a1 != null && a1.getRoot() != a2.getRoot())
				{
					ignoreEvents = true;
					annotationView.scrollToItem(a1);
					ignoreEvents = false;
				}
			}
		};
		document.addViewListener(documentListener);

		refreshListener = new Callback()
		{
			public void accept(Object arg)
			{
				populateFilter();
			}
		};
		// Registered under key 54 and removed with the same key in removeListeners.
		document.params.addListener(54, refreshListener);

		MouseAdapter mouseListener = new MouseAdapter()
		{
			private boolean metaDown = false;

			@Override
			public void mouseClicked(MouseEvent event)
			{
				// Single clicks are ignored here; a double click on a real table row selects that
				// row's annotation again with zoom.
				if (event.getClickCount() <= 1)
					return;

				if (event.getSource() instanceof JTable)
				{
					JTable table = (JTable) event.getSource();
					int row = table.rowAtPoint(event.getPoint());

					if (row < 0)
						return;

					showSelectedAnnotation();
				}
			}

			@Override
			public void mousePressed(MouseEvent event)
			{
				metaDown = event.isMetaDown();
			}

			@Override
			public void mouseReleased(MouseEvent event)
			{
				// Treat the meta button from the press as a popup trigger too.

				metaDown |= event.isMetaDown();
				boolean popupTrigger = event.isPopupTrigger() || metaDown;

				// A release on any table row first selects that row's annotation in the document,
				// using setting 42 to decide whether to zoom.
				if (event.getSource() instanceof JTable)
				{
					JTable table = (JTable) event.getSource();
					int row = table.rowAtPoint(event.getPoint());
					if (row >= 0)
						gotoRow(row);
				}

				if (popupTrigger)
					document.getViewerFrame().layoutPanel.annotationPanel.showContextMenu(event, -1);
				else if (event.getSource() instanceof JScrollPane)
				{
					if (document.selectAnnotation(null))
						document.getViewerFrame().pageView.repaint();
				}
			}
		};
		annotationView.getScrollPane().addMouseListener(mouseListener);
		annotationView.getTable().addMouseListener(mouseListener);

		annotationView.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent event)
			{
				JTable table = annotationView.getTable();

				// Intermediate events while the selection is still being dragged are skipped; only
				// the final one is acted on.
				if (event.getValueIsAdjusting())
					return;

				if (event.getSource() == table.getSelectionModel() && table.getRowSelectionAllowed())
				{
					int rowIndex = table.getSelectedRow();

					// Rows come in pairs; the selection is kept on the odd row of a pair.
					if (rowIndex % 2 == 0)
						table.setRowSelectionInterval(rowIndex + 1, rowIndex + 1);
					else
					{
						// A review-status item on row 5 moves the selection up to row 3, which
						// fires the listener again for that row; on row 1 there is no pair above,
						// so the defaults are applied instead.
						Annotation a = annotationView.getItem(rowIndex, false);
						if (a != null && a.isReviewStatus() && rowIndex >= 2)
							table.setRowSelectionInterval(rowIndex-2, rowIndex-2);
						else
							document.ensureDisplayDefaults();
					}
				}
				else if (event.getSource() == table.getColumnModel().getSelectionModel()
						&& table.getColumnSelectionAllowed())
				{
				}
			}
		});

		reload();
	}

	@Override
	public Dimension getMaximumSize()
	{
		// When collapsed, the height is capped at the preferred height so a parent layout cannot
		// stretch the bare header.
		if (!contentPanel.isVisible())
			return new Dimension(super.getMaximumSize().width, getPreferredSize().height);

		return super.getMaximumSize();
	}

	public void removeListeners()
	{
		// Both registrations made in the constructor are undone here; close and floatPanel call
		// this before notifying the host.
		document.removeViewListener(documentListener);
		document.params.removeListener(54, refreshListener);
	}

	private JButton closeButton;
	private JButton floatButton;
	private JButton dockButton;
	private JButton refreshButton;
	private JCheckBox fitViewBox;
	private JCheckBox showSelectedPopupBox;
	private JCheckBox showSelectedBox;
	private JLabel filterLabel;
	private JComboBox filterCombo;
	private JPanel rightButtonPanel;
	private JPanel leftButtonPanel;
	private JPanel contentPanel;
	private JPanel footerPanel;
	private JPanel headerPanel;
	private JPanel optionsPanel;
	private JPanel filterPanel;

	private void buildUi()
	{
		annotationView = new PageListPanel(document, 11, true, true);
		annotationView.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 1));

		headerPanel = new JPanel();
		contentPanel = new JPanel();
		footerPanel = new JPanel();
		leftButtonPanel = new JPanel();
		dockButton = new JButton();
		rightButtonPanel = new JPanel();
		optionsPanel = new JPanel();
		filterPanel = new JPanel();
		refreshButton = new JButton();
		closeButton = new JButton();
		floatButton = new JButton();
		fitViewBox = new JCheckBox();
		showSelectedBox = new JCheckBox();
		showSelectedPopupBox = new JCheckBox();
		filterLabel = new JLabel();
		filterCombo = new JComboBox();

		setLayout(new BorderLayout());

		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
		add(headerPanel, BorderLayout.NORTH);

		contentPanel.setLayout(new BorderLayout());

		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.add(fitViewBox);
		optionsPanel.add(showSelectedBox);
		optionsPanel.add(showSelectedPopupBox);

		contentPanel.add(optionsPanel, BorderLayout.SOUTH);
		contentPanel.add(annotationView, BorderLayout.CENTER);

		fitViewBox.setText(Messages.getString("AnnListFitView"));
		// Each checkbox starts from its document setting, defaulting to true, and writes back only
		// through its change handler.
		fitViewBox.setSelected(document.params.getBoolSetting(42, true));
		fitViewBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				onFitViewChanged();
			}
		});

		showSelectedBox.setText(Messages.getString("AnnListShowSel"));
		showSelectedBox.setSelected(document.params.getBoolSetting(43, true));
		showSelectedBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				onShowSelectedChanged();
			}
		});

		showSelectedPopupBox.setText(Messages.getString("AnnListShowSelPopup"));
		showSelectedPopupBox.setSelected(document.params.getBoolSetting(51, true));
		showSelectedPopupBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				onShowSelectedPopupChanged();
			}
		});

		filterLabel.setText(Messages.getString("AnnFilterOn"));
		filterLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

		filterCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				applyFilter();
			}
		});
		filterCombo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));

		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));

		filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
		filterPanel.add(filterLabel);
		filterPanel.add(filterCombo);

		contentPanel.add(filterPanel, BorderLayout.NORTH);

		add(contentPanel, BorderLayout.CENTER);

		footerPanel.setLayout(new BorderLayout());

		dockButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				close();
			}
		});
		leftButtonPanel.add(dockButton);
		footerPanel.add(leftButtonPanel, BorderLayout.WEST);

		refreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				refresh();
			}
		});
		rightButtonPanel.add(refreshButton);

		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e)
			{
				floatPanel();
			}
		});
		rightButtonPanel.add(closeButton);

		footerPanel.add(rightButtonPanel, BorderLayout.EAST);

		add(footerPanel, BorderLayout.SOUTH);
	}

	private void fitTableToWidth()
	{
		int width = getWidth();
		// The list is laid out 18 pixels narrower than the panel's current width.
		width -= 18;

		annotationView.getInnerPanel().setPreferredSize(new Dimension(width, annotationView.getInnerPanel().getPreferredSize().height));

		// Re-installing the inner panel as the viewport view makes the scroll pane take up the new
		// preferred width.
		annotationView.getScrollPane().remove(annotationView.getInnerPanel());
		annotationView.getScrollPane().setViewportView(annotationView.getInnerPanel());

		// Layout errors are printed rather than thrown, so reload still goes on to
		// updatePopupOptionState.
		try { annotationView.layoutRows(width); }
		catch (ParseException e) { System.out.println(e.toString()); }

		annotationView.getScrollPane().validate();
	}

	private void updatePopupOptionState()
	{
		// The popup option can be changed only while setting 43 (the show-selected box) is off.
		showSelectedPopupBox.setEnabled(!document.params.getBoolSetting(43, true));
	}

	private void gotoRow(int row)
	{
		showAnnotation(row, document.params.getBoolSetting(42, true));
	}

	private void showAnnotation(int row, boolean zoom)
	{
		if (ignoreEvents)
			return;

		// Row -1 goes ahead only when the document already has a selected annotation that was
		// loaded from file.
		if (row == -1)
		{
			Annotation selected = document.getSelectedAnnotation();
			if (selected == null || !selected.isLoadedFromFile())
				return;
		}

		Annotation a = annotationView.getItem(row, true);
		document.setSelectedAnnotation(a, true, true, zoom, false, true);
		document.getViewerFrame().pageView.repaint();
	}

	private void showSelectedAnnotation()
	{
		int row = annotationView.getTable().getSelectedRow();
		Annotation a = annotationView.getItem(row, true);

		if (a != null)
		{
			// Clearing the selection first means the second call always switches from no selection
			// to a, even when a was already selected.
			document.setSelectedAnnotation(null, true, true, true, false, true);
			document.setSelectedAnnotation(a, true, true, true, false, true);
		}
	}

	private void onFitViewChanged()
	{
		boolean enabled = fitViewBox.isSelected();

		// Nothing happens unless the box differs from the stored setting; turning zoom on shows
		// the current selection at once, before the setting is stored.
		if (document.params.getBoolSetting(42, true) != enabled)
		{
			if (enabled)
				showSelectedAnnotation();

			document.params.setBoolSetting(42, enabled);
		}
	}

	private void onShowSelectedChanged()
	{
		boolean enabled = showSelectedBox.isSelected();

		if (document.params.getBoolSetting(43, true) != enabled)
		{
			document.params.setBoolSetting(43, enabled);
			updatePopupOptionState();
		}
	}

	private void onShowSelectedPopupChanged()
	{
		boolean enabled = showSelectedPopupBox.isSelected();

		if (document.params.getBoolSetting(51, true) != enabled)
		{
			document.params.setBoolSetting(51, enabled);
		}
	}

	private void close()
	{
		// Listeners are removed before the host is told, so no document event reaches a panel the
		// host has dropped.
		removeListeners();
		host.onPanelClosed(this);
		document.toggleShowGridLines();
		document.setShowGridLines(true);
	}

	private void floatPanel()
	{
		removeListeners();
		host.onPanelClosed(this);
	}

	private void refresh()
	{
		reload();
	}

	private void applyFilter()
	{
		// Index 0 is the "all" entry and -1 means nothing is selected; both map to a null filter.
		String itemId = filterCombo.getSelectedIndex() <= 0 ? null : filterCombo.getSelectedItem().toString();

		try
		{
			document.setAnnotationFilter(itemId);
		}
		catch (Exception e)
		{
			// A failed filter change is only printed; the combo keeps showing the chosen entry.
			System.out.println(e.toString());
		}
	}

	private void reload()
	{
		// The current display mode is recorded so later onIndexChanged calls compare against it.
		lastVersion = document.getDisplayMode();
		populateFilter();
		fitTableToWidth();
		updatePopupOptionState();
	}

	private synchronized void populateFilter()
	{
		// The timestamp is taken before reloading, so annotations added during the reload are
		// newer than it and trigger another repopulate later.
		lastUpdate = new Date();
		annotationView.reloadItems();

		// The filter is read before the combo is rebuilt, because clearing and refilling the combo
		// can fire its action listener, and applyFilter would then overwrite the document's
		// filter.
		String name = document.getAnnotationFilter();

		filterCombo.setSelectedItem(null);
		filterCombo.removeAllItems();
		filterCombo.addItem(Messages.getString("AnnFilterAll"));

		for (Object ann : document.getAnnotationIds())
			filterCombo.addItem(ann);

		// A null filter selects the "all" entry; a name the combo does not hold leaves the
		// selection unchanged, since setSelectedItem on a non-editable JComboBox ignores items it
		// does not contain.
		if (name == null)
			filterCombo.setSelectedIndex(0);
		else
			filterCombo.setSelectedItem(name);
	}
}
