/*
 * Declares the display and identity accessors shared by approval participants, plus two type
 * constants.
 */
package com.valvonex.bitmapview.client;

public interface Participant {
	public final String GROUP = "group";
	public final String USER = "user";
	public String getType();
	public String getTooltip();
	public String getDisplayName();
	public String getIconName();
	public String getId();
}
