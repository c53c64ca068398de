/*
 * A no-argument callback whose single action may throw checked exceptions.
 */
package com.valvonex.bitmapview.client;

public interface ThrowingAction {

    public void perform() throws Exception;
}
