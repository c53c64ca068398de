package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The "Channels" section of the sidebar: the document's colour channels with their show and hide
 * boxes, and the measured and screen values per channel.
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

	ChannelPanel(CadDocument model, ViewHost view) {
		this.model = model;
	}

	/**
	 * The channel values as HTML; null when there is nothing to show.
	 */
	String getTooltipHtml(boolean full) {
		return null;
	}

	/**
	 * Applies the channel mapping chosen in the ChannelMatchDialog.
	 */
	void applyChannelMatch(Vector entries, Vector components, int newMatch, int oldMatch) {
	}

	public void setScreenTable(HashMap screenTable) {
	}

	public long getSelectedMask(boolean display) {
		return 0;
	}

	public void setMeasureArea(Point2D.Double min, Point2D.Double max) {
	}

	public void setValues(HashMap measureValues, HashMap physicalValues) {
	}

	public void setScreenValues(HashMap screenValues) {
	}

	static void updateLabelsOf(ChannelPanel panel) {
	}

	static void saveLayoutOf(ChannelPanel panel) {
	}
}
