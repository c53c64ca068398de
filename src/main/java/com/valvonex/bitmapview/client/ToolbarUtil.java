/*
 * Builds a sidebar of titled sections stacked in a Y-axis BoxLayout inside a scroll pane, and
 * keeps their visibility in step with UserSettings and CadDocument state. The constructor creates
 * every content panel before buildLayout runs, because buildLayout and createSection reference
 * them. Each section header's toggle and its boolean setting (keyed by the section id) update each
 * other in both directions, and settings or controller changes funnel into updateVisibility.
 * Static helpers build popup menus, toolbar buttons, spacers and separators, sharing the static
 * rightClickHint that each constructor sets.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sidebar panel housing the tools, navigator, view, channel, CAD, annotation,
 * approval and info sections. Each section is wrapped in a collapsible
 * toggle-button header whose state persists via {@link UserSettings}.
 */
public final class ToolbarUtil extends JPanel {

    public ChannelPanel channelsPanel;
    public ViewToolbar toolsPanel;
    public EditToolsPanel viewPanel;
    public ViewPanel cadPanel;
    public AnnotationToolbar annotationPanel;
    public ApprovalPanel appPanel;
    public ImageInfoPanel infoPanel;
    public ViewHost navigatorView;

    public JPanel toolsTitlePanel = null;
    public JPanel navigatorPanel;
    public JPanel channelsTitlePanel;
    public JPanel cadTitlePanel;
    public JPanel appTitlePanel = null;
    public JPanel annotationTitlePanel = null;
    /**
     * Static, so every constructor call overwrites it for all users; configureButton appends it to
     * tooltips of buttons that have a MouseHandler.
     */
    public static String rightClickHint;

    private JLabel resizeCorner;
    /**
     * Press point on the resize corner, in that label's coordinates; each drag measures its
     * vertical offset from here.
     */
    private java.awt.Point dragStart = new java.awt.Point(0, 0);
    private CadDocument controller;
    private UserSettings settings;
    private BoxLayout sectionsLayout;
    private JPanel sectionsPanel;

    /**
     * Section header toggles keyed by their section id as Integer, filled by createSection;
     * buildLayout and updateVisibility look up id 102 to reach the navigator toggle.
     */
    private Hashtable toggleButtons = new Hashtable(5);
    /**
     * Static size shared by all instances, reloaded by each constructor from int settings 109 and
     * 110 with 128 as the default for both.
     */
    private static java.awt.Dimension panelSize;

    /**
     * A new Color built from the theme highlight's RGB, used as the background of every section
     * header row.
     */
    private Color background = new Color(PPMetalTheme.getHighlightColor().getRGB());
    private int pendingHeight;
    private int pendingWidth;

    /**
     * Fixed height of the separators made by createSeparator.
     */
    public static final int SECTION_HEIGHT = 40;

