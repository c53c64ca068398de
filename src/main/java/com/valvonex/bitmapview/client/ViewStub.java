/*
 * Every method has an empty body, so an instance ignores all view calls; subclasses can override
 * only the ones they need.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;

import java.awt.Color;

public class ViewStub {
  public void applyFilter(RenderSettings renderSettings) throws Exception {}
  public void applyOptions(DoubleRect aRect) throws Exception {}
  public void applyCursor(Selection selection) {}
  public void setMode(int mode) {}
  public void setOverlayColor(Color aColor) {}
  public void reset() {}
}
