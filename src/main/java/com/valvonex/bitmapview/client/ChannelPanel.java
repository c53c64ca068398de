package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The "Channels" section of the sidebar: the document's colour channels with their show and hide
 * boxes, and the measured and screen values per channel.
 *
 * A click on a channel shows it alone (again: all channels), Shift+click adds or removes it,
 * Ctrl+click (Command+click) opens the channel editor, the composite row shows all channels. The
 * value header opens the unit menu; a right click elsewhere chooses how the channels are laid out
 * in frames (CadDocument.setDisplayRotation).
 */
final class ChannelPanel extends JPanel implements MeasureDisplay {
	/** The document whose channels are listed. */
	CadDocument model;
	/** The displayed channel list (SpotColor). */
	Vector channelList = new Vector();
	/** Physical values of the last measure, by channel number; null when the server sent none. */
	HashMap physicalValues;
	/** How measured values are shown (0 to 2); set through the unit menu. */
	int unitMode;
	/** How screen values are shown (0 to 2); set through the unit menu and kept as setting 11. */
	int valueMode;
	Icon emptyIcon;
	Icon expandedIcon;

	private ViewHost view;
	private MouseAdapter layoutMenuListener = new MouseAdapter() {
		public final void mousePressed(MouseEvent e) {
			showLayoutMenu(e);
		}

		public final void mouseReleased(MouseEvent e) {
			showLayoutMenu(e);
		}
	};
	/** Percent of the last measure, by channel number. */
	private HashMap measureValues;
	/** Screen of the last estimate ("ruling angle" in lines per mm and degrees), by channel number. */
	private HashMap screenTable;
	/** The area of the next measure; null for the visible area. */
	private Point2D.Double measureMin, measureMax;
	private ReadoutDialog readout;
	private JLabel header = new JLabel(" ", SwingConstants.RIGHT);
	private ColorLabelCheckBox allBox;
	private Vector boxes = new Vector();
	private Vector valueLabels = new Vector();
	private Vector screenLabels = new Vector();