    public ToolbarUtil(CadDocument controller, ViewHost view, UserSettings settings) throws Exception {
        StringBuffer sb;
        this.controller = controller;
        this.settings = settings;
        // Settings 109 and 110 hold the navigator's width and height; the resize code writes the
        // same square side to both, so after a resize the stored size is square.
        panelSize = new java.awt.Dimension(
                settings.getIntSetting(109, 128),
                settings.getIntSetting(110, 128));
        rightClickHint = (sb = new StringBuffer()).append(" - ").append(
                Messages.getString(MainApplet.isMacOs() ? "RightClickOptionMacTT" : "RightClickOptionTT")).toString();

        this.sectionsPanel = new JPanel();
        // Axis 1 is BoxLayout.Y_AXIS, so sections and their contents stack top to bottom.
        this.sectionsLayout = new BoxLayout(sectionsPanel, 1);
        this.sectionsPanel.setLayout(sectionsLayout);

        this.channelsPanel = new ChannelPanel(controller, view);
        this.toolsPanel = new ViewToolbar(view, controller, settings, false);
        this.viewPanel = new EditToolsPanel(view, controller, settings);
        this.cadPanel = new ViewPanel(controller, view);
        this.annotationPanel = new AnnotationToolbar(controller, view, false);
        this.appPanel = new ApprovalPanel(controller, false, false, null);
        this.infoPanel = new ImageInfoPanel(controller, view);

        // Separate ViewHost for the navigator, sized from panelSize; its maximum width of 1000
        // lets it stretch sideways while its height stays fixed until the resize corner changes
        // it.
        this.navigatorView = new ViewHost(false, panelSize, settings, controller, null, null, null);
        this.resizeCorner = new JLabel(UiUtil.loadIcon("resizeCorner.png", this));

        this.navigatorView.setMinimumSize(new java.awt.Dimension(panelSize.width, panelSize.height));
        this.navigatorView.setMaximumSize(new java.awt.Dimension(1000, panelSize.height));
        this.navigatorView.setAlignmentX(0.0F);
        // The main view and the navigator register each other's sync listeners, so each is told
        // about changes in the other.
        this.navigatorView.addViewStub(view.syncListener);
        view.addViewStub(this.navigatorView.syncListener);

        this.navigatorPanel = new JPanel();
        this.navigatorPanel.setLayout(new BoxLayout(navigatorPanel, 1));
        this.navigatorView.setViewMode(3);

        if (controller != null) {
            // Hands the channel panel to the controller as its measure display; skipped when no
            // controller is given.
            controller.measureDisplay = this.channelsPanel;
        }

        // Must follow creation of all content panels above, since buildLayout adds them and
        // createSection passes them to the toggles.
        buildLayout();

        // Only read-only sidebars get this listener, which opens the tools menu on a popup trigger
        // or when the meta button was down at press or release.
        if (settings.readOnly) {
            this.sectionsPanel.addMouseListener(new MouseAdapter() {
                private Date pressTime;
                private boolean metaDown = false;

                public final void mousePressed(MouseEvent e) {
                    pressTime = new Date();
                    metaDown = e.isMetaDown();
                }

                public final void mouseReleased(MouseEvent e) {
                    java.util.Date releaseTime = new java.util.Date();
                    metaDown |= e.isMetaDown();
                    int menuFlag;
                    // Either a popup trigger or the meta flag gives 1; both false gives 0 and no
                    // menu.
                    if ((menuFlag = !e.isPopupTrigger() && !metaDown ? 0 : 1) != 0) {
                        ToolbarUtil.this.showToolsMenu(e);
                    }
                }
            });
        }
    }

