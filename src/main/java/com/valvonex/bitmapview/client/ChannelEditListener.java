package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * Reacts when a change in channels is made
 */
public interface ChannelEditListener {
	/**
	 * Receives the edited copies first and the untouched originals second. ChannelEditor reports a
	 * thrown exception to the user.
	 */
	void onChannelsChanged(Vector targetChannels, Vector originalChannels) throws Exception;
}
