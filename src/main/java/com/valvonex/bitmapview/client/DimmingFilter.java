package com.valvonex.bitmapview.client;

import java.awt.image.RGBImageFilter;

/**
 * A filter that dims an image by shifting its colors towards white.
 */
final class DimmingFilter extends RGBImageFilter {

  private int shift;
  
  private static final int[] levelTable = { 0x000000, 0x808080, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xf8f8f8, 0xfcfcfc, 0xfefefe, 0xffffff, };
                                            
  /**
   * @param bits the number of bits to shift the colors by.
   */
  public DimmingFilter(int bits) {
    shift = bits;
    // filterRGB ignores x and y, so palette entries can be filtered instead of pixels.
    canFilterIndexColorModel = true;
  }

  /**
   * Keep alpha, shift the color bits to the right and fill
   * the top bits from the level table.
   */
  public final int filterRGB(int x, int y, int rgba) {
    // shift must be 0 to 8, or the table lookup throws.
    return 
      (rgba & 0xff000000)
      | (((rgba & 0xffffff) >> shift) | levelTable[shift]);
  }
  
}
