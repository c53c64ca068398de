/*
 * Shows three stacked lists for a CadDocument: the current pages, the diff pages with their
 * versions, and the CAD pages with their versions. Clicks in these lists become page, diff and CAD
 * selections on that model. Each list is collapsed or expanded by one bit of expandMask, and
 * refreshView rebuilds all three lists through updateList. VersionCellRenderer draws each row from
 * its position relative to the listIndex that updateList writes onto every page. The selection
 * listeners call selectDiffItem or selectCadItem, which change the current page, call switchPage
 * and collapse the list again. A ViewListener registered in the constructor keeps the panel in
 * step with the model and is removed by detachListener when the panel floats or closes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.TitledBorder;

public final class DocumentListPanel extends JPanel {

    /**
     * The one-int Color constructor keeps only the RGB part, so this copy of the theme highlight
     * is always opaque. It is the list selection background and, in floating mode, the header
     * background.
     */
    final Color accentColor = new Color(PPMetalTheme.getHighlightColor().getRGB());

    // Bit mask of expanded lists: 1 = current, 2 = diff, 4 = CAD
    int expandMask;
    /**
     * Stays true until the last line of the constructor. While it is set, channelMatchChanged
     * returns at once, so filling and preselecting the combo never writes a matching mode back to
     * the model.
     */
    private boolean initializing = true;

    /**
     * The 50-pixel icons drawn on list rows. bothIcon is also handed to the IconCache, and the
     * renderer falls back to it whenever it ends up with no icon.
     */
    Icon currentIcon = null, bothIcon = null, cadOverlayOffIcon = null, cadIcon = null;
    /**
     * Passed to every loader.getIcon call in the renderer. isWanted says whether any of the three
     * lists has the item in its visible rows, and deliver repaints only the lists that do.
     */
    IconCallback repaintListener;
    public boolean refreshPending;

    /**
     * Handlers added by addListener. notifyListeners asks each of them in order.
     */
    private Vector listeners = new Vector(1, 1);
    CadDocument diffModel;
    PanelListener callback;
    ViewListener diffListener;

    /**
     * Set while updateList replaces a list's data. isItemVisible returns false meanwhile, so icon
     * callbacks do not walk a model that is being rebuilt.
     */
    boolean updatingLists = false;


    /**
     * topLeftTools and topAlignment may be null and are then skipped. bottomAlignment and
     * bottomTools are used without a null check.
     */
    public DocumentListPanel(AlignmentPanel topAlignment, DiffToolPanel topLeftTools,
        AlignmentPanel bottomAlignment, DiffToolPanel bottomTools, CadDocument diffModelIn, PanelListener callbackIn,
        boolean floatingMode, boolean cadVisible) {
        diffModel = diffModelIn;
        callback = callbackIn;

        // Only the diff list may start expanded
        expandMask = cadVisible ? 2 : 0;

        currentIcon = UiUtil.loadIcon("ViewCurrent50.png", this);
        bothIcon = UiUtil.loadIcon("ViewBoth50.png", this);
        cadOverlayOffIcon = UiUtil.loadIcon("ViewCurrent50.png", this);
        cadIcon = UiUtil.loadIcon("Cad1View50.png", this);

        // The icon cache lives on the model and is created only when none exists yet, so panels on
        // the same model share it. It makes 50 by 50 icons to fit the 54-pixel rows.
        if (diffModel.loader == null)
            diffModel.loader = new IconCache(diffModel.getViewerFrame(), diffModel, 50, 50, bothIcon);

        repaintListener = new IconCallback() {

            // Reports false only when the item is outside the visible rows of all three lists. It
            // also reports false while updatingLists is set.
            public final boolean isWanted(Object version) {
                if (!isItemVisible(diffList, version) && !isItemVisible(currentList, version)
                    && !isItemVisible(cadList, version)) return false;
                return true;
            }

            public final void deliver(Object version) {
                // Repaints each list that shows the item, so a row redraws once its icon arrives.
                if (isItemVisible(diffList, version)) diffList.repaint();
                if (isItemVisible(currentList, version)) currentList.repaint();
                if (isItemVisible(cadList, version)) cadList.repaint();
            }
        };

		// Must run before any of the setup below, because every button, label, list and panel used
		// in the rest of the constructor is created there.
		buildComponents();

        // Buttons showing and hiding the lists
        showCurrentButton.setRolloverEnabled(true);
        showCurrentButton.setMargin(ToolbarUtil.zeroInsets());

        showDiffButton.setIcon(UiUtil.loadIcon("toolbarshow20.png", this));
        showDiffButton.setSelectedIcon(UiUtil.loadIcon("toolbarhide20.png", this));
        showDiffButton.setRolloverEnabled(true);
        showDiffButton.setMargin(ToolbarUtil.zeroInsets());

        showCadButton.setIcon(UiUtil.loadIcon("toolbarshow20.png", this));
        showCadButton.setSelectedIcon(UiUtil.loadIcon("toolbarhide20.png", this));
        showCadButton.setRolloverEnabled(true);
        showCadButton.setMargin(ToolbarUtil.zeroInsets());

        closeCurrentButton.setIcon(UiUtil.loadIcon("close20.gif", this));
		closeCurrentButton.setRolloverEnabled(true);
		closeCurrentButton.setMargin(ToolbarUtil.zeroInsets());

        closeCadButton.setIcon(UiUtil.loadIcon("close20.gif", this));
		closeCadButton.setRolloverEnabled(true);
		closeCadButton.setMargin(ToolbarUtil.zeroInsets());

        // Swatches of diff colours 0 and 1. refreshIcons rebuilds the same two icons when the
        // model sets a new palette.
        addColorButton.setIcon(DiffModePanel.swatchIcon(diffModel.getDiffColor(0), null));
        addColorButton.setRolloverEnabled(true);
        addColorButton.setFocusable(false);
        addColorButton.setMargin(ToolbarUtil.zeroInsets());
        addColorButton.setToolTipText(Messages.getString("DiffAddColor"));

        subColorButton.setIcon(DiffModePanel.swatchIcon(diffModel.getDiffColor(1), null));
        subColorButton.setRolloverEnabled(true);
        subColorButton.setFocusable(false);
        subColorButton.setMargin(ToolbarUtil.zeroInsets());
        subColorButton.setToolTipText(Messages.getString("DiffSubColor"));

        cadViewButton.setIcon(UiUtil.loadIcon("Cad1View20.gif", this));
        cadViewButton.setRolloverEnabled(true);
        cadViewButton.setFocusable(false);
        cadViewButton.setMargin(ToolbarUtil.zeroInsets());
        cadViewButton.setToolTipText(Messages.getString("DiffSubColor"));
        
        channelSettingsButton.setText(Messages.getString("DocumentListChannelSetttings"));

        // Double-clicking a collapsed list expands it
        configureList(currentList, 1, currentScroll);
        configureList(diffList, 2, diffScroll);
        configureList(cadList, 4, cadScroll);

        // The three entries are combo indices 0 to 2. setChannelMatch and channelMatchChanged
        // translate between these indices and the model's matching modes.
        channelMatchCombo.addItem(Messages.getString("MapChanAuto0"));
        channelMatchCombo.addItem(Messages.getString("MapChanAuto1"));
        channelMatchCombo.addItem(Messages.getString("MapChanAuto2"));

        currentLabel.setIcon(UiUtil.loadIcon("ViewCurrent20.gif", this));
        currentLabel.setText(Messages.getString("DocumentListCurrentLabel"));

        diffLabel.setIcon(UiUtil.loadIcon("ViewPrevious20.gif", this));
        diffLabel.setText(Messages.getString("DocumentListDiffLabel"));

		cadLabel.setIcon(UiUtil.loadIcon("Cad1View20.gif", this));
		cadLabel.setText(Messages.getString("DocumentListCadLabel"));

		channelMatchBar.setBorder(new TitledBorder(Messages.getString("DocumentListChannelMatch")));
		alignmentPanelA.setBorder(new TitledBorder(Messages.getString("DocumentListAlignment")));
		alignmentPanelB.setBorder(new TitledBorder(Messages.getString("DocumentListAlignment")));
		
        // Floating panels add a header bar with a collapse toggle and close buttons
        if (floatingMode) {
            headerPanel.setBackground(accentColor);
            headerPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

            // The toggle hides bodyPanel and footer together. getMaximumSize then caps the panel
            // at its preferred height, so the collapsed panel shrinks to the header.
            CollapsibleToggleButton ctb = new CollapsibleToggleButton(true, null, new JComponent[]{bodyPanel, footer});
            headerPanel.add(ctb);

            final JLabel title = new JLabel(Messages.getString("DocumentListTitle"));
            title.setForeground(Color.white);
            title.setMaximumSize(new Dimension(2000, 50));
            title.setFont(PPMetalTheme.getBoldFont());
            headerPanel.add(title);

            JButton b;
            headerPanel.add(b = new JButton());
            b.setIcon(UiUtil.loadIcon("Float16.png", this));
            b.setText("");
            b.setToolTipText(Messages.getString("PanelFloat"));
            b.setBorderPainted(false);
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(18, 18));
            b.setRolloverEnabled(true);
            b.setBackground(accentColor);
            b.setAlignmentX(1.0f);
            b.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    floatPanel();
                }
            });

            headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));
            headerPanel.add(b = new JButton());
            b.setIcon(UiUtil.loadIcon("Close16.png", this));
            b.setText("");
            b.setToolTipText(Messages.getString("PanelClose"));
            b.setBorderPainted(false);
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(18, 18));
            b.setRolloverEnabled(true);
            b.setBackground(accentColor);
            b.setAlignmentX(1.0f);
            b.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    closePanel();
                }
            });

            // In floating mode the header carries its own float and close buttons, so the footer
            // row with the same two actions is hidden.
            footerRow.setVisible(false);
        }

        // The footer button is labelled "PanelFloat" in floating mode and "PanelDock" otherwise.
        // In both cases its action is floatPanel.
        floatButton.setText(Messages.getString(floatingMode ? "PanelFloat" : "PanelDock"));
        closePanelButton.setText(Messages.getString("PanelClose"));

        if (topLeftTools != null) {
            // The optional top tools and top alignment go into the first titled alignment box,
            // which sits inside settingsPanel.
            alignmentPanelA.add(topLeftTools);
            topLeftTools.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        }

        if (topAlignment != null) {
            alignmentPanelA.add(topAlignment);
            topAlignment.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
            topAlignment.setAlignmentX(0.0f);
            topAlignment.setAlignmentY(0.5f);
        }

        // The bottom alignment is laid out like the top one, but is added to alignmentPanelB,
        // whose container updateVisibility shows only for flagged CAD pages with document XML.
        bottomAlignment.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        bottomAlignment.setAlignmentX(0.0f);
        bottomAlignment.setAlignmentY(0.5f);
        alignmentPanelB.add(bottomTools);
        alignmentPanelB.add(bottomAlignment);
        validate();

        // Refresh icons, channel matching and CAD visibility when the diff model changes
        diffListener = new ViewListener() {

            public final void onVisibilityChanged(boolean visibility) throws Exception {
                // Only a change to hidden triggers a refresh. A change to visible is ignored here.
                if (!visibility) updateVisibility();
            }

            public final void onStepChanged(int newStep) throws Exception {
                setChannelMatch(newStep);
            }

            public final void onIndexChanged(int newIndex) throws Exception {
                updateCadVisibility(newIndex);
            }

            public final void onPaletteSet(Color[] newPalette) throws Exception {
                refreshIcons();
            }
        };

        // The listener is registered first; the initial sync then brings the lists, combo and icon
        // panels in line with the model's current state. The CAD view button panel is hidden after
        // that sync, and initializing is cleared last so the combo selection made by
        // setChannelMatch is not sent back.
        diffModel.addViewListener(diffListener);
        updateVisibility();
        setChannelMatch(diffModel.getColorMatching());
        updateCadVisibility(diffModel.getDisplayMode());
        cadViewPanel.setVisible(false);
        initializing = false;
    }

    /**
     * While bodyPanel is hidden by the collapse toggle, the height is limited to the preferred
     * height, so a vertical box layout cannot stretch the header-only panel. The width limit stays
     * as inherited.
     */
    public final Dimension getMaximumSize() {
        if (!bodyPanel.isVisible())
            return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
        return super.getMaximumSize();
    }

    /**
     * The combo has three entries, so any larger mode shows as the last one. For example, mode 3
     * selects index 2, and channelMatchChanged turns index 2 back into 3.
     */
    private void setChannelMatch(int step) {
        if (step > 2) step = 2;
        channelMatchCombo.setSelectedIndex(step);
    }

    private void updateCadVisibility(int displayMode) {
        // Both swatch panels appear only when a page is open and the display mode counts as middle
        // for PageModes. Otherwise they are hidden together.
        boolean showCad = diffModel.isPageOpen() && PageModes.isMiddle(displayMode);
        currentIconPanel.setVisible(showCad);
        diffIconPanel.setVisible(showCad);
    }

    private void refreshIcons() {
        addColorButton.setIcon(DiffModePanel.swatchIcon(diffModel.getDiffColor(0), null));
        subColorButton.setIcon(DiffModePanel.swatchIcon(diffModel.getDiffColor(1), null));
    }

    /**
     * Scans only the rows between the first and last visible index, comparing each entry with
     * equals. Returns false during updateList, when nothing is shown (index -1), or once the index
     * passes the model size.
     */
    private boolean isItemVisible(JList list, Object id) {
        if (updatingLists) return false;
        int first, last;

        synchronized (list) {
            first = list.getFirstVisibleIndex();
            last = list.getLastVisibleIndex();
        }

        for (int i = first; i <= last; ++i) {
            // getFirstVisibleIndex gives -1 for an empty or unshown list, and such indices are
            // skipped.
            if (i < 0) continue;
            synchronized (list) {
                if (i >= list.getModel().getSize()) return false;
                Object id2 = list.getModel().getElementAt(i);
                if (id2 == null || !id2.equals(id)) continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Gives a list its fixed row height, selection colour, expand-on-double-click handler, its
     * renderer and a scroll-to-selection on resize. flagIn is the list's bit in expandMask and
     * also the renderer's list type.
     */
    private void configureList(JList list, int flagIn, JScrollPane listPane) {
        final int flag = flagIn;
        final JList list2 = list;
        // 54 pixels holds a 50-pixel icon plus the renderer's two-pixel top and bottom border.
        list.setFixedCellHeight(54);
        list.setSelectionBackground(accentColor);

        list.addMouseListener(new MouseAdapter() {
            
        	public final void mousePressed(MouseEvent e) {
                try {

                    // Presses on an expanded list are left to the selection listeners; only a
                    // collapsed list reacts here.
                    if ((expandMask & flag) != 0) return;

                    if (Log.debug) Log.logMessage("CLICK: press " + e.getClickCount());

                    // Double-click expands the list
                    if (e.getClickCount() >= 2) {
                        // Sets the list's bit, rebuilds all lists through refreshView and lets the
                        // host relayout. Errors are shown in a dialog rather than passed to Swing.
                        expandMask |= flag;
                        refreshView();
                        callback.onPanelResized(DocumentListPanel.this);
                    }

                } catch (Throwable t) {
                    UiUtil.showError(DocumentListPanel.this, null, t);
                }
            }
        });

        // The renderer gets the same flag, so its 1, 2 or 4 matches the expandMask bit.
        list.setCellRenderer(new VersionCellRenderer(flag));
        list.addComponentListener(new ComponentAdapter() {
            // Keeps the selected row in view when the list's size changes, for example after
            // updateList sets new preferred heights.
            public final void componentResized(ComponentEvent e) { scrollToSelection(list2); }
        });
    }

    /**
     * Draws one row as an HTML label plus icon. The text depends on the list type, the row's
     * index, whether it is selected, and whether the page is the current page, the current page's
     * diff or CAD page, or another page.
     */
    final class VersionCellRenderer extends JLabel implements ListCellRenderer {

        int listType;

        /**
         * listTypeIn is 1 for the current list, 2 for the diff list and 4 for the CAD list. The
         * label is opaque so that the background set per row is painted.
         */
        public VersionCellRenderer(int listTypeIn) {
            listType = listTypeIn;
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 0));
        }

        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {

            // A null value gets no component at all.
            if (value == null) return null;

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            String s;
            Icon icon = null;

            // Label for values of unknown type
            s = "<html><i>Undefined</i></html>";

            try {

                if (value instanceof ApprovableDocumentPage) {

                    ApprovableDocumentPage id = (ApprovableDocumentPage) value;

                    // The current page is the only page that fills several rows in the diff and
                    // CAD lists. Its rows start at index 0, one per version.
                    if (id.equals(diffModel.currentPage)) {

                        // Diff list (type 2)
                        if (listType == 2) {

                            // Row 0 of the diff list stands for the current page itself. When it
                            // is selected, it shows the compare-off text if there is no diff page,
                            // or otherwise the current label, the diff version and the icon of the
                            // diff source. When it is not selected, it shows the prompt to turn
                            // comparing off.
                            if (index == 0) {
                                if (isSelected) {
                                    if (!id.hasDiffPage()) {
                                        s = "<html><b>" +
                                            TextNode.escapeHtml(Messages.getString("DocumentListCompareOff")) +
                                            "</b></html>";
                                        icon = currentIcon;
                                    } else {
                                        s = "<html><nobr><b>" +
                                            TextNode.escapeHtml(Messages.getString("DocumentListCurrent")) +
                                            "</b>" +
                                            "</nobr><br><nobr><b>" +
                                            Messages.getString("WCVersion") +
                                            "</b> " +
                                            TextNode.escapeHtml(id.getDiffVersion()) +
                                            "</nobr></html>";
                                        icon = diffModel.loader.getIcon(id.getDiffSource(), id, repaintListener);
                                    }
                                } else {
                                    s = "<html><b>" +
                                        TextNode.escapeHtml(Messages.getString("DocumentListCompareTurnOff")) +
                                        "</b></html>";
                                    icon = currentIcon;
                                }
                            } else {
                                // Rows 1 and up of the current page use the version at the same
                                // index in getVersions, because the current page's block starts at
                                // row 0.
                                ListEntry id2 = (ListEntry) id.getVersions().get(index);
                                s = "<html><nobr><b>" +
                                    TextNode.escapeHtml(Messages.getString("DocumentListCompareCurrent")) +
                                    "</b>" +
                                    "</nobr><br><nobr><b>" +
                                    Messages.getString("WCVersion") +
                                    "</b> " +
                                    TextNode.escapeHtml(id2.toString()) +
                                    "</nobr></html>";
                                icon = diffModel.loader.getIcon(id2.source, id, repaintListener);
                            }

                        // CAD list (type 4)
                        } else if (listType == 4) {

                            // Row 0 of the CAD list works like row 0 of the diff list. When
                            // selected, it shows the overlay-off text if there is no CAD source,
                            // or otherwise the CAD name and the CAD source icon. When not
                            // selected, it shows the prompt to turn the overlay off.
                            if (index == 0) {
                                if (isSelected) {
                                    if (id.getCadSource(true) == null) {
                                        s = "<html><b>" +
                                            TextNode.escapeHtml(Messages.getString("DocumentListCadOverlayOff")) +
                                            "</b></html>";
                                        icon = cadOverlayOffIcon;
                                    } else {
                                        s = "<html><b>" +
                                            Messages.getString("WCDocument") +
                                            "</b> " +
                                            TextNode.escapeHtml(id.getCadName() != null ? id.getCadName() : "CAD name not defined") +
                                            "</nobr></html>";
                                        icon = diffModel.loader.getIcon(id.getCadSource(true), id,
                                            repaintListener);
                                        // While the cache has nothing or only the bothIcon
                                        // placeholder, the generic CAD icon is shown instead.
                                        if (icon == null || icon == bothIcon) icon = cadIcon;
                                    }
                                } else {
                                    s = "<html><b>" +
                                        TextNode.escapeHtml(Messages.getString("DocumentListCadOverlayTurnOff")) +
                                        "</b></html>";
                                    icon = cadOverlayOffIcon;
                                }
                            } else {
                                // Other rows of the current page in the CAD list show project,
                                // document and version. The icon comes from the preview source, or
                                // from the CAD source when there is no preview.
                                s = "<html><nobr><b>" +
                                    Messages.getString("WCProject") +
                                    "</b> " +
                                    TextNode.escapeHtml(id.getProject()) +
                                    "</nobr><br><nobr><b>" +
                                    Messages.getString("WCDocument") +
                                    "</b> " +
                                    TextNode.escapeHtml(id.getDocumentName()) +
                                    "</nobr><br><nobr><b>" +
                                    Messages.getString("WCVersion") +
                                    "</b> " +
                                    TextNode.escapeHtml(id.getVersion()) +
                                    "</nobr></html>";
                                icon = diffModel.loader.getIcon((id.getPreviewSource() != null ? id.getPreviewSource() : id.getCadSource(true)), id,
                                    repaintListener);
                                if (icon == null || icon == bothIcon) icon = cadIcon;
                            }

                        // Current list (type 1)
                        } else {
                            // In the current list, every row of the current page shows project,
                            // document and version. The icon is picked by the same
                            // preview-or-CAD-source rule.
                            s = "<html><nobr><b>" +
                                Messages.getString("WCProject") +
                                "</b> " +
                                TextNode.escapeHtml(id.getProject()) +
                                "</nobr><br><nobr><b>" +
                                Messages.getString("WCDocument") +
                                "</b> " +
                                TextNode.escapeHtml(id.getDocumentName()) +
                                "</nobr><br><nobr><b>" +
                                Messages.getString("WCVersion") +
                                "</b> " +
                                TextNode.escapeHtml(id.getVersion()) +
                                "</nobr></html>";
                            icon = diffModel.loader.getIcon((id.getPreviewSource() != null ? id.getPreviewSource() : id.getCadSource(true)), id,
                                repaintListener);
                            if (icon == null || icon == bothIcon) icon = cadIcon;
                        }

                    // Rows of the diff page in the diff list
                    } else if (id.equals(((ApprovableDocumentPage) diffModel.currentPage).getDiffPage()) &&
                        listType == 2) {

                        // The diff page's block starts at its listIndex. For example, with 3
                        // current versions the block starts at row 3, so row 4 reads base version
                        // 1. The selected row shows the current page's diff version entry instead.
                        ListEntry id2 = isSelected ? ((ApprovableDocumentPage) diffModel.currentPage).getDiffVersionEntry() : (ListEntry) id.getBaseVersions().get(
                            index - id.listIndex);
                        s = "<html><nobr><b>" +
                            Messages.getString("WCProject") +
                            "</b> " +
                            TextNode.escapeHtml(id.getProject()) +
                            "</nobr><br><nobr><b>" +
                            Messages.getString("WCDocument") +
                            "</b> " +
                            TextNode.escapeHtml(id.getDocumentName()) +
                            "</nobr><br><nobr><b>" +
                            Messages.getString("WCVersion") +
                            "</b> " +
                            TextNode.escapeHtml(id2.toString()) +
                            "</nobr></html>";
                        icon = diffModel.loader.getIcon(id2.source, id, repaintListener);

                    // Rows of the CAD page in the CAD list
                    } else if (id.equals(((ApprovableDocumentPage) diffModel.currentPage).getCadPage()) && listType == 4) {

                        // A selected row, a page listed as a single row (listIndex -1), or a row
                        // before the page's block shows the current page's CAD version entry.
                        // Other rows read base CAD version index minus listIndex.
                        ListEntry id2 = (isSelected || id.listIndex == -1 || index < id.listIndex) ? ((ApprovableDocumentPage) diffModel.currentPage).getCadVersionEntry() : (ListEntry) id.getBaseCadVersions().get(
                            index - id.listIndex);
                        s = "<html><nobr><b>" +
                            Messages.getString("WCProject") +
                            "</b> " +
                            TextNode.escapeHtml(id.getProject()) +
                            "</nobr><br><nobr><b>" +
                            Messages.getString("WCDocument") +
                            "</b> " +
                            TextNode.escapeHtml(id.getDocumentName()) +
                            "</nobr><br><nobr><b>" +
                            Messages.getString("WCVersion") +
                            "</b> " +
                            TextNode.escapeHtml(id2 == null ? "No version available?!" : id2.toString()) +
                            "</nobr></html>";
                        icon = diffModel.loader.getIcon(id.getImageSource(), id, repaintListener);
                        if (icon == null || icon == bothIcon) icon = cadIcon;

                    // Any other page
                    } else {
                        // Pages other than the current, diff or CAD page appear as a single row
                        // with project and document only.
                        s = "<html><nobr><b>" +
                            Messages.getString("WCProject") +
                            "</b> " +
                            TextNode.escapeHtml(id.getProject()) +
                            "</nobr><br><nobr><b>" +
                            Messages.getString("WCDocument") +
                            "</b> " +
                            TextNode.escapeHtml(id.getDocumentName()) +
                            "</nobr></html>";
                        icon = diffModel.loader.getIcon(id.getPreviewSource() != null ? id.getPreviewSource() : id.getImageSource(), id, repaintListener);
                        // The CAD icon replaces a missing icon. It replaces the placeholder only
                        // when there is no preview source, so a page with a preview keeps bothIcon
                        // while its preview loads.
                        if (icon == null || (id.getPreviewSource() == null && icon == bothIcon)) icon = cadIcon;
                    }

                } else if (value instanceof DocumentItem) {
                    DocumentItem dr = (DocumentItem) value;
                    // Non-page items show their escaped toString in bold. Other values show their
                    // plain toString without escaping.
                    s = "<html><b>" + TextNode.escapeHtml(dr.toString()) + "</b></html>";
                } else {
                    s = value.toString();
                }

            } catch (Exception e1) {
                // After an error the row keeps the "Undefined" text and, with no icon, gets
                // bothIcon below.
                e1.printStackTrace();
            }

            if (icon == null) icon = bothIcon;
            setText(s);
            // The tooltip repeats the full HTML text, so rows cut off by the fixed width can still
            // be read.
            setToolTipText(s);
            setIcon(icon);
            setFont(list.getFont());
            System.out.println("Renderer: index=" + index + "; isSelected=" + isSelected + "; Label=" + s +
                "; Icon=" + icon);

            return this;
        }
    }

    /**
     * Rebuilds one list from diffModel.pages. listType is the list's expandMask bit, and
     * baseDocument is the page whose versions follow the current page's block (the current page
     * itself for list 1). The method also writes listIndex onto the pages it lists, and the
     * renderer and the select methods rely on those values.
     */
    private void updateList(JList list, int listType, ApprovableDocumentPage currentPage,
        ApprovableDocumentPage baseDocument, JScrollPane listPane) {
        boolean diffListRendering = false;

        if (listType == 2 || listType == 4) {
            diffListRendering = true;
        }

        try {
            // Set before the data changes and cleared in the finally block, so even a failing
            // rebuild leaves icon callbacks working.
            updatingLists = true;

            synchronized (list) {
                // removeAll only removes child components. The rows themselves are replaced by
                // setListData below.
                list.removeAll();
            }

            Vector listData = new Vector();

            // An expanded list shows every page. A collapsed list shows only baseDocument.
            if ((expandMask & listType) != 0) {

                // All pages; the diff and CAD lists add the current and base pages afterwards
                for (int i = 0; i < diffModel.pages.size(); ++i) {
                    ApprovableDocumentPage id = (ApprovableDocumentPage) diffModel.pages.get(i);

                    // The diff and CAD lists skip the current page and the base page here, because
                    // both are inserted as version blocks at the front afterwards.
                    if (diffListRendering && (id.equals(currentPage) || id.equals(baseDocument))) {
                        continue;
                    }

                    // Listed as a single row without versions
                    id.listIndex = -1;
                    // The diff list keeps only comparable pages and the CAD list keeps only pages
                    // with a CAD page. The current list keeps every page.
                    boolean include = !((listType == 2 && !id.isComparable()) || (listType == 4 && !id.hasCadPage()));

                    if (include) {
                        listData.add(id);
                        System.out.println("updateList (" + listType + ") expanded: " + id + " added" + " (list size=" + listData.size() + ")");
                    } else {
                        System.out.println("updateList (" + listType + ") expanded: " + id + " not added");
                    }

                }

                if (diffListRendering) {
                    // Inserting the current page at index 0 once per version puts its block first.
                    // For example, 3 versions and 2 other pages give rows 0 to 2 for the current
                    // page and rows 3 and 4 for the others.
                    currentPage.listIndex = 0;
                    Vector versionList = listType == 2 ? currentPage.getVersions() : (listType == 4 ? currentPage.getCadVersions() : new Vector());

                    // One row per version of the current page
                    for (int i = 0; i < versionList.size(); ++i) {
                        listData.add(currentPage.listIndex, currentPage);
                    }

                    // Version currently selected
                    String v1 = listType == 2 ? currentPage.getDiffVersion() : (listType == 4 ? currentPage.getCadVersion() : currentPage.getVersion());
                    System.out.println("v1=" + v1);

                    // When the base page is the current page, only the current page's block
                    // exists, so the matching version's index is also its row.
                    if (currentPage.equals(baseDocument)) { // Same page: list its versions only once

                        synchronized (list) {
                            list.setListData(listData);
                        }

                        // Select the row of the selected version
                        if (listType == 2 || listType == 4) {
                            for (int i = 0; i < versionList.size(); ++i) {
                                ListEntry ver = (ListEntry) versionList.get(i);
                                String v2 = ver.version;
                                System.out.println("v2=" + v2);
                                // Two null versions count as a match, so an unset version selects
                                // the first entry whose version is null.
                                if (v1 == null && v2 == null || (v1 != null && v1.equals(v2))) {
                                    list.setSelectedIndex(i);
                                    break;
                                }
                            }
                        } else {
                            list.setSelectedValue(currentPage, true);
                        }

                    } else {

                        // One row per version of the base page
                        baseDocument.listIndex = versionList.size();
                        Vector backVersionList = listType == 2 ? baseDocument.getBaseVersions() : baseDocument.getBaseCadVersions();

                        for (int i = 0; i < backVersionList.size(); ++i) {
                            // Each insert at the same index pushes the other pages further down,
                            // so the base rows end up directly after the current page's rows.
                            listData.add(baseDocument.listIndex, baseDocument);
                        }

                        synchronized (list) {
                            list.setListData(listData);
                        }

                        // Select the row of the selected version
                        if (listType == 2 || listType == 4) {
                            for (int i = 0; i < backVersionList.size(); ++i) {
                                ListEntry ver = (ListEntry) backVersionList.get(i);
                                String v2 = ver.version;
                                if ((v1 == null && v2 == null) || (v1 != null && v1.equals(v2))) {
                                    // The row is the version's index plus the block start. For
                                    // example, base version 1 with listIndex 3 selects row 4.
                                    list.setSelectedIndex(i + baseDocument.listIndex);
                                    break;
                                }
                            }
                        } else {
                            list.setSelectedValue(currentPage, true);
                        }
                    }

                } else {
                    synchronized (list) {
                        list.setListData(listData);
                    }

                    // The current list is not a diff or CAD list, so it just selects the current
                    // page row and scrolls it into view.
                    list.setSelectedValue(currentPage, true);
                }

            } else {

                // Collapsed: only the base page
                baseDocument.listIndex = 0;
                listData.add(baseDocument);
                System.out.println("updateList (" + listType + ") not expanded: " + baseDocument + " added (" + "list size=" + listData.size() + ")");

                synchronized (list) {
                    list.setListData(listData);
                }

                int idx = 0;
                list.setSelectedIndex(idx);

            }

            if (listType == 2) {
                // Expanding the diff list is offered only if there is another page or the current
                // page has more than one version. Expanding the current list needs more than one
                // page.
                showDiffButton.setVisible(diffModel.pages.size() > 1 ||
                    currentPage.getVersions().size() > 1);
            } else if (listType == 1) {
                showCurrentButton.setVisible(diffModel.pages.size() > 1);
            }

        } finally {
            updatingLists = false;
        }

        // Runs after updatingLists is cleared, so the scroll is not part of the guarded rebuild.
        scrollToSelection(list);

        // Size the scroll pane to the rows plus border
        int itemHeight = list.getFixedCellHeight();
        int count = list.getModel().getSize();
        // Rows have a fixed height, so the pane height follows from the row count plus 3 pixels of
        // border. For example, 4 rows give 3 + 54 × 4 = 219 pixels. The minimum is always one row,
        // 57 pixels.
        listPane.setMinimumSize(new Dimension(listPane.getMinimumSize().width, 3 + itemHeight));
        listPane.setMaximumSize(new Dimension(listPane.getMaximumSize().width, 3 + itemHeight * count));
        listPane.setPreferredSize(new Dimension(listPane.getPreferredSize().width, 3 + itemHeight * count));
        list.repaint();
    }

    /**
     * Does nothing when no row is selected (index -1).
     */
    private static void scrollToSelection(JList list) {
        int i;

        if ((i = list.getSelectedIndex()) != -1) {
            list.ensureIndexIsVisible(i);
        }
    }

    /**
     * Sets each show button's icon and tooltip from its expandMask bit, then rebuilds all three
     * lists. The current list uses the current page as its own base, the diff list the diff page,
     * and the CAD list the CAD page.
     */
    private void refreshView() {
        showCurrentButton.setIcon(UiUtil.loadIcon((expandMask & 1) !=
            0 ? "toolbarhide20.png" : "toolbarshow20.png",
            this));
        showDiffButton.setIcon(UiUtil.loadIcon((expandMask & 2) !=
            0 ? "toolbarhide20.png" : "toolbarshow20.png",
            this));
        showCadButton.setIcon(UiUtil.loadIcon((expandMask & 4) !=
            0 ? "toolbarhide20.png" : "toolbarshow20.png",
            this));
        showCurrentButton.setToolTipText(Messages.getString((expandMask & 1) !=
            0 ? "DocumentListShowSelected" : "DocumentListShowAll"));
        showDiffButton.setToolTipText(Messages.getString((expandMask & 2) !=
            0 ? "DocumentListShowSelected" : "DocumentListShowAll"));
        showCadButton.setToolTipText(Messages.getString((expandMask & 4) !=
            0 ? "DocumentListShowSelected" : "DocumentListShowAll"));

        ApprovableDocumentPage currentPage;

        currentPage = (ApprovableDocumentPage) diffModel.currentPage;

        ApprovableDocumentPage diffPage = currentPage.getDiffPage();
        ApprovableDocumentPage cadPage = currentPage.getCadPage();

        // Close buttons only when a diff or CAD page is set
        closeCurrentButton.setVisible(currentPage.hasDiffPage());
        closeCadButton.setVisible(currentPage.hasCadPage());

        updateList(currentList, 1, currentPage, currentPage, currentScroll);
        updateList(diffList, 2, currentPage, diffPage, diffScroll);
        updateList(cadList, 4, currentPage, cadPage, cadScroll);

        // The lists are scrolled again after all three rebuilds, then validated, because the
        // rebuilds change the preferred heights of all three scroll panes.
        scrollToSelection(currentList);
        scrollToSelection(diffList);
        scrollToSelection(cadList);
        validate();
    }

    /**
     * Rebuilds the lists, then shows the diff row and list only while the current page is locked,
     * and the channel-match settings only while a diff page is set. CAD rows also need some page
     * to be flagged, and the bottom alignment box also needs document XML.
     */
    private void updateVisibility() {
        ApprovableDocumentPage currentPage = (ApprovableDocumentPage) diffModel.currentPage;

        refreshView();

        diffScroll.setVisible(diffModel.isCurrentLocked());

        diffRow.setVisible(diffModel.isCurrentLocked());
        settingsPanel.setVisible(currentPage.hasDiffPage());

        boolean cadFlagged = diffModel.anyPageFlagged();
        cadScroll.setVisible(cadFlagged && diffModel.isCurrentLocked());
        cadRow.setVisible(cadFlagged && diffModel.isCurrentLocked());
        alignmentContainer.setVisible(cadFlagged && diffModel.hasDocumentXml() &&
            diffModel.isCurrentLocked());
    }

    /**
     * Removes the listener added in the constructor. floatPanel and closePanel call it before
     * telling the host.
     */
    public final void detachListener() { diffModel.removeViewListener(diffListener); }

    /**
     * Creates every child component and arranges them. The header goes north; the body goes in the
     * centre, holding the current, diff and CAD rows each followed by their lists, plus the gap,
     * settings and alignment panels; the footer goes south. Each button and list is wired to its
     * handler method here.
     */
    private void buildComponents() {
        headerContainer = new JPanel();
        headerPanel = new JPanel();
        bodyPanel = new JPanel();
        currentRow = new JPanel();
        currentIconPanel = new JPanel();
        addColorButton = new JButton();
        currentLabel = new JLabel();
        currentButtonsPanel = new JPanel();
        showCurrentButton = new JButton();
        currentScroll = new JScrollPane();
        currentList = new JList();
        diffRow = new JPanel();
        diffIconPanel = new JPanel();
        subColorButton = new JButton();
        diffLabel = new JLabel();
        diffButtonsPanel = new JPanel();
        closeCurrentButton = new JButton();
        spacerPanel = new JPanel();
        showDiffButton = new JButton();
        diffScroll = new JScrollPane();
        diffList = new JList();
        listGapPanel = new JPanel();
        settingsPanel = new JPanel();
        channelMatchBar = new JPanel();
        comboPanel = new JPanel();
        channelMatchCombo = new javax.swing.JComboBox();
        channelSettingsPanel = new JPanel();
        channelSettingsButton = new JButton();
        alignmentPanelA = new JPanel();
        alignmentSpacerA = new JPanel();
        cadRow = new JPanel();
        cadViewPanel = new JPanel();
        cadViewButton = new JButton();
        cadLabel = new JLabel();
        cadButtonsPanel = new JPanel();
        closeCadButton = new JButton();
        cadSpacer = new JPanel();
        showCadButton = new JButton();
        cadScroll = new JScrollPane();
        cadList = new JList();
        alignmentContainer = new JPanel();
        alignmentPanelB = new JPanel();
        alignmentSpacerB = new JPanel();
        footer = new JPanel();
        footerCenter = new JPanel();
        footerInner = new JPanel();
        footerRow = new JPanel();
        floatPanelHolder = new JPanel();
        floatButton = new JButton();
        closePanelPanel = new JPanel();
        closePanelButton = new JButton();

        setLayout(new java.awt.BorderLayout());

        headerContainer.setLayout(new javax.swing.BoxLayout(headerContainer, javax.swing.BoxLayout.Y_AXIS));

        headerPanel.setLayout(new javax.swing.BoxLayout(headerPanel, javax.swing.BoxLayout.LINE_AXIS));
        headerContainer.add(headerPanel);

        add(headerContainer, java.awt.BorderLayout.NORTH);

        bodyPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        bodyPanel.setLayout(new javax.swing.BoxLayout(bodyPanel, javax.swing.BoxLayout.Y_AXIS));

        currentRow.setAlignmentX(0.0F);
        currentRow.setLayout(new javax.swing.BoxLayout(currentRow, javax.swing.BoxLayout.LINE_AXIS));

        currentIconPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 10));
        currentIconPanel.setLayout(new javax.swing.BoxLayout(currentIconPanel, javax.swing.BoxLayout.LINE_AXIS));

        addColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hideDiffHighlight();
            }
        });

        currentIconPanel.add(addColorButton);

        currentRow.add(currentIconPanel);

        currentLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        currentRow.add(currentLabel);

        // Button rows may grow wide but stay 34 pixels high, at least 70 wide, so the
        // right-aligned flow keeps the show and close buttons at the row's end.
        currentButtonsPanel.setMaximumSize(new java.awt.Dimension(32767, 34));
        currentButtonsPanel.setMinimumSize(new java.awt.Dimension(70, 34));
        currentButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 5));

        showCurrentButton.setAlignmentX(1.0F);
        showCurrentButton.setFocusPainted(false);
        showCurrentButton.setFocusable(false);
        showCurrentButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toggleCurrentList();
            }
        });

        currentButtonsPanel.add(showCurrentButton);

        currentRow.add(currentButtonsPanel);

        bodyPanel.add(currentRow);

        currentScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        currentScroll.setAlignmentX(0.0F);
        currentScroll.setFocusable(false);

        // Single selection, so getSelectedValue and getSelectedIndex always refer to one row. The
        // select methods read both.
        currentList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        currentList.setAutoscrolls(false);
        currentList.setFocusable(false);
        currentList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                currentListChanged();
            }
        });
        currentScroll.setViewportView(currentList);

        bodyPanel.add(currentScroll);

        diffRow.setAlignmentX(0.0F);
        diffRow.setLayout(new javax.swing.BoxLayout(diffRow, javax.swing.BoxLayout.LINE_AXIS));

        diffIconPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 10));
        diffIconPanel.setLayout(new javax.swing.BoxLayout(diffIconPanel, javax.swing.BoxLayout.LINE_AXIS));

        subColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showDiffHighlight();
            }
        });

        diffIconPanel.add(subColorButton);

        diffRow.add(diffIconPanel);

        diffLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        diffRow.add(diffLabel);

        diffButtonsPanel.setMaximumSize(new java.awt.Dimension(32767, 34));
        diffButtonsPanel.setMinimumSize(new java.awt.Dimension(70, 34));
        diffButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 5));

        closeCurrentButton.setAlignmentX(1.0F);
        closeCurrentButton.setFocusPainted(false);
        closeCurrentButton.setFocusable(false);
        closeCurrentButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeCurrentDocument();
            }
        });

        diffButtonsPanel.add(closeCurrentButton);

        spacerPanel.setMaximumSize(new java.awt.Dimension(7, 10));
        spacerPanel.setMinimumSize(new java.awt.Dimension(7, 10));
        spacerPanel.setPreferredSize(new java.awt.Dimension(7, 10));
        diffButtonsPanel.add(spacerPanel);

        showDiffButton.setAlignmentX(1.0F);
        showDiffButton.setFocusPainted(false);
        showDiffButton.setFocusable(false);
        showDiffButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toggleDiffList();
            }
        });

        diffButtonsPanel.add(showDiffButton);

        diffRow.add(diffButtonsPanel);

        bodyPanel.add(diffRow);

        diffScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        diffScroll.setAlignmentX(0.0F);
        diffScroll.setFocusable(false);

        diffList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        diffList.setAutoscrolls(false);
        diffList.setFocusable(false);
        diffList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                diffSelectionChanged();
            }
        });
        diffScroll.setViewportView(diffList);

        bodyPanel.add(diffScroll);

        listGapPanel.setAlignmentX(0.0F);
        // A fixed 6-pixel vertical gap between the diff list and the settings panel.
        listGapPanel.setMaximumSize(new java.awt.Dimension(32767, 6));
        bodyPanel.add(listGapPanel);

        settingsPanel.setAlignmentX(0.0F);
        settingsPanel.setLayout(new javax.swing.BoxLayout(settingsPanel, javax.swing.BoxLayout.Y_AXIS));

        channelMatchBar.setAlignmentX(0.0F);
        // The channel-match bar may take any width but no more than 60 pixels of height inside the
        // vertical body layout.
        channelMatchBar.setMaximumSize(new java.awt.Dimension(2147483647, 60));
        channelMatchBar.setLayout(new java.awt.BorderLayout());

        channelMatchCombo.setAlignmentX(0.0F);
        channelMatchCombo.setFocusable(false);
        channelMatchCombo.setMaximumSize(new java.awt.Dimension(100, 24));
        channelMatchCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                channelMatchChanged();
            }
        });
        comboPanel.add(channelMatchCombo);

        channelMatchBar.add(comboPanel, java.awt.BorderLayout.WEST);

        channelSettingsButton.setFocusPainted(false);
        channelSettingsButton.setFocusable(false);
        channelSettingsButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        channelSettingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showDiffDialog();
            }
        });
        channelSettingsPanel.add(channelSettingsButton);

        channelMatchBar.add(channelSettingsPanel, java.awt.BorderLayout.EAST);

        settingsPanel.add(channelMatchBar);

        alignmentPanelA.setAlignmentX(0.0F);
        alignmentPanelA.setLayout(new javax.swing.BoxLayout(alignmentPanelA, javax.swing.BoxLayout.Y_AXIS));

        alignmentSpacerA.setAlignmentX(0.0F);
        // A zero-height spacer at the top of the alignment box. The tool and alignment panels are
        // added after it in the constructor.
        alignmentSpacerA.setMaximumSize(new java.awt.Dimension(32767, 0));
        alignmentSpacerA.setOpaque(false);
        alignmentSpacerA.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        alignmentPanelA.add(alignmentSpacerA);

        settingsPanel.add(alignmentPanelA);

        bodyPanel.add(settingsPanel);

        cadRow.setAlignmentX(0.0F);
        cadRow.setLayout(new javax.swing.BoxLayout(cadRow, javax.swing.BoxLayout.LINE_AXIS));

        cadViewPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 10));
        cadViewPanel.setLayout(new javax.swing.BoxLayout(cadViewPanel, javax.swing.BoxLayout.LINE_AXIS));

        cadViewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noOp();
            }
        });

        cadViewPanel.add(cadViewButton);

        cadRow.add(cadViewPanel);

        cadLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cadRow.add(cadLabel);

        cadButtonsPanel.setMaximumSize(new java.awt.Dimension(32767, 34));
        cadButtonsPanel.setMinimumSize(new java.awt.Dimension(70, 34));
        cadButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 5));

        closeCadButton.setAlignmentX(1.0F);
        closeCadButton.setFocusPainted(false);
        closeCadButton.setFocusable(false);
        closeCadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeCadDocument();
            }
        });

        cadButtonsPanel.add(closeCadButton);

        cadSpacer.setMaximumSize(new java.awt.Dimension(7, 10));
        cadSpacer.setMinimumSize(new java.awt.Dimension(7, 10));
        cadSpacer.setPreferredSize(new java.awt.Dimension(7, 10));
        cadButtonsPanel.add(cadSpacer);

        showCadButton.setAlignmentX(1.0F);
        showCadButton.setFocusPainted(false);
        showCadButton.setFocusable(false);
        showCadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toggleCadList();
            }
        });

        cadButtonsPanel.add(showCadButton);

        cadRow.add(cadButtonsPanel);

        bodyPanel.add(cadRow);

        cadScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        cadScroll.setAlignmentX(0.0F);
        cadScroll.setFocusable(false);

        cadList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        cadList.setAutoscrolls(false);
        cadList.setFocusable(false);
        cadList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                cadSelectionChanged();
            }
        });
        cadScroll.setViewportView(cadList);

        bodyPanel.add(cadScroll);

        alignmentContainer.setLayout(new javax.swing.BoxLayout(alignmentContainer, javax.swing.BoxLayout.Y_AXIS));

        alignmentPanelB.setLayout(new javax.swing.BoxLayout(alignmentPanelB, javax.swing.BoxLayout.Y_AXIS));

        alignmentSpacerB.setAlignmentX(0.0F);
        alignmentSpacerB.setMaximumSize(new java.awt.Dimension(32767, 0));
        alignmentSpacerB.setOpaque(false);
        alignmentSpacerB.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        alignmentPanelB.add(alignmentSpacerB);

        alignmentContainer.add(alignmentPanelB);

        bodyPanel.add(alignmentContainer);

        add(bodyPanel, java.awt.BorderLayout.CENTER);

        footer.setLayout(new javax.swing.BoxLayout(footer, javax.swing.BoxLayout.Y_AXIS));

        footerCenter.setLayout(new java.awt.BorderLayout());

        footerInner.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 0));
        footerCenter.add(footerInner, java.awt.BorderLayout.CENTER);

        footer.add(footerCenter);

        footerRow.setLayout(new java.awt.BorderLayout());

        floatButton.setFocusPainted(false);
        floatButton.setFocusable(false);
        floatButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                floatPanel();
            }
        });
        floatPanelHolder.add(floatButton);

        footerRow.add(floatPanelHolder, java.awt.BorderLayout.WEST);

        closePanelButton.setFocusPainted(false);
        closePanelButton.setFocusable(false);
        closePanelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closePanel();
            }
        });
        closePanelPanel.add(closePanelButton);

        footerRow.add(closePanelPanel, java.awt.BorderLayout.EAST);

        footer.add(footerRow);

        add(footer, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Clears the diff page of the current page and switches to it again. For a multi-page document
     * the user is first asked whether the other pages of its page list should lose their diff too.
     */
    private void closeCurrentDocument() {
        ApprovableDocumentPage currentPage = (ApprovableDocumentPage) diffModel.currentPage;

        // For multipage documents, optionally clear the diff on the other pages too
        if (currentPage.isMultiPage()) {

            int choice = UiUtil.showConfirm(diffModel.getViewerFrame(), Messages.getString("FileCloseDiffMultipage"), Messages.getString("FileCloseDiffMultipageTitle"), JOptionPane.YES_NO_CANCEL_OPTION);

            // Cancel returns at once and leaves every diff as it was.
            if (choice == JOptionPane.CANCEL_OPTION) return;

            // JOptionPane defines OK_OPTION as the same value as YES_OPTION, so answering yes
            // clears the other pages. Answering no clears only the current page below.
            if (choice == JOptionPane.OK_OPTION) {

                TileLevels sel;
                sel = currentPage.getPageList();

                Vector list = sel.entries;
                for (int i = 0; i < list.size(); ++i)
                    if (list.get(i) instanceof ApprovableDocumentPage) {
                        ApprovableDocumentPage doc2 = (ApprovableDocumentPage) list.get(i);
                        // The current page is skipped because it is cleared below.
                        // Entries that are not ApprovableDocumentPage are left alone.
                        if (!doc2.equals(currentPage)) doc2.clearDiffPage();
                    }
            }
        }
        currentPage.clearDiffPage();

        try {
            // switchPage redraws the current page without the diff, and the host then relayouts
            // because rows and buttons may appear or disappear.
            diffModel.switchPage(currentPage, false);
            callback.onPanelResized(this);
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("DocumentListSelectionError"), t);
            t.printStackTrace();
        }
    }

    private void showDiffHighlight() {
        try {
            // Bound to subColorButton; it opens editing for diff colour 1. The new palette comes
            // back through onPaletteSet, which refreshes both swatches.
            diffModel.editDiffColors(1);
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("DiffHighlightError"), t);
        }
    }

    private void hideDiffHighlight() {
        try {
            // Bound to addColorButton; it edits diff colour 0.
            diffModel.editDiffColors(0);
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("DiffHighlightError"), t);
        }
    }

    private void showDiffDialog() { diffModel.reloadFrame(); }

    private void channelMatchChanged() {
        // Skips events raised while the constructor fills and preselects the combo.
        if (initializing) return;
        try {
            int colMatch = channelMatchCombo.getSelectedIndex();
            // Index 2 maps to mode 3, and indices 0 and 1 pass through unchanged, mirroring the
            // clamp in setChannelMatch.
            diffModel.setColorMatching(colMatch == 2 ? 3 : colMatch);
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("DocumentListSelectionError"), t);
            t.printStackTrace();
        }
    }

    private void currentListChanged() {
        try {

            ApprovableDocumentPage id = (ApprovableDocumentPage) currentList.getSelectedValue();
            // Nothing is switched when the selection is empty, when the current list is collapsed
            // (its only row is then selected by updateList), or when the current page is chosen
            // again. The host is still asked to relayout in every case.
            if (id == null || (expandMask & 1) == 0 ||
                id.equals((ApprovableDocumentPage) diffModel.currentPage)) { }
            else {
                diffModel.switchPage(id, false);

                // Leaving display mode 1 for the value of setting 21, which defaults to 2, only
                // happens when a page is open.
                if (diffModel.isPageOpen() && diffModel.getDisplayMode() == 1)
                    diffModel.setDisplayMode(diffModel.params.getIntSetting(21, 2));

            }
            callback.onPanelResized(this);

        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("DocumentListSelectionError"), t);
            t.printStackTrace();
        }
    }

    private void toggleDiffList() {
        expandMask ^= 2;
        refreshView();
        callback.onPanelResized(this);
    }

    /**
     * Applies a diff-list selection. The row index is first turned into a version, and the current
     * page may refuse it through acceptDiff. Returns true when the selection was applied and the
     * page was switched, and false for a non-page value or a refusal.
     */
    private boolean selectDiffItem(Object id, int index) throws Exception {
        if (Log.debug) Log.logMessage("selectionChanged: " + id + "; index: " + index);

        if (!(id instanceof ApprovableDocumentPage)) return false;

        ApprovableDocumentPage missing = (ApprovableDocumentPage) id;
        ApprovableDocumentPage dpd2;

        ApprovableDocumentPage currentPage = (ApprovableDocumentPage) diffModel.currentPage;

        // Versions of the current page
        Vector versions = currentPage.getVersions();
        // Rows of the current page read its own versions at the row index. Rows in another page's
        // version block read base version index minus listIndex, so row 4 with listIndex 3 reads
        // base version 1. A page listed as a single row keeps the current diff version.
        String idv = currentPage.equals(id) ? ((ListEntry) versions.get(index)).version : (
            missing.listIndex != -1 ? ((ListEntry) missing.getBaseVersions().get(
            index - missing.listIndex)).version : currentPage.getDiffVersion());

        // Nothing is changed when the current page refuses the page and version.
        boolean versionComparison = currentPage.acceptDiff(missing, idv);
        if (!versionComparison) return false;

        // Take over the selected version
        if (id.equals(currentPage))
            currentPage.setDiffVersion(((ListEntry) versions.get(index)).version);
        else if (missing.listIndex != -1)
            currentPage.setDiffVersion(((ListEntry) missing.getBaseVersions().get(index -
                missing.listIndex)).version);

        // Make the selected page the diff page unless it already is
        if (!currentPage.getDiffPage().equals(id)) {

            // Setting a new diff page comes before the multi-page check. Cancelling the dialog
            // then clears the diff page again.
            dpd2 = (ApprovableDocumentPage) id;

            currentPage.setDiffPage(dpd2, false);

            // If both current and diff pages have multi-pages
            if (currentPage.isMultiPage() && ((ApprovableDocumentPage) id).isMultiPage()) {
                int currentPage0 = currentPage.getPageNumber();
                int diffPage0 = dpd2.getPageNumber();
                int currentLastPage = currentPage.getPageCount();
                int diffLastPage = dpd2.getPageCount();
                // The dialog blocks while shown. Afterwards its cancelled, selectedPage and
                // rangeChoice fields hold the user's choice.
                PageCompareDialog r = new PageCompareDialog(diffModel.getViewerFrame().getMainFrame(),
                    diffPage0, currentLastPage, diffLastPage);

                r.setTitle(Messages.getString("PagelistCompareTitle") + " : " +
                    currentPage.getDocumentName() + " <-> " +
                    dpd2.getDocumentName());

                r.setLocationRelativeTo(getParent());
                r.setVisible(true);

                if (r.cancelled) {
                    currentPage.setDiffPage(null, false);
                } else {
                    int selectedPage = r.selectedPage;
                    int pageRange = r.rangeChoice;
                    boolean compareAll = false;

                    // Any range choice above 0 pairs whole page ranges. Choice 0 changes at most
                    // the single diff page.
                    if (pageRange > 0) compareAll = true;

                    // Shift both page numbers so the smaller one starts at the first page
                    if (pageRange == 2) {
                        // With choice 2, both numbers are shifted down by the smaller one minus
                        // one. For example, selected page 3 and current page 5 shift by 2 to pages
                        // 1 and 3.
                        int diff = Math.min(selectedPage, currentPage0) - 1;
                        selectedPage -= diff;
                        currentPage0 -= diff;
                    }

                    TileLevels pagelist2 = dpd2.getPageList();
                    Vector sel2 = pagelist2.entries;

                    if (compareAll) {
                        TileLevels pagelist1 = currentPage.getPageList();
                        Vector sel1 = pagelist1.entries;

                        // Walks both page lists in step from the chosen start pages, stopping at
                        // the last page of either. Page numbers are 1-based, hence the minus one.
                        // For example, starts 1 and 3 with 4 and 6 pages pair 1-3, 2-4, 3-5 and
                        // 4-6. Only pairs where both entries are ApprovableDocumentPage get
                        // linked.
                        while (selectedPage <= diffLastPage && currentPage0 <= currentLastPage) {
                            if (sel1.get(currentPage0 -
                                1) instanceof ApprovableDocumentPage &&
                                sel2.get(selectedPage -
                                    1) instanceof ApprovableDocumentPage) {
                                ((ApprovableDocumentPage) sel1.get(currentPage0 -
                                    1)).setDiffPage((ApprovableDocumentPage) sel2.get(
                                    selectedPage - 1), false);
                            }
                            ++selectedPage;
                            ++currentPage0;
                        }
                    } else {
                        // When a different page of the diff document was chosen, that page
                        // replaces the diff page. Choosing the same page keeps the one set above.
                        if (selectedPage != diffPage0 &&
                            sel2.get(selectedPage - 1) instanceof ApprovableDocumentPage) {
                            currentPage.setDiffPage((ApprovableDocumentPage) sel2.get(selectedPage -
                                1), false);
                        }
                    }

                }
            }
        }

        // The current page is switched again in every accepted case, and display mode 0 is then
        // replaced by the value of setting 21, which defaults to 2.
        diffModel.switchPage(currentPage, false);

        if (diffModel.isPageOpen() && diffModel.getDisplayMode() == 0)
            diffModel.setDisplayMode(diffModel.params.getIntSetting(21, 2));

        return true;
    }

    /**
     * Handles selection in the diff list only while that list is expanded. This excludes the row 0
     * selection that updateList makes when the list is collapsed. An accepted selection collapses
     * the list again and may offer to open channel settings.
     */
    private void diffSelectionChanged() {
        try {

            // Selection in the diff file list
            if ((expandMask & 2) != 0) {
                ApprovableDocumentPage id = null;
                int index;

                synchronized (cadList) {
                    if (diffList.getSelectedValue() instanceof ApprovableDocumentPage) id = (ApprovableDocumentPage) diffList.getSelectedValue();
                    // Rows whose value is not a page, and an empty selection, are ignored.
                    if (id == null) return;
                    index = diffList.getSelectedIndex();
                }

                if (Log.debug) Log.logMessage("Diff selectionChanged: " + "id=" + id +
                    "; index=" + index);

                // True when the selection was applied
                boolean changed = selectDiffItem(id, index);

                if (changed) {
                    // 2 ^ 0xff is 0xFD, so only the diff bit is cleared. For example, a mask of 7
                    // becomes 5.
                    expandMask &= 2 ^ 0xff;
                    refreshView();
                    callback.onPanelResized(this);
                }

                if (diffModel.isPageOpen() && diffModel.getDisplayMode() == 0)
                    diffModel.setDisplayMode(diffModel.params.getIntSetting(21, 2));

                // With no page open, the swatch panels are hidden by passing mode 0.
                if (!diffModel.isPageOpen()) updateCadVisibility(0);

                // The colour-matching warning is shown only for an applied selection, only when
                // the model needs matching, and only while setting 29 is true, which is its
                // default. Answering yes opens the channel settings through reloadFrame.
                if (changed && diffModel.isColorMatchingNeeded() && diffModel.params.getBoolSetting(29, true)) {
                    int choice = UiUtil.showConfirm(diffModel.getViewerFrame(), Messages.getString("DocumentListWarning"), Messages.getString("DocumentListTitle"), JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION) diffModel.reloadFrame();
                }
            }

        } catch (Throwable t) {
            UiUtil.showError(DocumentListPanel.this, Messages.getString("DocumentListSelectionError"), t);
            t.printStackTrace();
        }

    }

    /**
     * Detaches from the model, lets the host remove the panel, then toggles the notes display and
     * finally forces it on.
     */
    private void floatPanel() {
        detachListener();
        callback.onPanelClosed(this);
        diffModel.toggleShowNotes();
        diffModel.setShowNotes(true);
    }

    /**
     * Detaches from the model before the host removes the panel, so the model no longer calls into
     * it.
     */
    private void closePanel() {
        detachListener();
        callback.onPanelClosed(this);
    }

    /**
     * Applies a CAD-list selection, in the same way as selectDiffItem but with CAD versions,
     * acceptCad and no multi-page dialog. Returns true once the CAD page and version are set and
     * the page is switched.
     */
    private boolean selectCadItem(Object id, int index) throws Exception {
        if (Log.debug) Log.logMessage("selectionChanged: " + id + "; index: " + index);

        if (!(id instanceof ApprovableDocumentPage)) return false;

        ApprovableDocumentPage missing = (ApprovableDocumentPage) id;

        ApprovableDocumentPage currentPage = (ApprovableDocumentPage) diffModel.currentPage;

        // CAD versions of the current page
        Vector versions = currentPage.getCadVersions();

        System.out.println("selectionChanged: " + id + "; index: " + index + "; versions: " +
            versions.size());
        System.out.println("selectionChanged: cad was " + currentPage.getCadPage());
        System.out.println("selectionChanged: ver was " + currentPage.getCadVersion());
        System.out.println("selectionChanged: sel listIndex=" + missing.listIndex);

        // Rows of the current page read its CAD versions at the row index. Only rows at or after
        // another page's listIndex read base CAD version index minus listIndex; other rows keep
        // the current CAD version.
        String idv = currentPage.equals(id) ? ((ListEntry) versions.get(index)).version : (
            (missing.listIndex != -1 && index >= missing.listIndex) ? ((ListEntry) missing.getBaseCadVersions().get(
            index - missing.listIndex)).version : currentPage.getCadVersion());

        // Nothing is changed when the current page refuses the CAD page and version.
        boolean versionComparison = currentPage.acceptCad(missing, idv);
        if (!versionComparison) return false;

        // Take over the selected version
        if (id.equals(currentPage)) {
            currentPage.setCadVersion(((ListEntry) versions.get(index)).version);
        } else if (missing.listIndex != -1 && index >= missing.listIndex) {
            Vector selVers = missing.getBaseCadVersions();
            System.out.println("selectionChanged: " + "id=" + id + "; id.listIndex: " + missing.listIndex +
                "; versions: " + selVers.size());
            currentPage.setCadVersion(((ListEntry) selVers.get(index - missing.listIndex)).version);
        }

        // Make the selected page the CAD page unless it already is
        if (!currentPage.getCadPage().equals(id))
            currentPage.setCadPage((ApprovableDocumentPage) id);

        System.out.println("imageChanged(1): cadVer=" + currentPage.getCadVersion());
        diffModel.switchPage(currentPage, false);
        System.out.println("imageChanged(2): cadVer=" + currentPage.getCadVersion());
        return true;
    }

    /**
     * Handles selection in the CAD list only while it is expanded. An applied selection clears bit
     * 4 (4 ^ 0xff is 0xFB), rebuilds the lists and lets the host relayout.
     */
    private void cadSelectionChanged() {
        try {

            // Selection in the CAD file list
            if ((expandMask & 4) != 0) {

                ApprovableDocumentPage id = null;
                int index;

                synchronized (cadList) {
                    if (cadList.getSelectedValue() instanceof ApprovableDocumentPage) id = (ApprovableDocumentPage) cadList.getSelectedValue();
                    if (id == null) return;
                    index = cadList.getSelectedIndex();
                }

                if (Log.debug) Log.logMessage("Cad selectionChanged: " + "id=" + id +
                    "; index=" + index);

                // True when the selection was applied
                boolean changed = selectCadItem(id, index);

                if (changed) {
                    expandMask &= 4 ^ 0xff;
                    refreshView();
                    callback.onPanelResized(this);
                }

            }
        } catch (Throwable t) {
            UiUtil.showError(DocumentListPanel.this, Messages.getString("DocumentListSelectionError"), t);
            t.printStackTrace();
        }
    }

    /**
     * Has an empty body. The CAD view button's action runs it, so clicking that button changes
     * nothing.
     */
    private static void noOp() {
    }

    /**
     * Clears the CAD page of the current page, redraws it through switchPage and lets the host
     * relayout. Errors are shown in a dialog.
     */
    private void closeCadDocument() {
        ApprovableDocumentPage currentPage = (ApprovableDocumentPage) diffModel.currentPage;
        currentPage.clearCadPage();

        try {
            diffModel.switchPage(currentPage, false);
            callback.onPanelResized(this);
        } catch (Throwable t) {
            UiUtil.showError(DocumentListPanel.this, Messages.getString("DocumentListSelectionError"), t);
            t.printStackTrace();
        }
    }

    private void toggleCadList() {
        // XOR flips only bit 4, so each click alternates the CAD list between expanded and
        // collapsed. refreshView then rebuilds it with the new mode.
        expandMask ^= 4;
        refreshView();
        callback.onPanelResized(this);
    }

    private void toggleCurrentList() {
        // Flips bit 1 for the current list in the same way.
        expandMask ^= 1;
        refreshView();
        callback.onPanelResized(this);
    }

    /**
     * Reads the diff list's selected value and index together under the list's lock, then calls
     * every handler. Because the results are joined with a non-short-circuit or, each handler runs
     * even after one has returned true, and the result is true if any did.
     */
    private boolean notifyListeners() throws Exception {
        Object id;
        int index;

        synchronized (diffList) {
            id = diffList.getSelectedValue();
            index = diffList.getSelectedIndex();
        }
        boolean changed = false;
        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
            changed |=
                ((SelectionHandler) e.nextElement()).onSelectionChanged(id, index);
        return changed;
    }

    public final void addListener(SelectionHandler listener) {
        // Handlers are kept in the order added and are never removed by this class.
        listeners.add(listener);
    }

    // Components created in buildComponents()
    private javax.swing.JButton addColorButton;
    private javax.swing.JPanel alignmentContainer;
    private javax.swing.JPanel alignmentPanelA;
    private javax.swing.JPanel alignmentPanelB;
    private javax.swing.JPanel alignmentSpacerA;
    private javax.swing.JPanel alignmentSpacerB;
    private javax.swing.JPanel bodyPanel;
    private javax.swing.JPanel cadButtonsPanel;
    private javax.swing.JLabel cadLabel;
    /**
     * The three lists hold ApprovableDocumentPage rows. A page may repeat once per version, and
     * the renderer tells the repeated rows apart by their index and the page's listIndex.
     */
    private javax.swing.JList cadList;
    private javax.swing.JPanel cadRow;
    private javax.swing.JScrollPane cadScroll;
    private javax.swing.JPanel cadSpacer;
    private javax.swing.JButton cadViewButton;
    private javax.swing.JPanel cadViewPanel;
    private javax.swing.JPanel channelMatchBar;
    private javax.swing.JComboBox channelMatchCombo;
    private javax.swing.JPanel channelSettingsPanel;
    private javax.swing.JButton channelSettingsButton;
    private javax.swing.JButton closeCadButton;
    private javax.swing.JButton closeCurrentButton;
    private javax.swing.JButton closePanelButton;
    private javax.swing.JPanel closePanelPanel;
    private javax.swing.JPanel comboPanel;
    private javax.swing.JLabel currentLabel;
    private javax.swing.JList currentList;
    private javax.swing.JScrollPane currentScroll;
    private javax.swing.JPanel currentRow;
    private javax.swing.JPanel currentIconPanel;

    private javax.swing.JPanel currentButtonsPanel;
    private javax.swing.JLabel diffLabel;
    private javax.swing.JScrollPane diffScroll;
    private javax.swing.JPanel diffButtonsPanel;
    private javax.swing.JPanel diffIconPanel;
    private javax.swing.JPanel diffRow;
    private javax.swing.JList diffList;
    private javax.swing.JPanel settingsPanel;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JPanel headerContainer;

    private javax.swing.JPanel footer;
    private javax.swing.JPanel footerCenter;
    private javax.swing.JPanel footerInner;
    private javax.swing.JPanel footerRow;
    private javax.swing.JButton floatButton;
    private javax.swing.JPanel floatPanelHolder;
    private javax.swing.JPanel listGapPanel;
    private javax.swing.JPanel spacerPanel;
    private javax.swing.JButton showCadButton;
    private javax.swing.JButton showCurrentButton;
    private javax.swing.JButton showDiffButton;
    private javax.swing.JButton subColorButton;

}
