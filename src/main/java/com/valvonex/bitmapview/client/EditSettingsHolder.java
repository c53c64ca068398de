package com.valvonex.bitmapview.client;

/**
 * Scale and extent of the image being edited, as used to size and clamp a selection.
 */
final class EditSettingsHolder {
    /** Screen pixels per image unit. */
    double scaleX, scaleY;
    /** The image extent, in image units. */
    double originX, originY, width, height;
}
