/*
 * Builds a Swing panel that shows the current document's image size, trim size, resolution or
 * magnification, the pointer position and the geometry of the current selection, each formatted
 * through a UnitConverter. The constructor lays out a size grid at the top, a one-pixel shadow
 * line, and a bottom row split into a pointer column and a selection column. It then fills the
 * size rows and registers listeners. Settings refreshes, document view events, mouse motion and
 * selection or filter callbacks from the attached ViewHost reach the private update methods
 * through the package-level static accessors at the end. setView moves the mouse and selection
 * listeners from one host to another; selection, pointer and magnification updates read that host,
 * so it must be attached before they run.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to display information about the current view.
 */
public final class ImageInfoPanel extends JPanel
{
	/**
	 * current view
	 */
	private ViewHost view = null;
	/**
	 * current view-domain selection object
	 */
	private Selection selection = null;

	/**
	 * Colour shared by the horizontal shadow line and the vertical shadow column that separate the
	 * panel's areas.
	 */
	private static final Color SHADOW = new Color(167, 164, 172);

	/**
	 * current document
	 */
	private CadDocument document;

	/**
	 * Set as the icon of each checkbox made by createCheckBox, so the constructor loads it before
	 * creating any of them.
	 */
	Icon popupIcon;

	/**
	 * trimSizeLabel and resolutionLabel are shown and hidden together with their checkboxes by the
	 * matching update methods; sizeLabel is never hidden here.
	 */
	private JLabel sizeLabel;
	private JLabel trimSizeLabel;
	private JLabel resolutionLabel;

