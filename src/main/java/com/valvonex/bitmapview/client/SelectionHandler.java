/*
 * Receives a chosen list item and its index, and reports whether the choice took effect.
 */
package com.valvonex.bitmapview.client;

public interface SelectionHandler
{

  public abstract boolean onSelectionChanged(Object document, int selection)
    throws Exception;
}
