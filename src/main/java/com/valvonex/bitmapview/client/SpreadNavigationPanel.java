/*
 * Toolbar group with a spread-mode toggle and back and forward buttons that drive a CadDocument's
 * view. A view listener keeps the toggle and the button enablement in step with the viewer's
 * display mode and page position. In display mode 9 the back and forward handlers add an extra
 * scroll step, chosen by page parity and the spread start side.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class SpreadNavigationPanel extends JPanel {
    
    private CadDocument viewer = null;
    private JToggleButton spreadToggle = new JToggleButton();
    private JButton backButton = new JButton();
    private JButton forwardButton = new JButton();
    
    public SpreadNavigationPanel(CadDocument viewer) {
        
        this.viewer = viewer;
        
        // Back drives scrollRight and forward drives scrollLeft on the frame's document view.
        // Errors from any of the three handlers are shown in a dialog, not thrown.
        ToolbarUtil.configureButton(backButton, this, "Back20.gif", "Back20Disabled.gif", "PagelistPreviousTT", null, new ActionListener() { public void actionPerformed(ActionEvent e) { goBack(); } }, null, null);
        ToolbarUtil.configureButton(forwardButton, this, "Forward20.gif", "Forward20Disabled.gif", "PagelistNextTT", null, new ActionListener() { public void actionPerformed(ActionEvent e) { goForward(); } }, null, null);
        ToolbarUtil.configureButton(spreadToggle, this, "ReaderSpread20.png", null, "ReaderSpreadTT", null, new ActionListener() { public void actionPerformed(ActionEvent e) { applySpreadMode(); } }, null, null);
        
        this.setAlignmentX(0.0f);
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setOpaque(false);
        
        JPanel buttons = ToolbarUtil.createRowPanel();
        buttons.add(spreadToggle);
        buttons.add(ToolbarUtil.createTallSpacer());
        buttons.add(backButton);
        buttons.add(ToolbarUtil.createTallSpacer());
        buttons.add(forwardButton);
        
        // Stacks a label row above the button row, then pads that with struts on both sides inside
        // group.
        JPanel titled = ToolbarUtil.createRowPanel();
        titled.setLayout(new BoxLayout(titled, BoxLayout.Y_AXIS));
        ToolbarUtil.addLabelRow(titled, Messages.getString("PagelistTitle"));
        titled.add(buttons);
        
        //group
        JPanel group = ToolbarUtil.createRowPanel();
        group.add(ToolbarUtil.createStrut());
        group.add(titled);
        group.add(ToolbarUtil.createStrut());

        this.add(group);

        viewer.addViewListener(new ViewListener()
        {
            public void onVisibilityChanged(boolean visible) throws Exception
            {
                // Button states are refreshed when the view becomes hidden and on every index
                // change.
                if (!visible)
                    updateButtonStates();
            }

            public void onIndexChanged(int index) throws Exception
            {
                updateButtonStates();
            }
        });
    }
    private void updateButtonStates()
    {
        //reflect viewer's state
        spreadToggle.setSelected(this.viewer.getDisplayMode() == 9);

        // Without pages the back and forward buttons keep their previous state. Back is enabled
        // from page 2 and forward up to the second-to-last page, so with 5 pages page 1 allows
        // only forward.
        if (viewer.currentPage.hasPages())
        {
            int j = viewer.currentPage.getPageNumber();
            int k = viewer.currentPage.getPageCount();
            backButton.setEnabled(j>1);
            forwardButton.setEnabled(j<k);
        }
    }

    private boolean isSpreadAligned()
    {
        int j = viewer.currentPage.getPageNumber();
        // Aligned means an even page when the spread starts on side 1, or an odd page when it
        // starts on side 2; page 4 with start side 1 is aligned.
        if ((viewer.currentPage.getSpreadStartSide(this.viewer.getOrientation())==1) && (j%2)==0 || (viewer.currentPage.getSpreadStartSide(this.viewer.getOrientation())==2) && (j%2)!=0)
            return true;
        else
            return false;
    }

    private void goBack()
    {
        try
        {
            // In spread mode an unaligned page gets an extra scrollRight first, so page 3 with
            // start side 1 scrolls right twice.
            if (viewer.getDisplayMode()==9 && viewer.currentPage.hasPages() && !isSpreadAligned())
                viewer.getViewerFrame().documentView.scrollRight();
            this.viewer.getViewerFrame().documentView.scrollRight();
        }
        catch (Throwable t)
        {
            UiUtil.showError(this, Messages.getString("ReaderSpreadError"), t);
        }
    }
    private void goForward()
    {
        try
        {
            // Here an aligned page gets the extra scrollLeft, so page 4 with start side 1 scrolls
            // left twice.
            if (viewer.getDisplayMode()==9 && viewer.currentPage.hasPages() && isSpreadAligned())
                viewer.getViewerFrame().documentView.scrollLeft();
            this.viewer.getViewerFrame().documentView.scrollLeft();
        }
        catch (Throwable t)
        {
            UiUtil.showError(this, Messages.getString("ReaderSpreadError"), t);
        }
    }
    private void applySpreadMode()
    {
        try
        {
            // Orientation 1 when selected, 0 otherwise; setOrientation switches display mode 9 on
            // or off with it.
            this.viewer.setOrientation(spreadToggle.isSelected() ? 1 : 0);
        }
        catch (Throwable t)
        {
            UiUtil.showError(this, Messages.getString("ReaderSpreadError"), t);
        }
    }

}
