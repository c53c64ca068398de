/*
 * Receives the list of available image views once an image is ready, stores it on the owner,
 * derives a zoom scale limit from the views and finishes the owner's loading. The scale limit is
 * applied later on the Swing event thread. The position reset and image refresh run on the calling
 * thread.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.Point;
import java.util.Vector;

import javax.swing.SwingUtilities;

final class ImageReadyHandler implements ChannelMatcher {
  private final ViewHost owner;

  ImageReadyHandler(ViewHost owner) {
    this.owner = owner;
  }

  public final void setItems(Vector f) {
    try {
      if (null == this.owner.imageState || null == this.owner.imageState.view
          || null == this.owner.imageState.getFilter())
        return;
      RenderSettings settings = this.owner.imageState.view;
      RenderSettings baseSettings = this.owner.imageState.getFilter();
      if (f.size() > 0) {
        if (Log.debug)
          Log.logMessage("Image is ready. Mode: " + this.owner.viewMode + ". " + f.size()
              + " views available");

        this.owner.documentView = f;

        // Each view scores 100 - 10·ln(distance), and the lowest score, capped at 100, is kept.
        // For example, a distance of 100 gives (int) 53.95 = 53. Distances below 1 score above
        // 100, so the cap ignores them.
        int minScale = 100;
        for (int n = 0; n < f.size(); n++) {
          ImageView iv = (ImageView) f.get(n);
          // Distance is measured against the base filter settings when the view's X resolution is
          // higher than the filter's and the owner does not contain the view settings.
          double distance = iv.getDistance(settings.resX > baseSettings.resX
              && !this.owner.contains(settings) ? baseSettings : settings);
          int s = (int) (100.0 - 10.0 * Math.log(distance));
          if (minScale > s) {
            minScale = s;
          }
        }
        final int scale = minScale;
        SwingUtilities.invokeLater(new Runnable() {
          public final void run() {
            try {
              ViewHost.applyScaleLimit(ImageReadyHandler.this.owner, scale);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
        this.owner.viewPosition.setLocation(0.0, 0.0);
        this.owner.refreshImage();
        this.owner.imageBusy = false;
        this.owner.setFocusPoint((Point) null);

      }

    } catch (java.lang.Throwable t) {
      t.printStackTrace();
      this.owner.errorMessage = t.toString();
      this.owner.refreshImage();
    }
    // Runs after both success and a caught error, but the early return above skips it.
    this.owner.finishLoading();
  }

  public final int getCount() {
    if (this.owner.viewMode == 3 || this.owner.viewMode == 0) {
      return 1000;
    }
    return 0;
  }

  public final int countMatches(boolean all) {
    return this.owner.countMatches(all);
  }
}
