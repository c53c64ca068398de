/*
 * Swing toolbar panel that edits where the current page item is placed, either its CAD offset or
 * its differences offset depending on cadMode. The constructor wires listeners so the panel
 * rereads the page's offset and align mode when the view is hidden, reformats the fields when
 * units change, and keeps the latest selection and render settings from the view host. User
 * actions (the align popup menu, the auto button, the margins toggle and committed x/y fields) end
 * in applyAlign, setMargins or parseField. These write to alignState through accessors that pick
 * the CAD or differences variant, then call document.switchPage to redraw. The local offset and
 * alignMode fields mirror alignState, and updateFieldValues pushes them back into the text fields
 * and buttons.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.VectorResult;
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Alignment panel for CAD and differences targets.
 */
public final class AlignmentPanel extends JPanel {
    /**
     * Enable the use of automatic alignment algorithms.
     */
    boolean autoAlignAllowed = true;

    /**
     * Reference to the document that controlls this panel.
     */
    CadDocument document;

    /**
     * Item whose alignment is edited.
     */
    DocumentItem alignState;

    /**
     * Converts offsets to and from the user's preferred units.
     */
    UnitConverter formatter;

    /**
     * Offset of the edited item.
     */
    Point2D.Double offset = new Point2D.Double(0d, 0d);

    /**
     * Constant specifying one of the align modes.
     */
    int alignMode = 0;

    /**
     * Are we controlling the alignment for a cad drawing, or not.
     */
    boolean cadMode;

    /**
     * Current selection of the view.
     */
    Selection selection = null;

    /**
     * Render configuration of scaled view state settings, e.g. view area and view resolution.
     */
    RenderSettings pageUnits = null;

    /**
     * Parent component for error and message dialogs.
     */
    final Component parentWindow;

