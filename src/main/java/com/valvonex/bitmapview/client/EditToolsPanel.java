/*
 * Builds a vertical Swing tool panel of view buttons, tool buttons and background, overprint and
 * seam sub-panels, and keeps them in step with a CadDocument (toolState) and a ViewHost (editor).
 * Button presses go to the onX handlers, which call into toolState or editor and show a localized
 * error dialog for any Throwable. Changes come back through a ViewListener registered on the
 * document and a ViewStub registered on the host, which call the updateX methods to swap icons,
 * tooltips, selection and visibility, while refreshFromState re-applies all of them at once.
 * Several buttons time the press so that a short plain click toggles a mode and a long press, meta
 * button or popup trigger opens a chooser or menu. The margins popup encodes its actions as
 * numbered commands that one shared listener decodes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.UiUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Stacks five rows top to bottom in the order buildControls adds them: view buttons, tool buttons,
 * then the background, overprint and seam sub-panels, whose visibility the update methods switch
 * on and off.
 */
public final class EditToolsPanel extends JPanel {
	JButton rotateButton = new JButton();
	JToggleButton mirrorButton = new JToggleButton();
	JToggleButton invertButton = new JToggleButton();
	JButton previousButton = new JButton();
	JButton nextButton = new JButton();
	JToggleButton overprintButton = new JToggleButton();
	JToggleButton toolBackButton = new JToggleButton();
	JToggleButton marginsButton = new JToggleButton();
	JToggleButton seamlessButton = new JToggleButton();

	JButton backgroundImageButton = new JButton();
	JButton backgroundWindowButton = new JButton();
	JButton backgroundBothButton = new JButton();
	JButton backgroundResetButton = new JButton();
	JButton overprintColorButton = new JButton();
	JButton seamColorButton = new JButton();
	JToggleButton seamLinesButton = new JToggleButton();
	JToggleButton seamOverlapButton = new JToggleButton();
	JButton seamSetButton = new JButton();
	JButton seamResetButton = new JButton();
	
	JToggleButton backgroundColorButton = new JToggleButton();
	JToggleButton backgroundColorMenuButton = new JToggleButton();

	/**
	 * Set once in the constructor before buildControls runs; toolState may be null and
	 * buildControls checks for that, but options is dereferenced there without a check, so it must
	 * be non-null.
	 */
	ViewHost editor;
	CadDocument toolState;
	UserSettings options;
	JPanel viewButtonsPanel = ToolbarUtil.createRowPanel();
	JPanel toolButtonsPanel = ToolbarUtil.createRowPanel();
	JPanel backgroundPanel = new JPanel();
	JPanel overprintPanel = new JPanel();
	JPanel seamPanel = new JPanel();

	static int panelCount;

	/**
	 * One listener instance is attached to every item of the margins popup; it is assigned after
	 * buildControls, which works because it is only read when showMarginsMenu builds a menu on a
	 * mouse press.
	 */
	ActionListener popupActionListener = null;

	int pendingRotation;
	int pendingFlip;
	int pendingZoom;
	int pendingIndex;

