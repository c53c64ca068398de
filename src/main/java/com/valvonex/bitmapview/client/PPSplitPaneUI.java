package com.valvonex.bitmapview.client;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.metal.MetalSplitPaneUI;

/**
 * Metal split pane UI whose divider is a BasicSplitPaneDivider.
 */
public class PPSplitPaneUI extends MetalSplitPaneUI
{
    static public ComponentUI createUI(JComponent c) // Creates the split pane UI
    {
	return new PPSplitPaneUI();
    }

    /**
     * Called by the base UI to build the divider.
     */
    public BasicSplitPaneDivider createDefaultDivider()
	{
		return new BasicSplitPaneDivider(this);
	}
}
