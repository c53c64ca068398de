/*
 * Builds an AnnotationListItem for each non-null DocumentItem and places it in its own half of a
 * horizontal BoxLayout; a null item leaves its half empty. The constructor measures both halves
 * and then pins each to the same size. refreshPanels later hands an item to both views' matches
 * and reports whether either returned true. initPanels must run before anything touches leftPanel
 * or rightPanel, since they are created there.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/*
 * Shows two items side by side in equally sized halves.
 */
public final class PairedChannelPanel extends JPanel {

    /**
     * Null when the matching constructor argument was null; refreshPanels skips a null view.
     */
    AnnotationListItem leftView = null;
    AnnotationListItem rightView = null;

    public PairedChannelPanel( DocumentItem left, DocumentItem right,
            IconCache iconCache, CadDocument doc ) {

        initPanels();

        if ( left != null ) {
            leftView = new AnnotationListItem( left, iconCache, doc );
            leftPanel.add( leftView, BorderLayout.CENTER );
        }
        if ( right != null ) {
            rightView = new AnnotationListItem( right, iconCache, doc );
            rightPanel.add( rightView, BorderLayout.CENTER );
        }
            // both halves get the larger size, at least the thumbnail width
        int prefWidth = Math.max( Math.max( leftPanel.getPreferredSize().width,
                rightPanel.getPreferredSize().width ),
                iconCache.thumbWidth + 2 );
        int prefHeight = Math.max( leftPanel.getPreferredSize().height,
                rightPanel.getPreferredSize().height );

        leftPanel.setPreferredSize( new Dimension( prefWidth, prefHeight ) );
        // Minimum, preferred and maximum are made equal so BoxLayout neither stretches nor
        // squeezes a half.
        leftPanel.setMinimumSize( leftPanel.getPreferredSize() );
        leftPanel.setMaximumSize( leftPanel.getPreferredSize() );
        rightPanel.setPreferredSize( new Dimension( prefWidth, prefHeight ) );
        rightPanel.setMinimumSize( rightPanel.getPreferredSize() );
        rightPanel.setMaximumSize( rightPanel.getPreferredSize() );

        // Example: halves fixed at 120 by 60 give a panel size of 250 by 70.
        setPreferredSize( new Dimension( 2 * prefWidth + 10, prefHeight + 10 ) );
    }

    final boolean refreshPanels( DocumentItem docItem ) {
        boolean didChange = false;
        if ( leftView != null ) {
            // |= always evaluates its right side, so both views are asked even when the left one
            // already returned true.
            didChange |= leftView.matches(docItem);
        }
        if ( rightView != null ) {
            didChange |= rightView.matches(docItem);
        }
        return didChange;
    }

    private JPanel leftPanel;
    private JPanel rightPanel;

    private void initPanels() {
        leftPanel = new JPanel();
        rightPanel = new JPanel();

        this.setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );

        leftPanel.setLayout( new BorderLayout() );
        // This is only a starting minimum; the constructor replaces it with the computed size.
        leftPanel.setMinimumSize( new Dimension( 100, 50 ) );
        add( leftPanel );

        rightPanel.setLayout( new BorderLayout() );
        rightPanel.setMinimumSize( new Dimension( 100, 50 ) );
        add( rightPanel );
    }

}
