package com.valvonex.bitmapview.client;

import com.valvonex.libndy.UiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * A check box that shows a hint message when it is clicked on.
 * The check box is cleared again right after the message is shown. 
 * 
 */
final class HintCheckBox extends JCheckBox {
	
	static Cursor hintCursor;
	
	HintCheckBox(String label, boolean checkBoxAfterLabel, 
			final Component parent, final Object message, final String title) {
		super(label);
		
		// The negative left margin pulls the hint icon flush with the edge.
		setMargin(new Insets(0,-2,0,0));
		setHorizontalTextPosition(checkBoxAfterLabel ? JLabel.LEFT : JLabel.RIGHT);
		setFont(PPMetalTheme.getPlainFont());
		setIconTextGap(1);
		// The hint icons replace the check mark. This box only acts as a button and never shows a
		// checked state.
		setIcon(UiUtil.loadIcon("hint.png", this));
		setRolloverIcon(UiUtil.loadIcon("hint-rollover.png", this));
		setRolloverEnabled(true);
		addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				UiUtil.showMessage(
						parent, 
						message,
						title,
						1);
				// Unchecks the box right after the message is shown, so every click shows the hint
				// again.
				setSelected(false);
			}
		});

	}

}
