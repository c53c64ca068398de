package com.valvonex.libndy;

public final class WrapState
{
    /**
     * An offset into the output buffer; -1 means none.
     */
    public int lastSpace;
    public int lineLength;
    public int maxWidth;

/**
 * @param w maximum line width (in characters).
 */
    public WrapState (int w)
    {
        maxWidth = w;
        lineLength = 0;
        lastSpace = -1;
    }
};
