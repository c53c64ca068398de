/*
 * Single-method interface for passing an arbitrary value to a receiver.
 */
package com.valvonex.bitmapview.client;

public interface Callback {
    public void accept(Object v);
}