    private void buildLayout() {
        this.setLayout(new BorderLayout());

        // Each section id doubles as the boolean setting key that stores whether the section is
        // expanded.
        toolsTitlePanel = this.createSection(
                Messages.getString("ToolsTitle"), 100, new JComponent[] { toolsPanel });
        sectionsPanel.add(toolsTitlePanel);
        toolsPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(toolsPanel);

        sectionsPanel.add(createSection(
                Messages.getString("NavigatorTitle"), 102, new JComponent[] { navigatorPanel }));
        navigatorPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(navigatorPanel);

        // The navigator toggle created just above is fetched back from toggleButtons so the
        // navigator redraws whenever it is expanded or collapsed; errors from the redraw are
        // printed and swallowed.
        JToggleButton navToggle;
        (navToggle = (JToggleButton) this.toggleButtons.get(new Integer(102)))
                .addChangeListener(new ChangeListener() {
                    public final void stateChanged(javax.swing.event.ChangeEvent e) {
                        try {
                            ToolbarUtil.this.navigatorView.refreshView(false);
                        } catch (Throwable ex) {
                            Throwable t = ex;
                            ex.printStackTrace();
                        }
                    }
                });

        resizeCorner.addMouseListener(new MouseAdapter() {
            public final void mousePressed(MouseEvent e) {
                ToolbarUtil.this.dragStart = e.getPoint();
            }

            public final void mouseReleased(MouseEvent e) {
            }
        });
        resizeCorner.addMouseMotionListener(new MouseMotionAdapter() {
            public final void mouseDragged(MouseEvent e) {
                // Example: navigator 200 wide and 128 high, dragged 50 px down gives newHeight 178
                // and a square side of min(199, 177) = 177; dragging far up is floored at 10.
                int deltaY = e.getPoint().y - ToolbarUtil.this.dragStart.y;
                java.awt.Dimension panelDim = ToolbarUtil.this.navigatorView.getSize();
                int newHeight = Math.max(10, deltaY + panelDim.height);
                ToolbarUtil.this.navigatorView.setMaximumSize(new java.awt.Dimension(1000, newHeight));
                ToolbarUtil.this.navigatorView.setSize(new java.awt.Dimension(panelDim.width, newHeight));
                try {
                    // The view is kept square, one pixel inside the smaller of width and new
                    // height, and that side is stored under both size settings.
                    int side = Math.min(panelDim.width - 1, newHeight - 1);
                    ToolbarUtil.this.navigatorView.setViewSize(new java.awt.Dimension(side, side));
                    ToolbarUtil.this.settings.setIntSetting(109, side);
                    ToolbarUtil.this.settings.setIntSetting(110, side);
                } catch (Throwable ex) {
                    Throwable t = ex;
                    ex.printStackTrace();
                }
                // Hiding and showing again makes Swing lay out and repaint the navigator at its
                // new size.
                ToolbarUtil.this.navigatorView.setVisible(false);
                ToolbarUtil.this.navigatorView.setVisible(true);
            }
        });
        // Cursor type 9 is Cursor.S_RESIZE_CURSOR, hinting that the corner drags vertically.
        resizeCorner.setCursor(new Cursor(9));
        navigatorPanel.add(Box.createRigidArea(new Dimension(0, 4)));
        navigatorPanel.add(navigatorView);
        navigatorPanel.add(Box.createRigidArea(new Dimension(0, 4)));
        navigatorPanel.add(resizeCorner);

        sectionsPanel.add(createSection(
                Messages.getString("ViewTitle"), 117, new JComponent[] { viewPanel }));
        viewPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(viewPanel);

        channelsTitlePanel = createSection(
                Messages.getString("ChannelsTitle"), 101, new JComponent[] { channelsPanel });
        sectionsPanel.add(channelsTitlePanel);
        channelsPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(channelsPanel);

        cadTitlePanel = this.createSection(
                Messages.getString("CadTitle"), 111, new JComponent[] { cadPanel });
        sectionsPanel.add(cadTitlePanel);
        cadPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(cadPanel);

        // Annotation and approval sections are built only when their settings flags are on;
        // otherwise their title panels stay null and updateVisibility skips them under the same
        // flags.
        if (settings.showAnnotations) {
            annotationTitlePanel = createSection(
                    Messages.getString("AnnPanelTitle"), 107, new JComponent[] { annotationPanel });
            sectionsPanel.add(annotationTitlePanel);
            annotationPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
            sectionsPanel.add(annotationPanel);
        }

        if (settings.showApproval) {
            appTitlePanel = this.createSection(
                    Messages.getString("AppTitle"), 108, new JComponent[] { appPanel });
            sectionsPanel.add(appTitlePanel);
            appPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
            sectionsPanel.add(appPanel);
        }

        sectionsPanel.add(createSection(
                Messages.getString("InfoTitle"), 118, new JComponent[] { infoPanel }));
        infoPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(infoPanel);

        // Policies 20 and 30 are the as-needed vertical and horizontal scroll bar policies.
        JScrollPane scrollPane = new JScrollPane(sectionsPanel, 20, 30);
        Border insetBorder = scrollPane.getBorder();
        // The negative right and bottom insets outside the pane's own border push those two edges
        // out by one pixel.
        EmptyBorder emptyBorder = new EmptyBorder(0, 0, -1, -1);
        scrollPane.setBorder(new CompoundBorder(emptyBorder, insetBorder));
        this.add(scrollPane, "Center");

        Callback visibilityCallback = new Callback() {
            public final void accept(Object arg) {
                ToolbarUtil.this.updateVisibility();
            }
        };
        // Settings 48 (tool mask), 49 (read-only override) and 107 (annotation section) all change
        // what updateVisibility shows.
        settings.addListener(48, visibilityCallback);
        settings.addListener(49, visibilityCallback);
        settings.addListener(107, visibilityCallback);

        // Without a controller no view listener is added and no initial update runs, since
        // updateVisibility dereferences the controller.
        if (controller != null) {
            controller.addViewListener(new ViewListener() {
                public final void onVisibilityChanged(boolean arg) throws Exception {
                    ToolbarUtil.this.updateVisibility();
                }
            });
            this.updateVisibility();
        }

        this.validate();
    }

