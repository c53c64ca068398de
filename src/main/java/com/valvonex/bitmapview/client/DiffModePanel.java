package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.plaf.ColorUIResource;

// Diff-mode toolbar with its popup menus and the diff filter panel.

public final class DiffModePanel extends JPanel {
	// Toolbar buttons. Of the both-variant buttons only the one matching
	// lastBothMode is shown.
	JToggleButton currentButton = new JToggleButton();
	JToggleButton previousButton = new JToggleButton();
	JToggleButton bothButton = new JToggleButton();
	JToggleButton highlightButton = new JToggleButton();
	JToggleButton differenceButton = new JToggleButton();
	JToggleButton splitButton = new JToggleButton();
	JToggleButton rectoVersoButton = new JToggleButton();
	JToggleButton bothPlainButton = new JToggleButton();

	// Popup menu, rebuilt each time a button's popup is requested.
	JPopupMenu popupMenu;

	// The toolbar row.
	JPanel toolbar;
	// Filter panel; its visibility is toggled from the popup menu.
	DiffFilterPanel filterPanel;

	// Action listener for items in the mode popup menu. The action command
	// holds mode * 256 plus the item index.
	ActionListener menuActionListener;
	// Split tiling listener (auto/horizontal/vertical). Sets the display
	// option then switches to the split mode.
	ActionListener splitMenuListener = null;
	// Recto/verso orientation listener (horizontal/vertical).
	ActionListener rectoVersoListener = null;

	final CadDocument document;
	// Read once at construction; changes the toolbar layout and the popup
	// contents.
	boolean advancedMode;

	// Drives the BoxLayout axis and whether the toolbar gets a titled panel.
	boolean vertical;

	// Most recently selected "both" variant; persisted in the params.
	int lastBothMode = PageModes.offsetFromTwo(2);

	// Current diff mode. -1 forces the next selectMode to refresh.
	int mode = 0;

	// colorLabels and bothTooltips are concatenated in the popup so the
	// action command index identifies the item.
	private final String[] colorLabels = { Messages.getString("DiffAddColor"),
			Messages.getString("DiffSubColor"),
			Messages.getString("DiffBothColors"),
			Messages.getString("DiffResetColor") };
	private final String[] bothTooltips = { Messages.getString("DiffBothTT"),
			Messages.getString("DiffBothShowTT"),
			Messages.getString("DiffBothHighlightTT"),
			Messages.getString("DiffDifferenceTT") };
	/**
	 * Parallel to bothTooltips and bothIconNames: entry i is the display mode for variant i. Entry
	 * 0 (mode 7) is offered in the popup only in advanced mode.
	 */
	private final int[] modeValues = { 7, 2, 3, 4 };
	private final String[] bothIconNames = { "ViewBothN20.gif",
			"ViewBoth20.gif", "ViewBothH20.gif", "ViewBothC20.gif" };

