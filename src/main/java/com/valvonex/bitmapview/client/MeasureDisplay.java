package com.valvonex.bitmapview.client;

import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Receives the channel measurements of the document: the channel selection used for a measure or
 * a screen estimate, and the values the server sends back. The maps are keyed by channel number.
 * setValues and setScreenValues are called from worker threads.
 */
interface MeasureDisplay {
	/**
	 * Sets the cached screen table; null drops it, for example after the screen mode changed.
	 */
	void setScreenTable(HashMap screenTable);

	/**
	 * Bit mask of the selected channels, for the displayed list when display is true.
	 */
	long getSelectedMask(boolean display);

	/**
	 * The page area the next measured values belong to.
	 */
	void setMeasureArea(Point2D.Double min, Point2D.Double max);

	/**
	 * Measured percentages and, when the server sends them, physical values.
	 */
	void setValues(HashMap measureValues, HashMap physicalValues);

	/**
	 * Estimated screen values.
	 */
	void setScreenValues(HashMap screenValues);
}
