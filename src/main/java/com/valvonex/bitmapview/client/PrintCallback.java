package com.valvonex.bitmapview.client;

/**
 * Provides callback for internal frames to notify their parents.
 */
public interface PrintCallback
{
  /**
   * success is false when the operation failed. Implementations may throw.
   */
  void onComplete(boolean success)
    throws Exception;
}