    /**
     * Recomputes every section's visibility from settings, the current document state and the
     * navigator toggle; it dereferences controller and the title panels set up in buildLayout, so
     * it must run after buildLayout.
     */
    private void updateVisibility() {
        // Bits of the mask, default 121, hide tools in read-only mode; 121 has bit 0 set, bit 1
        // clear, and bits 3 and 4 set.
        int toolMask = settings.getIntSetting(48, 121);
        boolean ro = settings.getBoolSetting(49, settings.readOnly);
        JToggleButton navToggle;
        boolean navOn;

        // The navigator shows only while its toggle is selected and the current document is
        // locked, has document XML or is remote.
        navigatorPanel.setVisible(
                (navOn = (navToggle = (JToggleButton) this.toggleButtons.get(new Integer(102))).isSelected()) &&
                        (controller.isCurrentLocked() || controller.hasDocumentXml() || controller.isCurrentRemote()));
        cadPanel.setVisible(
                settings.cadEnabled && controller.hasDocumentXml() && settings.getBoolSetting(111, true));
        // Title rows follow document state alone, while the content also needs its section's
        // expanded setting, so a collapsed section keeps its header.
        cadTitlePanel.setVisible(settings.cadEnabled && controller.hasDocumentXml());
        channelsPanel.setVisible(controller.isCurrentLocked() && settings.getBoolSetting(101, true));
        channelsTitlePanel.setVisible(controller.isCurrentLocked());
        // Tools stay visible unless read-only and both low mask bits are set; with 121, ~121 & 3
        // is 2, so they stay visible.
        boolean toolsVisible = !ro || (~toolMask & 3) != 0;
        this.toolsTitlePanel.setVisible(toolsVisible);
        this.toolsPanel.setVisible(toolsVisible);
        // In read-only mode the panel gets the inverted mask (with 121 the low byte is 134);
        // otherwise 255 enables all eight low bits.
        this.toolsPanel.setToolMask(ro ? ~toolMask : 255);
        boolean appVisible;

        if (settings.showApproval) {
            // Approval is hidden in read-only mode when mask bit 16 is set, as it is in the
            // default 121; it also needs a session in a multi-state mode.
            appVisible = !ro || (toolMask & 16) == 0;
            appTitlePanel.setVisible(controller.hasSession() && controller.session.isMultiState() && appVisible);
            appPanel.setVisible(controller.hasSession() && controller.session.isMultiState() &&
                    settings.getBoolSetting(108, true) && appVisible);
        }

        boolean annotationVisible;

        if (settings.showAnnotations) {
            // Same rule with mask bit 8, also set in 121; annotations also need a locked document
            // or document XML.
            annotationVisible = !ro || (toolMask & 8) == 0;
            annotationTitlePanel.setVisible((controller.isCurrentLocked() || controller.hasDocumentXml()) && annotationVisible);
            annotationPanel.setVisible(
                    (controller.isCurrentLocked() || controller.hasDocumentXml()) &&
                            settings.getBoolSetting(107, true) && annotationVisible);
        }
    }

