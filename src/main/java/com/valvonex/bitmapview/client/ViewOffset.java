/*
 * Optional X/Y offset; reset clears the flag and both coordinates.
 */
package com.valvonex.bitmapview.client;

public final class ViewOffset {
	public boolean hasOffset;
	public double offsetX,offsetY;
	private void reset(){ hasOffset = false; offsetX = 0; offsetY = 0; }
}
