package com.valvonex.bitmapview.client;

/**
 * A group of users that takes part in an approval.
 */
final class HistoryItemGroup implements Participant {
	String id = null;
	String name = null;
	String tooltip = null;
	String iconName = null;

	public String getType() {
		return GROUP;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getDisplayName() {
		return name;
	}

	public String getIconName() {
		return iconName;
	}

	public String getId() {
		return id;
	}

	public String toString() {
		return name;
	}
}