	public EditToolsPanel(ViewHost app, CadDocument state,
                        UserSettings settings) throws Exception {
		editor = app;
		toolState = state;
		options = settings;
		buildControls();
		
		// Decodes the item's command by range, highest first: 8 and up calls editBackgroundColor
		// with the offset (command 10 passes 2), 4 to 7 stores a clip mode in int setting 46
		// (command 5 stores 1), and 0 to 3 passes the value straight to setOverprintLevel.
		popupActionListener = new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				JMenuItem item = (JMenuItem) event.getSource();
				String command = item.getActionCommand();
				// Items carry their command as a decimal string from the commands table in
				// showMarginsMenu; parsing turns it back into the int that the range tests use.
				int newVal = new Integer(command).intValue();
				try {
					if (newVal >= 8) {
						toolState.editBackgroundColor(newVal - 8);
					} else if (newVal >= 4) {
						// margins clip mode
						options.setIntSetting(46, 
								newVal - 4);
						// Runs after the setting write, so anything switchPage reads from options
						// already sees the new clip mode.
						toolState.switchPage(toolState.currentPage, false);
					} else if (newVal >= 0) {
						// margins display mode
						toolState.setOverprintLevel(newVal);
					}
				} catch (Throwable e) {
					// A failure in any branch, including parsing, is reported with the margins
					// error message.
					UiUtil.showError(EditToolsPanel.this,
                            Messages.getString("ToolMarginsError"),
                            e);
				}
			}
		};
		
		// The host's filter callback re-checks the back and forward buttons, and its cursor
		// callback re-checks the seam set and reset buttons, because either can change whether
		// history or a selection exists.
		editor.addViewStub(new ViewStub() {
            public final void applyFilter(RenderSettings params) {
                updateViewButtons();
            }

            public final void applyCursor(Selection cursor) {
                updateSeamState();
            }
        });
		
		// Document callbacks exist only when a state is given; each maps one kind of change to the
		// update method that redraws the affected buttons.
		if (state != null) {
			state.addViewListener(new ViewListener() {
                public final void onVisibilityChanged(boolean visible) throws Exception {
                    refreshFromState();
                }

                // mode is the raw rotation step count; updateRotateIcon adjusts it by the page's
                // own rotation before picking an icon.
                public final void onModeChanged(int mode, boolean locked, boolean flipped)
                        throws Exception {
                    updateRotateIcon(mode);
                    updateMirrorIcon(locked);
                    updateToolBackIcon(flipped);
                }

                public final void onColorsChanged(boolean enabled, int flags, Color bg, Color over)
                        throws Exception {
                    updateMarginsIcon(enabled);
                }

                public final void onLockChanged(boolean locked) throws Exception {
                    updateInvertIcon(locked);
                }

                // Note the reordering: the callback's bg and under arrive as updateBackground's bg
                // and under parameters in swapped positions.
                public final void onPaletteChanged(boolean enabled, Color bg, Color under)
                        throws Exception {
                    updateBackground(enabled, under, bg);
                }

                public final void onBackgroundChanged(Color fill) throws Exception {
                    updateOverprint(fill);
                }

                // y, showWidget and x land in updateSeam as the seamless, overlap and lines flags
                // respectively.
                public final void onOptionsChanged(boolean y, boolean showWidget,
                                                   boolean x, Color fill, DoubleRect curRect) {
                    updateSeam(y, showWidget, x, fill);
                }

                public final void onTimestampChanged(long newStamp) {
                    updateViewButtons();
                }
            });
			// Syncs every control with the document once the listener is in place, so the panel
			// starts matching the current state.
			refreshFromState();
		}

		seamLinesButton.setEnabled(false);
		updateSeamState();
	}

	/**
	 * Creates and wires every button, then assembles the rows; state-dependent icons fall back to
	 * rotation 0 and unset flags when toolState is null.
	 */
	private void buildControls() throws Exception {
		rotateButton.setRolloverEnabled(true);
		rotateButton.setFocusable(false);
		rotateButton.setMargin(ToolbarUtil.zeroInsets());
		updateRotateIcon(toolState != null ? toolState.getRotationSteps() : 0);
		rotateButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onRotate(e);
			}
		});
		mirrorButton.setRolloverEnabled(true);
		mirrorButton.setFocusable(false);
		mirrorButton.setMargin(ToolbarUtil.zeroInsets());
		updateMirrorIcon(toolState != null ? toolState.isMirrored() : false);
		mirrorButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onMirror();
			}
		});

		toolBackButton.setRolloverEnabled(true);
		toolBackButton.setFocusable(false);
		toolBackButton.setMargin(ToolbarUtil.zeroInsets());
		updateToolBackIcon(toolState != null ? toolState.isFlippedVertical() : false);
		// The back-view icons are fixed; the toggle's selected state picks between the normal and
		// Sel image, and updateToolBackIcon changes only tooltip and selection.
		toolBackButton.setIcon(UiUtil.loadIcon("ViewFromBack20.gif", this));
		toolBackButton.setSelectedIcon(UiUtil.loadIcon("ViewFromBack20Sel.gif", this));
		toolBackButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onToolBack();
			}
		});
		
		// Hover tracking is added only when the server feature is on; entering the rotate, mirror
		// or back-view button turns the viewer overlay on.
		if (toolState != null && toolState.isServerFeatureEnabled()) {
			MouseAdapter sharedMouse = new MouseAdapter() {
				public final void mouseExited(MouseEvent e) {
				}

				public final void mouseEntered(MouseEvent e) {
					setViewerOverlay(true);
				}
			};
			
			rotateButton.addMouseListener(sharedMouse);
			mirrorButton.addMouseListener(sharedMouse);
			toolBackButton.addMouseListener(sharedMouse);
		}
		
		// Through configureButton a mouse press opens the margins menu and a completed click
		// toggles margins on or off.
		ToolbarUtil.configureButton(marginsButton, this, 
				"Margins20.gif", "Margins20Disabled.gif",
				null,
                null,
                null, null,
				new MouseHandler() {
					public final void onMouseClicked(MouseEvent e) {
						onMargins(e, false);
					}

					public final void onMousePressed(MouseEvent e) {
						onMargins(e, true);
					}
				});
		updateMarginsIcon(toolState != null ? 
								toolState.isOverprintEnabled() : false);

		invertButton.setRolloverEnabled(true);
		invertButton.setFocusable(false);
		invertButton.setMargin(ToolbarUtil.zeroInsets());
		invertButton.setIcon(UiUtil.loadIcon("InvertA20.gif", this));
		invertButton.setDisabledIcon(UiUtil.loadIcon("Invert20Disabled.gif", this));
		invertButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onInvert();
			}
		});

		// One adapter serves both background colour buttons, so a holds the press time and b the
		// meta state of whichever was pressed last; each press overwrites them before its own
		// release is judged.
		MouseAdapter toolButtonMouse = new MouseAdapter() {
			private Date a = null;
			private boolean b = false;

			public final void mousePressed(MouseEvent e) {
				a = new Date();
				b = e.isMetaDown();
			}

			public final void mouseReleased(MouseEvent e) {
				// Releases on a disabled button do nothing, which also skips the timing check.
				if (!((JToggleButton) e.getSource()).isEnabled())
                    return;

                Date now = new Date();
                // The meta button counts if it was down at either press or release.
                b |= e.isMetaDown();
                // Example: a plain left press released after 300 ms with no popup trigger gives z
                // true and toggles the background; a 700 ms hold, meta button or popup trigger
                // gives false and opens the menu instead.
                boolean z = !e.isPopupTrigger() && !b &&
                        now.getTime() - a.getTime() <= 500L;

				if (z) {
					onBackgroundToggle();
					return;
				}
				showBackgroundMenu(e);
			}
		};
		backgroundColorButton.setRolloverEnabled(true);
		backgroundColorButton.setFocusable(false);
		backgroundColorButton.setMargin(ToolbarUtil.zeroInsets());
		backgroundColorButton.setIcon(UiUtil.loadIcon("BackgroundColor20.gif", this));
		backgroundColorButton.setToolTipText(Messages.getString("ToolBackgroundColorTT"));
		backgroundColorButton.addMouseListener(toolButtonMouse);
		backgroundColorMenuButton.setRolloverEnabled(true);
		backgroundColorMenuButton.setFocusable(false);
		backgroundColorMenuButton.setMargin(ToolbarUtil.zeroInsets());
		backgroundColorMenuButton.setIcon(UiUtil.loadIcon("BackgroundColor20.gif", this));
		backgroundColorMenuButton.setToolTipText(Messages.getString("ToolBackgroundColorTT"));
		backgroundColorMenuButton.addMouseListener(toolButtonMouse);
		
		previousButton.setRolloverEnabled(true);
		previousButton.setFocusable(false);
		previousButton.setMargin(ToolbarUtil.zeroInsets());
		previousButton.setIcon(UiUtil.loadIcon("Back20.gif", this));
		previousButton.setDisabledIcon(UiUtil.loadIcon("Back20Disabled.gif", this));
		previousButton.setToolTipText("<html>&nbsp;" + TextNode.escapeHtml(Messages.getString("ViewPrevTT")) + "<br>&nbsp;" + 
				TextNode.escapeHtml(Messages.getString("ViewPrevTT2")) + "</html>");
		previousButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onViewPrevious(e);
			}
		});

		nextButton.setRolloverEnabled(true);
		nextButton.setFocusable(false);
		nextButton.setMargin(ToolbarUtil.zeroInsets());
		nextButton.setIcon(UiUtil.loadIcon("Forward20.gif", this));
		nextButton.setDisabledIcon(UiUtil.loadIcon("Forward20Disabled.gif", this));
		nextButton.setToolTipText("<html>&nbsp;" + TextNode.escapeHtml(Messages.getString("ViewNextTT")) + "<br>&nbsp;" + 
				TextNode.escapeHtml(Messages.getString("ViewNextTT2")) + "</html>");
		nextButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onViewNext(e);
			}
		});

		overprintButton.setRolloverEnabled(true);
		overprintButton.setFocusable(false);
		overprintButton.setMargin(ToolbarUtil.zeroInsets());
		overprintButton.setIcon(UiUtil.loadIcon("OverprintA20.gif", this));
		overprintButton.setDisabledIcon(
				UiUtil.loadIcon("Overprint20Disabled.gif", this));
		overprintButton.setToolTipText(
				Messages.getString("OverprintTT"));
		// Same timing as the background buttons but with the flag inverted: z true means open the
		// chooser, so a 600 ms hold gives 600 > 500 and calls onOverprintColor(true), while a 200
		// ms plain click toggles.
		overprintButton.addMouseListener(new MouseAdapter() {
			private Date a = null;
			private boolean b = false;

			public final void mousePressed(MouseEvent e) {
				a = new Date();
				b = e.isMetaDown();
			}

			public final void mouseReleased(MouseEvent e) {
				if (!((JToggleButton) e.getSource()).isEnabled())
                    return;

                long l = new Date().getTime() - a.getTime();
                b |= e.isMetaDown();
				boolean z = e.isPopupTrigger() || b || l > 500L;
				onOverprintColor(z);
			}
		});

		seamlessButton.setRolloverEnabled(true);
		seamlessButton.setFocusable(false);
		seamlessButton.setMargin(ToolbarUtil.zeroInsets());
		seamlessButton.setIcon(UiUtil.loadIcon("seamless.gif", this));
		// Same press-timing pattern as the overprint button: a long, meta or popup-trigger release
		// edits the seam colour, a short plain click toggles seamless mode.
		seamlessButton.addMouseListener(new MouseAdapter() {
			private Date a = null;
			private boolean b = false;

			public final void mousePressed(MouseEvent e) {
				a = new Date();
				b = e.isMetaDown();
			}

			public final void mouseReleased(MouseEvent e) {
				if (!((JToggleButton) e.getSource()).isEnabled())
                    return;

                long l = new Date().getTime() - a.getTime();
                b |= e.isMetaDown();
				boolean z = e.isPopupTrigger() || b || l > 500L;
				onSeam(z);
			}
		});

		seamLinesButton.setRolloverEnabled(true);
		seamLinesButton.setFocusable(false);
		seamLinesButton.setMargin(ToolbarUtil.zeroInsets());
		seamLinesButton.setIcon(UiUtil.loadIcon("seamline.gif", this));
		seamLinesButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onSeamLines();
            }
        });

		seamOverlapButton.setRolloverEnabled(true);
		seamOverlapButton.setFocusable(false);
		seamOverlapButton.setMargin(ToolbarUtil.zeroInsets());
		seamOverlapButton.setIcon(UiUtil.loadIcon("seamoverlap.png", this));
		seamOverlapButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onSeamOverlap();
            }
        });

		// The view row holds both invertButton and backgroundColorMenuButton; refreshFromState
		// makes exactly one of them visible depending on the lock state.
		viewButtonsPanel.add(previousButton, null);
		viewButtonsPanel.add(ToolbarUtil.createTallSpacer());
		viewButtonsPanel.add(nextButton, null);
		viewButtonsPanel.add(ToolbarUtil.createTallSpacer());
		viewButtonsPanel.add(rotateButton, null);
		viewButtonsPanel.add(ToolbarUtil.createTallSpacer());
		viewButtonsPanel.add(mirrorButton, null);
		viewButtonsPanel.add(ToolbarUtil.createTallSpacer());
		viewButtonsPanel.add(invertButton, null);
		viewButtonsPanel.add(backgroundColorMenuButton, null);
		
		toolButtonsPanel.add(backgroundColorButton, null);
		toolButtonsPanel.add(ToolbarUtil.createTallSpacer());
		toolButtonsPanel.add(marginsButton, null);
		toolButtonsPanel.add(ToolbarUtil.createTallSpacer());
		toolButtonsPanel.add(toolBackButton, null);
		toolButtonsPanel.add(ToolbarUtil.createTallSpacer());
		toolButtonsPanel.add(overprintButton, null);
		// The seamless button is wired in either case but only placed in the row when the settings
		// allow seams.
		if(options.allowSeam) {
			toolButtonsPanel.add(ToolbarUtil.createTallSpacer());
			toolButtonsPanel.add(seamlessButton, null);
		}

		JSeparator backgroundSeparator = new JSeparator();
		// A width of 32767 lets the separator stretch across the BoxLayout column while the height
		// cap of 4 keeps it from taking spare vertical space.
		backgroundSeparator.setMaximumSize(new Dimension(32767, 4));
		JLabel label = new JLabel();
		label.setFont(PPMetalTheme.getPlainFont());
		label.setText(Messages.getString("BackgroundTitle"));
		
		// The three colour-choice buttons get no icon here; updateBackground gives them swatch
		// icons, and each button passes its index 0 to 3 to onBackgroundChoice.
		backgroundImageButton.setRolloverEnabled(true);
		backgroundImageButton.setFocusable(false);
		backgroundImageButton.setMargin(ToolbarUtil.zeroInsets());
		backgroundImageButton.setToolTipText(Messages.getString("BackgroundImage"));
		backgroundImageButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onBackgroundChoice(0);
			}
		});
		
		backgroundWindowButton.setRolloverEnabled(true);
		backgroundWindowButton.setFocusable(false);
		backgroundWindowButton.setMargin(ToolbarUtil.zeroInsets());
		backgroundWindowButton.setToolTipText(Messages.getString("BackgroundWindow"));
		backgroundWindowButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onBackgroundChoice(1);
			}
		});
		
		backgroundBothButton.setRolloverEnabled(true);
		backgroundBothButton.setFocusable(false);
		backgroundBothButton.setMargin(ToolbarUtil.zeroInsets());
		backgroundBothButton.setToolTipText(Messages.getString("BackgroundBoth"));
		backgroundBothButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onBackgroundChoice(2);
			}
		});

		backgroundResetButton.setRolloverEnabled(true);
		backgroundResetButton.setFocusable(false);
		backgroundResetButton.setMargin(ToolbarUtil.zeroInsets());
		backgroundResetButton.setIcon(UiUtil.loadIcon("Undo20.gif", this));
		backgroundResetButton.setDisabledIcon(UiUtil.loadIcon("Undo20Disabled.gif", this));
		backgroundResetButton.setToolTipText(Messages.getString("BackgroundReset"));
		backgroundResetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onBackgroundChoice(3);
			}
		});
		
		JPanel backgroundButtonsPanel = new JPanel();
		backgroundButtonsPanel.setLayout(new BoxLayout(backgroundButtonsPanel, 
				BoxLayout.X_AXIS));
		// Zero X alignment keeps nested rows flush left in the vertical BoxLayout, which offsets
		// children whose alignments differ.
		backgroundButtonsPanel.setAlignmentX(0.0f);
		backgroundButtonsPanel.add(backgroundImageButton);
		backgroundButtonsPanel.add(ToolbarUtil.createTallSpacer());
		backgroundButtonsPanel.add(backgroundWindowButton);
		backgroundButtonsPanel.add(ToolbarUtil.createTallSpacer());
		backgroundButtonsPanel.add(backgroundBothButton);
		backgroundButtonsPanel.add(ToolbarUtil.createTallSpacer());
		backgroundButtonsPanel.add(backgroundResetButton);
		
		backgroundPanel.setLayout(new BoxLayout(backgroundPanel, 
				BoxLayout.Y_AXIS));
		backgroundPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
		backgroundPanel.setAlignmentX(0.0f);
		backgroundPanel.setAlignmentY(0.0f);
		backgroundPanel.add(backgroundSeparator);
		backgroundPanel.add(label);
		backgroundPanel.add(backgroundButtonsPanel);

		JSeparator overprintSeparator = new JSeparator();
		overprintSeparator.setMaximumSize(new Dimension(32767, 4));
		JLabel overprint = new JLabel();
		overprint.setFont(PPMetalTheme.getPlainFont());
		overprint.setText(Messages.getString("OverprintTitle"));
		overprintColorButton.setRolloverEnabled(true);
		overprintColorButton.setFocusable(false);
		overprintColorButton.setMargin(ToolbarUtil.zeroInsets());
		overprintColorButton.setToolTipText(Messages.getString("OverprintColorTT"));
		// Unlike the overprint toggle button, this one always takes the chooser path.
		overprintColorButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onOverprintColor(true);
			}
		});
		JPanel overprintButtonsPanel = new JPanel();
		overprintButtonsPanel.setLayout(new BoxLayout(overprintButtonsPanel, 
				BoxLayout.X_AXIS));
		overprintButtonsPanel.setAlignmentX(0.0f);
		overprintButtonsPanel.add(overprintColorButton);
		overprintButtonsPanel.add(ToolbarUtil.createTallSpacer());

		JSeparator overprintPanelSeparator = new JSeparator();
		overprintPanelSeparator.setMaximumSize(new Dimension(32767, 4));
		overprintPanel.setLayout(new BoxLayout(overprintPanel, 
				BoxLayout.Y_AXIS));
		overprintPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
		overprintPanel.setAlignmentX(0.0f);
		overprintPanel.setAlignmentY(0.0f);
		overprintPanel.add(overprintPanelSeparator);
		overprintPanel.add(overprint);
		overprintPanel.add(overprintButtonsPanel);

		JSeparator seamSeparator = new JSeparator();
		seamSeparator.setMaximumSize(new Dimension(32767, 4));
		JLabel seam = new JLabel();
		seam.setFont(PPMetalTheme.getPlainFont());
		seam.setText(Messages.getString("SeamTitle"));
		
		seamColorButton.setRolloverEnabled(true);
		seamColorButton.setFocusable(false);
		seamColorButton.setMargin(ToolbarUtil.zeroInsets());
		seamColorButton.setToolTipText(Messages.getString("SeamColorTT"));
		seamColorButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onSeamColor();
			}
		});
		
		seamSetButton.setRolloverEnabled(true);
		seamSetButton.setFocusable(false);
		seamSetButton.setMargin(ToolbarUtil.zeroInsets());
		seamSetButton.setIcon(UiUtil.loadIcon("CropTrimbox20.png", this));
		seamSetButton.setDisabledIcon(UiUtil.loadIcon("CropTrimbox20Disabled.png", 
				this));
		seamSetButton.setToolTipText(Messages.getString("SeamSetTT"));
		seamSetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onSeamSet();
			}
		});
		
		seamResetButton.setRolloverEnabled(true);
		seamResetButton.setFocusable(false);
		seamResetButton.setMargin(ToolbarUtil.zeroInsets());
		seamResetButton.setIcon(UiUtil.loadIcon("Undo20.gif", this));
		seamResetButton.setDisabledIcon(UiUtil.loadIcon("Undo20Disabled.gif", this));
		seamResetButton.setToolTipText(Messages.getString("SeamResetTT"));
		seamResetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onSeamReset();
			}
		});

		JPanel seamButtonsPanel = new JPanel();
		seamButtonsPanel.setLayout(new BoxLayout(seamButtonsPanel, 
				BoxLayout.X_AXIS));
		seamButtonsPanel.setAlignmentX(0.0f);
		seamButtonsPanel.add(seamColorButton);
		seamButtonsPanel.add(ToolbarUtil.createTallSpacer());
		seamButtonsPanel.add(seamLinesButton);
		seamButtonsPanel.add(ToolbarUtil.createTallSpacer());
		seamButtonsPanel.add(seamSetButton);
		seamButtonsPanel.add(ToolbarUtil.createTallSpacer());
		seamButtonsPanel.add(seamResetButton);
		// The overlap button is only added when its option is enabled; its enabled and selected
		// states are still maintained by updateSeam either way.
		if(options.seamOverlapEnabled) {
			seamButtonsPanel.add(ToolbarUtil.createTallSpacer());
			seamButtonsPanel.add(seamOverlapButton);
		}
		
		seamPanel.setLayout(new BoxLayout(seamPanel, 
				BoxLayout.Y_AXIS));
		seamPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
		seamPanel.setAlignmentX(0.0f);
		seamPanel.setAlignmentY(0.0f);
		seamPanel.add(seamSeparator);
		seamPanel.add(seam);
		seamPanel.add(seamButtonsPanel);

		this.setAlignmentX(0.0f);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(viewButtonsPanel);
		this.add(toolButtonsPanel);
		this.add(backgroundPanel);
		this.add(overprintPanel);
		this.add(seamPanel);
	}

	/**
	 * Set is disabled only when a selection exists and equals the stored seam rectangle; with no
	 * selection it shows the seam area, otherwise it stores the selection. Reset needs a stored
	 * rectangle.
	 */
	private void updateSeamState() {
		boolean visible = editor.hasSelection();
		boolean seamRun = toolState.getSeamRect() != null;
		seamSetButton.setEnabled(!visible || 
				!DoubleRect.rectEquals(editor.getSelection(false), toolState.getSeamRect()));
		seamResetButton.setEnabled(seamRun);
	}

	/**
	 * Pulls every value from toolState, so it must be non-null; the constructor calls it only when
	 * a state was given.
	 */
	private void refreshFromState() throws Exception {
		updateRotateIcon(toolState.getRotationSteps());
		updateMirrorIcon(toolState.isMirrored());
		updateToolBackIcon(toolState.isFlippedVertical());
		updateInvertIcon(toolState.isAnnotationsHidden());
		updateOverprint(toolState.getBackgroundColor());
		updateSeam(toolState.seamless, toolState.seamOverlap, 
				toolState.seamLinear, toolState.getSeamColor());
		
		// Margins can be used only when the current page has a crop or trim rectangle; otherwise
		// the button is deselected and left with its previous tooltip.
		boolean hotMargins = false;
		if (toolState.currentPage.getCropRect() != null
				|| toolState.currentPage.getTrimRect() != null) {
			updateMarginsIcon(toolState.isOverprintEnabled());
			hotMargins = true;
		} else {
			marginsButton.setSelected(false);
		}
		marginsButton.setEnabled(hotMargins);
		// Overprint needs at least two components to compare.
		overprintButton.setEnabled(toolState.getComponentCount() > 1);
		// invertButton and backgroundColorMenuButton share a slot in the view row, so exactly one
		// of them is shown.
		invertButton.setVisible(toolState.isCurrentLocked());
		backgroundColorMenuButton.setVisible(!toolState.isCurrentLocked());
		
		// The view row shows for locked, XML-backed or remote documents; the tool row only for
		// locked documents that are not read-only embedded.
		viewButtonsPanel.setVisible(toolState.isCurrentLocked() || 
                toolState.hasDocumentXml() ||
				toolState.isCurrentRemote());
		toolButtonsPanel.setVisible(toolState.isCurrentLocked() && 
                !toolState.isReadOnlyEmbedded());
		// Must follow the viewButtonsPanel visibility update, because updateBackground reads that
		// visibility to decide whether backgroundPanel is shown.
		updateBackground(toolState.isHighlightEnabled(), toolState.getHighlightStroke(),
				toolState.getHighlightFill());
	}

	/**
	 * Each history button is enabled only while its history list holds at least one entry.
	 */
	private void updateViewButtons() {
		previousButton.setEnabled(editor.backHistory.size() > 0);
		nextButton.setEnabled(editor.forwardHistory.size() > 0);
	}
	
	/**
	 * Swatches are rebuilt only while the background is enabled; when it is off the stale icons
	 * stay but the panel is hidden. Reset is enabled when either colour differs from the picker's
	 * defaults, e.g. default bg with a non-default under colour enables it.
	 */
	public final void updateBackground(boolean locked, Color under, Color bg) {
		if (locked) {
			backgroundImageButton.setIcon(ColorPicker.createSwatchIcon(null, under));
			backgroundWindowButton.setIcon(ColorPicker.createSwatchIcon(bg, null));
			backgroundBothButton.setIcon(ColorPicker.createSwatchIcon(bg, under));
			backgroundResetButton.setEnabled(!ColorPicker.getDefaultForeground().equals(bg) 
                    || !ColorPicker.getDefaultBackground().equals(under));
		}
		backgroundColorButton.setSelected(locked);
		backgroundColorMenuButton.setSelected(locked);
		backgroundPanel.setVisible(viewButtonsPanel.isVisible() && locked);
	}

	/**
	 * c must be non-null because equals is called on it. White means overprint off: icon A, panel
	 * hidden; any other colour selects the button, shows icon B and the panel, and refreshes the
	 * swatch to c.
	 */
	public final void updateOverprint(Color c) {
		boolean b = !c.equals(Color.white);
		if (!b) {
			overprintButton.setIcon(UiUtil.loadIcon("OverprintA20.gif", this));
			overprintButton.setToolTipText(Messages.getString("OverprintTT"));
		} else {
			overprintButton.setIcon(UiUtil.loadIcon("OverprintB20.gif", this));
			overprintButton.setToolTipText(Messages.getString("OverprintTT2"));
			overprintColorButton.setIcon(DiffModePanel.swatchIcon(c, c));
		}
		
		overprintButton.setSelected(b);
		overprintPanel.setVisible(b);
	}
	
	/**
	 * b1 is seamless, b2 overlap and b3 lines; the lines and overlap buttons and the seam panel
	 * are usable only while seamless is on, and the seam set and reset states are re-checked at
	 * the end.
	 */
	private void updateSeam(boolean b1, boolean b2, boolean b3, Color c) {
		seamlessButton.setSelected(b1);
		seamLinesButton.setSelected(b3);
		seamLinesButton.setEnabled(b1);
		seamOverlapButton.setSelected(b2);
		seamOverlapButton.setEnabled(b1);
		seamColorButton.setIcon(DiffModePanel.swatchIcon(c, c));
		seamlessButton.setToolTipText((b1 ? Messages.getString("SeamTT2") : Messages
				.getString("SeamTT")));
		seamLinesButton.setToolTipText((b3 ? Messages.getString("SeamLinesTT2") : 
				Messages.getString("SeamLinesTT")));
		seamOverlapButton.setToolTipText((b2 ? Messages.getString("SeamOverlapTT2") : 
				Messages.getString("SeamOverlapTT")));
		seamPanel.setVisible(b1);
		updateSeamState();
	}

	/**
	 * Shows rotation relative to the page's own rotation; the +4 keeps the dividend non-negative
	 * for page rotations of 0 to 4. Example: mode 1 on a page rotated 3 gives (1+4-3)%4 = 2, so
	 * RotateC and the Rotate270TT label.
	 */
	private void updateRotateIcon(int mode) {
		if(toolState != null){
			mode = (mode+4 - toolState.currentPage.getRotation()) % 4;
		}
		// The suffix adds a second, escaped tooltip line shared by all four cases.
		String prefix, suffix = ("<br>&nbsp;"
				+ TextNode.escapeHtml(Messages.getString("RotateCcwTT")) + "</html>");
		// Each case pairs its icon with the label one quarter step further: mode 0 and any
		// out-of-range value use RotateA with Rotate90TT, mode 3 uses RotateD with Rotate0TT.
		switch (mode) {
		case 1:
			rotateButton.setIcon(UiUtil.loadIcon("RotateB20.gif", this));
			prefix = Messages.getString("Rotate180TT");
			rotateButton.setToolTipText("<html>&nbsp;" + TextNode.escapeHtml(prefix)
					+ suffix);
			return;
		case 2:
			rotateButton.setIcon(UiUtil.loadIcon("RotateC20.gif", this));
			prefix = Messages.getString("Rotate270TT");
			rotateButton.setToolTipText("<html>&nbsp;" + TextNode.escapeHtml(prefix)
					+ suffix);
			return;
		case 3:
			rotateButton.setIcon(UiUtil.loadIcon("RotateD20.gif", this));
			prefix = Messages.getString("Rotate0TT");
			rotateButton.setToolTipText("<html>&nbsp;" + TextNode.escapeHtml(prefix)
					+ suffix);
			return;
		default:
			rotateButton.setIcon(UiUtil.loadIcon("RotateA20.gif", this));
			prefix = Messages.getString("Rotate90TT");
			rotateButton.setToolTipText("<html>&nbsp;" + TextNode.escapeHtml(prefix)
					+ suffix);
			return;
		}
	}

	private void updateMirrorIcon(boolean locked) {
		// the page's own mirroring flips the meaning of the button
		if(toolState != null){
			// Acts as an exclusive or: a mirrored view of an already mirrored page gives false, so
			// the A icon and unselected state.
			locked = (locked != toolState.currentPage.isMirrored());
		}
		if (locked) {
			mirrorButton.setIcon(UiUtil.loadIcon("FlipB20.gif", this));
			mirrorButton.setToolTipText(Messages.getString("MirrorTT2"));
		} else {
			mirrorButton.setIcon(UiUtil.loadIcon("FlipA20.gif", this));
			mirrorButton.setToolTipText(Messages.getString("MirrorTT"));
		}
		mirrorButton.setSelected(locked);
	}

	/**
	 * The flag picks the icon, tooltip and selection together so the three never disagree.
	 */
	private void updateInvertIcon(boolean b) {
		if (b) {
			invertButton.setIcon(UiUtil.loadIcon("InvertB20.gif", this));
			invertButton.setToolTipText(Messages.getString("ToolInvertTT2"));
		} else {
			invertButton.setIcon(UiUtil.loadIcon("InvertA20.gif", this));
			invertButton.setToolTipText(Messages.getString("ToolInvertTT"));
		}
		invertButton.setSelected(b);
	}

	private void updateToolBackIcon(boolean b) {
		toolBackButton.setToolTipText(Messages
				.getString(b ? "ToolBackTT2" : "ToolBackTT"));
		toolBackButton.setSelected(b);
	}
	
	/**
	 * The label text is escaped but the right-click hint is appended as is, inside the same HTML
	 * tooltip.
	 */
	private void updateMarginsIcon(boolean locked) {
		marginsButton.setToolTipText("<html>&nbsp;"
				+ TextNode.escapeHtml(Messages.getString(locked ? "ToolMarginsTT2"
						: "ToolMarginsTT")) + "<br>&nbsp;" + ToolbarUtil.rightClickHint + "</html>");
		marginsButton.setSelected(locked);
	}

	/**
	 * Both extra flags to setOverlay are always passed as true.
	 */
	private void setViewerOverlay(boolean on) {
		editor.setOverlay(on, true, true);
	}

	// ---------------- --
	// - BUTTON ACTIONS - --
	// ---------------- --

	final void onMirror() {
		// Reads isMirrored back after toggling instead of inverting the old icon state, so the
		// icon follows whatever the document ended up with.
		try {
			toolState.toggleMirror();
			updateMirrorIcon(toolState.isMirrored());
		} catch (Throwable e) {
			UiUtil.showError(this, Messages.getString("MirrorError"), e);
		}
	}

	final void onRotate(ActionEvent e) {
		try {
			// Holding shift passes true to rotatePage; otherwise false.
			toolState.rotatePage((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			updateRotateIcon(toolState.getRotationSteps());
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("RotateError"), t);
		}
	}

	final void onToolBack() {
		try {
			// Flips the document flag, then redraws from the stored value rather than from the
			// button's own toggled state.
			toolState.setFlippedVertical(!toolState.isFlippedVertical());
			updateToolBackIcon(toolState.isFlippedVertical());
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ToolBackError"), t);
		}
	}

	/**
	 * A press opens the menu and then re-syncs the button's selection with the document; a click
	 * only flips the overprint flag and redraws nothing here.
	 */
	final void onMargins(AWTEvent e, boolean popupTrigger) {
		try {
			if (popupTrigger) {
				showMarginsMenu(e);
				updateMarginsIcon(toolState.isOverprintEnabled());
			} else {
				toolState.setOverprintEnabled(!toolState.isOverprintEnabled());
			}
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ToolMarginsError"), t);
		}
	}

	/**
	 * Builds a popup from three parallel arrays indexed alike: labels (null means separator),
	 * icons and command numbers, with an enabled mask deciding which entries appear.
	 */
	private void showMarginsMenu(AWTEvent e) {
		String[] names = { 
			Messages.getString("ToolMarginsShowOff"),
			Messages.getString("ToolMarginsShowCurrent"), 
			Messages.getString("ToolMarginsShowBoth"),
			null, 
			Messages.getString("ToolMarginsClipOff"),
			Messages.getString("ToolMarginsClipSpread"),
			Messages.getString("ToolMarginsClipOn"), 
			null, 
			Messages.getString("ToolMarginsColorPrompt"),
			Messages.getString("ToolMarginsColorPromptDiff"),
			Messages.getString("ToolMarginsColorPromptBoth"),
			Messages.getString("ToolMarginsColorPromptReset") };
		
		Icon[] icons = {
			null, 
			null, 
			null,
			null,
			null,
			null,
			null,
			null,
			DiffModePanel.swatchIcon(toolState.getMarginColor1(), null),
			DiffModePanel.swatchIcon(toolState.getMarginColor2(), null),
			DiffModePanel.swatchIcon(toolState.getMarginColor1(), 
                    toolState.getMarginColor2()),
			UiUtil.loadIcon("Undo20.gif", this)
		};
		
		int[] commands = {
			0, 
			1, 
			2, 
			-1, 
			4,
			5, 
			6, 
			-1, 
			8, 
			9, 
			10, 
			11 
		};
		// Both flags are the same test; in an embedded server every entry from 0 to 7 is skipped,
		// separators included, leaving only the four colour items.
		boolean offline = !toolState.isEmbeddedServer();
		boolean lock = !toolState.isEmbeddedServer();
		boolean[] enabled = {
				offline, offline, offline, offline,  
				lock, lock, lock, lock,
				true, true, true, true };
				
		try {
			// The document's look and feel is applied while the menu is built and shown, and the
			// finally block restores it even if building throws; popup.show returns without
			// waiting for a choice.
			toolState.applySwingLookAndFeel();
			JPopupMenu popup = new JPopupMenu();
			int clipSetting = options.getIntSetting(46, 0);
			// Maps the state onto menu index 0 to 2: margins off gives 0, enabled with overprint
			// mode 1 gives 1 + 1 = 2, so the third display item is checked.
			int marginSetting = toolState.isOverprintEnabled() ? (1 + toolState.getOverprintMode()) : 0;
			for(int i = 0; i < names.length; i++) {
				if(!enabled[i]) continue;
				if (names[i] != null) {
					JMenuItem item;
					// Indexes 0 to 3 are display radio items, 4 to 7 clip radio items and 8 up
					// plain actions; a clip setting of 1 checks index 1 + 4 = 5.
					if(i < 4) {
						item = new JRadioButtonMenuItem(names[i], i == marginSetting);
					} else if(i < 8) {
						item = new JRadioButtonMenuItem(names[i], i == clipSetting + 4);
					} else {
						item = new JMenuItem(names[i]);
					}
					item.setActionCommand(String.valueOf(commands[i]));
					item.addActionListener(popupActionListener);
					item.setIcon(icons[i]);
					popup.add(item);
				} else {
					popup.addSeparator();
				}
			}
			// The event source must be a JToggleButton, as marginsButton is; the menu opens at the
			// button's right edge, level with its top.
			JToggleButton originator = (JToggleButton) e.getSource();
			popup.show(originator, originator.getWidth(), 0);
		} finally {
			toolState.restoreLookAndFeel();
		}
	}

	final void onInvert() {
		try {
			toolState.toggleAnnotationHiding();
			// Redraws from the document's hiding flag after the toggle.
			updateInvertIcon(toolState.isAnnotationsHidden());
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ToolInvertError"), t);
		}
	}

	final void onViewPrevious(ActionEvent e) {
		try {
			// Shift jumps to the start of history instead of stepping back one entry.
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
				editor.goToStart();
			} else {
				editor.goBack();
			}
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ViewPrevError"), t);
		}
	}

	final void onViewNext(ActionEvent e) {
		try {
			// Shift jumps to the end of history instead of stepping forward one entry.
			if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
				editor.goToEnd();
			} else {
				editor.goForward();
			}
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ViewNextError"), t);
		}
	}

	/**
	 * Only the chooser branch redraws the overprint controls here; the toggle branch changes the
	 * document and updates nothing in this method.
	 */
	final void onOverprintColor(boolean popupTrigger) {
		try {
			if (popupTrigger) {
				toolState.chooseOverprintColor();
				updateOverprint(toolState.getBackgroundColor());
			} else {
				toolState.toggleBackgroundColor();
			}
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("OverprintColorError"), t);
		}
	}

	/**
	 * The chooser branch edits the seam colour and redraws every seam control; the plain branch
	 * toggles seamless and redraws nothing here.
	 */
	final void onSeam(boolean popupTrigger) {
		try {
			if (popupTrigger) {
				toolState.editSeamColor();
				updateSeam(toolState.seamless, toolState.seamOverlap,
								toolState.seamLinear, toolState.getSeamColor());
			} else {
				toolState.toggleSeamless();
			}
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("SeamError"), t);
		}
	}
	
	final void onSeamLines() {
		try {
			toolState.toggleSeamLinear();
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("SeamLinesError"), t);
		}
	}

	final void onSeamOverlap() {
		try {
			toolState.toggleSeamOverlap();
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("SeamError"), t);
		}
	}

	final void onSeamColor() {
		try {
			toolState.editSeamColor();
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("SeamColorError"), t);
		}
	}
	
	/**
	 * With a selection the selection becomes the seam rectangle; without one the view is moved to
	 * the stored seam rectangle or, if none exists, to the one computed for the current display
	 * mode.
	 */
	final void onSeamSet() {
		boolean hideImage = editor.hasSelection();
		try {
			if (hideImage) {
				toolState.setSeamRect(editor.getSelection(false));
			} else {
				editor.showRect(toolState.getSeamRect() != null 
					? toolState.getSeamRect()
					: toolState.getSeamRectFor(toolState.getDisplayMode()));
			}
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("SeamError"), t);
		}
	}

	final void onSeamReset() {
		try {
			// Passing null clears the seam rectangle; the cast fixes the argument's static type as
			// DoubleRect.
			toolState.setSeamRect((DoubleRect) null);
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("SeamError"), t);
		}
	}

	final void showBackgroundMenu(AWTEvent e) {
		// Clicking a JToggleButton flips its own selection, so it is reset from the document's
		// highlight flag before the popup opens.
		JToggleButton backgroundButton = (JToggleButton) e.getSource();
		backgroundButton.setSelected(toolState.isHighlightEnabled());
		editor.showBackgroundPopup(backgroundButton, 
				new Point(backgroundButton.getWidth(), 0));
	}
	
	public final void onBackgroundToggle() {
		try {
			// Only the enabled flag flips; fill and stroke are passed back unchanged, with fill
			// before stroke in this call.
			toolState.setHighlight(!toolState.isHighlightEnabled(), 
					toolState.getHighlightFill(),
					toolState.getHighlightStroke());
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("BackgroundError") + " ", t);
		}
	}
	
	public final void onBackgroundChoice(int type) {
		try {
			// type comes from the four background buttons: 0 image, 1 window, 2 both, 3 reset.
			editor.setBackgroundMode(type);
		} catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("BackgroundError") + " ", t);
		}
	}
}
