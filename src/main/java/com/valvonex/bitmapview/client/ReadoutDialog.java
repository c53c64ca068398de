/*
 * Shows a small floating readout on the popup layer of a ViewHost, with one row per spot color
 * that is not visible in the current display mode, plus an optional sum row and an annotate
 * button. populate must run first: it builds the rows, and setValue then fills them by layer
 * index. setBoundsFromPoints or setImagePoint store an anchor in image coordinates, and
 * setVisibleAtAnchor maps that anchor to the screen, keeps the dialog inside the canvas and shows
 * it. When the user drags the dialog, syncPosition maps its new location back into imagePoint.
 * Both paths share lastLocation and lastMoved.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public final class ReadoutDialog extends JInternalFrame {

	/**
	 * Stays null until populate runs, so setValue needs populate first. Index j matches the spot's
	 * position in activeSpots, which is the layer index setValue uses.
	 */
	private JLabel[] labels = null;
	/**
	 * An entry is null for a spot that is visible in the display mode, and every loop over this
	 * array skips nulls.
	 */
	private JCheckBox[] checkBoxes;
	/**
	 * The canvas point the dialog was last placed at. Null means hidden, and syncPosition ignores
	 * moves while it is null.
	 */
	private java.awt.Point lastLocation = null;
	private ViewHost canvas;
	private ChannelPanel state;
	/**
	 * The time of the last componentMoved event. setVisibleAtAnchor does not call setLocation
	 * within 100 ms of it.
	 */
	private Date lastMoved = null;
	private Point2D.Double imagePoint = new Point2D.Double();

	/** Construct a new instance. The new dialog is added to the popup layer
	 * of the supplied ViewHost. */
	public ReadoutDialog(ChannelPanel state, ViewHost canvas) {
		this.canvas = canvas;
		this.state = state;
		// The dialog joins the popup layer before its components are built.
		canvas.layeredPane.add(this, JLayeredPane.POPUP_LAYER);
		initComponents();
		annotateButton.setText(Messages.getString("AnnFromReadout"));
		annotateButton.setIcon(UiUtil.loadIcon("Rectangle20.png", this));
		addComponentListener(new ComponentAdapter() {
			@Override
			public final void componentMoved(ComponentEvent e) {
				syncPosition();
			}
			@Override
			public final void componentResized(ComponentEvent e) {
			}
			@Override
			public final void componentShown(ComponentEvent e) {
				updateVisibility();
			}
		});
		// Closing only hides the dialog. DO_NOTHING_ON_CLOSE below keeps the frame from being
		// disposed, so it can be shown again.
		addInternalFrameListener(new InternalFrameAdapter() {
			public final void internalFrameClosing(InternalFrameEvent e) {
				setVisibleAtAnchor(false);
			}
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	private void updateVisibility() {
		// The annotate button shows only when annotations are on, isModeOne is false and the
		// display mode is an edge mode.
		int displayMode = canvas.document.getDisplayMode();
		boolean show=
			canvas.settings.showAnnotations
				&& !canvas.settings.isModeOne()
				&& PageModes.isEdgeMode(displayMode);
		buttonPanel.setVisible(show);
	}
	/** Rebuild the readout rows for the given spot colors. */
	final void populate(
		Vector activeSpots,
		int displayMode,
		long dmask,
		boolean hide, boolean readOnlyOverlayColors, MouseListener mouseListener, ActionListener actionListener) {
		// This also removes the separator and the sum row. setValue adds them back once it gets a
		// non-null sum.
		listPanel.removeAll();
		labels= new JLabel[0];
		checkBoxes= new JCheckBox[0];
		if (activeSpots != null) {
			// Both arrays are sized to all the spots, so indices match layers even where no row is
			// built.
			labels= new JLabel[activeSpots.size()];
			checkBoxes= new JCheckBox[activeSpots.size()];
			Vector ordered= new Vector();
			int j=0;
			for (Enumeration e= activeSpots.elements(); e.hasMoreElements(); ) {
				SpotColor sc= (SpotColor)e.nextElement();
				JLabel label;
				(label= new JLabel()).addMouseListener(mouseListener);
				label.setFont(PPMetalTheme.getPlainFont());
				label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				labels[j]= label;
				// Only spots hidden in this mode get a row. For the others the label is never
				// added to a panel, so text set on it by setValue does not show.
				if (!sc.isVisibleIn(displayMode)) {
					ColorLabelCheckBox emptyLabel= new ColorLabelCheckBox(sc, displayMode, false, false, null, hide, readOnlyOverlayColors);
					JPanel labelWrapper;
					(labelWrapper= new JPanel(new BorderLayout())).setBorder(new EmptyBorder(0, 0, 0, 0));
					labelWrapper.add(emptyLabel, BorderLayout.WEST);
					JPanel eastPanel;
					(eastPanel= new JPanel()).setLayout(new BoxLayout(eastPanel, BoxLayout.X_AXIS));
					eastPanel.add(label);
					JCheckBox checkbox;
					(checkbox= new JCheckBox()).addActionListener(actionListener);
					checkbox.setMargin(new Insets(0, 0, 0, 0));
					eastPanel.add(checkbox);
					checkBoxes[j]= checkbox;
					labelWrapper.add(eastPanel, BorderLayout.EAST);
					// keep the rows sorted by the spot color order
					int index= 0;
					for (int i=0; i<ordered.size(); ++i) {
						if (((SpotColor)ordered.get(i)).order2 <= sc.order2)
							++index;
						else
							break;
					}
					ordered.add(index, sc);
					listPanel.add(labelWrapper, index);
				}
				j++;
			}
		}
		// Every checkbox starts with the empty icon.
		for (int i=0; i<checkBoxes.length; ++i) {
			if (checkBoxes[i] != null)
				checkBoxes[i].setIcon(state.emptyIcon);
		}
		refreshLayout();
	}
	/** Display a readout value for a particular layer. */
	final void setValue(int layer, String value, boolean reticle) {
		// A layer index past the labels means the sum row. Removing it first avoids adding it
		// twice, and a null value leaves it hidden.
		if (layer < labels.length) {
			labels[layer].setText(value);
			labels[layer].setSize(labels[layer].getPreferredSize());
		} else {
			listPanel.remove(separator);
			listPanel.remove(sumPanel);
			if (value != null) {
				sumLabel.setText(value);
				listPanel.add(separator);
				listPanel.add(sumPanel);
			}
		}
		// Unless reticle is set, only the first checkbox whose label holds text other than the
		// no-value message gets expandedIcon, and the rest get emptyIcon. For labels "", "12", "7"
		// with boxes at 1 and 2, box 1 is expanded. When reticle is true, the icons are left as
		// they are.
		if (!reticle) {
			for (int i=0; i<checkBoxes.length; ++i) {
				if (checkBoxes[i] != null) {
					String boxValue= labels[i].getText();
					boolean active= (boxValue.length() > 0
						&& !boxValue.equals(Messages.getString("ChanNoValue")));
					checkBoxes[i].setIcon(!reticle && active ? state.expandedIcon : state.emptyIcon);
					if (active)
						reticle= true;
				}
			}
		}
	}
	/** Recalculate the layout after changing the visibility or contents of the
	 * sub-components. */
	final void refreshLayout() {
		// validate comes first so the preferred size reflects the new children.
		validate();
		setSize(getPreferredSize());
	}
	final void setImagePoint(double x, double y) {
		imagePoint.setLocation(x, y);
	}
	/**
	 * Both corners go through the image transform. The largest x and smallest y found there are
	 * mapped back to image coordinates: transformed (10,40) and (60,20) give (60,20). If the
	 * inverse fails, the same min and max are taken from the raw corners.
	 */
	final void setBoundsFromPoints(
		Point2D.Double cornerA,
		Point2D.Double cornerD) {
		Point2D.Double a= (Point2D.Double)cornerA.clone();
		Point2D.Double d= (Point2D.Double)cornerD.clone();
		AffineTransform xf = canvas.imageState.getTransform(null);
		xf.transform(a, a);
		xf.transform(d, d);
		double far= Math.max(a.x, d.x);
		double near= Math.min(a.y, d.y);
		Point2D.Double relative= new Point2D.Double(far, near);
		try {
			xf.createInverse().transform(relative, relative);
			setImagePoint(relative.getX(), relative.getY());
		} catch(NoninvertibleTransformException e){
			e.printStackTrace(); setImagePoint(Math.max(cornerA.getX(), cornerD.getX()), Math.min(cornerA.getY(), cornerD.getY()));
		}
	}
	final void setVisibleAtAnchor(boolean visible) {
		if (visible) {
			java.awt.Point point= canvas.imageState.toScreen(imagePoint);
			// The dialog moves only when the anchor's screen point has changed.
			if (!(lastLocation != null && point.equals(lastLocation))) {	
				// Left and top are clamped first and right and bottom last, so a dialog wider than
				// the canvas can end at a negative x. With a canvas width of 300, a width of 120
				// and x=250, x becomes 180.
				if (point.x < 0)
					point.x = 0;
				if (point.y < 0)
					point.y = 0;
				Dimension canvasSize = canvas.getSize();
				Dimension thisWindowSize = getSize();
				if (point.x + thisWindowSize.width > canvasSize.width)
					point.x = canvasSize.width - thisWindowSize.width;
				if (point.y + thisWindowSize.height > canvasSize.height)
					point.y = canvasSize.height - thisWindowSize.height;
				// skip repositioning shortly after the dialog itself was moved
				boolean settle = (lastMoved == null
					|| (lastMoved.getTime() + 100L) < (new Date().getTime()));
				if (settle)
					if (canvas.document.getDisplayRotation() != 0) {
						Point p1 = canvas.layeredPane.getLocationOnScreen();
						Point p2 = canvas.getLocationOnScreen();
						Point p3= (java.awt.Point)point.clone();
						p3.translate(p2.x - p1.x, p2.y - p1.y); setLocation(p3);
					} else
						setLocation(point);
			}
			// lastLocation is updated even when the settle check skipped setLocation.
			if (!point.equals(lastLocation)) {
				if (Log.debug)
					Log.logMessage("moveDialog(): Readout dialog position is now "
						+ point + " before: " + lastLocation);
				lastLocation = point;
			}
			setVisible(true);
		} else if (lastLocation != null) {
			setVisible(false);
			lastLocation= null;
		}
	}
	private void syncPosition() {
		// Stamped on every move event, before the checks below.
		lastMoved= new Date();
		java.awt.Point point= getLocation();
		if (canvas.document.getDisplayRotation() != 0) {
			Point p1 = canvas.layeredPane.getLocationOnScreen();
			Point p2 = canvas.getLocationOnScreen();
			point.translate(p1.x - p2.x, p1.y - p2.y);
		}
		// A move to the point setVisibleAtAnchor last placed leaves imagePoint unchanged, so only
		// other moves re-anchor the dialog.
		if (point.equals(lastLocation) || lastLocation == null)
			return;
		if (Log.debug)
			Log.logMessage("Readout dialog position is now "
				+ point + " before: " + lastLocation);
		// The canvas repaints only when the anchor in image coordinates actually changes.
		if (!imagePoint.equals(canvas.imageState.toImage(point))) {
			imagePoint= canvas.imageState.toImage(point);
			if (canvas != null)
				canvas.repaint();
		}
	}
	/** This method is called from within the constructor of
	 * the form. */
	private void initComponents() {
		// The list starts with the separator and the sum row, and buttonPanel sits at the bottom.
		// pack sizes the frame for this initial content.
		listPanel = new JPanel();
		separator = new JSeparator();
		sumPanel = new JPanel();
		sumLabel = new JLabel();
		buttonPanel = new JPanel();
		annotateButton = new JButton();

		//======== this ========
		setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		setClosable(true);
		Container contentPane = getContentPane();

		//======== listPanel ========
		{
			listPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			listPanel.setMinimumSize(new Dimension(200, 80));
			listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
			listPanel.add(separator);

			//======== sumPanel ========
			{
				sumPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 12));
				sumPanel.setLayout(new BorderLayout());

				//---- sumLabel ----
				sumLabel.setText("sum");
				sumPanel.add(sumLabel, BorderLayout.EAST);
			}
			listPanel.add(sumPanel);
		}
		contentPane.add(listPanel, BorderLayout.CENTER);

		//======== buttonPanel ========
		{
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

			//---- annotateButton ----
			annotateButton.setBorderPainted(false);
			annotateButton.setFocusable(false);
			annotateButton.setMargin(new Insets(2, 2, 2, 2));
			annotateButton.setRolloverEnabled(true);
			annotateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveAnnotation();
				}
			});
			buttonPanel.add(annotateButton);
		}
		contentPane.add(buttonPanel, BorderLayout.PAGE_END);
		pack();
	}

	private JPanel buttonPanel;
	private JPanel listPanel;
	private JPanel sumPanel;
	private JLabel sumLabel;
	private JSeparator separator;
	private JButton annotateButton;
	/**
	 * A null tooltip does nothing. When addAnnotation reports success, setting 101 is turned on
	 * and the document runs perform. Exceptions are only printed.
	 */
	private void saveAnnotation() {
		String ann;
		if ((ann= state.getTooltipHtml(false)) != null)
			try {
				if (canvas.addAnnotation(ann, false)) {
					canvas.settings.setBoolSetting(101, true);
					canvas.document.perform();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