    /**
     * True while an error message about an entered value is shown.
     */
    boolean errorShown = false;
    /*! transbegin */ //{{{ Constants
    private static final String[] alignIcons =
            {
                "AlignTL20.gif",
                "AlignTC20.gif",
                "AlignTR20.gif",
                "AlignCL20.gif",
                "AlignCC20.gif",
                "AlignCR20.gif",
                "AlignBL20.gif",
                "AlignBC20.gif",
                "AlignBR20.gif"};
    /**
     * Single-entry icon list appended after the nine position icons when auto alignment is not
     * allowed; its index lines up with rulerLabels and rulerValues.
     */
    private static final String[] rulerIcons =
            {
                "Ruler20.gif"
            };
    /**
     * Appended instead of rulerIcons when autoAlignAllowed; the null entry lines up with the null
     * label in rulerMenuLabels, which showAlignMenu turns into a separator. Index 1 also serves as
     * the align button's icon in CAD mode or for a negative alignMode, and index 3 as the auto
     * button's icon.
     */
    private static final String[] alignMenuIcons =
            {
                null,
                "align_points.png",
                "align_points_snap.png",
                "align_snap_area.png"
            };
    /**
     * Menu texts for the nine position modes, in the same row-major order as alignIcons and
     * alignValues: top row first, each row left to right.
     */
    private static final String[] alignLabels =
            {
                Messages.getString("AlignTopLeft"),
                Messages.getString("AlignTopCenter"),
                Messages.getString("AlignTopRight"),
                Messages.getString("AlignCenterLeft"),
                Messages.getString("AlignCentered"),
                Messages.getString("AlignCenterRight"),
                Messages.getString("AlignBottomLeft"),
                Messages.getString("AlignBottomCenter"),
                Messages.getString("AlignBottomRight")
            };
    /**
     * Label for the single ruler entry shown when auto alignment is off.
     */
    private static final String[] rulerLabels =
            {
                Messages.getString("AlignRuler")
            };
    /**
     * Texts paired with alignMenuIcons and autoValues; the leading null makes showAlignMenu emit a
     * separator instead of an item.
     */
    private static final String[] rulerMenuLabels =
            {
                null,
                Messages.getString("AlignRuler"),
                Messages.getString("AlignRulerAuto"),
                Messages.getString("AlignAuto")
            };
    /**
     * Each position code equals its own index, so the code stored in a menu item's action command
     * is also a valid index into alignIcons.
     */
    private static final int[] alignValues =
            {
                0,
                1,
                2,
                3,
                4,
                5,
                6,
                7,
                8
            };
    /**
     * Ruler code, handled by the 9-to-10 branch of applyAlign.
     */
    private static final int[] rulerValues =
            {
                9
            };
    /**
     * Codes paired with rulerMenuLabels: -1 sits under the separator and is ignored by applyAlign,
     * 9 is the ruler, 10 the ruler with measure-point picking, and 11 goes to the automatic
     * branch.
     */
    private static final int[] autoValues =
            {
                -1,
                9,
                10,
                11
            };
//}}}
    //{{{ menuListener declaration
    private ActionListener menuListener = new ActionListener() {

        // showAlignMenu stores each item's mode code as its action command string, so the code is
        // parsed back to an int here.
        public void actionPerformed(ActionEvent e) {
            JMenuItem b = (JMenuItem) e.getSource();
            String cmd = b.getActionCommand();
            int key = new Integer(cmd).intValue();

            // Any failure, including exceptions thrown by document calls inside applyAlign, is
            // shown in an error dialog instead of reaching the Swing event thread.
            try {
                applyAlign(key);
            } catch (Throwable ex) {

                UiUtil.showError(parentWindow, Messages.getString("AlignChangeError"), ex);

            }
        }
    };

//}}}
    /**
     * Initialize instance fields and displays the alignment control.
     * @param doc Reference to the CAD-level document that is hosted in this view window.
     * @param scalableLayers As an operational target for alignment.
     * @param panel View whose selection and render settings are tracked.
     * @param cadMode 'true' means reading parameters from the CAD layers.
     */
    public AlignmentPanel(final CadDocument doc,
            DocumentItem scalableLayers,
            ViewHost panel,
            boolean cadMode) {
        document = doc;

        alignState = scalableLayers;

        this.cadMode = cadMode;

        // The unit converter comes from the document settings; the listener registered on it below
        // keeps the label and fields in the current units.
        formatter = doc.params.settingsHandler;

        // Automatic alignment is offered only for the differences target and only when the
        // document parameters enable it; initComponents repeats the same test for the auto button.
        autoAlignAllowed = !cadMode && doc.params.autoAlign;

        parentWindow = document.getViewerFrame();

        initComponents();

        // Height is capped at 30 pixels once the components exist, while the width stays at the
        // preferred width computed from them.
        setMaximumSize(new Dimension(getPreferredSize().width, 30));

        // When the view becomes invisible, loadOffset rereads alignState, the mode and the offset
        // from document.currentPage.
        document.addViewListener(new ViewListener() {

            public void onVisibilityChanged(boolean isVisible) throws Exception {
                if (!isVisible) {
                    loadOffset();
                }
            }
        });

        formatter.addListener(new Refreshable() {

            public void refresh() {
                refreshUnits();
            }
        });

        // The view host pushes its render settings and selection here. applyAlign reads pageUnits
        // and selection later, so both stay null until the host first calls these methods.
        panel.addViewStub(new ViewStub() {

            public void applyFilter(RenderSettings e) throws Exception {
                pageUnits = e;
            }

            public void applyCursor(Selection s) {
                selection = s;
            }
        });

        // loadOffset replaces alignState, set from scalableLayers above, with
        // document.currentPage. refreshUnits then sets the unit label and formats the fields.
        loadOffset();
        refreshUnits();
    }

