package com.valvonex.bitmapview.client;

import java.awt.image.RGBImageFilter;

/**
* Helper class for changing the colors of annotations;
* It compares the color of the object against sourceRgb and replaces
* it with targetRgb
*/

final class ColorFilter extends RGBImageFilter
{
   int sourceRgb, targetRgb;
   private Annotation owner;
   
   public ColorFilter(Annotation owner, int source, int target)
   {
      // Alpha is masked off so only RGB values are compared and substituted.
      this.sourceRgb = source & 0x00FFFFFF;
      this.targetRgb = target & 0x00FFFFFF;
      // The result depends only on the pixel value, so palette images can be filtered through
      // their color table.
      this.canFilterIndexColorModel = true;
   }
   
   public final int filterRGB(int x, int y, int rgb)
   {
      // Keep the alpha
      
      if ((rgb & 0x00FFFFFF) == sourceRgb)
         return (rgb & 0xFF000000) | targetRgb;
     
      return rgb;
   }
}