	/**
	 * "Width" in selection info
	 */
	private JLabel widthLabel = new JLabel() {{
		// Each label gets the theme's plain font in an instance initializer, so text set later by
		// the update methods keeps that font.
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * "Height" in selection info
	 */
	private JLabel heightLabel = new JLabel() {{
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * Pointer X value in position info
	 */
	private JLabel xValue;

	/**
	 * Pointer Y value in position info
	 */
	private JLabel yValue;

	/**
	 * "Width" value in selection info
	 */
	private JLabel widthValue = new JLabel() {{
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * "Height" value in selection info
	 */
	private JLabel heightValue = new JLabel() {{
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * "Distance" or "X" in selection info
	 */
	private JLabel firstLabelValue = new JLabel() {{
		// Its caption is chosen in updateSelectionInfo: the distance caption for a complete
		// ellipse selection, the X caption for any other non-empty selection, and empty otherwise.
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * "Angle" or "Y" in selection info
	 */
	private JLabel secondLabelValue = new JLabel() {{
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * Value for {@link #firstLabelValue}
	 */
	private JLabel firstValue = new JLabel() {{
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * Value for {@link #secondLabelValue}
	 */
	private JLabel secondValue = new JLabel() {{
		setFont(PPMetalTheme.getPlainFont());
	}};

	/**
	 * These checkboxes act as clickable value displays: their text is the formatted value, their
	 * icon the popup arrow, and an action opens a unit menu.
	 */
	private JCheckBox resolutionCheckBox;

	private JCheckBox sizeCheckBox;

	private JCheckBox trimSizeCheckBox;

	/**
	 * Shares the last grid row with the resolution caption; updateMagnification shows it only when
	 * the document is locked and not in seamless mode, while the resolution row shows only in
	 * seamless mode, so the two conditions exclude each other.
	 */
	private JLabel magnificationLabel;

	private JLabel magnificationValue;

	/**
	 * Mouse listener to reflect pointer position in info panel
	 */
	private MouseMotionListener mouseListener;

	/**
	 * Selection listener to reflect selection in info panel
	 */
	private ViewStub selectionListener;

	private String caption;
	private String tooltip;

	/**
	 * A true argument wires the checkbox to the resolution-unit popup and false to the length-unit
	 * popup. Bottom Y alignment matches the caption labels beside it.
	 */
	public final JCheckBox createCheckBox(boolean resolution)
	{
		// Text sits left of the popup icon, and there is no margin and no focus; the empty text is
		// filled in later by the update methods.
		JCheckBox cb = new JCheckBox(""){{
			setHorizontalTextPosition(LEFT);		
			setFont(PPMetalTheme.getPlainFont());
			setIcon(popupIcon);
			setMargin(new Insets(0, 0, 0, 0));
			setFocusable(false);
		}};
		cb.addActionListener(resolution ? resolutionAction : unitAction);
		cb.setAlignmentY(BOTTOM_ALIGNMENT);
		return cb;
	}

	/**
	 * Measures the pixel width of the clicked checkbox's current text with its own font metrics
	 * and passes it, with 0, to UnitPopup along with the labels from getUnitLabels(true).
	 */
	ActionListener unitAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				final JCheckBox cb = (JCheckBox)e.getSource();
				FontMetrics fm = cb.getFontMetrics(cb.getFont());
				int width = fm.stringWidth(cb.getText());
				new UnitPopup(
						this, UnitConverter.getUnitLabels(true), cb, width, 0);
			}
			catch (Throwable ex)
			{
				// Any failure, including a source that is not a JCheckBox in the cast above, is
				// reported in an error dialog over the panel instead of propagating out of the
				// event handler.
				UiUtil.showError(ImageInfoPanel.this, Messages.getString("InfoUnitError"), ex);
			}
		}
	};

	/**
	 * Works the same way as unitAction, but opens ResolutionUnitPopup with the resolution unit
	 * names and uses its own error message.
	 */
	ActionListener resolutionAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				final JCheckBox cb = (JCheckBox)e.getSource();
				FontMetrics fm = cb.getFontMetrics(cb.getFont());
				int width = fm.stringWidth(cb.getText());							
				new ResolutionUnitPopup(
						this, UnitConverter.getResolutionUnitNames(), cb, width, 0);
			}
			catch (Throwable ex)
			{
				UiUtil.showError(ImageInfoPanel.this, Messages.getString("InfoResError"), ex);
			}
		}
	};


	/**
	 * Creates a panel to display information about a view.
	 */
	public ImageInfoPanel(CadDocument document, ViewHost viewHost)
	{
		// Stored first because updateSizeInfo and updateTrimSize read it before any listener is
		// registered.
		this.document = document;
		
		// Stacks the size grid, the shadow line and the bottom row vertically, in the order they
		// are added at the end of the constructor.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		popupIcon = UiUtil.loadIcon("popup.gif", this);
		
		sizeLabel = new JLabel(Messages.getString("InfoSize")) {{
			setFont(PPMetalTheme.getPlainFont());
		}};
		sizeLabel.setAlignmentY(BOTTOM_ALIGNMENT);
		
		sizeCheckBox = createCheckBox(false);
		
		trimSizeLabel = new JLabel(Messages.getString("InfoTrimSize")) {{
			setFont(PPMetalTheme.getPlainFont());
		}};
		trimSizeLabel.setAlignmentY(BOTTOM_ALIGNMENT);
		
		trimSizeCheckBox = createCheckBox(false);

		resolutionLabel = new JLabel(Messages.getString("InfoResolution")) {{
			setFont(PPMetalTheme.getPlainFont());
		}};
		resolutionLabel.setAlignmentY(BOTTOM_ALIGNMENT);

		magnificationLabel = new JLabel(Messages.getString("InfoMagnification")) {{
			setFont(PPMetalTheme.getPlainFont());
		}};
		magnificationValue = new JLabel(
			) {{
	            setFont(PPMetalTheme.getPlainFont());
	        }};
		magnificationValue.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		resolutionCheckBox = createCheckBox(true);

		// Each row holds a caption at its natural size, with a 2-pixel top and 4-pixel right
		// inset, followed by a checkbox that ends the row (REMAINDER) and takes all extra width.
		// The last row keeps gridwidth 1, so the resolution caption, the magnification caption,
		// the resolution checkbox and the magnification value share one row; only the pair made
		// visible takes space there.
		JPanel sizePanel = new JPanel(); {
			sizePanel.setAlignmentX(TOP_ALIGNMENT);
			sizePanel.setLayout(new GridBagLayout());
			GridBagConstraints c;
			c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
		    c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.weightx = 0;
		    c.weighty = 0;
		    c.insets = new Insets(2, 0, 0, 4);
		    sizePanel.add(sizeLabel, c);
		    c.fill = GridBagConstraints.HORIZONTAL;
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    c.weightx = 1;
		    c.insets = new Insets(0, 0, 0, 0);
		    sizePanel.add(sizeCheckBox, c);
		    c.fill = GridBagConstraints.NONE;
		    c.gridwidth = 1;
		    c.weightx = 0;
		    c.insets = new Insets(2, 0, 0, 4);
		    sizePanel.add(trimSizeLabel, c);
		    c.fill = GridBagConstraints.HORIZONTAL;
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    c.weightx = 1;
		    c.insets = new Insets(0, 0, 0, 0);
		    sizePanel.add(trimSizeCheckBox, c);
		    c.fill = GridBagConstraints.NONE;
		    c.gridwidth = 1;
		    c.weightx = 0;
		    c.insets = new Insets(2, 0, 0, 4);
		    sizePanel.add(resolutionLabel, c);
		    c.insets = new Insets(0, 0, 0, 0);
		    sizePanel.add(magnificationLabel, c);
		    c.fill = GridBagConstraints.HORIZONTAL;
		    c.weightx = 1;
		    sizePanel.add(resolutionCheckBox, c);
		    sizePanel.add(magnificationValue, c);
		}
		
		// One-pixel-high bar in the shadow colour between the size grid and the bottom row; the
		// minimum size keeps it from collapsing.
		JPanel shadowLine = new JPanel(); {
			shadowLine.setAlignmentX(TOP_ALIGNMENT);			
			shadowLine.setPreferredSize(new Dimension(100, 1));
			shadowLine.setMinimumSize(new Dimension(100, 1));
			shadowLine.setBackground(SHADOW);
		}

		JLabel pointerIcon = new JLabel(UiUtil.loadIcon("info_pointer.png", this));

		// Pointer column: the icon fills a whole row, then the X and Y rows split caption and
		// value with equal 0.5 weights.
		JPanel borderPanel = new JPanel(); {
			borderPanel.setAlignmentY(TOP_ALIGNMENT);
			borderPanel.setAlignmentX(TOP_ALIGNMENT);
			borderPanel.setLayout(new GridBagLayout());
			GridBagConstraints c;
			c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 0;
			borderPanel.add(pointerIcon, c);
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			c.weightx = 0.5;
			borderPanel.add(new JLabel(Messages.getString("InfoX") + " "){{
	            setFont(PPMetalTheme.getPlainFont());
	        }}, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			// Assigned while being added; updatePointer writes it, and a settings refresh clears
			// it.
			borderPanel.add(xValue = new JLabel(
					) {{
	                    setFont(PPMetalTheme.getPlainFont());
	                }}, c);
			c.gridwidth = 1;
			borderPanel.add(new JLabel(Messages.getString("InfoY") + " "){{
	            setFont(PPMetalTheme.getPlainFont());
	        }}, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			borderPanel.add(yValue = new JLabel(
					) {{
	                    setFont(PPMetalTheme.getPlainFont());
	                }}, c);
			// The spacer takes all vertical weight, so extra height collects below the rows and
			// they stay at the top.
			c.fill = GridBagConstraints.VERTICAL;
			c.weighty = 1;
			JPanel spacer = new JPanel(); {
				spacer.setMinimumSize(new Dimension(1, 1));
				spacer.setPreferredSize(new Dimension(1, 1));
			}
			borderPanel.add(spacer, c);
		}

		// Vertical separator on the left of the selection column; its width stays 1 while its
		// maximum height lets it stretch.
		JPanel shadowColumn = new JPanel(); {
			shadowColumn.setAlignmentY(TOP_ALIGNMENT);			
			shadowColumn.setPreferredSize(new Dimension(1, 10));
			shadowColumn.setMinimumSize(new Dimension(1, 10));
			shadowColumn.setMaximumSize(new Dimension(1, 1000));
			shadowColumn.setBackground(SHADOW);
		}

		// The shadow column goes in first with gridheight 5 and weighty 1, so it spans the icon
		// row and the four caption/value rows beside it.
		JPanel selectionPanel = new JPanel(); {
			selectionPanel.setAlignmentY(TOP_ALIGNMENT);
			selectionPanel.setAlignmentX(TOP_ALIGNMENT);
			selectionPanel.setLayout(new GridBagLayout());
			GridBagConstraints c;
			c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.VERTICAL;
			c.gridwidth = 1;
			c.gridheight = 5;
			c.weightx = 0;
			c.weighty = 1;
			selectionPanel.add(shadowColumn, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 0;
			selectionPanel.add(new JLabel(UiUtil.loadIcon("info_size_area.png", this)), c);
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			c.weightx = 0.5;
			selectionPanel.add(firstLabelValue, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			selectionPanel.add(firstValue, c);
			c.gridwidth = 1;
			selectionPanel.add(secondLabelValue, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			selectionPanel.add(secondValue, c);
			c.gridwidth = 1;
			selectionPanel.add(widthLabel, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			selectionPanel.add(widthValue, c);
			c.gridwidth = 1;
			selectionPanel.add(heightLabel, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			selectionPanel.add(heightValue, c);
		}
		
		// GridLayout(1, 2) gives the pointer and selection columns equal widths.
		JPanel bottom = new JPanel(); {
			bottom.setAlignmentX(TOP_ALIGNMENT);
			bottom.setLayout(new GridLayout(1, 2));
			bottom.add(borderPanel);
			bottom.add(selectionPanel);
		}
		
		add(sizePanel);
		add(shadowLine);
		add(bottom);

		// Setup UI
		updateSizeInfo();
		updateTrimSize();
		// Called after the rows are filled so that the cap uses their real preferred height.
		// Selection and magnification are not filled here because they read view, which is only
		// set at the end of the constructor.
		updateMaximumSize();

		// On a settings refresh, sizes, trim and selection are reformatted. The pointer readout is
		// cleared instead, because it has no stored point to reformat; the next mouse move writes
		// it again.
		document.params.settingsHandler.addListener(new Refreshable()
		{
			public void refresh()
			{
				refreshSizeInfo(ImageInfoPanel.this);
				refreshTrimSize(ImageInfoPanel.this);
				refreshSelectionInfo(ImageInfoPanel.this);
				getXValueLabel(ImageInfoPanel.this).setText("");
				getYValueLabel(ImageInfoPanel.this).setText("");
			}
		});

		document.addViewListener(new ViewListener()
		{
			public void onVisibilityChanged(boolean visible) throws Exception
			{
				// Recomputes only when the event reports the view as not visible. The size,
				// magnification and trim rows may appear or vanish, so the maximum size is
				// recomputed and validate lays the panel out again.
				if (!visible)
				{
					refreshSizeInfo(ImageInfoPanel.this);
					refreshMagnification(ImageInfoPanel.this);
					refreshTrimSize(ImageInfoPanel.this);
					refreshMaximumSize(ImageInfoPanel.this);
					validate();
				}
			}

			public void onColorsChanged(boolean seamless, int index, Color fromColor, Color toColor)
			{
				// Uses the trim checkbox's visibility as the last known state and recomputes only
				// when it differs from the event's seamless flag.
				if (seamless != getTrimSizeCheckBox(ImageInfoPanel.this).isVisible())
				{
					refreshTrimSize(ImageInfoPanel.this);
					refreshMaximumSize(ImageInfoPanel.this);
				}
			}

			public void onIndexChanged(int newIndex)
			{
				// A hidden trim row shows nothing that depends on the index, so it is refreshed
				// only while shown.
				if (getTrimSizeCheckBox(ImageInfoPanel.this).isVisible())
				{
					refreshTrimSize(ImageInfoPanel.this);
				}
			}

		});

		// Drags and plain moves both update the pointer readout.
		mouseListener = new MouseMotionListener()
		{
			public void mouseDragged(final MouseEvent e)
			{
				updatePointer(e.getPoint());
			}

			public void mouseMoved(final MouseEvent e)
			{
	        	updatePointer(e.getPoint());
			}
		};


		// Attached to the view host by setView, not in this constructor directly.
		selectionListener = new ViewStub()
		{
			public void applyCursor(Selection aSelection)
			{
				// The selection is stored before the refresh because updateSelectionInfo reads the
				// field, not the argument.
				ImageInfoPanel.setSelection(ImageInfoPanel.this, aSelection);
				refreshSelectionInfo(ImageInfoPanel.this);
			}

            public void applyFilter(RenderSettings info) throws Exception
            {
                refreshMagnification(ImageInfoPanel.this);
            }

		};

		// Done last so that the listeners exist before registration. Since view starts null,
		// nothing is removed; a null host matches that initial null and leaves the panel
		// unattached.
		setView(viewHost);
	}
	
	/**
	 * Used for the distance of an ellipse selection.
	 */
	private static double square(double o)
	{
		return o * o;
	}

	/**
	 * Sets the maximum size to the preferred height with a fixed wide width.
	 */
	private void updateMaximumSize()
	{
		// Called after texts or row visibility change, so the maximum height keeps following the
		// preferred height while the width stays open for a BoxLayout parent to stretch.
		final Dimension size = getPreferredSize();
		size.width = 1000;
		setMaximumSize(size);
	}

	private void updateMagnification()
	{
	    // Shown only for a locked document outside seamless mode; otherwise both parts are hidden
	    // and the value is left as it was.
	    boolean visible = document.isCurrentLocked() && !this.document.isSeamlessMode();
	    magnificationLabel.setVisible(visible);
	    magnificationValue.setVisible(visible);
	    if (visible)
	    {
            // A missing settings object or a zero horizontal resolution shows an empty value.
            RenderSettings ri = view.imageState.view;
            if (ri == null || ri.resX == 0.0)
            {
                magnificationValue.setText("");
            }
            else
            {
                double res = ri.resX;
                // The percentage is 100 times resX divided by a fixed constant. For example, resX
                // equal to that constant gives 100.00 %, and twice it gives 200.00 %.
                double mag = 100 * res / 2.834645669291339;

                magnificationValue.setText(
                    UnitConverter.formatDecimals(
                            mag, 2) + " %"
                );
            }
	    }

	}

	/**
	 * Update the trim size value
	 */
	private void updateTrimSize()
	{
		// Because && binds tighter than ||, the row shows for a locked document when the view
		// state is trimmed, or when both the crop rect and the align offset exist and the crop
		// width differs from offset X, or the crop height from offset Y, by more than 0.01. For
		// example, width 100 with X 100.005 passes the tolerance test, so only a height difference
		// could show the row.
		boolean visible = document.isCurrentLocked() && (
                this.document.isViewStateTrimmed() ||
                this.document.currentPage.getCropRect() != null &&
                this.document.currentPage.getAlignOffset() != null &&
				(Math.abs(this.document.currentPage.getCropRect().getWidth() - this.document.currentPage.getAlignOffset().getX()) > 0.01 ||
				 Math.abs(this.document.currentPage.getCropRect().getHeight() - this.document.currentPage.getAlignOffset().getY()) > 0.01)
		);
		if (visible)
		{
			UnitConverter converter = document.params.settingsHandler;

			RenderSettings ri = document.getImageInfo();
			DoubleRect currentRect = null;
			DoubleRect trimmedRect = null;
			int currentRot = 0;
			int trimmedRot = 0;
			
			double currentRX = ri.resX;
			double currentRY = ri.resY;
			double trimmedRX = currentRX;
			double trimmedRY = currentRY;

			// Display mode 1 skips the current crop rect and mode 0 skips the trimmed rect, so any
			// other mode fills both.
			if (this.document.getDisplayMode() != 1)
			{
				currentRect = this.document.currentPage.getCropRect();
				currentRot = this.document.currentPage.getRotation();
			}
			if (this.document.getDisplayMode() != 0)
			{
				trimmedRect = this.document.currentPage.getTrimRect();
				trimmedRot = this.document.currentPage.getDiffRotation();
				Point2D ap = this.document.getAlignPoint();
				if (ap != null)
				{
					// The align point's coordinates replace the resolutions used to format the
					// trimmed rect.
					trimmedRX = ap.getX();
					trimmedRY = ap.getY();
				}
			}

			// The caption without colons is reused as the tooltip title for each axis.
			String title = Messages.getString("InfoTrimSize").replaceAll(":", ""); 

			// With both rects present, each side's odd rotation (bit 0 set) swaps that side's
			// width, height and resolutions independently. Two values are joined as "current /
			// previous" only when their formatted strings differ: for example, 210 and 210 shows
			// once, while 210 and 200 shows "210 / 200".
			if (currentRect != null && trimmedRect != null) 
			{
				String currentTitle = title;
				String trimmedTitle = title;
				
				double cw, ch;
				cw = currentRect.getWidth();
				ch = currentRect.getHeight();
				double tw, th;
				tw = trimmedRect.getWidth();
				th = trimmedRect.getHeight();
				if ((currentRot & 1) != 0)
				{
					double tmp = cw;
					cw = ch;
					ch = tmp;
					tmp = currentRX;
					currentRX = currentRY;
					currentRY = tmp;
				}
				if ((trimmedRot & 1) != 0)
				{
					double tmp = tw;
					tw = th;
					th = tmp;
					tmp = trimmedRX;
					trimmedRX = trimmedRY;
					trimmedRY = tmp;
				}
				
				String currentWidth = converter.formatLength(cw, currentRX, false);
				String previousWidth = converter.formatLength(tw, trimmedRX, false);
				if (!currentWidth.equals(previousWidth))
				{
					currentWidth += " / " + previousWidth;
					// currentTitle carries the X tooltip caption and trimmedTitle the Y caption;
					// each is extended only when its own axis shows two values.
					currentTitle += " " + Messages.getString("CaptionCurrent") + " / "
					+ Messages.getString("CaptionPrevious");
				}
				String currentHeight = converter.formatLength(ch, currentRY, false);
				String previousHeight = converter.formatLength(th, trimmedRY, false);
				if (!currentHeight.equals(previousHeight))
				{
					currentHeight += " / " + previousHeight;
					trimmedTitle += " " + Messages.getString("CaptionCurrent") + " / "
					+ Messages.getString("CaptionPrevious");
				}
				trimSizeCheckBox.setText(Messages.format("InfoSizeValues", new Object[]{
						currentWidth, currentHeight, converter.getShortUnitName()
				}));

					trimSizeCheckBox.setToolTipText(
						Messages.format("InfoSizeValues", new Object[]{
								currentTitle + " " + "X", 
								trimmedTitle + " " + "Y", 
								converter.getShortUnitName()
						}));
			}
			else if (currentRect == null && trimmedRect == null) 
			{
				// With neither rect available, the row is hidden even though the lock and trim
				// checks passed.
				visible = false;
			}
			else
			{
				// With only the trimmed rect, its resolution and rotation are used as well, so the
				// length conversion matches the rect.
				if (currentRect == null)
				{
					currentRect = trimmedRect;
					currentRot = trimmedRot;
					currentRX = trimmedRX;
					currentRY = trimmedRY;
				}
				// An odd rotation shows the rect's height as width, and the resolutions swap with
				// it.
				double cw, ch;
				cw = currentRect.getWidth();
				ch = currentRect.getHeight();
				if ((currentRot & 1) != 0)
				{
					double tmp = cw;
					cw = ch;
					ch = tmp;
					tmp = currentRX;
					currentRX = currentRY;
					currentRY = tmp;
				}
				
				String currentWidth = converter.formatLength(cw, currentRX, false);
				String currentHeight = converter.formatLength(ch, currentRY, false);
				trimSizeCheckBox.setText(Messages.format("InfoSizeValues", new Object[]{
						currentWidth, currentHeight, converter.getShortUnitName()
				}));

				// Only one value per axis is shown, so the tooltip uses the plain title.
				trimSizeCheckBox.setToolTipText(
						Messages.format("InfoSizeValues", new Object[]{
								title + " " + "X", 
								title + " " + "Y", 
								converter.getShortUnitName()
						}));
			}
		}
		// Visibility is applied at the end for every path, so the label and checkbox stay in step,
		// including when the row was hidden because no rect was found.
		trimSizeCheckBox.setVisible(visible);
		trimSizeLabel.setVisible(visible);
	}


	/**
	 * Update view size
	 */
	private void updateSizeInfo()
	{
		// A null document leaves every size and resolution text as it was.
		if (document == null)
		{
			return;
		}
        boolean seamless = this.document.isSeamlessMode();
        // Set before the texts are built, because the resolution text is only formatted when this
        // checkbox is visible.
        resolutionCheckBox.setVisible(seamless);
        resolutionLabel.setVisible(seamless);
		UnitConverter converter = document.params.settingsHandler;

		String sizeValue;
		String resolutionValue;
		RenderSettings ri = document.getImageInfo();
		double w = ri.width;
		double h = ri.height;
		double rx = ri.resX;
		double ry = ri.resY;

		// An odd page rotation shows the image in its turned orientation: a 1000 by 2000 image
		// becomes 2000 by 1000, with resX and resY swapped alongside.
		if ((document.currentPage.getRotation() & 1) != 0)
		{
			double tmp = w;
			w = h;
			h = tmp;
			tmp = rx;
			rx = ry;
			ry = tmp;
		}
		// These stay 0 without an align point; the comparisons below also test ap != null, so the
		// zeros are never shown.
		double xRes = 0;
		double yRes = 0;

		Point2D ap = document.getAlignPoint();
		if (ap != null)
		{
			xRes = ap.getX(); 
			yRes = ap.getY();
			// The align point's axes swap on an odd diff rotation, independent of the rotation swap
			// above.
			if ((document.currentPage.getDiffRotation() & 1) != 0)
			{
				double tmp = xRes;
				xRes = yRes;
				yRes = tmp;
			} 
		}

		sizeValue = Messages.format("InfoSizeValues", new Object[] {
				converter.formatLength(w, rx, false), // width in current unit 
				converter.formatLength(h, ry, false), // height in current unit
				converter.getShortUnitName()
		});

		String sizeTitle = Messages.getString("InfoSize").replaceAll(":", "");

		sizeCheckBox.setText(sizeValue);
		sizeCheckBox.setToolTipText(
				Messages.format("InfoSizeValues", new Object[]{
						sizeTitle + " " + "X",
						sizeTitle + " " + "Y",
						converter.getShortUnitName()
				}));

		if (resolutionCheckBox.isVisible())
		{
			resolutionValue = converter.formatResolution(rx);
			String resolutionTitle = Messages.getString("InfoResolution").replaceAll(":", "");
			String resolutionTitle2 = Messages.getString("InfoResolution").replaceAll(":", "");
			// The previous resolution is appended only when an align point exists and its value
			// differs, as an exact double, from the current one.
			if (ap != null && xRes != rx)
			{
				resolutionValue = resolutionValue + " / " + converter.formatResolution(xRes);
				resolutionTitle += " " + Messages.getString("CaptionCurrent") + " / " +  Messages.getString("CaptionPrevious");
			}

			String yValue;
			yValue = converter.formatResolution(ry);

			if (ap != null && yRes != ry)
			{
				yValue += " / " + converter.formatResolution(yRes);
				resolutionTitle2 += " " + Messages.getString("CaptionCurrent") + " / " +  Messages.getString("CaptionPrevious");
			}

			// Different X and Y strings are shown as a pair through InfoResValues. Equal ones
			// collapse to a single value followed by the unit name, as in 300 and 300 shown as
			// "300" with the unit.
			if (!resolutionValue.equals(yValue))
			{
				resolutionCheckBox.setText(Messages.format(
						"InfoResValues", new Object[] {resolutionValue, yValue, converter.getResolutionUnitName()}));
				resolutionCheckBox.setToolTipText(Messages.format(
						"InfoResValues",
						new Object[] {
								resolutionTitle + " " + "X",
								resolutionTitle2 + " " + "Y",
								converter.getResolutionUnitName()}));
			}
			else
			{
				resolutionCheckBox.setText(resolutionValue + " " + converter.getResolutionUnitName());
				resolutionCheckBox.setToolTipText(
						resolutionTitle + " " + converter.getResolutionUnitName());
			}
		}
	}

	/**
	 * Update size, distance, angle info
	 */
	private void updateSelectionInfo()
	{
		// Reads the attached view's settings and filter, so a view must have been set first.
		UnitConverter converter = view.settings.settingsHandler;

		RenderSettings ri = view.imageState.getFilter();
		// The first/second rows are cleared here; the width/height rows are set further down, or
		// cleared on the early return.
		firstLabelValue.setText("");
		secondLabelValue.setText("");
		firstValue.setText("");
		secondValue.setText("");
		// Without a selection or render settings, the width and height rows are cleared too, and
		// the maximum size is recomputed before returning.
		if (selection == null || ri == null)
		{
			widthLabel.setText("");
			heightLabel.setText("");
			widthValue.setText("");
			heightValue.setText("");
			updateMaximumSize();
			return;
		}
		DoubleRect rect = new DoubleRect(selection.bounds);
		String unitLabel = " " + converter.getShortUnitName();

		// Transfer from view to document coords
		if (view.document.getPageTransform() != null)
		{
			view.document.getPageTransform().transform(rect.min, rect.min);
			view.document.getPageTransform().transform(rect.max, rect.max);
		}

		// An ellipse fills the distance and angle rows only once it is complete; an incomplete
		// ellipse leaves them empty.
		if (selection.isEllipse())
		{
			if (selection.isComplete())
			{
		        // Distance is the diagonal of the bounds: a 3 by 4 rect gives 5, and atan2(4, 3)
		        // gives about 53.13 degrees.
		        double distance = Math.sqrt(square(rect.getWidth()) + square(rect.getHeight()));

		        int cs;
		        // Integer setting 25, default 0; only the value 1 changes the result, flipping the
		        // angle's sign, so 53.13 becomes -53.13.
		        cs = this.document.params.getIntSetting(25, 0);
		        
		        double angle = Math.atan2(rect.getHeight(), rect.getWidth());

		        angle = angle / Math.PI * 180;
		        if (cs == 1)
		        {
		            angle = -angle;
		        }
				firstLabelValue.setText(" " + Messages.getString("InfoDist"));
				secondLabelValue.setText(" " + Messages.getString("InfoAngle"));
				firstValue.setText(" " + converter.formatLength(distance, ri.resX, false) + unitLabel);
				secondValue.setText(" " + UnitConverter.formatDecimals(angle, 2) + Messages.getString("UnitDegreeShort2"));
			}
		}
		else if (!selection.isEmpty())
		{
			// Any other non-empty selection shows the min corner of the transformed bounds as X
			// and Y.
			firstLabelValue.setText(" " + Messages.getString("InfoX"));
			secondLabelValue.setText(" " + Messages.getString("InfoY"));
			firstValue.setText(" " + converter.formatLength(rect.getMinX(), ri.resX, false) + unitLabel);
			secondValue.setText(" " +converter.formatLength(rect.getMinY(), ri.resY, false) + unitLabel);
		}


		// Width and height rows appear for any complete selection, ellipse or not; Math.abs keeps
		// a negative extent, such as -12, shown as 12.
		if (selection.isComplete())
		{
			widthLabel.setText(" " + Messages.getString("InfoWidth"));
			heightLabel.setText(" " + Messages.getString("InfoHeight"));
			widthValue.setText(" " + converter.formatLength(Math.abs(rect.getWidth()), ri.resX, false) + unitLabel);
			heightValue.setText(" " + converter.formatLength(Math.abs(rect.getHeight()), ri.resY, false) + unitLabel);
		}
		else
		{
			widthLabel.setText("");
			heightLabel.setText("");
			widthValue.setText("");
			heightValue.setText("");
		}

		// Row texts have changed, so the height cap is recomputed.
		updateMaximumSize();
	}
	
	public final void updatePointer(Point pt)
	{
        // The view point is mapped to image coordinates by imageState, then through the page
        // transform when there is one.
        Point2D.Double docPt = view.imageState.toImage(pt);
        if (view.document.getPageTransform() != null)
        {
	        view.document.getPageTransform().transform(docPt, docPt);
        }
        RenderSettings ri = view.imageState.getFilter();
        // No page: nothing to measure in.
        if (ri == null)
        {
            // Returns before formatting, so X and Y keep their previous text.
            return;
        }

		// Set position
		UnitConverter converter = view.settings.settingsHandler;
		String unitShortName = converter.getShortUnitName(); 
		String unitLabel = " " + unitShortName;
		xValue.setText(converter.formatLength(docPt.getX(), ri.resX, false) + unitLabel);
		yValue.setText(converter.formatLength(docPt.getY(), ri.resY, false) + unitLabel);
	}


	/**
	 * Swaps the panel from one view to another.
	 */
	public final void setView(final ViewHost newView)
	{
		// The same host does nothing, which keeps the listeners from being registered twice on it.
		if (newView == view)
		{
			return;
		}

		// Remove previous listeners
		if (view != null)
		{
			// Detaches from the old host so it no longer drives this panel.
			view.removeViewStub(selectionListener);
			view.removeMouseMotionListener(mouseListener);
		}

		view = newView;

		// newView must be non-null here; a null only reaches the early return when the panel has
		// no view yet.
		newView.addViewStub(selectionListener);
		newView.addMouseMotionListener(mouseListener);
	}

	
	//------------------------------------------------------------------------
	// Static accessors used by the listeners
	static CadDocument getDocument(ImageInfoPanel sip)
	{
		return sip.document;
	}

	static void refreshSizeInfo(ImageInfoPanel sip)
	{
		sip.updateSizeInfo();
	}

	static void refreshTrimSize(ImageInfoPanel sip)
	{
		sip.updateTrimSize();
	}

	static void refreshSelectionInfo(ImageInfoPanel sip)
	{
		sip.updateSelectionInfo();
	}

	static JLabel getXValueLabel(ImageInfoPanel sip)
	{
		return sip.xValue;
	}

	static JLabel getYValueLabel(ImageInfoPanel sip)
	{
		return sip.yValue;
	}

	static void refreshMagnification(ImageInfoPanel sip)
	{
		sip.updateMagnification();
	}

	static void refreshMaximumSize(ImageInfoPanel sip)
	{
		sip.updateMaximumSize();
	}

	static JCheckBox getTrimSizeCheckBox(ImageInfoPanel ip)
	{
		return ip.trimSizeCheckBox;
	}

	static Selection setSelection(ImageInfoPanel sip, Selection sel)
	{
		// Returns the value just assigned, which is the argument.
		return sip.selection = sel;
	}
}
