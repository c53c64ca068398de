/*
 * Defines items whose visibility can be toggled and that supply a label to display.
 */
package com.valvonex.bitmapview.client.xml;

public interface Displayable
{
    void setVisible(boolean state);
    boolean isVisible();
    
    String getDisplayName();
}
