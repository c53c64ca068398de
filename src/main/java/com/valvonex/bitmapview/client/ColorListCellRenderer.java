/*
 * Renders list entries as a label with a colour swatch icon, text and tooltip, and returns a
 * shared separator component for null entries. The same label is returned for every row, so each
 * call resets the colours, icon, font, text and tooltip from the list and the value before
 * returning. Spot colours get their own label and an HTML tooltip, with optional bolding. Other
 * tags show their label, and the tooltip adds the RGB components.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ColorListCellRenderer extends JLabel implements ListCellRenderer {

    private boolean useHtml;
    private boolean boldSelected;
    /**
     * Built once with this renderer passed in, and returned for every null value.
     */
    final Component separator = new SeparatorComponent(this);

    public ColorListCellRenderer(boolean useHtml) {
        this(useHtml, false);
    }

    public ColorListCellRenderer(boolean useHtml, boolean boldSelected) {
        this.useHtml = useHtml;
        this.boldSelected = boldSelected;
        // Opaque so that the per-row background set below actually fills the cell.
        setOpaque(true);
        setHorizontalAlignment(LEFT);
        setVerticalAlignment(CENTER);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        // A null entry is drawn as a separator line
        if (value == null) {
            return separator;
        }

        // Any non-null value must be a ColorTag, or this cast throws ClassCastException.
        ColorTag clr = (ColorTag) value;
        String label;
        String tooltip;

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // The swatch is drawn after the background is set because createSwatchIcon fills its
        // margin with getBackground(), so the margin follows the selection state.
        setIcon(createSwatchIcon(clr.color));

        setFont(list.getFont());

        if (clr instanceof SpotColor) {
            SpotColor spotColor = (SpotColor) clr;
            label = spotColor.getLabel(0, useHtml);
            tooltip = spotColor.toHtml(true);

            if (boldSelected && spotColor.hasMultipleModes()) {
                // If the label contains "<html>", the six characters of that tag are replaced by
                // "<html><b>" and "</html>" by "</b></html>", so "<html>Red</html>" becomes
                // "<html><b>Red</b></html>". Otherwise the plain text is escaped and wrapped.
                int k = label.indexOf("<html>");
                if (k != -1) {
                    label = "<html><b>" + label.substring(k + 6);
                    k = label.indexOf("</html>");
                    if (k != -1) {
                        label = label.substring(0, k) + "</b></html>";
                    }
                } else {
                    label = "<html><b>" + TextNode.escapeHtml(label, true) + "</b></html>";
                }
            }

        } else {
            label = clr.getLabel();
            // For example "Red (255, 0, 0)", with the localized "Opaque" text appended only when
            // the tag is enabled.
            tooltip = clr.getLabel() + " (" + clr.color.getRed() + ", " + clr.color.getGreen() + ", " + clr.color.getBlue() + ")" + (clr.enabled ? " " + Messages.getString("Opaque") : "");
        }
        setText(label);
        setToolTipText(tooltip);

        return this;
    }

    final ImageIcon createSwatchIcon(Color clr) {
        // Both sizes come from the preferred height, so a label 20 pixels high yields a 20x18
        // image.
        int w = getPreferredSize().height;
        int h = getPreferredSize().height - 2;

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = img.getGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
        g.setColor(clr);
        // Leaves a two-pixel strip on the left in the background colour between the cell edge and
        // the swatch.
        g.fillRect(2, 0, w - 2, h);
        g.dispose();

        return new ImageIcon(img);
    }

}
