/*
 * Builds the viewer's tool panel: toggle buttons pick the active tool by writing a page code into
 * UserSettings, plain buttons call zoom commands on ViewHost, and popup menus report integer keys
 * to four shared ActionListeners. Button selection follows the settings through a settings
 * listener, and button enablement follows the CadDocument through a view listener. Which panels
 * show depends on toolMask, on boolean setting 44 and, in compact mode, on which tools the
 * document currently allows. Layout differs by compactMode: compact puts zoom buttons inside a
 * titled navigation group, otherwise they form a second row below the tools.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class ViewToolbar extends JPanel {
    /**
     * Selection of the five toggle buttons mirrors the page code in settings: 1 zoom, 8 ruler, 5
     * pan, 6 color readout, 7 screen.
     */
    JToggleButton zoomButton = new JToggleButton();
    JToggleButton rulerButton = new JToggleButton();
    JToggleButton panButton = new JToggleButton();
    JToggleButton percentButton = new JToggleButton();
    JToggleButton screenButton = new JToggleButton();
    JButton zoomOutButton = new JButton();
    JButton zoomFitPageButton = new JButton();
    JButton zoomFitWidthButton = new JButton();
    JButton zoomFitHeightButton = new JButton();
    JButton zoomOneToOneButton = new JButton();

    /**
     * In compact mode navigationPanel and measurementPanel are replaced by titled wrappers during
     * buildToolButtons, so later visibility changes act on the wrappers.
     */
    JPanel navigationPanel = ToolbarUtil.createRowPanel();
    JPanel measurementPanel = ToolbarUtil.createRowPanel();
    JPanel screenPanel = ToolbarUtil.createRowPanel();
    JPanel percentPanel = ToolbarUtil.createRowPanel();
    JPanel zoomPanel = ToolbarUtil.createRowPanel();
    /**
     * Holds the gap or separator between the two tool groups; it is shown only when both groups
     * are visible.
     */
    JPanel spacerPanel = ToolbarUtil.createRowPanel();

    ViewHost viewer;
    CadDocument controller;
    UserSettings settings;
    boolean compactMode;

    // Bit 1: navigation tools visible, bit 2: measurement tools visible
    int toolMask = 3;
    /**
     * Each menu listener reads the integer key from the clicked item's action command, which the
     * matching show...Menu method assigns through its keys array.
     */
    ActionListener zoomMenuListener = null;
    ActionListener rulerMenuListener = null;
    ActionListener screenMenuListener = null;
    ActionListener readoutMenuListener = null;
    int reservedFirst;
    int reservedSecond;
    int reservedThird;
    int reservedFourth;

    public ViewToolbar(final ViewHost viewer, final CadDocument controller, final UserSettings settings, final boolean compactMode) {
        super();
        this.viewer = viewer;
        this.controller = controller;
        this.settings = settings;
        this.compactMode = compactMode;

        // Keys come from showRulerMenu: 0 to 3 are display modes stored in setting 16, 5 and 6 are
        // angle entries stored in setting 25 as 0 or 1, and 8 and 9 go to editRulerColor as 0
        // (change) or 1 (reset).
        rulerMenuListener = new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                JMenuItem submenu = (JMenuItem) evt.getSource();
                int k = new Integer(submenu.getActionCommand()).intValue();
                try {
                    // 8 and up: color entries, 5 to 7: angle entries, below: display modes
                    if (k >= 8) {
                        // For example key 9, the reset entry, calls editRulerColor(1).
                        controller.editRulerColor(k - 8);
                    } else if (k >= 5) {
                        // Key 6, the counter-clockwise entry, stores 1, which showRulerMenu later
                        // shows as selected through angleMode == 1.
                        settings.setIntSetting(25, k - 5);
                    } else {
                        settings.setIntSetting(16, k);
                    }
                } catch (Throwable t) {
                    UiUtil.showError(ViewToolbar.this, Messages.getString(
                            "RulerDisplayColorError"), t);
                }
            }
        };

        zoomMenuListener = new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                JMenuItem submenu = (JMenuItem) evt.getSource();
                int k = new Integer(submenu.getActionCommand()).intValue();
                try {
                    // Keys 0 to 4 run the same zoom commands as the plain zoom buttons; key 5
                    // toggles whether the zoom row is shown.
                    switch (k) {
                        case 0:
                            zoomOut();
                            break;
                        case 1:
                            zoomFitPage();
                            break;
                        case 2:
                            zoomFitWidth();
                            break;
                        case 3:
                            zoomFitHeight();
                            break;
                        case 4:
                            zoomOneToOne();
                            break;
                        case 5:
                            settings.setBoolSetting(44, !settings.getBoolSetting(44, false));
                            // Visibility must be recomputed because updatePanelVisibility reads
                            // setting 44.
                            updatePanelVisibility();
                            return;
                    }
                } catch (Throwable t) {
                    UiUtil.showError(ViewToolbar.this, Messages.getString(
                            "RulerDisplayColorError"), t);
                }
            }
        };

        readoutMenuListener = new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                JMenuItem submenu = (JMenuItem) evt.getSource();
                int k = new Integer(submenu.getActionCommand()).intValue();
                try {
                    if (k == 0) {
                        // Toggles setting 36 between 0 and 1; a missing value counts as 1, so the
                        // first toggle turns it off.
                        settings.setIntSetting(36, settings.getIntSetting(36, 1) != 0 ? 0 : 1);
                    }
                } catch (Throwable t) {
                    UiUtil.showError(ViewToolbar.this, Messages.getString(
                            "ToolPercentageSetupError"), t);
                }
            }
        };

        screenMenuListener = new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                JMenuItem submenu = (JMenuItem) evt.getSource();
                int k = new Integer(submenu.getActionCommand()).intValue();
                try {
                    // Keys 1 to 3 select screen modes 0 to 2, matching the selected flags in
                    // showScreenMenu; key 0 toggles setting 35 the same way the readout menu
                    // toggles setting 36.
                    if (k > 0) {
                        controller.setScreenMode(k - 1);
                    } else {
                        settings.setIntSetting(35, settings.getIntSetting(35, 1) != 0 ? 0 : 1);
                    }
                } catch (Throwable t) {
                    UiUtil.showError(ViewToolbar.this, Messages.getString(
                            "ScreenError"), t);
                }
            }
        };
        buildToolButtons();

        // Keeps the toggle buttons in step with the active tool whenever settings notify for event
        // 105.
        settings.addListener(105, new Callback() {
            public final void accept(Object dummyArgument) {
                syncToolStates();
            }
        });

        // A null controller skips the view listener and enablement check here; updateEnabledState,
        // the menus and the click handlers still dereference controller when used.
        if (controller != null) {
            controller.addViewListener(new ViewListener() {
                public final void onVisibilityChanged(boolean dummyArgument) {
                    updateEnabledState();
                }
            });
        }
        // Applies the current page code once, since no settings event has fired yet.
        syncToolStates();

        if (controller != null) {
            updateEnabledState();
        }
    }

    /**
     * Bit values as in the field comment; for example 1 shows only navigation, hides measurement
     * and the spacer, and shows the zoom row only if setting 44 is true.
     */
    public final void setToolMask(int toolMask) {
        this.toolMask = toolMask;
        updatePanelVisibility();
    }

    /**
     * Exactly one button matches a known page code; any other code leaves all five unselected.
     */
    private void syncToolStates() {
        int mode = settings.getPage();
        zoomButton.setSelected(1 == mode);
        rulerButton.setSelected(8 == mode);
        panButton.setSelected(5 == mode);
        percentButton.setSelected(6 == mode);
        screenButton.setSelected(7 == mode);
    }

    private void buildToolButtons() {
        // The zoom button's tooltip is HTML with platform-specific texts for zoom in and zoom out
        // plus the shared right-click hint.
        ToolbarUtil.configureButton(zoomButton, this, "Zoom20.gif", null, null, "<html>&nbsp;" + Messages.getString(
                MainApplet.isMacOs() ? "ZoomMacTT" : "ZoomTT") + "<br>&nbsp;" + Messages.getString(
                MainApplet.isMacOs() ? "ZoomOutMacTT" : "ZoomOutTT") + "<br>" + ToolbarUtil.rightClickHint + "</html>", null, null,
                new MouseHandler() {
                    // A click selects the zoom tool, a press may open the popup menu and a release
                    // handles double-clicks.
                    public final void onMouseClicked(MouseEvent dummyArgument) {
                        selectZoomTool();
                    }

                    public final void onMousePressed(MouseEvent evt) {
                        showZoomMenu(evt);
                    }

                    public final void onMouseReleased(MouseEvent evt) {
                        onZoomClick(evt);
                    }

                });

        ToolbarUtil.configureButton(rulerButton, this, "Ruler20.gif", null, "RulerTT",
                null, null, null, new MouseHandler() {
            public final void onMouseClicked(MouseEvent dummyArgument) {
                selectRulerTool();
            }

            public final void onMousePressed(MouseEvent evt) {
                showRulerMenu(evt);
            }
        });
        // Pan has no popup menu, so a plain ActionListener suffices.
        ToolbarUtil.configureButton(panButton, this, "hand20.gif", null,
                MainApplet.isMacOs() ? "PanMacTT" : "PanTT", null,
                new ActionListener() {
            public final void actionPerformed(ActionEvent dummyArgument) {
                selectPanTool();
            }
        }, null, null);
        ToolbarUtil.configureButton(percentButton, this, "colorpicker20.gif",
                "colorpicker20Disabled.gif", "ToolPercentageTT", null, null, null,
                new MouseHandler() {
            public final void onMouseClicked(MouseEvent dummyArgument) {
                selectColorTool();
            }

            public final void onMousePressed(MouseEvent evt) {
                showReadoutMenu(evt);
            }

            public final void onMouseReleased(MouseEvent evt) {
                onColorClick(evt);
            }

        });
        ToolbarUtil.configureButton(screenButton, this, "Screen20.gif",
                "Screen20Disabled.gif", "ToolScreenTT", null, null, null,
                new MouseHandler() {
            public final void onMouseClicked(MouseEvent dummyArgument) {
                selectScreenTool();
            }

            public final void onMousePressed(MouseEvent evt) {
                showScreenMenu(evt);
            }

            public final void onMouseReleased(MouseEvent evt) {
                onScreenClick(evt);
            }
        });
        ToolbarUtil.configureButton(zoomOutButton, this, "zoomout20.png",
                null, "ZoomZoomout", null, new ActionListener() {
            public final void actionPerformed(ActionEvent dummyArgument) {
                zoomOut();
            }
        }, null, null);
        ToolbarUtil.configureButton(zoomFitPageButton, this, "zoomfitpage20.png",
                null, "ZoomFitToPage", null, new ActionListener() {
            public final void actionPerformed(ActionEvent dummyArgument) {
                zoomFitPage();
            }
        }, null, null);
        ToolbarUtil.configureButton(zoomFitWidthButton, this, "zoomfitwidth20.png",
                null, "ZoomFitWidth", null, new ActionListener() {
            public final void actionPerformed(ActionEvent dummyArgument) {
                zoomFitWidth();
            }
        }, null, null);     
        ToolbarUtil.configureButton(zoomFitHeightButton, this, "zoomfitheight20.png",
                null, "ZoomFitHeight", null, new ActionListener() {
            public final void actionPerformed(ActionEvent dummyArgument) {
                zoomFitHeight();
            }
        }, null, null);
        ToolbarUtil.configureButton(zoomOneToOneButton, this, "zoomonetoone20.png",
                null, "ZoomOneToOne", null, new ActionListener() {
            public final void actionPerformed(ActionEvent dummyArgument) {
                zoomOneToOne();
            }
        }, null, null);
        // In compact mode zoom-out sits next to the zoom tool; otherwise it leads the separate
        // zoom row.
        navigationPanel.add(zoomButton, null);
        navigationPanel.add(ToolbarUtil.createTallSpacer());
        if (compactMode) {
            navigationPanel.add(zoomOutButton, null);
            navigationPanel.add(ToolbarUtil.createTallSpacer());
        }
        navigationPanel.add(panButton, null);
        measurementPanel.add(rulerButton, null);
        percentPanel.add(ToolbarUtil.createTallSpacer());
        percentPanel.add(percentButton, null);
        // Color readout and screen buttons are wrapped in their own panels so compact mode can
        // hide them individually in updateEnabledState.
        measurementPanel.add(percentPanel);
        screenPanel.add(ToolbarUtil.createTallSpacer());
        screenPanel.add(screenButton, null);
        measurementPanel.add(screenPanel);
        if (!compactMode) {
            zoomPanel.add(zoomOutButton, null);
        }
        zoomPanel.add(ToolbarUtil.createTallSpacer());
        zoomPanel.add(zoomFitPageButton, null);
        zoomPanel.add(ToolbarUtil.createTallSpacer());
        zoomPanel.add(zoomFitWidthButton, null);
        zoomPanel.add(ToolbarUtil.createTallSpacer());
        zoomPanel.add(zoomFitHeightButton, null);
        zoomPanel.add(ToolbarUtil.createTallSpacer());
        zoomPanel.add(zoomOneToOneButton, null);

        JPanel contentPanel = ToolbarUtil.createRowPanel();
        if (compactMode) {
            // Wrap both tool groups in titled vertical panels
            navigationPanel.add(zoomPanel);
            // The filled row is kept and nested under a title label in a new vertical panel that
            // takes over the field.
            JPanel navigationPanelSource = navigationPanel;
            navigationPanel = ToolbarUtil.createRowPanel();
            navigationPanel.setLayout(new BoxLayout(navigationPanel, BoxLayout.Y_AXIS));
            ToolbarUtil.addLabelRow(navigationPanel, Messages.getString("NavigationToolsTitle"));
            navigationPanel.add(navigationPanelSource);
            JPanel measurementPanelSource = measurementPanel;
            measurementPanel = ToolbarUtil.createRowPanel();
            measurementPanel.setLayout(new BoxLayout(measurementPanel, BoxLayout.Y_AXIS));
            ToolbarUtil.addLabelRow(measurementPanel, Messages.getString("MeasurementToolsTitle"));
            measurementPanel.add(measurementPanelSource);
            // Struts pad the compact layout on both sides and around the separator between the
            // groups.
            contentPanel.add(ToolbarUtil.createStrut());
            contentPanel.add(navigationPanel);

            spacerPanel.add(ToolbarUtil.createStrut());
            spacerPanel.add(ToolbarUtil.createStrut());
            spacerPanel.add(ToolbarUtil.createSeparator());
            spacerPanel.add(ToolbarUtil.createStrut());
            spacerPanel.add(ToolbarUtil.createStrut());
            contentPanel.add(spacerPanel);

            contentPanel.add(measurementPanel);
            contentPanel.add(ToolbarUtil.createStrut());
        } else {
            // Outside compact mode a single tall spacer divides the groups and the zoom row is
            // added below contentPanel.
            spacerPanel.add(ToolbarUtil.createTallSpacer());
            contentPanel.add(navigationPanel);
            contentPanel.add(spacerPanel);
            contentPanel.add(measurementPanel);
        }
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(contentPanel);
        if (!compactMode) {
            add(zoomPanel);
        }
        // Applies toolMask and setting 44 to the freshly assembled panels.
        updatePanelVisibility();
    }

    private void updatePanelVisibility() {
        navigationPanel.setVisible((toolMask & 1) != 0);
        measurementPanel.setVisible((toolMask & 2) != 0);
        spacerPanel.setVisible((toolMask & 1) != 0 && (toolMask & 2) != 0);
        // The zoom row belongs to navigation, so it hides with it even when setting 44 is true.
        zoomPanel.setVisible((toolMask & 1) != 0 && settings.getBoolSetting(44, false));
    }

    private void updateEnabledState() {
        // The color readout tool is enabled only while the document's current item is locked; the
        // screen tool additionally needs page layout 0.
        boolean percentEnabled = controller.isCurrentLocked();
        percentButton.setEnabled(percentEnabled);
        boolean screenEnabled = controller.isCurrentLocked() && controller.getPageLayout() == 0;
        screenButton.setEnabled(screenEnabled);
        // Compact mode hides disabled tools instead of only greying them out.
        if (compactMode) {
            percentPanel.setVisible(percentEnabled);
            screenPanel.setVisible(screenEnabled);
        }
        // The screen tool is not available here, fall back to zoom
        if (controller.getPageLayout() != 0 && settings.getPage() == 7) {
            zoomButton.setSelected(true);
            settings.setPage(1);
        }
    }

    /**
     * Zooms in while the viewer allows it and is below maximum; otherwise it fits the page, so
     * repeated double-clicks end at the fitted view.
     */
    private void zoomOrFitPage() throws Exception {
        if (viewer.canZoomIn() && !viewer.isMaxZoom()) {
            viewer.zoomIn();
        } else {
            viewer.zoomFitPage();
        }
    }

    /**
     * Each zoom command shows its own error dialog, so callers in menus and buttons need no
     * handling of their own.
     */
    private void zoomOut() {
        try {
            viewer.zoomOut();
        } catch (Exception e) {
            UiUtil.showError(this, Messages.getString("ZoomFitError"), e);
        }
    }

    private void zoomFitPage() {
        try {
            viewer.zoomFitPage();
        } catch (Exception e) {
            UiUtil.showError(this, Messages.getString("ZoomFitError"), e);
        }
    }

    private void zoomFitWidth() {
        try {
            viewer.zoomFitWidth();
        } catch (Exception e) {
            UiUtil.showError(this, Messages.getString("ZoomFitError"), e);
        }
    }

    private void zoomFitHeight() {
        try {
            viewer.zoomFitHeight();
        } catch (Exception e) {
            UiUtil.showError(this, Messages.getString("ZoomFitError"), e);
        }
    }

    private void zoomOneToOne() {
        try {
            viewer.zoomOneToOne();
        } catch (Exception e) {
            UiUtil.showError(this, Messages.getString("ZoomFitError"), e);
        }
    }

    private void onZoomClick(MouseEvent evt) {
        try {
            // Only a double-click zooms; a single click has already selected the tool in
            // onMouseClicked.
            if (evt.getClickCount() > 1) {
                zoomOrFitPage();
            }
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("ZoomFitError"), t);
        }
    }

    private void selectColorTool() {
        percentButton.setSelected(true);
        settings.setPage(6);
    }

    private void onColorClick(MouseEvent evt) {
        // Clicks on a disabled button are ignored so no measurement starts while the tool is
        // unavailable.
        if (!percentButton.isEnabled()) {
            return;
        }
        try {
            if (evt.getClickCount() > 1) {
                // Measures over the viewer's zoom region at the current zoom value, passing this
                // toolbar as the component argument.
                controller.measureDots(viewer.getZoomRegion(false, 0), viewer.getZoomValue(), this);
            }
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("PercentError"), t);
        }
    }

    private void selectScreenTool() {
        screenButton.setSelected(true);
        settings.setPage(7);
    }

    private void onScreenClick(MouseEvent evt) {
        if (!screenButton.isEnabled()) {
            return;
        }
        try {
            if (evt.getClickCount() > 1) {
                // The screen estimate runs asynchronously over the zoom region obtained with
                // argument 512.
                controller.estimateScreenAsync(viewer.getZoomRegion(false, 512), this);
            }
        } catch (Throwable t) {
            UiUtil.showError(this, Messages.getString("ScreenError"), t);
        }
    }

    private void selectZoomTool() {
        zoomButton.setSelected(true);
        settings.setPage(1);
    }

    private void selectRulerTool() {
        rulerButton.setSelected(true);
        settings.setPage(8);
    }

    private void selectPanTool() {
        panButton.setSelected(true);
        settings.setPage(5);
    }

    /**
     * items, icons, keys and selected are parallel arrays of ten entries; a null item with key -1
     * marks a separator, and a null selected entry means no check mark.
     */
    private void showRulerMenu(MouseEvent evt) {
        String[] items = new String[]{
                Messages.getString("RulerDisplayModeOff"),
                Messages.getString("RulerDisplayModeDA"),
                Messages.getString("RulerDisplayModeXYDA"),
                Messages.getString("RulerDisplayModeAll"), null,
                Messages.getString("RulerAngleCW"),
                Messages.getString("RulerAngleCCW"), null,
                Messages.getString("RulerDisplayColorChange"),
                Messages.getString("RulerDisplayColorReset"),};
        Icon[] icons = new Icon[]{
                null, null, null, null, null, null,
                null, null,
                DiffModePanel.swatchIcon(controller.getRulerColor(), null),
                UiUtil.loadIcon("Undo20.gif", this),};
        int[] keys = new int[]{0, 1, 2, 3, -1,
                5, 6, -1, 8, 9};
        int displayMode = settings.getIntSetting(16, 1);
        int angleMode = settings.getIntSetting(25, 0);
        Boolean[] selected = new Boolean[]{displayMode == 0, displayMode == 1, displayMode == 2, displayMode == 3,
                null, angleMode == 0, angleMode == 1,
                null, null, null,};
        // The look and feel is restored in finally so a failing popup does not leave it switched.
        try {
            controller.applySwingLookAndFeel();
            ToolbarUtil.showPopupMenu(evt, items, icons, keys, null, null, selected, rulerMenuListener);
        } finally {
            controller.restoreLookAndFeel();
        }
    }

    private void showReadoutMenu(MouseEvent evt) {
        // The single entry offers to turn the readout popup off while setting 36 is nonzero and on
        // otherwise.
        boolean readoutType = settings.getIntSetting(36, 1) != 0;
        String[] items = new String[]{
                Messages.getString(readoutType ? "ReadoutPopupOff" : "ReadoutPopupOn")};
        try {
            controller.applySwingLookAndFeel();
            ToolbarUtil.showPopupMenu(evt, items, null, null, null, null, null, readoutMenuListener);
        } finally {
            controller.restoreLookAndFeel();
        }
    }

    private void showScreenMenu(MouseEvent evt) {
        boolean readoutType = settings.getIntSetting(35, 1) != 0;
        String[] items = new String[]{
                Messages.getString(readoutType ? "ReadoutPopupOff" : "ReadoutPopupOn"), null, Messages.getString("ScreenXMP"), Messages.getString("ScreenCW"), Messages.getString("ScreenCCW"),};
        int[] keys = new int[]{0, -1, 1, 2, 3,};
        // The third entry is enabled only when the server is connected and the document is not
        // embedded read-only.
        boolean[] enabled = new boolean[]{true, true, controller.isServerConnected() && !controller.isReadOnlyEmbedded(), true, true,};
        Boolean[] selected = new Boolean[]{null,
                null, controller.getScreenMode() == 0, controller.getScreenMode() == 1, controller.getScreenMode() == 2,};
        try {
            controller.applySwingLookAndFeel();
            ToolbarUtil.showPopupMenu(evt, items, null, keys, enabled, null, selected, screenMenuListener);
        } finally {
            controller.restoreLookAndFeel();
        }
    }

    private void showZoomMenu(MouseEvent evt) {
        // The last entry's text flips between show and hide according to setting 44, matching the
        // toggle handled for key 5.
        boolean showZoomOptions = settings.getBoolSetting(44, false);
        String[] items = new String[]{
                Messages.getString("ZoomZoomout"), Messages.getString("ZoomFitToPage"), Messages.getString("ZoomFitWidth"), Messages.getString("ZoomFitHeight"), Messages.getString("ZoomOneToOne"), null, Messages.getString(showZoomOptions ? "ZoomOptionsHide" : "ZoomOptionsShow"),};
        Icon[] icons = new Icon[]{UiUtil.loadIcon("zoomout20.png", this),
                UiUtil.loadIcon("zoomfitpage20.png", this),
                UiUtil.loadIcon("zoomfitwidth20.png", this),
                UiUtil.loadIcon("zoomfitheight20.png", this),
                UiUtil.loadIcon("zoomonetoone20.png", this), null, null,};
        int[] keys = new int[]{0, 1, 2, 3, 4, -1, 5,};
        try {
            controller.applySwingLookAndFeel();
            ToolbarUtil.showPopupMenu(evt, items, icons, keys, null, null, null, zoomMenuListener);
        } finally {
            controller.restoreLookAndFeel();
        }
    }
}