    //{{{ refreshUnits declaration
    // This event occurs when unit changes
    private void refreshUnits() {
        // Runs once from the constructor and on each unit change; the fields are reformatted from
        // the stored offset, so the offset value itself does not change.
        unitsLabel.setText(formatter.getShortUnitName());
        updateFieldValues();
    }

//}}}
    //{{{ updateButtons declaration
    private void updateButtons() {
        // alignMode 0 to 8 picks its position icon; a negative mode falls back to the ruler icon.
        marginsButton.setSelected(isMarginsSelected());
        alignButton.setIcon(UiUtil.loadIcon(
                alignMode >= 0 ? alignIcons[alignMode] : alignMenuIcons[1], AlignmentPanel.this));
    }

//}}}
    //{{{ getOffset declaration
    private Point2D.Double getOffset() {
        // loadOffset treats a null result here as a zero offset, and setOffset2 treats a null CAD
        // offset as the first write.
        return cadMode ? alignState.getCadOffset() : alignState.getDiffOffset();
    }

//}}}
    //{{{ setOffset2 declaration
    private boolean setOffset2(double xOff, double yOff) {
        System.out.println("setOffset(" + (cadMode ? "cad" : "diff") + "): " + xOff + ", " + yOff);

        // Only a CAD write made while no CAD offset is stored adds the document transform's
        // translation and a page-offset correction. Later CAD writes and all differences writes
        // store the values as given.
        if (cadMode) {
            if (alignState.getCadOffset() == null) {
                VectorResult res = document.getDocumentXml();

                if (res != null) {
                    // Mapping the origin (0,0) through the affine transform yields just its
                    // translation part. Example: a transform translating by (12, -5) gives center
                    // (12, -5), so a request of (3, 4) becomes (15, -1) before the rotation
                    // correction.
                    AffineTransform affine = res.transform;
                    Point2D.Double center = new Point2D.Double(0, 0);
                    Point2D.Double ori = new Point2D.Double(0, 0);

                    affine.transform(ori, center);

                    xOff += center.x;
                    yOff += center.y;

                    // For rotations 1 and 3 the y component of the page offset corrects xOff, and
                    // for 2 and 0 the x component does. Rotations 2 and 3 also shift yOff. The x
                    // correction applies when not mirrored for rotations 1 and 2, and when
                    // mirrored for 3 and the default case.
                    switch (alignState.getRotation()) {

                        case 1:
                            if (!alignState.isMirrored()) {
                                xOff -= document.getPageOffset().y;
                            }
                            break;

                        case 2:
                            if (!alignState.isMirrored()) {
                                xOff -= document.getPageOffset().x;
                            }
                            yOff += document.getPageOffset().y;
                            break;

                        case 3:
                            if (alignState.isMirrored()) {
                                xOff -= document.getPageOffset().y;
                            }
                            yOff += document.getPageOffset().x;
                            break;

                        default:
                            if (alignState.isMirrored()) {
                                xOff -= document.getPageOffset().x;
                            }
                            break;
                    }

                    System.out.println("setOffset calulated center offset =" + center.x + ", " + center.y);

                }

            }
            // parseField and the ruler branch of applyAlign redraw only when this returns true;
            // the position branch redraws regardless.
            return alignState.setCadOffset(xOff, yOff);
        } else {
            return alignState.setDiffOffset(xOff, yOff);
        }
    }

//}}}
    //{{{ getAlignMode declaration
    private int getAlignMode() {
        // Like the other accessors below, this reads or writes the CAD or the differences variant
        // of the property on alignState according to cadMode.
        return cadMode ? alignState.getCadAlignMode() : alignState.getDiffAlignMode();
    }

//}}}
    //{{{ setAlignMode declaration
    private void setAlignMode(int mode) {
        if (cadMode) {
            alignState.setCadAlignMode(mode);
        } else {
            alignState.setDiffAlignMode(mode);
        }
    }

//}}}
    //{{{ isMarginsSelected declaration
    private boolean isMarginsSelected() {
        return cadMode ? alignState.isCadMargins() : alignState.isDiffMargins();
    }

//}}}
    //{{{ setMargins declaration
    private void setMargins(boolean margins) {
        if (cadMode) {
            alignState.setCadMargins(margins);
        } else {
            alignState.setDiffMargins(margins);
        }
    }

//}}}
    //{{{ onAlignChanged declaration
    /**
     * Applies one of the align modes to the item whose alignment is being edited.
     * @param newMode 0 to 8 select a corner, a side or the center;
     *                9 and 10 align by the ruler selection, 11 and higher align automatically.
     */
    public void applyAlign(final int newMode) throws Exception {
        if (newMode < 0) {
            return; // Negative values select nothing
        }

        // Position modes set the mode and also clear the stored offset.
        if (newMode < 9) {
            alignMode = newMode;

            // Nothing is written or redrawn when the stored mode already equals newMode and the
            // offset is already zero. Example: choosing mode 4 while mode 4 is stored with offset
            // (0,0) does nothing.
            if (alignMode != getAlignMode()
                    || offset.x != 0.0
                    || offset.y != 0.0) {

                if (alignMode != getAlignMode()) {
                    setAlignMode(newMode);
                }

                if (offset.x != 0.0
                        || offset.y != 0.0) {
                    offset.setLocation(0.0, 0.0);

                    // Writes (0,0). In CAD mode with no CAD offset stored yet, setOffset2 still
                    // adds the transform translation and page corrections, so the stored value can
                    // be nonzero.
                    setOffset2(offset.getX(), offset.getY());
                }

                document.switchPage(alignState, true);
            }
        } else if (newMode < 11) {
            // Ruler modes need a finished ellipse-type selection; otherwise a hint is shown,
            // worded differently for CAD, and nothing changes.
            if (selection == null || !selection.isEllipse() || !selection.isComplete()) {
                String hintKey = cadMode ? "AlignRulerGraphicsCadHint" : "AlignRulerHint";

                UiUtil.showMessage(parentWindow, Messages.getString(hintKey), Messages.getString("AlignRuler"), JOptionPane.INFORMATION_MESSAGE);

                return;
            }

            // The selection's width and height serve as the ruler vector and are added to the
            // current offset rather than replacing it.
            DoubleRect rect = new DoubleRect(selection.bounds);

            double dx = rect.getWidth();
            double dy = rect.getHeight();

            if (cadMode) {
                // In CAD mode the vector is turned into the item's frame: rotations 1 and 3 swap
                // dx and dy, and mirroring flips the sign of the x part. Example: dx=10, dy=4, not
                // mirrored, gives a change of (+10, -4) at rotation 0 and (-4, -10) at rotation 1.
                switch (alignState.getRotation()) {

                    case 1:
                        offset.x += alignState.isMirrored() ? dy : -dy;
                        offset.y -= dx;
                        break;

                    case 2:
                        offset.x += alignState.isMirrored() ? dx : -dx;
                        offset.y += dy;
                        break;

                    case 3:
                        offset.x += alignState.isMirrored() ? -dy : dy;
                        offset.y += dx;
                        break;

                    default:
                        offset.x += alignState.isMirrored() ? -dx : dx;
                        offset.y -= dy;
                        break;
                }
            } else {
                // The differences target applies the vector without rotation or mirroring.
                offset.x += dx;
                offset.y += dy;
            }

            // Mode 10 also picks the measured area after the offset is set
            boolean ellipseMode = (newMode > 9);

            if (!cadMode) {
                // Differences offsets are snapped to whole image pixels before being stored; CAD
                // offsets keep fractional values.
                normalizeOffset(offset);
            }

            if (ellipseMode) {
                rect.min.x += rect.getWidth();
                rect.min.y += rect.getHeight();

                // Unlike mode 9, the offset is stored without checking setOffset2's result and
                // without switchPage; pickMeasurePoint runs instead.
                setOffset2(offset.getX(), offset.getY());

                // origin gathers the negative parts of the offset-minus-vector point and subtracts
                // the negative parts of the offset. Example: offset (-3, 5) with dx=2, dy=1 gives
                // min (-5, 4), so origin.x = -5 + 3 = -2 and origin.y stays 0.
                Point2D.Double min = new Point2D.Double(offset.getX() - dx, offset.getY() - dy);
                Point2D.Double origin = new Point2D.Double();

                if (min.x < 0.0) {
                    origin.x += min.x;
                }
                if (min.y < 0.0) {
                    origin.y += min.y;
                }

                if (offset.x < 0.0) {
                    origin.x -= offset.x;
                }
                if (offset.y < 0.0) {
                    origin.y -= offset.y;
                }

                rect.translateX(origin.x);
                rect.translateY(origin.y);

                try {
                    // Precondition: the view host must already have supplied render settings,
                    // since pageUnits.resX is read here.
                    document.pickMeasurePoint(rect, pageUnits.resX);
                } catch (Exception e) {
                    // On failure dx and dy are subtracted from the in-memory offset and the
                    // exception goes on to the caller's error dialog.
                    offset.x -= dx;
                    offset.y -= dy;
                    throw e;
                }
            } else {
                // Mode 9 redraws only when the item reports that it accepted the new offset.
                if (setOffset2(offset.getX(), offset.getY())) {
                    document.switchPage(alignState, true);
                }
            }
        } else {
            // Automatic modes (11 and above) do nothing until render settings have arrived from
            // the view host.
            if (pageUnits != null) {
                DoubleRect bounds = pageUnits.getBounds();

                // The whole view area is measured first; a second, smaller area may be measured
                // below.
                document.pickMeasurePoint(bounds, pageUnits.resX);

                // Prefers the item's explicit drawing size and falls back to the base image's
                // pixel size. annotationsSize does the same with the overlay image, so both are
                // equal whenever a drawing size exists.
                Point2D.Double drawingSize = alignState.getDrawingSize() != null
                        ? alignState.getDrawingSize()
                        : alignState.getImage() != null
                        ? new Point2D.Double(alignState.getImage().getWidth(), alignState.getImage().getHeight())
                        : null;

                Point2D.Double annotationsSize = alignState.getDrawingSize() != null
                        ? alignState.getDrawingSize()
                        : alignState.getOverlayImage() != null
                        ? new Point2D.Double(alignState.getOverlayImage().getWidth(), alignState.getOverlayImage().getHeight())
                        : null;

                // A second measurement is made only when the view's shorter side exceeds 1.5 times
                // the content's longer side. Example: a 1000x800 view with a 500x300 overlay gives
                // 800 > 750, so the overlay area is measured; a 600x300 overlay gives 800 < 900,
                // and the drawing size is tried next.
                if (annotationsSize != null
                        && Math.min(pageUnits.width, pageUnits.height) > 1.5 * Math.max(annotationsSize.x, annotationsSize.y)) {
                    DoubleRect drawingArea = new DoubleRect(0.0, 0.0, annotationsSize.x, annotationsSize.y);

                    // The overlay area is shifted by the positive parts of the differences offset,
                    // while the drawing area below is shifted by the positive parts of its
                    // negation. Example: offset (20, -10) moves the overlay area by (20, 0) and
                    // the drawing area by (0, 10).
                    drawingArea.translateX(Math.max(alignState.getDiffOffset().x, 0.0));
                    drawingArea.translateY(Math.max(alignState.getDiffOffset().y, 0.0));

                    document.pickMeasurePoint(drawingArea, pageUnits.resX);
                } else if (drawingSize != null
                        && Math.min(pageUnits.width, pageUnits.height) > 1.5 * Math.max(drawingSize.x, drawingSize.y)) {
                    DoubleRect drawingArea = new DoubleRect(0.0, 0.0, drawingSize.x, drawingSize.y);

                    drawingArea.translateX(Math.max(-alignState.getDiffOffset().x, 0.0));
                    drawingArea.translateY(Math.max(-alignState.getDiffOffset().y, 0.0));

                    document.pickMeasurePoint(drawingArea, pageUnits.resX);
                }
            }
        }
    }

//}}}
    //{{{ normalizeOffset declaration
    /**
     * Rounds the offset to whole pixels at the image resolution.
     * 
     * @param from Source offset object to be rounded.
     */
    private void normalizeOffset(Point2D.Double from) {
        // Each value is turned into pixels, rounded by roundTo and turned back. Example: resX 300
        // and x 0.1234 give 37.02 pixels, rounded to 37, then 37/300 ≈ 0.12333. A zero resolution
        // on either axis leaves both components untouched, which also avoids dividing by zero.
        RenderSettings conf = document.getImageInfo();
        double resX = conf.resX;
        double resY = conf.resY;

        if (resX == 0.0 || resY == 0.0) {
            return;
        }

        from.x = UnitConverter.roundTo(from.x * resX, 0) / resX;
        from.y = UnitConverter.roundTo(from.y * resY, 0) / resY;
    }

//}}}
    //{{{ loadOffset declaration
    /**
     * Load the correct align for the current page.
     */
    private void loadOffset() {
        // alignState is replaced even when currentPage is null; in that case the mode, offset and
        // fields keep their previous values.
        alignState = document.currentPage;

        if (alignState != null) {
            alignMode = getAlignMode();

            Point2D.Double rawOff = getOffset();

            // A missing stored offset is shown as (0,0).
            offset.setLocation(rawOff == null
                    ? 0.0
                    : rawOff.x,
                    rawOff == null
                    ? 0.0
                    : rawOff.y);

            updateFieldValues();
        }
    }

//}}}
    //{{{ selectAll declaration
    private static void selectAll(JTextField field) {
        field.setSelectionStart(0);
        field.setSelectionEnd(field.getText().length());
    }

//}}}
    //{{{ updateFieldValues declaration
    /**
     * Shows the current offset in the text boxes.
     */
    private void updateFieldValues() {
        // Each axis is formatted with its own resolution taken from the document's image info.
        RenderSettings conf = document.getImageInfo();
        double resX = conf.resX;
        double resY = conf.resY;

        xField.setText(formatter.formatLength(offset.getX(), resX, false));
        yField.setText(formatter.formatLength(offset.getY(), resY, false));

        // Also refreshes the margins toggle and align icon, so every path that reloads the offset
        // keeps the buttons in step.
        updateButtons();
    }

//}}}
    //{{{ parseField declaration
    /**
     * Apply changes from the text boxes back to 'alignState' fields.
     */
    private void parseField(JTextField field) {
        try {
            RenderSettings conf = document.getImageInfo();
            double resX = conf.resX;
            double resY = conf.resY;

            // Only the edited axis is reparsed; the other keeps its in-memory value, and both are
            // written together.
            if (field == xField) {
                offset.x = formatter.parseLength(field.getText(), resX);
            } else if (field == yField) {
                offset.y = formatter.parseLength(field.getText(), resY);
            }

            if (setOffset2(offset.getX(), offset.getY())) {
                document.switchPage(alignState, true);
            }
        } catch (Exception ex) {
            // Note: this 'errorShown' check prevents showing two error messages one after another.
            if (!errorShown) {
                errorShown = true;

                // Focus returns to the field that failed to parse, with its text selected, before
                // the warning appears.
                field.requestFocus();
                selectAll(field);

                UiUtil.showMessage(parentWindow, Messages.getString("AlignNumberError"), Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);

                // The flag is cleared once showMessage returns, so a later failure can be reported
                // again.
                errorShown = false;
            }
        }
    }

//}}}
    /*! transend */ //{{{ declaration
    private JLabel alignLabel;
    private JButton alignButton;
    private JButton autoButton = null;
    private JToggleButton marginsButton;
    private JLabel unitsLabel;
    private JLabel offsetLabel;
    private CommitTextField xField;
    private CommitTextField yField;
    private JLabel spacerLabel;

//}}}
    //{{{ initComponents declaration
    private void initComponents() {

        alignLabel = new JLabel();
        alignButton = new JButton();
        autoButton = new JButton();
        marginsButton = new JToggleButton();
        offsetLabel = new JLabel();
        xField = new CommitTextField();
        spacerLabel = new JLabel();
        yField = new CommitTextField();
        unitsLabel = new JLabel();

        // Both offset fields are fixed at 50x23 by giving them the same minimum, preferred and
        // maximum size.
        final Dimension fieldSize = new Dimension(50, 23);
        // One commit listener serves both fields; parseField tells them apart by identity.
        SessionTask commitListener = new SessionTask() {

            public void execute(CommitTextField object) {
                parseField(object);
            }
        };

        setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));

        alignLabel.setText(Messages.getString("AlignLabel"));
        add(alignLabel);

        // In CAD mode the align button shows the ruler icon and showAlignMenu runs mode 9
        // directly; otherwise the button opens the position menu.
        ToolbarUtil.configureButton(alignButton, this,
                (cadMode ? alignMenuIcons[1] : alignIcons[0]), null, (cadMode ? "AlignRuler" : "AlignCornerTT"), null, /*! transbegin */new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showAlignMenu(e);
            }
        }/*! transend */, null, null);

        add(alignButton);

        // Same test as autoAlignAllowed in the constructor.
        if (!cadMode && document.params.autoAlign) {

            ToolbarUtil.configureButton(autoButton, this, alignMenuIcons[3], null, "AlignAuto", null,
                    /*! transbegin */new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            onAutoAlign();
                        }
                    } /*! transend */, null, null);

            add(Box.createRigidArea(new Dimension(5, 20)));
            add(autoButton);
        }

        // The margins button is always configured but added only for the differences target, so in
        // CAD mode updateButtons still sets the state of a button that is not in the panel.
        ToolbarUtil.configureButton(marginsButton, this, "Margins20.gif", "Margins20Disabled.gif", "AlignFromTrimBoxTT", null,
                /*! transbegin */new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        onMarginsToggled(e);
                    }
                } /*! transend */, null, null);
        if (!cadMode) {
            add(Box.createRigidArea(new Dimension(5, 20)));
            add(marginsButton);
        }

        /*! transbegin */
        offsetLabel.setText(" " + Messages.getString("AlignOffset"));
        // With verify-input-when-focus-target off, clicking this label does not run an input
        // verifier on the field that had focus.
        offsetLabel.setVerifyInputWhenFocusTarget(false);
        add(offsetLabel);

        xField.setToolTipText(Messages.getString("AlignHorTT"));
        xField.setMaximumSize(fieldSize);
        xField.setMinimumSize(fieldSize);
        xField.setPreferredSize(fieldSize);
        xField.setCommitListener(commitListener);

        add(xField);

        spacerLabel.setText(" ");
        add(spacerLabel);

        yField.setToolTipText(Messages.getString("AlignVertTT"));
        yField.setMaximumSize(fieldSize);
        yField.setMinimumSize(fieldSize);
        yField.setPreferredSize(fieldSize);
        yField.setCommitListener(commitListener);

        add(yField);

        // Placeholder text until the constructor's refreshUnits call sets the converter's short
        // unit name.
        unitsLabel.setText(Messages.getString("UnitPixels"));
        unitsLabel.setVerifyInputWhenFocusTarget(false);
        add(unitsLabel);
        /*! transend */

    }

