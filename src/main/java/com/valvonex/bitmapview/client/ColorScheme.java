package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * Defines a set of colors for a custom look.
 */
interface ColorScheme
{
  /**
   * Implementations supply the two colors used by one custom look.
   */
  Color getPrimaryColor();

  Color getSecondaryColor();
}
