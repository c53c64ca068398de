/*
 * Status bar that shows the mouse position and the current selection's measurements in the
 * document's length units. The view host feeds it selections, which refresh the ruler or marquee
 * readout, and mouse motion, which updates the x and y labels once tracking is on. Both readouts
 * map image coordinates through the document's affine transform when one exists. A unit change or
 * a change to setting 25 turns tracking on, reformats the selection readout and blanks the
 * position labels.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class CursorInfoBar extends JPanel {

    private ViewHost view;

    /**
     * Mouse readouts stay blank while this is false; the settings listeners in the constructor set
     * it, and clearLabels resets it.
     */
    boolean tracking = false;

    JLabel mouseLabel = new JLabel("");

    /**
     * Each value label uses an instance initializer to fix its size at the shared 60x20 label size
     * and right-align its text, so changing numbers keep the same width.
     */
    JLabel xValueLabel = new JLabel() {

        {
            setMaximumSize(getLabelSize());
            setMinimumSize(getLabelSize());
            setPreferredSize(getLabelSize());
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(PPMetalTheme.getPlainFont());
            setText(" ");
        }
    };

    JLabel yValueLabel = new JLabel() {

        {
            setMaximumSize(getLabelSize());
            setMinimumSize(getLabelSize());
            setPreferredSize(getLabelSize());
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(PPMetalTheme.getPlainFont());
            setText(" ");
        }
    };

    JLabel rulerLabel = new JLabel(" ");

    JLabel separatorLabel = new JLabel(" ");

    JLabel firstLabel = new JLabel() {

        {
            setMaximumSize(getLabelSize());
            setMinimumSize(getLabelSize());
            setPreferredSize(getLabelSize());
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(PPMetalTheme.getPlainFont());
            setText(" ");
        }
    };

    JLabel secondLabel = new JLabel() {

        {
            setMaximumSize(getLabelSize());
            setMinimumSize(getLabelSize());
            setPreferredSize(getLabelSize());
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(PPMetalTheme.getPlainFont());
            setText(" ");
        }
    };

    JLabel widthLabel = new JLabel() {

        {
            setMaximumSize(getLabelSize());
            setMinimumSize(getLabelSize());
            setPreferredSize(getLabelSize());
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(PPMetalTheme.getPlainFont());
            setText(" ");
        }
    };

    JLabel heightLabel = new JLabel() {

        {
            setMaximumSize(getLabelSize());
            setMinimumSize(getLabelSize());
            setPreferredSize(getLabelSize());
            setHorizontalAlignment(SwingConstants.RIGHT);
            setFont(PPMetalTheme.getPlainFont());
            setText(" ");
        }
    };

    private static final double square(double v) {
        return (v * v);
    }

    private void updateLabels() {
        mouseLabel.setText("Mouse:");
        separatorLabel.setText(";");

        UnitConverter fmt = view.settings.settingsHandler;
        RenderSettings conf = view.getRenderSettings();

        firstLabel.setText("");
        secondLabel.setText("");

        // With no selection, the ruler, width and height labels keep their previous text; only the
        // first and second readouts are cleared.
        if (selection == null) {
            return;
        }

        DoubleRect bounds = new DoubleRect(selection.bounds);

        // Transform selection to yield a phisical measures
        if (this.view.document.getDocumentXml() != null) {
            // Only the min and max corners are mapped, and the width and height below are measured
            // between the mapped corners.
            this.view.document.getDocumentXml().transform.transform(bounds.min,
                    bounds.min);
            this.view.document.getDocumentXml().transform.transform(bounds.max,
                    bounds.max);
        }

        if (selection.isEllipse()) {
            rulerLabel.setText("Ruler:");

            if (selection.isComplete()) {

                // Example: a 3 by 4 box gives distance 5 and angle atan2(4, 3) ≈ 53.13 degrees,
                // shown as -53.13 when setting 25 equals 1.
                double distance = Math.sqrt(square(bounds.getWidth())
                        + square(bounds.getHeight()));

                double angle = Math.atan2(bounds.getHeight(), bounds.getWidth());
                angle = (angle / Math.PI) * 180.0;

                // Setting 25 defaults to 0; only the value 1 flips the sign of the angle.
                int angleUnitId = this.view.document.params.getIntSetting(25, 0);

                if (angleUnitId == 1) {
                    angle = -angle;
                }
                firstLabel.setText("D:" + fmt.formatLength(distance, conf.resX, false));
                secondLabel.setText("A:" + UnitConverter.formatDecimals(angle, 2) + "\u00b0");
            }
        } else {
            rulerLabel.setText("Marquee:");

            // Marquee mode shows the mapped min corner as the x and y readouts.
            if (!selection.isEmpty()) {
                firstLabel.setText("x:" + fmt.formatLength(bounds.getMinX(), conf.resX, false));
                secondLabel.setText("y:" + fmt.formatLength(bounds.getMinY(), conf.resY, false));
            }
        }

        // Width and height are shown as magnitudes only for a complete selection, and blanked
        // otherwise.
        if (selection.isComplete()) {
            widthLabel.setText("w:" + fmt.formatLength(Math.abs(bounds.getWidth()), conf.resX, false));
            heightLabel.setText("h:" + fmt.formatLength(Math.abs(bounds.getHeight()), conf.resY, false));
        } else {
            widthLabel.setText("");
            heightLabel.setText("");
        }
    }

    Selection selection = null;

    private CursorInfoBar(ViewHost view) throws Exception {
        this.view = view;

        initLayout();

        // Each selection change is stored and then shown at once.
        view.addViewStub(new ViewStub() {

            public void applyCursor(Selection s) {
                selection = s;
                CursorInfoBar.this.updateLabels();
            }
        });

        view.addMouseMotionListener(new MouseMotionListener() {

            public void mouseDragged(MouseEvent e) {
                updateCursor(e.getPoint());
            }

            public void mouseMoved(MouseEvent e) {
                updateCursor(e.getPoint());
            }
        });

        // Without a document, no unit or setting listeners are added, so tracking stays off.
        if (view.document != null) {
            this.view.document.params.settingsHandler.addListener(new Refreshable() {

                public void refresh() {
                    // A unit change enables tracking and blanks the position labels until the next
                    // mouse move fills them in the new units.
                    tracking = true;
                    CursorInfoBar.this.updateLabels();

                    xValueLabel.setText("");
                    yValueLabel.setText("");
                }
            });

            // Changes to setting 25, which updateLabels reads for the angle sign, get the same
            // handling as a unit change.
            this.view.document.params.addListener(25, new Callback() {

                public void accept(Object v) {
                    tracking = true;
                    CursorInfoBar.this.updateLabels();

                    xValueLabel.setText("");
                    yValueLabel.setText("");
                }
            });
        }
    }

    public void updateCursor(Point e) {
        if (!tracking) {
            return;
        }

        // The mouse point goes from component to image coordinates through the view's image state,
        // then through the document transform if one exists.
        Point2D.Double pnt = view.imageState.toImage(e);

        // Transform cursor position to yield a phisical measures
        if (this.view.document.getDocumentXml() != null) {
            this.view.document.getDocumentXml().transform.transform(pnt, pnt);
        }

        RenderSettings conf = view.getRenderSettings();
        UnitConverter fmt = view.settings.settingsHandler;

        xValueLabel.setText(fmt.formatLength(pnt.getX(), conf.resX, false));
        yValueLabel.setText(fmt.formatLength(pnt.getY(), conf.resY, false));
    }

    private void clearLabels() {
        // Turns tracking off, so mouse moves stop updating the readout until a settings listener
        // turns it back on.
        tracking = false;
        xValueLabel.setText("");
        yValueLabel.setText("");
        mouseLabel.setText("");
        rulerLabel.setText("");
        separatorLabel.setText("");
    }

    private void initLayout() throws Exception {
        // Fixed 460x20 size; the glue between the mouse readouts and the ruler group pushes the
        // ruler group to the right end.
        this.setMinimumSize(new Dimension(460, 20));
        this.setPreferredSize(new Dimension(460, 20));
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(mouseLabel);
        add(xValueLabel);
        add(yValueLabel);
        add(Box.createRigidArea(new Dimension(4, 0)));
        add(Box.createHorizontalGlue());
        add(rulerLabel);
        add(firstLabel);
        add(secondLabel);
        add(widthLabel);
        add(heightLabel);
    }

    /**
     * Shared 60x20 size for all six value labels.
     */
    private static Dimension labelSize = new Dimension(60, 20);

    private static Dimension getLabelSize() {
        return labelSize;
    }
}
