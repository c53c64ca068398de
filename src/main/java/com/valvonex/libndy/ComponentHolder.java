/*
 * Lets shared helpers refresh a UI component and look it up.
 */
package com.valvonex.libndy;

import java.awt.Component;

public interface ComponentHolder {
	void refresh();
	Component getComponent();
}
