package com.valvonex.bitmapview.client;

final class PendingRepaintThread extends Thread {
  private final ViewHost owner;

  PendingRepaintThread(ViewHost owner) {
    super();
    this.owner = owner;
  }

  /**
   * One-shot check after 2 s. It repaints only if the repaint is still pending and its deadline
   * has passed; an interrupt cancels it.
   */
  public final void run() {
    try {
      sleep(2000);
      if (ViewHost.isRepaintPending(this.owner) 
          && System.currentTimeMillis() >= ViewHost.getRepaintDeadline(this.owner)) {
        ViewHost.setRepaintPending(this.owner, false);
        this.owner.repaint();
      }
    } catch (java.lang.InterruptedException itr) {
    }
  }

};