    /**
     * Fits the square navigator view to a new panel height, never growing it past its current
     * height. Example: height 400 gives 388, capped by a current height of 300 to side 300; height
     * 100 gives 88, raised to 155, then capped by the current height; 10 is the floor.
     */
    public final void resizeNavigator(int panelHeight) throws Exception {
        java.awt.Dimension navSize = navigatorView.getSize();
        int raw = panelHeight - 3 - 5 - 4;
        int clamped = Math.max(raw, 155);
        int minDim = Math.min(clamped, navSize.height);
        int side = Math.max(minDim, 10);
        navigatorView.setViewSize(new java.awt.Dimension(side, side));

        // Toggling visibility forces relayout at the new size before the side is stored under both
        // size settings.
        this.navigatorView.setVisible(false);
        this.navigatorView.setVisible(true);
        settings.setIntSetting(109, side);
        settings.setIntSetting(110, side);
    }

    /**
     * Builds a header row with a toggle and a bold white title; the toggle starts from the setting
     * under id (default true), writes that setting when toggled, and is set again by a settings
     * callback whose argument is an Integer, nonzero meaning selected.
     */
    private JPanel createSection(String label, int id, JComponent[] components) {
        JPanel panel;
        (panel = new JPanel()).setLayout(new BoxLayout(panel, 0));
        panel.setBackground(background);
        CollapsibleToggleButton toggle;
        (toggle = new CollapsibleToggleButton(settings.getBoolSetting(id, true), null,
                components)).addChangeListener(new ChangeListener() {
                    public final void stateChanged(javax.swing.event.ChangeEvent e) {
                        ToolbarUtil.this.settings.setBoolSetting(id,
                                ((CollapsibleToggleButton) e.getSource()).isSelected());
                    }
                });
        // Registered so other methods can reach the toggle by section id.
        toggleButtons.put(new Integer(id), toggle);

        settings.addListener(id, new Callback() {
            private ToolbarUtil sidebar;

            public final void accept(Object arg) {
                boolean visible = ((Integer) arg).intValue() != 0;
                toggle.setSelected(visible);
            }
        });
        panel.add(toggle);
        JLabel titleLabel;
        (titleLabel = new JLabel(label)).setForeground(Color.white);
        // A large maximum width lets the title fill the row, while 15 keeps the header height
        // fixed.
        titleLabel.setMaximumSize(new Dimension(2000, 15));
        titleLabel.setFont(PPMetalTheme.getBoldFont());
        panel.add(titleLabel);
        panel.setAlignmentX(0.0F);
        return panel;
    }

