/*
 * Declares a single operation, dismiss, which takes no arguments and returns nothing.
 */
package com.valvonex.libndy;

public interface Dismissable
{

    void dismiss ();

}
