package com.valvonex.bitmapview.client;

/**
 * Both methods are called on the icon fetcher thread.
 */
interface IconCallback
{
    /**
     * Determine if the request for the specified target is still in
     * demand.
     */
    public boolean isWanted(Object target);
    
    /**
     * Deliver the icon target to the callback as appropriate.
     */
    public void deliver(Object target);
}
