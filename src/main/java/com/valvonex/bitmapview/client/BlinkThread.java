/*
 * Repaints a view's two overlays at a steady pace from a background thread. About every 300 ms it
 * checks whether the owner last repainted more than 250 ms ago, and if so it queues a paint on the
 * Swing event thread. The owner's stopRequested flag ends the loop, and the thread then clears the
 * owner's blinkThread reference.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.awt.Graphics2D;

import javax.swing.SwingUtilities;

final class BlinkThread extends Thread {
  /**
   * Stays true from queuing until the queued task finishes, so at most one blink repaint waits on
   * the event thread at a time.
   */
  private volatile boolean repaintQueued = false;

  private final ViewHost owner;

  BlinkThread(ViewHost owner) {
    super();
    this.owner = owner;
  }

  public final void run() {
    this.setName("BlinkThread");
    while (true) {
      try {
        if (!this.repaintQueued
            && System.currentTimeMillis() - ViewHost.getLastRepaintTime(this.owner) > 250) {
          this.repaintQueued = true;
          SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
              // Locks primaryOverlay. The finally clears the pending flag even when painting
              // throws, so the next tick can queue again.
              synchronized (BlinkThread.getOwner(BlinkThread.this).primaryOverlay) {
                Graphics2D g = (Graphics2D) BlinkThread.getOwner(BlinkThread.this).getGraphics();
                try {
                  if (null != g && ViewHost.renderingEnabled) {
                    BlinkThread.getOwner(BlinkThread.this).primaryOverlay.paint(g);
                    BlinkThread.getOwner(BlinkThread.this).secondaryOverlay.paint(g);
                  }
                } finally {
                  if (null != g)
                    g.dispose();
                  setRepaintQueued(BlinkThread.this, false);
                }
              }
            }
          });
        }
        sleep(300);
      } catch (ThreadDeath t) {
        if (Log.debug)
          Log.logMessage("Blink thread stopped!");
        throw t;
      } catch (java.lang.InterruptedException itr) {
        if (Log.debug)
          Log.logMessage("Blink thread interrupted - restart: " + itr);
        // An interrupt or other error does not end the loop; resetting the flag lets a later pass
        // queue a fresh repaint.
        this.repaintQueued = false;
      } catch (java.lang.Throwable t) {
        if (Log.debug)
          Log.logMessage("Blink thread exception: " + t);
        this.repaintQueued = false;
      }

      if (this.owner.stopRequested)
        break;
    }

    if (null != this.owner.blinkThread) 
      synchronized (this.owner.blinkThread) {
        this.owner.blinkThread = null;
      }
  }

  static ViewHost getOwner(BlinkThread thread) {
    return thread.owner;
  }

  static boolean setRepaintQueued(BlinkThread thread, boolean repaintQueued) {
    return thread.repaintQueued = repaintQueued;
  }

};
