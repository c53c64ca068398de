/*
 * Lays out a password prompt in a GridBagLayout: a prompt row, a user label beside a message
 * supplied by the caller, and a password label beside a password field. The constructor calls
 * buildLayout first, because the labels it then fills with Messages texts are created there.
 * getPassword returns the field content as a new String, and focusing the field selects any text
 * already typed so it can be replaced.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** A panel to prompt for a password. */
public final class PasswordPanel extends JPanel {
  
  private JLabel passwordLabel;
  private JLabel promptLabel;
  private JLabel userLabel;
  private JLabel messageLabel;
  private JPasswordField passwordField;
  
  public PasswordPanel(String message) {
    buildLayout();
    messageLabel.setText(message);
    userLabel.setText(Messages.getString("AppAuthenticateUser"));
    passwordLabel.setText(Messages.getString("AppAuthenticatePassword"));
    promptLabel.setText(Messages.getString("AppAuthenticatePrompt"));
  }
  
  /**
   * Copies the char array into a String; the field's own array is not cleared here.
   */
  public final String getPassword() {
    return new String(passwordField.getPassword());
  }
  
  private void addPasswordKeyListener(KeyListener listen) {
    passwordField.addKeyListener(listen);
  }
  
  private void buildLayout() {
    GridBagConstraints gridBagConstraints;
    
    promptLabel = new JLabel();
    userLabel = new JLabel();
    messageLabel = new JLabel();
    passwordLabel = new JLabel();
    passwordField = new JPasswordField();
    
    setLayout(new GridBagLayout());
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    // REMAINDER ends the row, so the prompt sits alone on the first row.
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(promptLabel, gridBagConstraints);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(userLabel, gridBagConstraints);
    
    gridBagConstraints = new GridBagConstraints();
    // With no gridx set, the message follows the user label on the same row and then ends that
    // row.
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    add(messageLabel, gridBagConstraints);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    add(passwordLabel, gridBagConstraints);
    
    passwordField.setMinimumSize(new Dimension(100, 20));
    passwordField.setPreferredSize(new Dimension(120, 20));
    passwordField.addFocusListener(new FocusAdapter() {
      public final void focusGained(FocusEvent e) {
        selectPassword();
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    // Only this cell has weights, so spare panel space goes to its row and column; with no fill
    // and a NORTHWEST anchor, the field keeps its preferred size at that cell's top left.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    add(passwordField, gridBagConstraints);
  }
  
  private void selectPassword() {
    // An empty field is left alone; otherwise the whole content is selected, so typing replaces
    // it.
    int len = passwordField.getPassword().length;
    if (len > 0) {
      passwordField.setSelectionStart(0);
      passwordField.setSelectionEnd(len);
    }
  }
}
