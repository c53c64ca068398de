/*
 * Takes a vector of items, reports how many there are and counts their matches.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

public interface ChannelMatcher {
		public void setItems(Vector items);
		public int getCount();
		public int countMatches(boolean matchPrintable);
}
