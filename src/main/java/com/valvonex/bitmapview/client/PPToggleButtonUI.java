package com.valvonex.bitmapview.client;

import java.awt.Color;

import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Uses the theme's border light color for selected toggle buttons.
 */
public class PPToggleButtonUI extends MetalToggleButtonUI
{
    /**
     * The theme color is read on every call, so theme changes take effect.
     */
    protected Color getSelectColor()
    {
	    return(PPMetalTheme.getBorderLightColor());
    }
}