    /**
     * Shows a one-item menu that flips setting 49 between hiding and showing the tools panel; the
     * label reflects its current value, defaulting to readOnly.
     */
    public final void showToolsMenu(MouseEvent e) {
        String[] labels = new String[] {
                Messages.getString(settings.getBoolSetting(49, settings.readOnly) ? "ToolsPanelHide"
                        : "ToolsPanelShow")
        };
        Icon[] icons = new Icon[] { null };
        int[] ids = new int[] { 100 };
        // The item is included only in read-only mode; showPopupMenu omits entries whose enabled
        // flag is false.
        boolean[] enabled = new boolean[] { settings.readOnly };
        // Passed as the checked array; its null entry makes the item a plain JMenuItem.
        Boolean[] sep = new Boolean[] { null };

        ActionListener handler = new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                JMenuItem src;
                String cmd = (src = (JMenuItem) e.getSource()).getActionCommand();
                int id;
                // The action command is the id 100 given in ids, set by showPopupMenu.
                if ((id = new Integer(cmd).intValue()) == 100) {
                    ToolbarUtil.this.settings.setBoolSetting(49, !ToolbarUtil.this.settings.getBoolSetting(49,
                            ToolbarUtil.this.settings.readOnly));
                    ToolbarUtil.this.updateVisibility();
                }
            }
        };

        // The controller's look and feel is swapped in while the menu is built and shown, and
        // restored in finally even if showing fails.
        try {
            controller.applySwingLookAndFeel();
            showPopupMenu(e, labels, icons, ids, enabled, sep, null, handler);
        } finally {
            controller.restoreLookAndFeel();
        }
    }

    /**
     * The arrays run in parallel with labels, and each non-null one must be at least as long.
     * Entries with enabled false are left out, null labels become separators, a ready JMenuItem is
     * added as is with no command or handler, and otherwise radio takes precedence over checked
     * over a plain item.
     */
    public static void showPopupMenu(MouseEvent e, Object[] labels, Icon[] icons, int[] ids, boolean[] enabled,
            Boolean[] checked, Boolean[] radio, ActionListener handler) {
        JPopupMenu menu;
        (menu = new JPopupMenu()).add(new JMenuItem("")).setVisible(false);

        for (int i = 0; i < labels.length; i++) {
            if (enabled == null || enabled[i]) {
                if (labels[i] != null) {
                    JMenuItem menuItem;
                    if (labels[i] instanceof JMenuItem) {
                        menuItem = (JMenuItem) labels[i];
                        menu.add(menuItem);
                    } else {
                        if (radio != null && radio[i] != null) {
                            menuItem = menu.add(new JRadioButtonMenuItem(labels[i].toString(),
                                    radio[i].booleanValue()));
                        } else if (checked != null && checked[i] != null) {
                            menuItem = menu.add(new JCheckBoxMenuItem(labels[i].toString(),
                                    checked[i].booleanValue()));
                        } else {
                            menuItem = menu.add(new JMenuItem(labels[i].toString()));
                        }
                        // The command is the entry's id, or its index in labels when ids is null,
                        // so handler can tell which item fired.
                        menuItem.setActionCommand(String.valueOf(ids != null ? ids[i] : i));
                        menuItem.addActionListener(handler);
                    }
                    if (icons != null) {
                        menuItem.setIcon(icons[i]);
                    }
                } else {
                    menu.addSeparator();
                }
            }
        }

        Point p = e.getPoint();
        Component sourceComp;
        int x, menuY;

        // Clicks on buttons open the menu at the button's top-right edge; clicks on any other
        // component open it 2 px right of and below the pointer.
        if (!((sourceComp = (Component) e.getSource()) instanceof JButton) &&
                !(sourceComp instanceof JToggleButton)) {
            x = p.x + 2;
            menuY = p.y + 2;
        } else {
            x = sourceComp.getWidth();
            menuY = 0;
        }

        menu.show(sourceComp, x, menuY);
    }

    // ============ UI FACTORY HELPERS ============

    /** Flush-left horizontal row panel with transparent background. */
    public static JPanel createRowPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.setOpaque(false);
        return panel;
    }

    /** Zero-insets used to strip padding from toolbar buttons. */
    public static Insets zeroInsets() {
        // A new Insets each call, so callers can modify it without affecting other buttons.
        return new Insets(0, 0, 0, 0);
    }

    /** Standard toolbar button height in pixels. */
    public static int buttonHeight() {
        return 26;
    }

    /** 10x30 rigid spacer. */
    public static Component createTallSpacer() {
        return Box.createRigidArea(new Dimension(10, 30));
    }

    /** Standard 5px horizontal strut between items in a button row. */
    public static Component createStrut() {
        return Box.createHorizontalStrut(5);
    }

    /**
     * Configures a toolbar button with icon, tooltip, handlers, and rollover
     * effects.
     */
    public static void configureButton(AbstractButton button, Container component, String iconPath,
            String disabledIconPath, String messageKey, String tooltipText, ActionListener actionListener,
            MouseListener mouseListener, MouseHandler mouseHandler) {
        // With a mouseHandler, the icon gets a small dark mark in its lower right corner and the
        // button tells popup, meta and long presses from short clicks; a mouseListener, if given,
        // replaces that handling.
        button.setRolloverEnabled(true);
        button.setFocusable(false);
        button.setMargin(zeroInsets());
        Icon icon;
        if (mouseHandler != null) {
            Image image = UiUtil.loadIcon(iconPath, component).getImage();

            try {
                MediaTracker tracker;
                (tracker = new MediaTracker(button)).addImage(image, 0);
                tracker.waitForID(0);
            } catch (Exception e) {
            }

            int width = image.getWidth(null);
            int height = image.getHeight(null);
            BufferedImage bufferedImage;
            Graphics2D graphics;
            (graphics = (bufferedImage = new BufferedImage(width, height, 2)).createGraphics()).drawImage(
                    image, 0, 0, null);

            // Mark the lower right corner to show the button has a menu
            graphics.setColor(new Color(15, 15, 15));
            // drawRect with width and height 1 fills a 2x2 pixel square, so these three squares
            // form a short diagonal at the corner.
            graphics.drawRect(width - 2, height - 2, 1, 1);
            graphics.drawRect(width - 1, height - 3, 1, 1);
            graphics.drawRect(width - 3, height - 1, 1, 1);
            icon = new ImageIcon(bufferedImage);
        } else {
            icon = UiUtil.loadIcon(iconPath, component);
        }
        button.setIcon(icon);
        button.setOpaque(false);
        if (disabledIconPath != null) {
            button.setDisabledIcon(UiUtil.loadIcon(disabledIconPath, component));
        }

        // A message key wins over tooltipText, and the right-click hint is added only for buttons
        // with a mouseHandler.
        button.setToolTipText(messageKey != null
                ? Messages.getString(messageKey) + (mouseHandler != null ? rightClickHint : "") : tooltipText);
        if (actionListener != null) {
            button.addActionListener(actionListener);
        }

        // Given a mouseListener, the mouseHandler is not attached at all.
        if (mouseListener != null) {
            button.addMouseListener(mouseListener);
        } else if (mouseHandler != null) {
            button.addMouseListener(new MouseAdapter() {
                private Date pressTime = null;
                private boolean metaDown = false;
                private MouseHandler handler = mouseHandler;

                public final void mousePressed(MouseEvent e) {
                    // Events on a disabled button are ignored, so press time and meta state only
                    // come from enabled presses.
                    if (!((JComponent) e.getSource()).isEnabled()) {
                        return;
                    }
                    pressTime = new Date();
                    metaDown = e.isMetaDown();
                }

                public final void mouseReleased(MouseEvent e) {
                    if (!((JComponent) e.getSource()).isEnabled()) {
                        return;
                    }
                    java.util.Date releaseTime = new java.util.Date();
                    metaDown |= e.isMetaDown();
                    int menuFlag;
                    // Popup trigger, meta button or a press longer than 500 ms opens the options
                    if ((menuFlag = !e.isPopupTrigger() && !metaDown &&
                            releaseTime.getTime() - pressTime.getTime() <= 500L ? 0 : 1) != 0) {
                        handler.onMousePressed(e);
                    } else {
                        handler.onMouseReleased(e);
                    }
                }

                // Follows mouseReleased, so a short click calls both onMouseReleased and onMouseClicked.
                public final void mouseClicked(MouseEvent e) {
                    if (!((JComponent) e.getSource()).isEnabled()) {
                        return;
                    }
                    handler.onMouseClicked(e);
                }
            });
        }
    }

    /** Thin vertical divider panel (colored separator). */
    public static JPanel createSeparator() {
        JPanel panel;
        (panel = new JPanel()).setPreferredSize(new Dimension(1, ToolbarUtil.SECTION_HEIGHT));
        panel.setMinimumSize(new Dimension(1, ToolbarUtil.SECTION_HEIGHT));
        panel.setMaximumSize(new Dimension(1, ToolbarUtil.SECTION_HEIGHT));
        panel.setBackground(new Color(100, 100, 100, 100));
        return panel;
    }

    // ============ ROW BUILDING HELPERS ============

    /**
     * Adds a label to the given panel and gives the panel a bottom margin.
     */
    public static void addLabelRow(JPanel panel, String labelText) {
        // Replaces any existing border on the panel with a 10 px bottom margin.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        JLabel label = new JLabel(labelText);
        // Negative top and bottom insets trim 2 px from each side of the label's height, drawing
        // rows closer together.
        label.setBorder(BorderFactory.createEmptyBorder(-2, 0, -2, 0));
        panel.add(label);
    }

}
