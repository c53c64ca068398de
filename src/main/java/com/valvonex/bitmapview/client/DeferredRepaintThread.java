/*
 * Waits 2 s, then repaints the owner only if a deferred repaint is still pending and its deadline
 * has passed, clearing the pending flag first; an interrupt skips the check.
 */
package com.valvonex.bitmapview.client;

final class DeferredRepaintThread extends Thread {
  private final ViewHost owner;

  DeferredRepaintThread(ViewHost owner) {
    super();
    this.owner = owner;
  }

  public final void run() {
    try {
      sleep(2000);
      if (ViewHost.isDeferredRepaintPending(this.owner) 
          && System.currentTimeMillis() >= ViewHost.getDeferredRepaintDeadline(this.owner)) {
        ViewHost.setDeferredRepaintPending(this.owner, false);
        this.owner.repaint();
      }
    } catch (java.lang.InterruptedException itr) {
    }
  }

};
