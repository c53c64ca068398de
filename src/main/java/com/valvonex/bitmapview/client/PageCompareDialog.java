/*
 * Modal dialog that asks for a page to compare against and a range of pages, then reports the
 * answer through public fields. The constructor builds the widgets with initComponents, fills the
 * page combo with 1 to pagesCount, groups the three radio buttons, and hides options that do not
 * apply to the current page or sibling count. It then replaces the English default texts with
 * localized messages. OK stores a range code and a 1-based page number, Cancel sets cancelled, and
 * both hide and dispose the dialog, so a caller can read the fields once the modal setVisible call
 * returns.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;

/**
 * Simple dialog to collect parameters for a page comparison.
 */
public final class PageCompareDialog extends JDialog
    {
       /**
        * Only the Cancel button sets this; closing the window through its frame leaves it false.
        */
       public boolean cancelled = false;
       /**
        * Range code written by confirmSelection: 0 for the current page only, 1 for current and
        * following pages, 2 for all pages.
        */
       public int rangeChoice = 0;
       /**
        * 1-based page number once OK is pressed; -1 means OK was never pressed.
        */
       public int selectedPage = -1;
 

        /** Creates new form PageCompare */
        public PageCompareDialog(Frame parent, int currentPage,
            int siblingsCount, int pagesCount)
        {
            super(parent, true);
            // Must run first, because it creates every widget the following lines use.
            initComponents();

            // Drops the four placeholder items from initComponents before adding one entry per
            // page.
            pageCombo.removeAllItems();
            for (int i = 1; i <= pagesCount; i++) {

                pageCombo.addItem(Integer.toString(i));
            }
            // currentPage is 1-based, so page 12 selects index 11. A currentPage beyond pagesCount
            // selects index 0.
            pageCombo.setSelectedIndex(currentPage > pagesCount ? 0
                : (currentPage - 1));
            // One ButtonGroup makes the three choices mutually exclusive, so confirmSelection
            // finds at most one selected.
            rangeGroup.add(currentPageButton);

            rangeGroup.add(followingPagesButton);
           
            rangeGroup.add(allPagesButton);

            // if we are on the first page, the 'current and following pages'
            // button is not very useful
            followingPagesButton.setVisible(currentPage != 1);

            // if we have just one sibling, then offer only the
            // current page option
            rangePanel.setVisible(siblingsCount != 1);

            // Preselecting the first choice means OK without any click yields rangeChoice 0.
            currentPageButton.setSelected(true);
            // The localized texts override the English defaults set in initComponents.
            pageLabel.setText(Messages.getString("PagelistComparePage"));
            setupLabel.setText(Messages.getString("PagelistCompareRange"));
            currentPageButton.setText(Messages.getString("PagelistCompareCurrent"));
            followingPagesButton.setText(Messages.getString("PagelistCompareFollowing"));
            allPagesButton.setText(Messages.getString("PagelistCompareAll"));
            okButton.setText(Messages.getString("OkButton"));
            cancelButton.setText(Messages.getString("CancelButton"));
           
            // Packs again because the localized texts can change the preferred sizes.
            pack();
        }

        private void initComponents()
        {
          
            rangeGroup = new ButtonGroup();

            topPanel = new javax.swing.JPanel();
            pagePanel = new javax.swing.JPanel();
            pageLabel = new javax.swing.JLabel();
            pageCombo = new javax.swing.JComboBox();
            centerPanel = new javax.swing.JPanel();
            rangePanel = new javax.swing.JPanel();
            setupLabel = new javax.swing.JLabel();
            currentPageButton = new javax.swing.JRadioButton();
            followingPagesButton = new javax.swing.JRadioButton();
            allPagesButton = new javax.swing.JRadioButton();
            buttonPanel = new javax.swing.JPanel();
            okButton = new javax.swing.JButton();
            cancelButton = new javax.swing.JButton();

            // Closing the window this way runs neither handler, so cancelled stays false and
            // selectedPage stays -1.
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            pageLabel.setText("Compare to page:");
            pagePanel.add(pageLabel);

            // Placeholder entries, replaced by the constructor.
            pageCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[]
                {"Item 1", "Item 2", "Item 3", "Item 4"}));
            pageCombo.setAlignmentX(0);
            pageCombo.setMaximumSize(new java.awt.Dimension(70, 20));
            pageCombo.setMinimumSize(new java.awt.Dimension(70, 20));
            pageCombo.setPreferredSize(new java.awt.Dimension(70, 22));
            pagePanel.add(pageCombo);

            topPanel.add(pagePanel);

            getContentPane().add(topPanel,
                java.awt.BorderLayout.PAGE_START);

            // The 22-pixel left border indents the range options under the page row.
            rangePanel
                .setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 22, 0, 0));
            // Axis 1 is BoxLayout.Y_AXIS, which stacks the label and the radio buttons vertically.
            rangePanel.setLayout(new BoxLayout(rangePanel, 1));

            setupLabel.setText("Setup comparison for:");
            rangePanel.add(setupLabel);

            currentPageButton.setText("Current page only");
            // The larger top margin of 6 separates the first option from the label above it.
            currentPageButton.setMargin(new Insets(6, 12, 2, 2));
            rangePanel.add(currentPageButton);

            followingPagesButton.setText("Current and following pages");
            followingPagesButton.setMargin(new Insets(2, 12, 2, 2));
            rangePanel.add(followingPagesButton);

            allPagesButton.setText("All pages");
            allPagesButton.setMargin(new Insets(2, 12, 2, 2));
            rangePanel.add(allPagesButton);

            centerPanel.add(rangePanel);

            getContentPane().add(centerPanel,
                java.awt.BorderLayout.CENTER);

            okButton.setText("OK");
            okButton.addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent
                        evt)
                    {
                        confirmSelection();
                    }
                });

            buttonPanel.add(okButton);

            cancelButton.setText("Cancel");
            cancelButton.addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent
                        evt)
                    {
                        cancelSelection();
                    }
                });

            buttonPanel.add(cancelButton);

            getContentPane().add(buttonPanel,
                java.awt.BorderLayout.PAGE_END);

            pack();
        }

        // okButton handler
        private void confirmSelection()
        {
            // If no button is selected, rangeChoice keeps its previous value.
            if (currentPageButton.isSelected()) {

                rangeChoice = 0;
            }

            else if (followingPagesButton.isSelected()) {

                rangeChoice = 1;
            }

            else if (allPagesButton.isSelected()) {

                rangeChoice = 2;
            }
            // Converts the 0-based combo index back to a page number, for example index 11 becomes
            // page 12; with no selection the index -1 gives 0.
            selectedPage = pageCombo.getSelectedIndex() + 1;

            // Hiding ends the modal wait of the caller; dispose then releases the window
            // resources.
            setVisible(false);
            dispose();
        }

        // cancelButton handler
        private void cancelSelection()
        {
            // Leaves rangeChoice and selectedPage untouched, so the caller should check this flag
            // first.
            cancelled = true;
            setVisible(false);
            dispose();
        }

      
        private static void launch()
        {
            // Schedules CompareDialogLauncher to run on the Swing event dispatch thread instead of
            // the calling thread.
            java.awt.EventQueue.invokeLater(new CompareDialogLauncher());
}

 
  
        /**
         * All widget fields are assigned in initComponents, and the constructor relies on them
         * being non-null.
         */
        private javax.swing.JRadioButton allPagesButton;
        private javax.swing.JPanel buttonPanel;
        private javax.swing.JPanel centerPanel;
        private javax.swing.JButton cancelButton;
        private javax.swing.JRadioButton currentPageButton;
        private javax.swing.JRadioButton followingPagesButton;
        private javax.swing.JButton okButton;
        private javax.swing.JComboBox pageCombo;
        private javax.swing.JLabel pageLabel;
        private javax.swing.JPanel pagePanel;
        private javax.swing.ButtonGroup rangeGroup;
        private javax.swing.JPanel rangePanel;
        private javax.swing.JLabel setupLabel;
        private javax.swing.JPanel topPanel;
     
    }
