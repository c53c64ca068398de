/*
 * Declares a single no-argument refresh callback that implementers must provide.
 */
package com.valvonex.bitmapview.client;

public interface Refreshable
{
    void refresh();
}
