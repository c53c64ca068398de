/*
 * Keeps the divider a fixed distance from the right edge, so width gained or lost on resize goes
 * to the left side. doLayout turns the stored offset into a location, and getDividerOffset derives
 * the offset back from the current location, so a dragged position survives the next layout. From
 * the first layout on, locations are clamped 30 pixels inside both ends.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JSplitPane;

final class DividerAnchoredSplitPane extends JSplitPane {

  public final void setDividerOffset(int offset) {
    this.dividerOffset = offset;
    this.setDividerLocation(this.getWidth() - this.getInsets().right - this.getDividerSize() - this.dividerOffset);
  }

  public final int getDividerOffset() {
    this.dividerOffset = this.getWidth() - this.getInsets().right - this.getDividerSize() - this.getDividerLocation();
    return this.dividerOffset;
  }

  public final int getMinimumDividerLocation() {
    return DEFAULT_MIN;
  }

  public final int getMaximumDividerLocation() {
    return this.getWidth() - this.getInsets().right - this.getDividerSize() - DEFAULT_MIN;
  }

  public final void setDividerLocation(int value) {
    if (ready) {
      int min = getMinimumDividerLocation();
      int max = getMaximumDividerLocation();
      if (value < min) {
        value = min;
      }
      if (value > max) {
        value = max;
      }
    }
    super.setDividerLocation(value);
  }

  public final void doLayout() {
    setDividerLocation(getWidth() - getInsets().right - getDividerSize() - dividerOffset);
    // Set only after the first placement, so that one call runs unclamped.
    ready = true;
    super.doLayout();
  }
  public int dividerOffset = 0;
  private boolean ready = false;
  private final int DEFAULT_MIN = 30;
  private int sizeHint;
};
