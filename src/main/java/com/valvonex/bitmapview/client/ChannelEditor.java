/*
 * Shows a modal internal frame for stepping through a list of SpotColor channels and changing each
 * one's label, display colour and opacity, beside a read-only view of its base colour. The
 * constructor copies the channels into editedChannels, builds the widgets, fills the editable
 * channel combo with original channels, other channels and palette colours separated by null
 * entries, then displays one channel. Every navigation calls saveChannel on the current copy
 * before showChannel loads another, and saveChannel sets order's low bit to mark it reviewed. OK
 * notifies the ChannelEditListeners only once every channel is reviewed; cancel closes without
 * notifying.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Provides a dialog box that lets the user edit the name and colour
 * of each of the channels
 */
public final class ChannelEditor extends ModalInternalFrame {
	/**
	 * Static, so the palette check box's last state carries over to every later editor in the same
	 * JVM.
	 */
	static boolean updatePaletteOnApply = true;
	/**
	 * One chooser is shared by all editors; pickColor replaces its preview panel and colour before
	 * each use.
	 */
	static JColorChooser colorChooser = new JColorChooser();

	/**
	 * Points into editedChannels, so edits made through it change the entry that listeners later
	 * receive as the target list.
	 */
	SpotColor currentChannel = null;
	// Copy of the current channel, restored when autocompletion finds no match
	SpotColor savedChannel = new SpotColor("", 0, false, -1);
	/**
	 * Index into editedChannels; the file combo and the first entries of channelCombo use the same
	 * order, so one index addresses all three.
	 */
	int currentIndex = 0;
	// Set while selecting programmatically, so the combo handler ignores the event
	boolean suppressEvents = false;

	/**
	 * Their positions 0..n-1 in channelCombo are what onChannelComboChanged maps selection indices
	 * back to.
	 */
	Vector originalChannels;
	/**
	 * Optional; when not null these follow a null separator in channelCombo.
	 */
	Vector otherChannels;
	/**
	 * Optional; the constructor replaces null with a four-colour default when some channel is
	 * still unreviewed.
	 */
	Vector paletteColors;
	Vector editedChannels;

	TitledBorder originalBorder = new TitledBorder(Messages.getString("ChanOrigTitle"));
	TitledBorder displayBorder = new TitledBorder(Messages.getString("ChanDispTitle"));
	TitledBorder filesBorder = new TitledBorder(Messages.getString("ChanFilesTitle"));

	public boolean accepted;

