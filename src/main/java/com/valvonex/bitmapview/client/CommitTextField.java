/*
 * A text field that hands itself to a SessionTask when focus leaves it or Enter is pressed, and
 * selects its whole text on focus gain and after Enter, so that the next typing replaces the
 * value.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public final class CommitTextField extends JTextField  {
	public final void setCommitListener(SessionTask listener) 
	{
		commitListener = listener;
	}

	/**
	 * One Insets object is shared by every instance, giving a 2-pixel left margin and no other
	 * margin.
	 */
	static Insets defaultMargin = new Insets(0,2,0,0);

	//{{{ selectContents method 
	public final void selectContents() {
		selectAllText(this);
	}
	//}}}

	static private void selectAllText(JTextField field) {
		field.setSelectionStart(0);
		field.setSelectionEnd(field.getText().length());
	}

	SessionTask commitListener = null;

	public CommitTextField() {
		
		setMargin(defaultMargin);

		addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent evt)	{
				selectText((JTextField)evt.getSource());
			}

			public void focusLost(FocusEvent evt)		{
				// With no listener set, losing focus only leaves the field; nothing is committed.
				if (commitListener != null) {
					commitListener.execute(CommitTextField.this);
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				JTextField textField = (JTextField)evt.getSource();
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					if (commitListener != null) {
						commitListener.execute(CommitTextField.this);
					}
					selectText(textField);
				}
			}
		});
	}

	//{{{ selectText method 
	static void selectText(JTextField field) {
		selectAllText(field);
	}
	//}}}

}
