/*
 * Paints a document entry's thumbnail, taken from an icon cache, at the component's top-left
 * corner, or draws a fallback frame when no icon is returned. paint builds a cache key from the
 * entry and passes the cache a listener. On delivery, the listener repaints only while some part
 * of the component is visible.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public final class ThumbnailView extends JComponent {
    DocumentItem entry;
    IconCache cache;
    IconCallback listener;

    public ThumbnailView(final DocumentItem entry, IconCache cache) {
        this.entry = entry;
        this.cache = cache;
        // One listener is made per view and reused for every cache request; isWanted ignores its
        // argument and checks only visibility.
        this.listener = new IconCallback() {
            @Override
            public final boolean isWanted(Object user) {
                return hasVisibleArea();
            }

            @Override
            public final void deliver(Object result) {
                // The delivered result is not drawn here; repaint leads to paint, which asks the
                // cache again.
                if (isWanted(result)) {
                    repaint();
                }
            }
        };
    }

    private boolean hasVisibleArea() {
        if (!getVisibleRect().isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        if ((entry != null) && (entry.hasThumbnail())) {
            String iconKey;
            // Key precedence: icon key, else source key (or default key) plus the suffix's text.
            // For example, source key "doc" with suffix 2 gives "doc2".
            iconKey = (entry.getIconKey() != null)
                    ? entry.getIconKey()
                    : (((entry.getSourceKey() != null)
                    ? entry.getSourceKey()
                    : entry.getDefaultKey()) + ((entry.getKeySuffix() != null)
                    ? entry.getKeySuffix().toString()
                    : ""));
            ImageIcon icon = (ImageIcon) cache.getIcon(iconKey, entry, listener);
            if (icon != null) {
                g2d.drawImage(icon.getImage(), 0, 0, this);
                // Returning here skips the fallback and leaves the antialiasing hint unchanged.
                return;
            }
        }
        // paint fallback icon
        Object oldAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle rc = new Rectangle(getWidth(), getHeight());
        // Shrinking by one keeps the right and bottom lines inside the component's pixels.
        rc.setSize(rc.width - 1, rc.height - 1);
        if (entry.isAvailable()) {
            Color oldC = g2d.getColor();
            g2d.setColor(Color.white);
            g2d.fillRect(rc.x, rc.y, rc.width, rc.height);
            g2d.setColor(oldC);
        }
        // Draws the right, bottom and left edges only; no top edge is drawn.
        g2d.drawLine(rc.x + rc.width, rc.y, rc.x + rc.width,
                rc.y + rc.height);
        g2d.drawLine(rc.x, rc.y + rc.height, rc.x + rc.width,
                rc.y + rc.height);
        g2d.drawLine(rc.x, rc.y, rc.x, rc.y + rc.height);

        // An unavailable entry gets a cross through the box instead of the white fill.
        if (!entry.isAvailable()) {
            g2d.drawLine(rc.x, rc.y, rc.x + rc.width,
                    rc.y + rc.height);
            g2d.drawLine(rc.x + rc.width, rc.y, rc.x,
                    rc.y + rc.height);
        }
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                oldAA != null
                ? oldAA
                : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }
}
