package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * A labelled color entry.
 */
public class ColorTag {
	public String label;
	public Color color;
	public boolean enabled;
	public int order;
	public boolean dirty = false;

	public ColorTag(String label_, int rgb_, boolean enabled_, int sort_) {
		label = label_;
		color = new Color(rgb_);
		enabled = enabled_;
		order = sort_;
	}

	/** Resets the internal state of this object to a deep copy of tag. */
	public final void copyFrom(ColorTag tag) {
		label = tag.label;
		color = new Color(tag.color.getRGB());
		enabled = tag.enabled;
		order = tag.order;
	}

	/**
	 * The text form is the label alone, so tags with the same label print alike.
	 */
	public String toString() {
		return getLabel();
	}

	public String getLabel() {
		return label;
	}
}