	//{{{ Constructors
	/**
	 * Create a new colour-editing popup.
	 * @param initialChannel the channel to select initially
	 */
	public ChannelEditor(Vector originalChannels,
			Vector otherChannels,
			Vector paletteColors,
			JDesktopPane parentPane,
			Icon frameIcon,
			boolean multipleChannels,
			SpotColor initialChannel) {
		super(true,
				parentPane,
				Messages.getString("ChanEditTitle"),
				frameIcon,
				true,
				false);
		this.originalChannels = originalChannels;
		this.otherChannels = otherChannels;
		this.paletteColors = paletteColors;
		this.multipleChannels = multipleChannels;
		// Sized to match originalChannels; the index arithmetic in onChannelComboChanged relies on
		// both vectors having the same size.
		editedChannels = new Vector(originalChannels.size());

		// Clone the original channels
		boolean hasPrintableChannel = false;
		for (int i = 0; i < originalChannels.size(); i++) {
			// editedChannels holds what copy() returns for each channel, in the same order; all
			// later edits go to these entries.
			SpotColor original = (SpotColor)((SpotColor)originalChannels.get(i)).copy();
			// A clear low bit of order means the channel has not been reviewed yet, since
			// saveChannel sets it; one such channel is enough to need the default palette below.
			if ((original.order & 1) == 0)
				hasPrintableChannel = true;
			editedChannels.add(original);
		}

		//{{{ Initialize dialog contents
		buildUi();

		// The widgets are created inside buildUi, so texts, tooltips and icons can only be set
		// after that call.
		resetButton.setToolTipText(Messages.getString("ChanResetTT"));
		prevButton.setToolTipText(Messages.getString("ChanPrevTT"));
		nextButton.setToolTipText(Messages.getString("ChanNextTT"));
		okButton.setText(Messages.getString("OkButton"));
		// Caps the height at 23 pixels, the same as the icon buttons in buildUi, so the text
		// buttons line up with them in the horizontal box.
		okButton.setMaximumSize(new Dimension(okButton.getPreferredSize().width, 23));
		cancelButton.setText(Messages.getString("CancelButton"));
		cancelButton.setMaximumSize(new Dimension(cancelButton.getPreferredSize().width, 23));

		originalBlueLabel.setText(Messages.getString("BlueShort"));
		originalRedLabel.setText(Messages.getString("RedShort"));
		originalOpaque.setText(Messages.getString("Opaque"));
		originalGreenLabel.setText(Messages.getString("GreenShort"));

		channelNameField.setText(Messages.getString("ChanName"));
		newRedLabel.setText(Messages.getString("RedShort"));
		newGreenLabel.setText(Messages.getString("GreenShort"));
		newBlueLabel.setText(Messages.getString("BlueShort"));
		opaque.setText(Messages.getString("Opaque"));
		fileNameField.setText(Messages.getString("ChanFileName"));

		paletteCheck.setText(Messages.getString("ChanUpdatePalette"));
		colorPatch.setToolTipText(Messages.getString("ChanColorPatchTT"));
		channelCombo.setToolTipText(Messages.getString("ChanColorComboTT"));

		//}}}

		resetButton.setMargin(ToolbarUtil.zeroInsets());
		resetButton.setIcon(UiUtil.loadIcon("Undo20.gif", this));
		resetButton.setDisabledIcon(UiUtil.loadIcon("Undo20Disabled.gif", this));
		prevButton.setMargin(ToolbarUtil.zeroInsets());
		prevButton.setIcon(UiUtil.loadIcon("Back20.gif", this));
		prevButton.setDisabledIcon(UiUtil.loadIcon("Back20Disabled.gif", this));
		nextButton.setMargin(ToolbarUtil.zeroInsets());
		nextButton.setIcon(UiUtil.loadIcon("Forward20.gif", this));
		nextButton.setDisabledIcon(UiUtil.loadIcon("Forward20Disabled.gif", this));
		// The base colour patch only displays a colour; disabling it keeps clicks from doing
		// anything.
		originalColorPatch.setEnabled(false);

		// Fill up channel list
		for (int i = 0; i < originalChannels.size(); i++)
			channelCombo.addItem(originalChannels.get(i));
		// Combo layout: original channels at 0..n-1, a null separator at n, then other channels,
		// another null separator, then palette colours. Example with 2 originals and 3 others:
		// others at 3-5, separator at 6, first palette colour at 7.
		if (otherChannels != null) {
			channelCombo.addItem(null); // Separator
			for (int i = 0; i < otherChannels.size(); i++)
				channelCombo.addItem(otherChannels.get(i));
		}
		// If at least one channel has not been reviewed yet and no palette
		// was given, create a default CMYK palette
		if (hasPrintableChannel && paletteColors == null) {
			// buildUi has already run with the palette passed in, so this default adds combo
			// entries but not the palette check box panel.
			Vector defaultPalette = new Vector(4);
			defaultPalette.add(new ColorTag(Messages.getString("Cyan"),
					Color.cyan.getRGB(), false, 3));
			defaultPalette.add(new ColorTag(Messages.getString("Magenta"),
					Color.magenta.getRGB(), false, 3));
			defaultPalette.add(new ColorTag(Messages.getString("Yellow"),
					Color.yellow.getRGB(), false, 3));
			defaultPalette.add(new ColorTag(Messages.getString("Black"),
					Color.black.getRGB(), false, 3));
			// Both the parameter and the field are replaced so the block below lists the default
			// colours and later index arithmetic can reach them.
			paletteColors = defaultPalette;
			this.paletteColors = defaultPalette;
		}
		if (paletteColors != null) {
			channelCombo.addItem(null); // Separator
			for (int i = 0; i < paletteColors.size(); i++)
				channelCombo.addItem(paletteColors.get(i));
		}
		// List files if multiple channels
		if (multipleChannels) {
			// The file combo gets one name per channel in channel order, so its selected index
			// equals currentIndex; fileNameField and fileCombo share one grid cell and only one
			// stays visible.
			if (editedChannels.size() > 1) {
				fileCombo.setMaximumRowCount(8);
				for (int i = 0; i < originalChannels.size(); i++)
					fileCombo.addItem(new File(((SpotColor)editedChannels.get(i)).filePath).getName());
			
				fileNameField.setVisible(false);
			}
			else
				fileCombo.setVisible(false);
		}

		// Initial selection
		currentIndex = this.originalChannels.indexOf(initialChannel);
		// indexOf compares with equals; a null or unknown initialChannel gives -1 and falls back
		// to the first channel.
		if (currentIndex == -1)
			currentIndex = 0;
		// showChannel must run before updateButtons, which reads currentChannel.
		showChannel();
		updateButtons();

		pack();
		// The packed size becomes the minimum, so the frame cannot shrink below its laid-out
		// contents.
		setMinimumSize(getPreferredSize());
	}
	//}}}

	//{{{ Public methods
	//{{{ addListener() method
	public final void addListener(ChannelEditListener listener) {
		// Listeners are called in the order they were added.
		listeners.add(listener);

	} //}}}

