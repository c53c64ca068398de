/*
 * Records whether any action event has arrived by setting a flag that stays set.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionFlag implements ActionListener { boolean fired = false; 
public final void actionPerformed(ActionEvent e) { fired = true; }}