	DiffModePanel(CadDocument document, boolean vertical) {
		this.document = document;
		this.vertical = vertical;
		advancedMode = document.isEmbeddedServer();

		// Restore the most recent "both" variant from params. If it's not in
		// the supported set, fall back to the default both mode.
		lastBothMode = document.params.getIntSetting(15, 0);
		// Only plain mode validates the stored value. Advanced mode keeps whatever param 15 holds.
		if (!advancedMode) {
			int localModes[] = { PageModes.offsetFromTwo(2),
					PageModes.offsetFromTwo(3),
					PageModes.offsetFromTwo(4) };
			if (lastBothMode != localModes[0] && lastBothMode != localModes[1]
					&& lastBothMode != localModes[2])
				lastBothMode = PageModes.offsetFromTwo(2);
		}

		ToolbarUtil.configureButton(currentButton, this, "ViewCurrent20.gif",
				null, "DiffCurrentTT",
				null, new ActionListener() {
					public final void actionPerformed(ActionEvent e) {
						applyMode(0);
					}
				}, null, null);
		ToolbarUtil
				.configureButton(previousButton, this, "ViewPrevious20.gif",
						null, "DiffPrevTT",
						null, new ActionListener() {
							public final void actionPerformed(ActionEvent e) {
								applyMode(1);
							}
						}, null, null);
		// Mouse handler shared by the both-variant buttons: indexOf()
		// resolves the event source to its mode.
		MouseHandler bothButtonMouse = new MouseHandler() {
			// Any source not listed resolves to mode 0.
			private int indexOf(MouseEvent e) {
				int index = 0;
				if (e.getSource() == bothButton) {
					index = 2;
				} else if (e.getSource() == highlightButton) {
					index = 3;
				} else if (e.getSource() == differenceButton) {
					index = 4;
				} else if (e.getSource() == splitButton) {
					index = 5;
				} else if (e.getSource() == rectoVersoButton) {
					// Recto/verso resolves to mode 8 when param 26 is 1 and to mode 6 otherwise.
					// This matches rectoVersoListener and the value selectMode stores.
					index = ((document.params.getIntSetting(26, 0) == 1) ? 8 : 6);
				} else if (e.getSource() == bothPlainButton) {
					index = 7;
				}
				return index;
			}

			public final void onMouseClicked(MouseEvent e) {
				applyMode(indexOf(e));
			}

			public final void onMousePressed(MouseEvent e) {
				showBothPopup(e, indexOf(e));
			}
		};
		ToolbarUtil.configureButton(bothButton, this, "ViewBoth20.gif", null,
				"DiffBothShowTT", null, null, null, bothButtonMouse);
		ToolbarUtil.configureButton(highlightButton, this, "ViewBothH20.gif",
				null, "DiffBothHighlightTT", null, null, null, bothButtonMouse);
		ToolbarUtil.configureButton(differenceButton, this, "ViewBothC20.gif",
				null, "DiffDifferenceTT", null, null, null, bothButtonMouse);
		ToolbarUtil.configureButton(splitButton, this,
				"ViewBothSideBySide20.gif", null, "DiffBothSplitTT", null,
				null, null, new MouseHandler() {
					public final void onMouseClicked(MouseEvent e) {
						applyMode(5);
					}

					public final void onMousePressed(MouseEvent e) {
						showSplitPopup(e);
					}
				});
		ToolbarUtil.configureButton(rectoVersoButton, this,
				"ViewBothRectoVerso20.gif", null, "DiffBothRectoVersoTT",
				null, null, null, bothButtonMouse);
		// Plain mode uses an action listener, advanced mode the shared
		// mouse handler with its popup.
		ToolbarUtil.configureButton(
				bothPlainButton,
				this,
				"ViewBothN20.gif",
				null,
				"DiffBothTT",
				null,
				advancedMode ? null : new ActionListener() {
					public final void actionPerformed(ActionEvent e) {
						applyMode(7);
					}
				}, null,
				advancedMode ? bothButtonMouse
				: null);

		toolbar = ToolbarUtil.createRowPanel();
		toolbar.add(currentButton, null);
		toolbar.add(ToolbarUtil.createTallSpacer());
		toolbar.add(previousButton, null);
		toolbar.add(ToolbarUtil.createTallSpacer());
		toolbar.add(bothButton, null);
		// Button order and the last button differ between advanced and
		// plain mode.
		if (advancedMode) {
			toolbar.add(highlightButton, null);
			toolbar.add(differenceButton, null);
			toolbar.add(bothPlainButton, null);
			toolbar.add(ToolbarUtil.createTallSpacer());
			toolbar.add(splitButton, null);
			toolbar.add(ToolbarUtil.createTallSpacer());
			toolbar.add(rectoVersoButton, null);
		} else {
			toolbar.add(highlightButton, null);
			toolbar.add(differenceButton, null);
			toolbar.add(ToolbarUtil.createTallSpacer());
			toolbar.add(bothPlainButton, null);
			toolbar.add(ToolbarUtil.createTallSpacer());
			toolbar.add(splitButton, null);
		}

		filterPanel = new DiffFilterPanel(document);

		// The vertical flag selects X_AXIS for this panel. The stacking happens in the inner
		// Y_AXIS panel, with struts on either side.
		setLayout(new BoxLayout(this, vertical ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setOpaque(false);
		if (vertical) {
			JPanel horizontalPanel = ToolbarUtil.createRowPanel();
			horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.Y_AXIS));
			ToolbarUtil.addLabelRow(horizontalPanel,
					Messages.getString("CompareToolsTitle"));
			horizontalPanel.add(toolbar);
			add(ToolbarUtil.createStrut());
			add(horizontalPanel);
			add(ToolbarUtil.createStrut());
		} else {
			add(toolbar);
			// The filter panel exists in both layouts but is placed only in the horizontal one.
			add(filterPanel);
		}

		// Split tile picker (auto / horizontal / vertical).
		splitMenuListener = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				JMenuItem sourceItem = (JMenuItem) e.getSource();
				String command = sourceItem.getActionCommand();
				// The command is the item index 0-2 set in showSplitPopup. The same number is
				// compared with getDisplayOption to preselect the radio item.
				int option = new Integer(command).intValue();
				try {
					document.setWaitCursor(true);
					document.setDisplayOption(option);
					applyMode(5);
				} catch (Throwable ex) {
					UiUtil.showError(DiffModePanel.this,
							Messages.getString("DiffSplitError"), ex);
				} finally {
					document.setWaitCursor(false);
				}
			}
		};
		// Recto/verso variant: switches the display mode between the
		// horizontal and vertical orientation.
		rectoVersoListener = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				JMenuItem sourceItem = (JMenuItem) e.getSource();
				String command = sourceItem.getActionCommand();
				int option = new Integer(command).intValue();
				try {
					document.setWaitCursor(true);
					// Item 0 is horizontal (mode 6) and item 1 is vertical (mode 8). The item
					// index equals the value selectMode writes to param 26, which is what
					// preselects the radio item.
					document.setDisplayMode((option == 1) ? 8 : 6);
				} catch (Throwable ex) {
					UiUtil.showError(DiffModePanel.this,
							Messages.getString("DiffSplitError"), ex);
				} finally {
					document.setWaitCursor(false);
				}
			}
		};
		// Popup menu listener: the action command is mode * 256 plus the
		// item index.
		menuActionListener = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				JMenuItem sourceItem = (JMenuItem) e.getSource();
				String command = sourceItem.getActionCommand();
				// Commands decode as mode * 256 plus item index: colour items 0-3, variants 4-7,
				// filter toggle 8, channel mapping 9. For example, mode 3 with variant i=2 gives
				// 3*256+2+4 = 774, so diffmode 3, option 6 and modeValues[2] = 3. Item indexes
				// must stay below 256.
				int intCommand = new Integer(command).intValue();
				int diffmode = intCommand / 256;
				int option = intCommand & 255;
				// The two highest indexes must be tested before the option >= colorLabels.length
				// branch, which would otherwise catch them and index past the end of modeValues.
				if (option == colorLabels.length + bothTooltips.length + 1) {
					// Channel mapping item (last).
					document.editChannelSettings();
					applyMode(diffmode);
				} else if (option == colorLabels.length + bothTooltips.length) {
					// Filter toggle item.
					toggleFilter();
					applyMode(diffmode);
				} else if (option >= colorLabels.length) {
					applyMode(modeValues[option - colorLabels.length]);
				} else {
					// Colour item.
					try {
						document.editDiffColors(option);
					}
					catch (Throwable ex) {
						UiUtil.showError(DiffModePanel.this,
								Messages.getString("DiffHighlightError"), ex);
					}
					applyMode(diffmode);
				}
			}
		};

		// Keep the buttons in step with the document's display mode.
		document.addViewListener(new ViewListener() {
			public final void onVisibilityChanged(boolean newValue) throws Exception {
				refreshMode(newValue);
			}

			public final void onIndexChanged(int newIndex) throws Exception {
				selectMode(newIndex);
			}
		});

		// Initial sync of the buttons and both-variant visibility with the document.
		refreshMode(false);
	}

	private void applyMode(int newMode) {
		if (mode == newMode) {
			// Restore the toggle states, as a click flips the clicked
			// button even when the mode doesn't change.
			syncButtons(mode);
			return;
		}
		try {
			// The wait cursor is cleared in finally, so a failing setDisplayMode cannot leave it
			// set.
			document.setWaitCursor(true);
			document.setDisplayMode(newMode);
		} catch (Throwable ex) {
			ex.printStackTrace();
			UiUtil.showError(this, Messages.getString("DiffModeError"), ex);
		} finally {
			document.setWaitCursor(false);
		}
	}

	private void syncButtons(int selected) {
		currentButton.setSelected(selected == 0);
		previousButton.setSelected(selected == 1);
		bothButton.setSelected(selected == 2);
		highlightButton.setSelected(selected == 3);
		differenceButton.setSelected(selected == 4);
		splitButton.setSelected(selected == 5);
		// The recto/verso button stands for both orientations.
		rectoVersoButton.setSelected(selected == 6
				|| selected == 8);
		bothPlainButton.setSelected(selected == 7);
	}

	private void showBothPopup(MouseEvent event, int selectedMode) {
		try {
			// The look and feel is switched only while the popup is built and shown. The finally
			// block restores it even if building fails.
			document.applySwingLookAndFeel();

			this.popupMenu = new JPopupMenu();
			// Recto/verso modes only offer the orientation choice.
			if (selectedMode == 6
					|| selectedMode == 8) {
				String[] rectoItems = { Messages.getString("RectoVersoHor"),
						Messages.getString("RectoVersoVer") };
				int start = 0;
				this.popupMenu = new JPopupMenu();
				for (int i = start; i < rectoItems.length; i++) {
					JRadioButtonMenuItem item = new JRadioButtonMenuItem(
							rectoItems[i], null, i == document.params.getIntSetting(26,
									0));
					this.popupMenu.add(item);
					item.setActionCommand(String.valueOf(i));
					item.addActionListener(rectoVersoListener);
				}
			} else {
				// Plain mode starts at 1, so mode 7 is not offered here and is reached only
				// through bothPlainButton's action listener.
				int startItem = advancedMode ? 0 : 1;
				// Mode variants: radio buttons, the active variant selected.
				// Plain mode leaves out the first one.
				for (int i = startItem; i < bothTooltips.length; i++) {
					JRadioButtonMenuItem item = new JRadioButtonMenuItem(
							bothTooltips[i], UiUtil.loadIcon(bothIconNames[i], this),
							modeValues[i] == document.getDisplayMode());
					item.setActionCommand(String
							.valueOf(selectedMode * 256 + i + colorLabels.length));
					item.addActionListener(menuActionListener);
					this.popupMenu.add(item);
				}
				this.popupMenu.addSeparator();
				// Colour items: swatches of the diff colours, the last one
				// (reset) uses the undo icon.
				for (int i = 0; i < colorLabels.length; i++) {
					ImageIcon icon;
					switch (i) {
					case 0:
						icon = swatchIcon(document.getDiffColor(0), null);
						break;
					case 1:
						icon = swatchIcon(document.getDiffColor(1), null);
						break;
					case 2:
						// Colour A on the left, colour B on the right.
						icon = swatchIcon(document.getDiffColor(0), document.getDiffColor(1));
						break;
					default:
						icon = UiUtil.loadIcon("Undo20.gif", this);
					}
					JMenuItem item = new JMenuItem(colorLabels[i], icon);
					this.popupMenu.add(item);
					item.setActionCommand(String.valueOf(selectedMode * 256 + i));
					item.addActionListener(menuActionListener);
				}
				this.popupMenu.addSeparator();
				// Filter toggle, not offered in the vertical layout.
				if (document.isAutoSaveEnabled() && !vertical) {
					JMenuItem item = new JMenuItem(Messages
							.getString(filterPanel.isVisible() ? "DiffAdjustFilterOff"
									: "DiffAdjustFilterOn"));
					item.setActionCommand(String.valueOf(selectedMode * 256
							+ colorLabels.length + bothTooltips.length));
					item.addActionListener(menuActionListener);
					this.popupMenu.add(item);
				}
				// Final entry opens the channel mapping.
				JMenuItem mapChanItem = new JMenuItem(Messages.getString("MapChanTitle")
						+ "...");
				mapChanItem.setActionCommand(String.valueOf(selectedMode * 256
						+ colorLabels.length + bothTooltips.length + 1));
				mapChanItem.addActionListener(menuActionListener);
				this.popupMenu.add(mapChanItem);
			}
			// Pressing a toggle button can leave its state out of step with the mode. Re-sync
			// before the popup opens.
			syncButtons(mode);
			JToggleButton b = (JToggleButton) event.getSource();
			// Opens at the button's right edge, aligned with its top.
			this.popupMenu.show(b, b.getWidth(), 0);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	private void showSplitPopup(MouseEvent event) {
		try {
			document.applySwingLookAndFeel();

			// Three tiling variants (auto, horizontal, vertical) with icons.
			String[] splitItems = { Messages.getString("DiffSplitTileAuto"),
					Messages.getString("DiffSplitTileHor"),
					Messages.getString("DiffSplitTileVer") };
			String[] splitIcons = { "SplitChannels20.gif",
					"SplitChannelsHor20.gif", "SplitChannelsVer20.gif" };
			this.popupMenu = new JPopupMenu();
			for (int i = 0; i < splitItems.length; i++) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(
						splitItems[i], UiUtil.loadIcon(splitIcons[i], this),
						i == document.getDisplayOption());
				this.popupMenu.add(item);
				item.setActionCommand(String.valueOf(i));
				item.addActionListener(splitMenuListener);
			}
			syncButtons(mode);
			JToggleButton b = (JToggleButton) event.getSource();
			this.popupMenu.show(b, b.getWidth(), 0);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	private void toggleFilter() {
		filterPanel.setVisible(!filterPanel.isVisible());
	}

	private void refreshMode(boolean newValue) {
		// Only a false value triggers a refresh. True is ignored.
		if (!newValue) {
			// Otherwise mode drops to 0 without syncing the buttons or the persisted params.
			if (document.isPageOpen() || document.getOrientation() != 0) {
				// Sentinel mode so that selectMode always refreshes.
				mode = -1;
				selectMode(document.getDisplayMode());
			} else {
				mode = 0;
			}
		}
	}

	private void selectMode(int newMode) {
		// Already at this mode — nothing to do.
		if (newMode == mode)
			return;
		mode = newMode;
		syncButtons(mode);
		// Persist the last-active both variant so the toolbar can restore
		// the matching button.
		if (PageModes.isMiddle(mode)
				|| (advancedMode && mode == 7)) {
			lastBothMode = PageModes.offsetFromTwo(mode);
			document.params.setIntSetting(15, lastBothMode);
		}
		if (PageModes.isOther(mode))
			document.params.setIntSetting(21, mode);
		if (mode == 6
				|| mode == 8) {
			// Only persist when different.
			int rectoverso = (mode == 8) ? 1 : 0;
			if (rectoverso != document.params.getIntSetting(
					26, PageModes.offsetFromTwo(2)))
				document.params.setIntSetting(26, rectoverso);
		}

		// Hide the both variants that aren't the last selected one.
		bothButton.setVisible(lastBothMode == PageModes.offsetFromTwo(2));
		highlightButton.setVisible(lastBothMode == PageModes.offsetFromTwo(3));
		differenceButton.setVisible(lastBothMode == PageModes.offsetFromTwo(4));
		bothPlainButton.setVisible(!advancedMode || lastBothMode == PageModes.offsetFromTwo(7));
	}

	/**
	 * Both halves use the same colour, giving a solid swatch.
	 */
	public static ImageIcon colorIcon(Color color) {
		return swatchIcon(color, color);
	}

	/**
	 * Draws a 20x20 swatch. colorA fills the whole square and colorB overwrites the right half (x
	 * 10-19). A null colour skips its fill. The border is drawn last in the selection colour.
	 */
	public static ImageIcon swatchIcon(Color colorA, Color colorB) {
		BufferedImage image = new BufferedImage(20, 20,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics graphics = image.getGraphics();

		ColorUIResource selectionColor = PPMetalTheme.getSelectionColor();

		if (colorA != null) {
			graphics.setColor(colorA);
			graphics.fillRect(0, 0, 20, 20);
		}

		if (colorB != null) {
			graphics.setColor(colorB);
			graphics.fillRect(10, 0, 10, 20);
		}

		graphics.setColor(selectionColor);
		// A width and height of 19 outline pixels 0 through 19, the full image edge.
		graphics.drawRect(0, 0, 19, 19);

		// The Graphics is released once drawing is done. The image itself stays valid for the
		// icon.
		graphics.dispose();

		return new ImageIcon(image);
	}
}
