/*
 * Sends every key event in the application to the subclass's dispatchKey by registering a
 * dispatcher with the current keyboard focus manager. Registration happens in the constructor, and
 * uninstall removes it. Static helpers tell the subclass what kind of Swing component has focus,
 * so it can leave keys to text fields or list selectors.
 */
package com.valvonex.libndy;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public abstract class KeyHandler
{

/**
 * A null value means nothing is registered, which guards both install and uninstall against acting
 * twice.
 */
KeyEventDispatcher dispatcher = null;

/**
 * Installe le gestionnaire.
 */
    public KeyHandler ()
{
    // Registration happens during construction, so events can reach dispatchKey once this
    // constructor returns, even while a subclass constructor is still running.
    install ();
}

/**
 * Appelé lorsqu'une touche est pressée.
 * @param e information sur l'événement
 * @return true si l'événement a été géré, sinon false.
 */
    public abstract boolean dispatchKey (KeyEvent e);

private void install ()
{
    if (dispatcher == null)
    {
	dispatcher = new KeyEventDispatcher ()
	{
	    public final boolean dispatchKeyEvent (KeyEvent e)
            {
                // A true result tells the focus manager that the event was handled, and no further
                // dispatching takes place.
                return KeyHandler.this.dispatchKey (e);
            }
        };
	KeyboardFocusManager kfm =
	    KeyboardFocusManager.getCurrentKeyboardFocusManager ();
	kfm.addKeyEventDispatcher (dispatcher);
    }
}

    /**
     * After this call the handler stays inactive, because install is private and only the
     * constructor calls it.
     */
    public final void uninstall ()
{
    if (dispatcher != null)
    {
	KeyboardFocusManager kfm =
	    KeyboardFocusManager.getCurrentKeyboardFocusManager ();
	kfm.removeKeyEventDispatcher (dispatcher);
	dispatcher = null;
    }
}

static public boolean isTextEditorFocused ()
{
    KeyboardFocusManager kfm =
	KeyboardFocusManager.getCurrentKeyboardFocusManager ();
    Component focusedComponent = kfm.getFocusOwner ();
    // This covers only multi-line or rich text editors, not single-line text fields.
    return focusedComponent instanceof JTextArea
        || focusedComponent instanceof JEditorPane;
}

static public boolean isTextComponentFocused ()
{
    KeyboardFocusManager kfm =
	KeyboardFocusManager.getCurrentKeyboardFocusManager ();
    Component focusedComponent = kfm.getFocusOwner ();
    return focusedComponent instanceof JTextComponent;
}

static public boolean isSelectorFocused ()
{
    KeyboardFocusManager kfm =
	KeyboardFocusManager.getCurrentKeyboardFocusManager ();
    Component focusedComponent = kfm.getFocusOwner ();
    // This is true for lists, popup menus and combo boxes, so arrow keys can be left to them.
    return focusedComponent instanceof JList
	|| focusedComponent instanceof JPopupMenu
	|| focusedComponent instanceof JComboBox
	|| focusedComponent instanceof ComboBoxEditor;
}

}