	//{{{ applyColorChange() method
	public final void applyColorChange() {
		// Opens the shared colour chooser for the current channel, then passes both lists to
		// listeners straight away, without the review check that confirm performs; any listener
		// failure is shown as an error message.
		pickColor();
		try {
			notifyListeners();
		}
		catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ChanEditError"), t);
		}
	} //}}}
	//}}}

	//{{{ Private members
	//{{{ Instance variables
	private Vector listeners = new Vector(1, 1);
	/**
	 * When true the file panel is added and, for more than one channel, its combo lets the user
	 * jump between channels.
	 */
	boolean multipleChannels;
	//}}}

	//{{{ notifyListeners() method
	private void notifyListeners() throws Exception {
		// The first listener that throws stops the rest, and the exception reaches the caller,
		// where applyColorChange and confirm show it.
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			ChannelEditListener listener = (ChannelEditListener)e.nextElement();
			listener.onChannelsChanged(editedChannels, originalChannels);
		}
	} //}}}

	//{{{ refreshColorFields() method
	/**
	 * Refresh the new color fields with the current channel color
	 */
	private void refreshColorFields() {
		// Shows the current colour's 0-255 components; rewriting the fields also normalises what
		// the user typed, so " 042" becomes "42".
		newRedField.setText(String.valueOf(currentChannel.color.getRed()));
		newGreenField.setText(String.valueOf(currentChannel.color.getGreen()));
		newBlueField.setText(String.valueOf(currentChannel.color.getBlue()));
		opaque.setSelected(currentChannel.enabled);
		colorPatch.setBackground(currentChannel.color);
	} //}}}

	//{{{ showChannel() method
	/**
	 * Display the current channel in the combo and color swatches
	 */
	private void showChannel() {
		// Loads the channel at currentIndex and snapshots it into savedChannel, the state
		// autoComplete falls back to when typed text matches no entry.
		currentChannel = (SpotColor)editedChannels.get(currentIndex);
		savedChannel.copyFrom(currentChannel);
		String filePath = (currentChannel.filePath != null) ?
				(new File(currentChannel.filePath)).getName() : "";
		// With several channels the file combo is used; with one, the read-only text field,
		// disabled when the channel has no file path.
		if (editedChannels.size() > 1)
			fileCombo.setSelectedItem(filePath);
		else {
			fileNameField.setText(filePath);
			fileNameField.setEnabled(currentChannel.filePath != null);
		}
		channelNameField.setText(currentChannel.getBaseDisplayName());
		originalRedField.setText(String.valueOf(currentChannel.baseColor.getRed()));
		originalGreenField.setText(String.valueOf(currentChannel.baseColor.getGreen()));
		originalBlueField.setText(String.valueOf(currentChannel.baseColor.getBlue()));
		originalOpaque.setSelected(currentChannel.baseOpaque);
		originalColorPatch.setBackground(currentChannel.baseColor);

		// Selecting the channel fires a combo event; the flag makes onChannelComboChanged skip it,
		// since otherwise it would copy the matching list entry's colour and label over the
		// channel's edits.
		suppressEvents = true;
		channelCombo.setSelectedItem(currentChannel);
		suppressEvents = false;

		refreshColorFields();
	} //}}}

	//{{{ saveChannel() method
	private void saveChannel() {
		// Nothing to save before the first showChannel.
		if (currentChannel == null) return;
		// A colour field that still has focus has not committed its text yet, so it is committed
		// here before the channel is left.
		if (newRedField.hasFocus())
			commitColorField(newRedField);
		if (newGreenField.hasFocus())
			commitColorField(newGreenField);
		if (newBlueField.hasFocus())
			commitColorField(newBlueField);

		// The label comes from the combo editor's text, since a typed name may not have been
		// confirmed with Enter.
		if (!currentChannel.getLabel().equals(channelCombo.getEditor()
				.getItem().toString())) {
			currentChannel.label = channelCombo.getEditor().getItem().toString();
			currentChannel.modified = true;
		}
		// The opacity check box is read back, then the reviewed bit is set, which is what confirm
		// searches for.
		currentChannel.enabled = opaque.isSelected();
		// Mark the channel as reviewed
		currentChannel.order |= 1;
	} //}}}

	//{{{ updateButtons() method
	private void updateButtons() {
		// Reset is available only while isChanged reports a difference; prev and next are disabled
		// at the first and last index, keeping currentIndex inside editedChannels.
		resetButton.setEnabled(currentChannel.isChanged());
		prevButton.setEnabled(currentIndex > 0);
		nextButton.setEnabled(currentIndex < editedChannels.size() - 1);
	} //}}}
	//}}}

	//{{{ buildUi() method
	private void buildUi() {
		// Creates every widget and lays out the frame: buttons to the south, the optional palette
		// panel in the centre, and the main panel to the north with the file panel in row 0 (only
		// when multipleChannels), the base colour panel in row 1 and the editable panel in row 2.
		GridBagConstraints gridBagConstraints;

		buttonPanel = new JPanel();
		resetButton = new JButton();
		prevButton = new JButton();
		nextButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		mainPanel = new JPanel();
		originalPanel = new JPanel();
		originalBlueField = new JTextField();
		originalBlueLabel = new JLabel();
		originalRedLabel = new JLabel();
		originalOpaque = new JCheckBox();
		originalRedField = new JTextField();
		originalGreenLabel = new JLabel();
		originalGreenField = new JTextField();
		originalColorPatch = new JButton();
		channelNameField = new JTextField();
		newPanel = new JPanel();
		channelCombo = new JComboBox();
		newRedLabel = new JLabel();
		newGreenLabel = new JLabel();
		newBlueLabel = new JLabel();
		newRedField = new CommitTextField();
		newGreenField = new CommitTextField();
		newBlueField = new CommitTextField();
		opaque = new JCheckBox();
		colorPatch = new JButton();
		filePanel = new JPanel();
		fileNameField = new JTextField();
		fileCombo = new JComboBox();
		palettePanel = new JPanel();
		paletteCheck = new JCheckBox();

		// Run by each RGB field when it commits its text; it applies the value and refreshes the
		// reset button.
		SessionTask commitListener = new SessionTask() {
			public final void execute(CommitTextField textField) {
				commitColorField(textField);
				updateButtons();
			}
		};
		Insets marginInsets = CommitTextField.defaultMargin;
		// Minimum and preferred size of each RGB text field: 30 wide, 22 high.
		Dimension sizeDimension = new Dimension(30, 22);

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		buttonPanel.setBorder(new EmptyBorder(new Insets(6, 10, 6, 10)));
		// These margins are overwritten by zeroInsets in the constructor after buildUi returns.
		resetButton.setMargin(new Insets(10, 10, 10, 10));
		resetButton.setMaximumSize(new Dimension(23, 23));
		// The toolbar buttons take no focus, so clicking one leaves focus in the colour field
		// being edited, and saveChannel then sees that field focused and commits it.
		resetButton.setFocusable(false);
		resetButton.setPreferredSize(new Dimension(23, 23));
		resetButton.setRolloverEnabled(true);
		resetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				resetChannel();
			}
		});

		buttonPanel.add(resetButton);

		prevButton.setMargin(new Insets(10, 10, 10, 10));
		prevButton.setMaximumSize(new Dimension(23, 23));
		prevButton.setFocusable(false);
		prevButton.setPreferredSize(new Dimension(23, 23));
		prevButton.setRolloverEnabled(true);
		prevButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				goPrevious();
			}
		});

		buttonPanel.add(prevButton);

		nextButton.setMargin(new Insets(10, 10, 10, 10));
		nextButton.setMaximumSize(new Dimension(23, 23));
		nextButton.setFocusable(false);
		nextButton.setPreferredSize(new Dimension(23, 23));
		nextButton.setRolloverEnabled(true);
		nextButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				goNext();
			}
		});

		buttonPanel.add(nextButton);

		// Fixed 2-pixel gap between the navigation buttons and OK.
		buttonPanel.add(Box.createRigidArea(new Dimension(2, 10)));

		okButton.setMargin(new Insets(0, 14, 0, 14));
		okButton.setFocusable(false);
		okButton.setRolloverEnabled(true);
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				confirm();
			}
		});

		buttonPanel.add(okButton);

		buttonPanel.add(Box.createRigidArea(new Dimension(2, 10)));

		cancelButton.setMargin(new Insets(0, 2, 0, 2));
		cancelButton.setFocusable(false);
		cancelButton.setRolloverEnabled(true);
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				cancel();
			}
		});

		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Palette panel is shown only if a palette was given
		if (paletteColors != null) {
			palettePanel.setLayout(new BoxLayout(palettePanel, BoxLayout.X_AXIS));
			palettePanel.setBorder(new EmptyBorder(new Insets(4, 6, 4, 6)));

			paletteCheck.setHorizontalTextPosition(SwingConstants.LEFT);
			paletteCheck.setSelected(updatePaletteOnApply);
			paletteCheck.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) {
					// Written to the static field, so the choice persists for later editors.
					updatePaletteOnApply = paletteCheck.isSelected();
				}
			});

			palettePanel.add(paletteCheck);

			HintCheckBox hint = new HintCheckBox("", true, ChannelEditor.this, 
					Messages.getString("ChannelPaletteHint"), Messages.getString("HintTitle"));
			palettePanel.add(hint);

			getContentPane().add(palettePanel, BorderLayout.CENTER);
		}

		mainPanel.setLayout(new GridBagLayout());

		mainPanel.setBorder(new EmptyBorder(new Insets(0, 6, 0, 6)));
		originalPanel.setLayout(new GridBagLayout());

		// Grid of the base panel: name in row 0, RGB label/field pairs in columns 0-5 of row 1,
		// opaque check box in row 2, colour patch in row 3.
		originalPanel.setBorder(originalBorder);
		originalPanel.setAlignmentX(0);
		// Base values are shown read-only.
		originalBlueField.setEditable(false);
		originalBlueField.setMinimumSize(sizeDimension);
		originalBlueField.setPreferredSize(sizeDimension);
		originalBlueField.setMargin(marginInsets);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		originalPanel.add(originalBlueField, gridBagConstraints);

		originalBlueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		originalPanel.add(originalBlueLabel, gridBagConstraints);

		originalRedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		originalPanel.add(originalRedLabel, gridBagConstraints);

		originalOpaque.setHorizontalTextPosition(SwingConstants.LEFT);
		originalOpaque.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				// restoreOpaque puts the base value back, so clicking the box cannot change what
				// it shows.
				restoreOpaque();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(6, 0, 0, 0);

		originalPanel.add(originalOpaque, gridBagConstraints);

		originalRedField.setEditable(false);
		originalRedField.setMinimumSize(sizeDimension);
		originalRedField.setPreferredSize(sizeDimension);
		originalRedField.setMargin(marginInsets);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		originalPanel.add(originalRedField, gridBagConstraints);

		originalGreenLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		originalPanel.add(originalGreenLabel, gridBagConstraints);

		originalGreenField.setEditable(false);
		originalGreenField.setMinimumSize(sizeDimension);
		originalGreenField.setPreferredSize(sizeDimension);
		originalGreenField.setMargin(marginInsets);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		originalPanel.add(originalGreenField, gridBagConstraints);

		originalColorPatch.setBackground(new Color(255, 102, 102));
		originalColorPatch.setBorder(new LineBorder(new Color(82, 93, 107)));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 24;
		gridBagConstraints.insets = new Insets(2, 0, 3, 0);

		originalPanel.add(originalColorPatch, gridBagConstraints);

		channelNameField.setEditable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 0, 6, 0);

		originalPanel.add(channelNameField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(6, 0, 6, 0);

		mainPanel.add(originalPanel, gridBagConstraints);

		newPanel.setLayout(new GridBagLayout());

		newPanel.setBorder(displayBorder);
		newPanel.setEnabled(false);
		// Editable so the user can type a new name, with autocompletion from the listed entries.
		channelCombo.setEditable(true);
		channelCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onChannelComboChanged(evt);
			}
		});

		((JTextField)channelCombo.getEditor().getEditorComponent())
				.setMargin(marginInsets);
		// On focus the channel is snapshotted, so a failed autocompletion restores it as it was
		// when typing started, and the whole text is selected so typing replaces it.
		channelCombo.getEditor().getEditorComponent().addFocusListener(
				new FocusAdapter() {
					public final void focusGained(FocusEvent evt) {
						// Save the channel as it is, so that if autocompletion
						// fails we can restore the original values
						savedChannel.copyFrom(currentChannel);
						ChannelEditor.selectAll((JTextField)evt.getSource());
					}
					public final void focusLost(FocusEvent evt) {
					}
				});

		ColorListCellRenderer renderer = new ColorListCellRenderer(false);
		renderer.setPreferredSize(new Dimension(100, 16));

		channelCombo.setRenderer(renderer);
		channelCombo.setMaximumRowCount(8);
		((JTextField)channelCombo.getEditor().getEditorComponent())
				.addKeyListener(new KeyAdapter() {
					// Backspace is handled on press, before the field processes the key, to drop
					// the autocompleted tail; completion runs on release, after the key has
					// changed the text.
					public final void keyPressed(KeyEvent evt) {
						onBackspace(evt);
					}
					public final void keyReleased(KeyEvent evt) {
						autoComplete(evt);
					}
				});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 6, 0);

		newPanel.add(channelCombo, gridBagConstraints);

		newRedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		newPanel.add(newRedLabel, gridBagConstraints);

		newRedField.setMinimumSize(sizeDimension);
		newRedField.setPreferredSize(sizeDimension);
		// All three fields share commitListener; commitColorField tells them apart by identity.
		newRedField.setCommitListener(commitListener);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		newPanel.add(newRedField, gridBagConstraints);

		newGreenField.setMinimumSize(sizeDimension);
		newGreenField.setPreferredSize(sizeDimension);
		newGreenField.setCommitListener(commitListener);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		newPanel.add(newGreenField, gridBagConstraints);

		newGreenLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		newPanel.add(newGreenLabel, gridBagConstraints);

		newBlueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		newPanel.add(newBlueLabel, gridBagConstraints);

		newBlueField.setMinimumSize(sizeDimension);
		newBlueField.setPreferredSize(sizeDimension);
		newBlueField.setCommitListener(commitListener);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);

		newPanel.add(newBlueField, gridBagConstraints);

		opaque.setHorizontalTextPosition(SwingConstants.LEFT);
		opaque.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				// Opacity changes apply to the channel immediately rather than on save.
				onOpaqueChanged();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(6, 0, 0, 0);

		newPanel.add(opaque, gridBagConstraints);

		colorPatch.setBackground(new Color(255, 102, 102));
		colorPatch.setBorder(new LineBorder(new Color(82, 93, 107)));
		colorPatch.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				// Clicking the swatch opens the colour chooser and redisplays the channel
				// afterwards.
				pickColorAndShow();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 24;
		gridBagConstraints.insets = new Insets(2, 0, 3, 0);

		newPanel.add(colorPatch, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;

		mainPanel.add(newPanel, gridBagConstraints);

		filePanel.setLayout(new GridBagLayout());

		// fileNameField and fileCombo go into the same cell; the constructor hides one of them.
		filePanel.setBorder(filesBorder);
		fileNameField.setEditable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 0, 3, 0);

		filePanel.add(fileNameField, gridBagConstraints);

		fileCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onFileSelected();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.;
		gridBagConstraints.insets = new Insets(0, 0, 3, 0);

		filePanel.add(fileCombo, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		// Without multiple channels the file panel is never added to the frame.
		if (multipleChannels)
			mainPanel.add(filePanel, gridBagConstraints);

		getContentPane().add(mainPanel, BorderLayout.NORTH);

	}

	private JButton cancelButton;
	private JButton originalColorPatch;
	private JButton colorPatch;
	private JButton nextButton;
	private JButton okButton;
	private JButton prevButton;
	private JButton resetButton;
	private JCheckBox originalOpaque;
	private JCheckBox opaque;
	private JCheckBox paletteCheck;
	private JComboBox fileCombo;
	private JComboBox channelCombo;
	private JLabel newRedLabel;
	private JLabel newGreenLabel;
	private JLabel newBlueLabel;
	private JLabel originalRedLabel;
	private JLabel originalGreenLabel;
	private JLabel originalBlueLabel;
	private JPanel buttonPanel;
	private JPanel mainPanel;
	private JPanel originalPanel;
	private JPanel newPanel;
	private JPanel palettePanel;
	private JPanel filePanel;
	private JTextField originalBlueField;
	private JTextField channelNameField;
	private JTextField fileNameField;
	private JTextField originalGreenField;
	private JTextField originalRedField;
	private CommitTextField newRedField;
	private CommitTextField newGreenField;
	private CommitTextField newBlueField;
	//}}}

	//{{{ restoreOpaque() method
	private void restoreOpaque() {
		originalOpaque.setSelected(currentChannel.baseOpaque);
	} //}}}

	//{{{ onFileSelected() method
	private void onFileSelected() {
		// The combo also fires on programmatic selection; when showChannel selects the current
		// channel's file the index already matches and nothing happens. With 3 channels, picking
		// index 2 while on 0 saves channel 0, then shows channel 2.
		if (currentIndex != fileCombo.getSelectedIndex()) {
			saveChannel();
			currentIndex = fileCombo.getSelectedIndex();
			showChannel();
			updateButtons();
		}
	} //}}}

	//{{{ pickColor() method
	private void pickColor() {
		// The preview starts at the channel's colour and is sized to its preferred size; the empty
		// border adds 1 pixel below it.
		ColorPreviewPanel preview = new ColorPreviewPanel(currentChannel.color);
		preview.setSize(preview.getPreferredSize());
		preview.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		colorChooser.setPreviewPanel(preview);
		colorChooser.setColor(currentChannel.color);

		// The dialog is modal, so setVisible below blocks until the user closes the chooser.
		JDialog dialog = JColorChooser.createDialog(this, Messages.getString("ChanTitle"), true,
				colorChooser, new ActionListener() {
					private ChannelEditor owner;

					public final void actionPerformed(ActionEvent evt) {
						if (Log.debug)
							Log.logMessage("Chosen color: "+colorChooser.getColor().toString());
					}
			}, new ActionListener() {
				// Cancel resets the chooser to the channel's colour, so the assignment after the
				// dialog closes leaves the colour unchanged.
				public final void actionPerformed(ActionEvent evt) {
					colorChooser.setColor(currentChannel.color);
				}
		});
		dialog.setVisible(true);
		// Runs for OK and Cancel alike; modified is not set here.
		currentChannel.color = colorChooser.getColor();
	} //}}}

	//{{{ pickColorAndShow() method
	private void pickColorAndShow() {
		pickColor();
		// showChannel redisplays the new colour and also snapshots the channel into savedChannel.
		showChannel();
	} //}}}

	//{{{ onOpaqueChanged() method
	private void onOpaqueChanged() {
		currentChannel.enabled = opaque.isSelected();
		// Toggling opacity counts as a modification, enabling the reset button.
		currentChannel.modified = true;
		updateButtons();
	} //}}}

	//{{{ confirm() method
	/**
	 * Save current channel data and move to the first channel 
	 * not yet reviewed, if any; otherwise notify listeners and close
	 */
	private void confirm() {
		// Saving first marks the current channel reviewed, so the search below skips it.
		saveChannel();
		// Example: with three channels and only channel 0 reviewed, OK on channel 0 jumps to
		// channel 1 instead of closing; once OK has also saved channels 1 and 2, the next OK
		// notifies listeners and closes.
		for (int i = 0; i < editedChannels.size(); i++) {
			SpotColor channel = new SpotColor((SpotColor)editedChannels.get(i));
			if ((channel.order & 1) == 0) {
				currentIndex = i;
				showChannel();
				updateButtons();
				return;
			}
		}
		// Listener errors are shown but do not keep the frame open.
		try {
			notifyListeners();
		}
		catch (Throwable t) {
			UiUtil.showError(this, Messages.getString("ChanEditError"), t);
		}
		setVisible(false);
		dispose();
	} //}}}

	//{{{ cancel() method
	private void cancel() {
		// Nothing is sent to listeners, so the edits in editedChannels go nowhere.
		setVisible(false);
		dispose();
	} //}}}

	//{{{ goNext() method
	private void goNext() {
		// No bounds check here: goNext is only called from nextButton, which updateButtons
		// disables at the last index.
		saveChannel();
		currentIndex++;
		showChannel();
		updateButtons();
	} //}}}

	//{{{ goPrevious() method
	private void goPrevious() {
		// Likewise only reached through prevButton, disabled at index 0.
		saveChannel();
		currentIndex--;
		showChannel();
		updateButtons();
	} //}}}

	//{{{ resetChannel() method
	private void resetChannel() {
		// After commit() the fields and reset button are refreshed from the channel.
		currentChannel.commit();
		refreshColorFields();
		// Selecting null first makes the next selection a change even when currentChannel is
		// already selected; the null selection has index -1, which onChannelComboChanged ignores.
		channelCombo.setSelectedItem(null);
		channelCombo.setSelectedItem(currentChannel);
		updateButtons();
	} //}}}

	//{{{ onChannelComboChanged() method
	private void onChannelComboChanged(ActionEvent evt) {
		// Events fired while the constructor fills the combo arrive before showChannel sets
		// currentChannel and are ignored.
		if (currentChannel == null) return;
		// Could be a selection or a name edit
		JComboBox comboBox = (JComboBox)evt.getSource();
		// "comboBoxEdited" comes from confirming typed text in the editor; "comboBoxChanged" from
		// a new selection.
		if ("comboBoxEdited".equals(evt.getActionCommand())) {
			if (!currentChannel.getLabel().equals(comboBox
					.getSelectedItem().toString())) {
				currentChannel.label = comboBox.getSelectedItem().toString();
				currentChannel.modified = true;
			}
		}
		else if ("comboBoxChanged".equals(evt.getActionCommand())) {
			int index = comboBox.getSelectedIndex();
			// Index -1 means no selection; suppressEvents is set while showChannel selects
			// programmatically.
			if (index >= 0 && !suppressEvents) {
				// Guard against null separator selected
				if (index < originalChannels.size()) {
					// Selected one of the original channels
					SpotColor selected = (SpotColor)originalChannels.get(index);
					currentChannel.color = selected.color;
					currentChannel.enabled = selected.enabled;
					currentChannel.label = selected.getLabel();
				}
				else if (otherChannels != null &&
						index - originalChannels.size() - 1 < otherChannels.size()) {
					// Selected one of the other channels
					SpotColor selected = (SpotColor)otherChannels.get(index - editedChannels.size() - 1);
					currentChannel.color = selected.color;
					currentChannel.enabled = selected.enabled;
					currentChannel.label = selected.getLabel();
				}
				else {
					// Selected one of the palette colors
					ColorTag selected = (ColorTag)paletteColors.get(
							index - originalChannels.size() - 1
							- (otherChannels == null ? 0 : otherChannels.size() + 1));
					currentChannel.color = selected.color;
					currentChannel.enabled = selected.enabled;
					currentChannel.label = selected.getLabel();
				}
				refreshColorFields();
				// A colour taken from a list entry counts as unmodified.
				currentChannel.modified = false;
				// While autoComplete is typing, savedChannel keeps the state from before typing,
				// so a later non-matching text can still restore it.
				if (!typingText)
					savedChannel.copyFrom(currentChannel);
			}
		}
		updateButtons();
	} //}}}

	//{{{ onFieldFocusGained() method
	private static void onFieldFocusGained(FocusEvent fe) {
		// Selecting the whole text lets the next keystroke replace it.
		selectAll((JTextField)fe.getSource());
	} //}}}

	//{{{ onFieldFocusLost() method
	private void onFieldFocusLost(FocusEvent fe) {
		// Commits the field's number into the channel, then refreshes the buttons.
		commitColorField((JTextField)fe.getSource());
		updateButtons();
	} //}}}

	//{{{ onEnterKey() method
	private void onEnterKey(KeyEvent ke) {
		// On Enter the field is committed and its text selected for re-entry.
		if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
			commitColorField((JTextField)ke.getSource());
			selectAll((JTextField)ke.getSource());
		}
	} //}}}

	//{{{ onBackspace() method
	private static void onBackspace(KeyEvent ke) {
		// Only a selection that starts after position 0 and runs to the end of the text, as an
		// autocompleted tail does, is removed; "Cyan" with "an" selected becomes "Cy".
		if (ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			JTextField textField = (JTextField)ke.getSource();
			if (textField.getSelectionStart() > 0 &&
					textField.getSelectionStart() != textField.getSelectionEnd() &&
					textField.getSelectionEnd() == textField.getText().length()) {
				String text = textField.getText();
				// Delete selected (autocompleted) part of text
				textField.setText(text.substring(0, textField.getSelectionStart()));
			}
		}
	} //}}}

	//{{{ autoComplete() method
	boolean typingText = false;
	private void autoComplete(KeyEvent ke) {
		try {
			// Set for the whole call and cleared in finally, so combo events raised by
			// setSelectedItem below are known to come from typing.
			typingText = true;
			JTextField field = (JTextField)ke.getSource();
			String text = field.getText();
			// Empty text: nothing to complete.
			if (text.length() <= 0)
				return;
			// Ignore cursor keys and other control characters
			if (ke.isActionKey() ||
					ke.getKeyCode() == KeyEvent.VK_TAB ||
					ke.getKeyCode() == KeyEvent.VK_DELETE ||
					ke.getKeyCode() == KeyEvent.VK_LEFT ||
					ke.getKeyCode() == KeyEvent.VK_RIGHT ||
					ke.getKeyCode() == KeyEvent.VK_UP ||
					ke.getKeyCode() == KeyEvent.VK_DOWN ||
					ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN ||
					ke.getKeyCode() == KeyEvent.VK_PAGE_UP ||
					ke.getKeyCode() == KeyEvent.VK_SHIFT)
				return;
			// Enter accepts the completion by selecting all of it.
			if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
				// Selection confirmed
				selectAll(field);
				return;
			}
			// Look for a matching name among the other channels and the
			// palette colors, preferring the shortest match
			ColorTag bestMatch = null;
			// Starts after the first separator, so only other channels and palette colours are
			// candidates, never the original channels.
			for (int i = originalChannels.size() + 1; i < channelCombo.getItemCount(); i++) {
				ColorTag currentItem = (ColorTag)channelCombo.getItemAt(i);
				// Skip null separators
				if (currentItem == null)
					continue;
				String currentText = currentItem.getLabel();

				// Exact (case-sensitive) match
				if (text.equals(currentText)) {
					bestMatch = currentItem;
					break;
				}
				// Start matching - keep shortest
				if (currentText.startsWith(text)) {
					// Case-sensitive prefix matches beat case-insensitive ones and, among
					// themselves, the shortest wins.
					if (bestMatch == null || !bestMatch.getLabel().startsWith(text) ||
							currentText.length() < bestMatch.getLabel().length())  {
						bestMatch = currentItem;
						continue;
					}
				}
				// Case-insensitive match - keep shortest
				if (bestMatch != null && bestMatch.getLabel().startsWith(text))
					continue;
				// Example: typing "cy" with "Cyan" listed finds no case-sensitive prefix, but
				// "cyan" starts with "cy", so Cyan becomes the best match.
				if (text.equalsIgnoreCase(currentText) ||
						(currentText.toLowerCase().startsWith(text.toLowerCase()) &&
						(bestMatch == null || currentText.length() <
						bestMatch.getLabel().length()))) { 
					bestMatch = currentItem;
					continue;
				}
			}
			if (bestMatch != null) {
				// This fires a combo change, and onChannelComboChanged copies the match's colour,
				// opacity and label into the current channel.
				channelCombo.setSelectedItem(bestMatch);
				// Keep the typed prefix and select the completed part
				String newText = bestMatch.getLabel();
				// Continuing the example, "Cyan" does not start with "cy", so the text becomes
				// "cy" + "an" = "cyan" and the untyped "an" is selected, positions 2 to 4, ready
				// to be overwritten or removed by backspace.
				if (!newText.startsWith(text))
					newText = text + newText.substring(text.length());
				field.setText(newText);
				if (bestMatch.getLabel().length() > text.length()) {
					field.setSelectionStart(text.length());
					field.setSelectionEnd(bestMatch.getLabel().length());
				}
			}
			else {
				// Restore saved channel values
				currentChannel.copyFrom(savedChannel);
				// Change name
				currentChannel.setName(text);
				// With no match the channel has been restored from savedChannel and renamed to the
				// typed text; it is marked modified and its fields redisplayed.
				currentChannel.modified = true;
				refreshColorFields();
				field.setText(text);
			}
		}
		finally {
			typingText = false;
		}
	} //}}}

	//{{{ selectAll() method
	private static void selectAll(JTextField textField) {
		// Selection runs from 0 to the end of the text.
		textField.setSelectionStart(0);
		textField.setSelectionEnd(textField.getText().length());
	} //}}}

	//{{{ commitColorField() method
	private void commitColorField(JTextField textField) {
		try {
			// Starting from the current colour means a field other than the three RGB fields
			// leaves it unchanged.
			Color newColor = currentChannel.color;
			// Check the actual value in the field
			if (textField == newRedField)
				newColor = new Color(Integer.parseInt(textField.getText().trim()),
						currentChannel.color.getGreen(),
						currentChannel.color.getBlue());
			else if (textField == newGreenField)
				newColor = new Color(currentChannel.color.getRed(),
						Integer.parseInt(textField.getText().trim()),
						currentChannel.color.getBlue());
			else if (textField == newBlueField)
				newColor = new Color(currentChannel.color.getRed(),
						currentChannel.color.getGreen(),
						Integer.parseInt(textField.getText().trim()));
			// Only a real change updates the patch and sets modified; red field "200" with colour
			// (10,20,30) gives (200,20,30).
			if (!currentChannel.color.equals(newColor)) {
				colorPatch.setBackground(newColor);
				currentChannel.color = newColor;
				currentChannel.modified = true;
			}
			refreshColorFields();
		}
		catch (Exception exc) {
			// parseInt throws on non-numeric text and the Color constructor throws outside 0-255,
			// as for "300"; errorShown keeps a re-entrant call from raising a second warning while
			// the first is open.
			if (!errorShown) {
				errorShown = true;
				textField.requestFocus();
				selectAll(textField);
				UiUtil.showMessage(this, Messages.getString("ChanNumberError"), Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
				errorShown = false;
			}
		}
	} //}}}

	/**
	 * True only while the number warning is displayed.
	 */
	boolean errorShown = false;

	//{{{ showTestDialog() method
	private static void showTestDialog() {
		// Builds an editor for one red channel with no other channels or palette, and
		// multipleChannels false, so no file panel is added.
		Vector chans = new Vector();
		chans.add(new SpotColor("Red", new Color(0xFF, 0, 0).getRGB(), false, 0));
		ChannelEditor colorEdit = new ChannelEditor(chans, null, null, new JDesktopPane(), null, false, null);
		colorEdit.show();
	} //}}}
	//}}}
}
