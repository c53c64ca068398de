/*
 * Toggle button that shows or hides a group of components by copying its selected state to the
 * visibility of every component in childComponents. A call to setSelected goes through the
 * override below. A user click changes the button model directly, so the action listener runs the
 * same update and then validates the parent so the shown or hidden components are laid out again.
 * Unselected, the button shows the forward icon; selected, it shows the down icon.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

public final class CollapsibleToggleButton
extends JToggleButton
{
    /**
     * Plain opaque Color built from the highlight color's RGB value, since Color(int) ignores the
     * alpha byte. It is used as the button background and, through the UI below, as the selected
     * fill, so a selected button keeps the same color.
     */
    final static Color defaultBackground =
            new Color( com.valvonex.bitmapview.client.PPMetalTheme.getHighlightColor().getRGB() );

    final ButtonUI buttonUi = new MetalToggleButtonUI()
    {
        private CollapsibleToggleButton owner;

        protected final Color getSelectColor()
        {
            return defaultBackground;
        }
    };

    static ImageIcon downIcon = null;
    static ImageIcon forwardIcon = null;
    /**
     * Components whose visibility follows the selection. The field is null for buttons made
     * without children, and the update loop allows that.
     */
    JComponent[] childComponents;

    public CollapsibleToggleButton()
    {
        this( false );
    }

    private CollapsibleToggleButton( boolean aOption )
    {
        // This runs the overriding setSelected while childComponents is still null, so only the
        // button state changes here; the public constructor applies visibility after it assigns
        // the children.
        setSelected( aOption );
        setMargin( new Insets( 0, 0, 0, 0 ) );
        setFocusable( false );
        setBorderPainted( false );
        setFocusPainted( false );
        // Icons are loaded once and shared by all instances
        if ( downIcon == null )
        {
            downIcon = UiUtil.loadIcon( "Down16.gif", this );
        }
        if ( forwardIcon == null )
        {
            forwardIcon = UiUtil.loadIcon( "Forward16.gif", this );
        }
        setIcon( forwardIcon );
        setSelectedIcon( downIcon );
        setUI( buttonUi );
        setBackground( defaultBackground );
    }

    public CollapsibleToggleButton( boolean option, String text,
                                    JComponent[] components )
    {
        this( option );
        childComponents = components;
        setHorizontalAlignment( LEFT );
        setText( text );
        setToolTipText( text );
        addActionListener( new ActionListener()
        {
            public final void actionPerformed( ActionEvent e )
            {
                refreshChildrenOf( CollapsibleToggleButton.this );
                getParent().validate();
            }
        } );

        updateChildrenVisibility();
    }

    private void updateChildrenVisibility()
    {
        boolean visible;
        JComponent component;
        int i;

        visible = isSelected();
        if ( childComponents != null )
        {
            for ( i = 0; i < childComponents.length; i++ )
            {
                component = ( JComponent )childComponents[ i ];
                component.setVisible( visible );
            }
        }
    }

    public final void setSelected( boolean option )
    {
        super.setSelected( option );

        updateChildrenVisibility();
    }

    static void refreshChildrenOf( CollapsibleToggleButton toggleButton )
    {
        toggleButton.updateChildrenVisibility();
    }
}