//}}}
    //{{{ onAutoAlign declaration
    private void onAutoAlign() {
        try {
            // A complete ellipse selection picks mode 11 and anything else mode 12; applyAlign
            // sends both to its automatic branch, which does not read the selection.
            if (selection != null && selection.isEllipse() && selection.isComplete()) {
                applyAlign(11);
            } else {
                applyAlign(12);
            }

        } catch (Throwable ex) {

            UiUtil.showError(parentWindow, Messages.getString("AlignChangeError"), ex);

        }
    }

//}}}
    //{{{ onMarginsToggled declaration
    private void onMarginsToggled(ActionEvent e) {
        // The toggle's new selected state is stored first, then the page is redrawn; errors from
        // switchPage go to a dialog.
        setMargins(((JToggleButton) e.getSource()).isSelected());
        try {
            document.switchPage(alignState, true);
        } catch (Throwable ex) {
            UiUtil.showError(parentWindow, Messages.getString("AlignChangeError"), ex);
        }
    }

//}}}
    //{{{ showAlignMenu declaration
    public void showAlignMenu(AWTEvent event) {
        // CAD mode skips the menu and runs the ruler mode directly.
        if (cadMode) {
            try {
                applyAlign(9);
            } catch (Throwable ex) {

                UiUtil.showError(parentWindow, Messages.getString("AlignChangeError"), ex);

            }
            return;
        }
        // The menu holds the nine position entries followed by either the four auto-capable
        // entries (13 rows, one a separator) or the single ruler entry (10 rows).
        String[] icons = new String[alignIcons.length + (autoAlignAllowed ? alignMenuIcons : rulerIcons).length];
        String[] texts = new String[icons.length];
        int[] values = new int[icons.length];

        System.arraycopy(alignIcons, 0, icons, 0, alignIcons.length);
        System.arraycopy(alignLabels, 0, texts, 0, alignLabels.length);
        System.arraycopy(alignValues, 0, values, 0, alignValues.length);

        if (autoAlignAllowed) {
            System.arraycopy(alignMenuIcons, 0, icons, alignIcons.length, alignMenuIcons.length);
            System.arraycopy(rulerMenuLabels, 0, texts, alignLabels.length, rulerMenuLabels.length);
            System.arraycopy(autoValues, 0, values, alignValues.length, autoValues.length);
        } else {
            System.arraycopy(rulerIcons, 0, icons, alignIcons.length, rulerIcons.length);
            System.arraycopy(rulerLabels, 0, texts, alignLabels.length, rulerLabels.length);
            System.arraycopy(rulerValues, 0, values, alignValues.length, rulerValues.length);
        }

        try {
            // The look and feel is switched only while the popup is built and is restored in the
            // finally block, even if building the menu fails.
            document.applySwingLookAndFeel();

            JMenuItem btn;
            JPopupMenu menu = new JPopupMenu();

            for (int a = 0; a < texts.length; ++a) {
                if (texts[a] == null) {
                    menu.addSeparator();
                    continue;
                }

                btn = new JMenuItem(texts[a], UiUtil.loadIcon(icons[a], this));
                btn.setActionCommand(String.valueOf(values[a]));
                btn.addActionListener(menuListener);
                // Marks the current mode by array index, which matches the mode code for the
                // position entries 0 to 8.
                btn.setSelected(a == alignMode);

                menu.add(btn);
            }

            Component target = (Component) event.getSource();

            // The popup opens at the right edge of the clicked component, level with its top.
            menu.show(target, target.getWidth(), 0);
        } finally {
            document.restoreLookAndFeel();
        }
    }
//}}}

}