	ChannelPanel(CadDocument model, ViewHost view) {
		super(new GridBagLayout());
		setAlignmentX(0.0f);
		this.model = model;
		this.view = view;
		emptyIcon = new ImageIcon(new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB));
		BufferedImage mark = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = mark.createGraphics();
		g.setColor(PPMetalTheme.getTextColor());
		g.setStroke(new BasicStroke(2));
		g.drawLine(6, 1, 6, 11);
		g.drawLine(1, 6, 11, 6);
		g.dispose();
		expandedIcon = new ImageIcon(mark);
		header.setFont(PPMetalTheme.getPlainFont());
		header.addMouseListener(new UnitMenuListener(this));
		addMouseListener(layoutMenuListener);
		if (model == null) {
			return;
		}
		valueMode = model.params.getIntSetting(11, 0);
		model.params.settingsHandler.addListener(new Refreshable() {
			public void refresh() {
				updateLabels();
			}
		});
		model.addViewListener(new ViewListener() {
			public final void onVisibilityChanged(boolean contextChanged) throws Exception {
				if (!contextChanged) {
					// a new image: the values of the last one are gone
					measureValues = null;
					physicalValues = null;
					screenTable = null;
				}
				rebuild();
			}

			public final void onIndexChanged(int mode) throws Exception {
				rebuild();
			}

			public final void onReset() throws Exception {
				rebuild();
			}
		});
		if (view != null) {
			view.addViewStub(new ViewStub() {
				public final void applyFilter(RenderSettings renderSettings) {
					updateChecks();
				}
			});
		}
		rebuild();
	}

	/** As high as its rows, so that the section does not spread them out. */
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}

	/**
	 * Lists the channels of the current page that its display mode shows.
	 */
	private void rebuild() {
		removeAll();
		boxes.removeAllElements();
		valueLabels.removeAllElements();
		screenLabels.removeAllElements();
		channelList = model.isCurrentLocked() && model.getColorComponents() != null
				&& model.getSortedComponents() != null ? CadDocument.filterComponents(model.getSortedComponents(),
						getSelectedMask(true), model.getDisplayMode(), true, false) : new Vector();
		if (channelList.size() == 0) {
			revalidate();
			repaint();
			return;
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 4);
		allBox = new ColorLabelCheckBox(Messages.getString("CaptionComposite"), false, Color.white, true);
		allBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				try {
					view.showAllComponents();
				} catch (Throwable t) {
					UiUtil.showError(ChannelPanel.this, null, t);
				}
				updateChecks();
			}
		});
		showSelection(allBox, Color.white);
		allBox.addMouseListener(layoutMenuListener);
		c.weightx = 1.0;
		add(allBox, c);
		c.weightx = 0.0;
		c.gridwidth = 2;
		add(header, c);
		c.gridwidth = 1;
		int mode = model.getDisplayMode();
		for (int i = 0; i < channelList.size(); i++) {
			final SpotColor channel = (SpotColor) channelList.get(i);
			// the tooltip names the channel's file, as the channel lists' tooltips do
			ColorLabelCheckBox box = new ColorLabelCheckBox(channel, mode, true, true, null, false, true);
			box.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					onChannelClick(channel, e.getModifiers());
				}
			});
			showSelection(box, channel.color);
			box.addMouseListener(layoutMenuListener);
			JLabel value = new JLabel(Messages.getString("ChanNoValue"), SwingConstants.RIGHT);
			JLabel screen = new JLabel("", SwingConstants.RIGHT);
			value.setFont(PPMetalTheme.getPlainFont());
			screen.setFont(PPMetalTheme.getPlainFont());
			c.gridy = i + 1;
			c.weightx = 1.0;
			c.insets = new Insets(0, 0, 0, 4);
			add(box, c);
			c.weightx = 0.0;
			c.insets = new Insets(0, 8, 0, 4);
			add(value, c);
			add(screen, c);
			boxes.add(box);
			valueLabels.add(value);
			screenLabels.add(screen);
		}
		updateChecks();
		updateLabels();
	}

	/**
	 * The swatch shows a channel that is on; a channel that is off shows it faded.
	 */
	private static void showSelection(ColorLabelCheckBox box, Color color) {
		box.setSelectedIcon(box.getIcon());
		box.setIcon(ColorLabelCheckBox.createIcon(false, new Color((color.getRed() + 3 * 255) / 4,
				(color.getGreen() + 3 * 255) / 4, (color.getBlue() + 3 * 255) / 4)));
	}

	/**
	 * Plain click: this channel alone, or all again; Shift: this one on or off; Ctrl or Command:
	 * the channel editor.
	 */
	private void onChannelClick(SpotColor channel, int modifiers) {
		try {
			if ((modifiers & (MainApplet.isMacOs() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK)) != 0) {
				editChannel(channel);
			} else if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
				long mask = view.getComponentMask() ^ channel.flagMask;
				view.showComponents(mask != 0 ? mask : model.getComponentMask());
			} else if (view.getComponentMask() == channel.flagMask) {
				view.showAllComponents();
			} else {
				view.showComponents(channel.flagMask);
			}
		} catch (Throwable t) {
			UiUtil.showError(this, null, t);
		}
		updateChecks();
	}

	/**
	 * Opens the channel editor on the page's channels; its changes go to the channels, the list
	 * and the view.
	 */
	final ChannelEditor editChannel(SpotColor channel) {
		if (!(view.layeredPane instanceof JDesktopPane)) {
			return null;
		}
		ChannelEditor editor = new ChannelEditor(model.getColorComponents(), null, null,
				(JDesktopPane) view.layeredPane, channel.createIcon(16, 16), false, channel);
		editor.addListener(new ChannelEditListener() {
			public final void onChannelsChanged(Vector targetChannels, Vector originalChannels) throws Exception {
				for (int i = 0; i < originalChannels.size() && i < targetChannels.size(); i++) {
					((SpotColor) originalChannels.get(i)).applyFrom((SpotColor) targetChannels.get(i));
				}
				rebuild();
				view.refreshView(false);
			}
		});
		editor.centerOver(view);
		editor.setVisible(true);
		return editor;
	}

	private void showLayoutMenu(MouseEvent e) {
		if (!e.isPopupTrigger() || model == null) {
			return;
		}
		int layout = model.getDisplayRotation();
		String[] items = { Messages.getString("ChanLayoutOne"), Messages.getString("ChanLayoutGrid"),
				Messages.getString("ChanLayoutStacked"), Messages.getString("ChanLayoutSideBySide") };
		Boolean[] selected = { Boolean.valueOf(layout == 0), Boolean.valueOf(layout == 1),
				Boolean.valueOf(layout == 2), Boolean.valueOf(layout == 3) };
		ToolbarUtil.showPopupMenu(e, items, null, new int[] { 0, 1, 2, 3 }, null, null, selected,
				new ActionListener() {
					public final void actionPerformed(ActionEvent evt) {
						try {
							model.setDisplayRotation(Integer.parseInt(evt.getActionCommand()));
						} catch (Throwable t) {
							UiUtil.showError(ChannelPanel.this, null, t);
						}
					}
				});
	}

	/** The check boxes follow the channels the view shows. */
	private void updateChecks() {
		if (view == null || allBox == null) {
			return;
		}
		long mask = view.getComponentMask();
		for (int i = 0; i < boxes.size(); i++) {
			SpotColor channel = (SpotColor) channelList.get(i);
			((ColorLabelCheckBox) boxes.get(i)).setSelected((mask & channel.flagMask) != 0);
		}
		allBox.setSelected(mask == model.getComponentMask());
	}

	/** The measured value of a channel as shown, or null. */
	private String formatValue(SpotColor channel) {
		Integer key = new Integer(channel.number);
		if (unitMode != 0 && physicalValues != null && physicalValues.get(key) != null) {
			double p = ((Double) physicalValues.get(key)).doubleValue();
			double res = model.getImageInfo().resX;
			return unitMode == 1 ? model.params.settingsHandler.formatForUnit(p, res, false, UnitConverter.UNIT_PIXELS)
					+ " " + UnitConverter.getUnitLabels(false)[0]
					: model.params.settingsHandler.formatLength(p, res, false) + " "
							+ model.params.settingsHandler.getShortUnitName();
		}
		Double percent = measureValues != null ? (Double) measureValues.get(key) : null;
		return percent != null ? UnitConverter.formatDecimals(percent.doubleValue(), 1) + " %" : null;
	}

	/** The screen of a channel as shown, or null. */
	private String formatScreen(SpotColor channel) {
		String text = screenTable != null ? (String) screenTable.get(new Integer(channel.number)) : null;
		StringTokenizer st = new StringTokenizer(text != null ? text : "");
		if (st.countTokens() != 2) {
			return text != null ? Messages.getString("ChanNoValue") : null;
		}
		String ruling, angle;
		try {
			ruling = model.params.settingsHandler.formatScreenSize(Double.parseDouble(st.nextToken()));
			angle = st.nextToken();
			Double.parseDouble(angle);
		} catch (NumberFormatException e) {
			return Messages.getString("ChanNoValue");
		}
		angle = angle + Messages.getString("UnitDegreeShort");
		return valueMode == 1 ? angle : valueMode == 2 ? ruling + " " + angle : ruling;
	}

	private void updateLabels() {
		if (model == null) {
			return;
		}
		String unit = unitMode == 0 || physicalValues == null ? "%"
				: unitMode == 1 ? UnitConverter.getUnitLabels(false)[0] : model.params.settingsHandler.getShortUnitName();
		String screen = model.params.settingsHandler.getScreenUnitName();
		String degree = Messages.getString("UnitDegreeShort");
		header.setText(unit + "  " + (valueMode == 1 ? degree : valueMode == 2 ? screen + " " + degree : screen));
		for (int i = 0; i < valueLabels.size(); i++) {
			SpotColor channel = (SpotColor) channelList.get(i);
			String value = formatValue(channel);
			((JLabel) valueLabels.get(i)).setText(value != null ? value : Messages.getString("ChanNoValue"));
			String text = formatScreen(channel);
			((JLabel) screenLabels.get(i)).setText(text != null ? text : "");
		}
		revalidate();
		repaint();
	}

	private void saveLayout() {
		updateLabels();
	}

	/**
	 * The channel values as HTML; null when there is nothing to show. full adds the screens.
	 */
	String getTooltipHtml(boolean full) {
		if (measureValues == null && (!full || screenTable == null)) {
			return null;
		}
		StringBuffer sb = new StringBuffer("<html><body><table>");
		for (int i = 0; i < channelList.size(); i++) {
			SpotColor channel = (SpotColor) channelList.get(i);
			String value = formatValue(channel);
			String screen = full ? formatScreen(channel) : null;
			if (value == null && screen == null) {
				continue;
			}
			sb.append("<tr><td>" + channel.getFullName(false) + "</td><td align=\"right\">"
					+ (value != null ? value : Messages.getString("ChanNoValue")) + "</td>");
			if (screen != null) {
				sb.append("<td align=\"right\">" + screen + "</td>");
			}
			sb.append("</tr>");
		}
		return sb.append("</table></body></html>").toString();
	}

	/**
	 * Applies the channel mapping chosen in the ChannelMatchDialog: the dialog's copies carry the
	 * new pairs; a new match mode pairs the channels anew.
	 */
	void applyChannelMatch(Vector entries, Vector components, int newMatch, int oldMatch) {
		try {
			for (int i = 0; i < entries.size() && i < components.size(); i++) {
				((SpotColor) components.get(i)).copyFrom((SpotColor) entries.get(i));
			}
			if (newMatch != oldMatch) {
				model.setColorMatching(newMatch);
			}
			rebuild();
			view.refreshView(false);
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ChanEditError"), t);
		}
	}

	public void setScreenTable(HashMap screenTable) {
		this.screenTable = screenTable;
		updateLabels();
	}

	/**
	 * The channels shown in the view (display) or all channels of the page.
	 */
	public long getSelectedMask(boolean display) {
		return display && view != null ? view.getComponentMask() : model.getComponentMask();
	}

	public void setMeasureArea(Point2D.Double min, Point2D.Double max) {
		measureMin = (Point2D.Double) min.clone();
		measureMax = (Point2D.Double) max.clone();
	}

	public void setValues(final HashMap measureValues, final HashMap physicalValues) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ChannelPanel.this.measureValues = measureValues;
				ChannelPanel.this.physicalValues = physicalValues;
				updateLabels();
				showReadout();
			}
		});
	}

	public void setScreenValues(final HashMap screenValues) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setScreenTable(screenValues);
			}
		});
	}

	/**
	 * The floating readout at the measured area (setting 36, on by default).
	 */
	private void showReadout() {
		RenderSettings area = view != null ? view.getRenderSettings() : null;
		Point2D.Double min = measureMin, max = measureMax;
		measureMin = null;
		measureMax = null;
		if (area == null || view.layeredPane == null || model.params.getIntSetting(36, 1) == 0) {
			if (readout != null) {
				readout.setVisibleAtAnchor(false);
			}
			return;
		}
		if (min == null) {
			min = new Point2D.Double(area.posX, area.posY);
			max = new Point2D.Double(area.posX + area.width, area.posY + area.height);
		}
		if (readout == null) {
			readout = new ReadoutDialog(this, view);
		}
		readout.populate(channelList, model.getDisplayMode(), view.getComponentMask(), false, false, null, null);
		double sum = 0;
		boolean any = false;
		for (int i = 0; i < channelList.size(); i++) {
			SpotColor channel = (SpotColor) channelList.get(i);
			String value = formatValue(channel);
			readout.setValue(i, value != null ? value : Messages.getString("ChanNoValue"), false);
			Double percent = measureValues != null ? (Double) measureValues.get(new Integer(channel.number)) : null;
			if (percent != null) {
				sum += percent.doubleValue();
				any = true;
			}
		}
		readout.setValue(channelList.size(), any && unitMode == 0 ? UnitConverter.formatDecimals(sum, 1) + " %" : null, false);
		readout.refreshLayout();
		readout.setBoundsFromPoints(min, max);
		readout.setVisibleAtAnchor(true);
	}

	static void updateLabelsOf(ChannelPanel panel) {
		panel.updateLabels();
	}

	static void saveLayoutOf(ChannelPanel panel) {
		panel.saveLayout();
	}
}
