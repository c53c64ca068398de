/*
 * Lets the user review and pair up spot-color channel entries from two sides, shown as a left and
 * a right list, and copy settings between a selected pair. The constructor copies the given
 * entries and builds the widgets, then calls refresh, which goes through setMatchMode to
 * rebuildLists. Every copy, reset or radio change ends in that same refresh. rebuildLists pairs
 * printable entries of opposite sides whose short names agree under matchMode, puts each pair on
 * one row and lists the rest below. The outcome stays in public fields: the edited copies in
 * entries, cancelled, matchMode and promptUnmatched, while the static defaultAutoMatch is shared
 * by every instance.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ChannelMatchDialog extends JDialog {
	/**
	 * Static, so the checkbox state is shared by every dialog and outlives any one of them; it is
	 * written as soon as the box is clicked, even if the dialog is later cancelled.
	 */
	public static boolean defaultAutoMatch = false;
	/**
	 * Written as soon as the prompt checkbox is clicked, not only when OK is pressed.
	 */
	public boolean promptUnmatched;
	/**
	 * Stays false when the dialog is closed with OK; set true by the cancel button and by closing
	 * the window.
	 */
	public boolean cancelled = false;
	/**
	 * 0 and 1 come from the first two radios and 3 from the third; rebuildLists passes it to
	 * sameShortName when pairing.
	 */
	public int matchMode = 0;

	/**
	 * Holds copies of the caller's entries, so edits made in the dialog change these copies rather
	 * than the objects passed in.
	 */
	public Vector entries = new Vector();
	private JTextArea helpText;

	private JLabel headerLabel;
	private JList leftList;
	private JList rightList;
	private JPanel contentPanel;
	private JPanel listsPanel;
	private JPanel arrowButtonsPanel;
	private JPanel leftPanel;
	private JPanel buttonPanel;
	private JPanel bottomPanel;
	private JPanel radioPanel;
	private JScrollPane leftScroll;
	private JScrollPane rightScroll;
	private JButton resetButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton copyRightButton;
	private JButton copyLeftButton;
	private JRadioButton firstRadio;
	private JRadioButton secondRadio;
	private JRadioButton thirdRadio;
	private JCheckBox defaultCheck;
	private JCheckBox promptCheck;

	public ChannelMatchDialog( Vector entrs, int prefMatch, String leftLabel,
			String rightLabel, Frame parent, boolean useColors,
			boolean promptUnmatched, boolean modal ) {
		super( parent, modal );

		this.matchMode = prefMatch;
		this.promptUnmatched = promptUnmatched;

		setTitle( Messages.getString( "MapChanTitle" ) );

		// Each element is cast to SpotColor and copied, so the caller's vector must hold only
		// SpotColor objects.
		for ( int i = 0; i < entrs.size(); i++ ) {
			SpotColor dj = ( SpotColor ) ( ( SpotColor ) entrs.get( i ) ).copy();
			entries.add( dj );
		}
		// initComponents must run first, since the text, border and renderer calls below use the
		// components it creates.
		initComponents();
		radioPanel.setBorder( new TitledBorder( Messages.getString( "MapChanAutoMatch" ) ) );
		firstRadio.setText( Messages.getString( "MapChanAuto0" ) );
		secondRadio.setText( Messages.getString( "MapChanAuto1" ) );
		thirdRadio.setText( Messages.getString( "MapChanAuto2" ) );
		defaultCheck.setText( Messages.getString( "MapChanAutoDefault" ) );
		promptCheck.setText( Messages.getString( "MapChanPrompUnmatched" ) );
		helpText.setText( Messages.getString( "MapChanText" ) );

		// One renderer instance serves both lists.
		ColorListCellRenderer colorRend = new ColorListCellRenderer(
				useColors, true );
		colorRend.setPreferredSize( new Dimension( 100, 16 ) );

		leftList.setCellRenderer( colorRend );
		rightList.setCellRenderer( colorRend );

		JLabel lbl = new JLabel( leftLabel );
		lbl.setToolTipText( leftLabel );
		lbl.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		leftScroll.setColumnHeaderView( lbl );
		lbl = new JLabel( rightLabel );
		lbl.setToolTipText( rightLabel );
		lbl.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		rightScroll.setColumnHeaderView( lbl );

		okButton.setText( Messages.getString( "OkButton" ) );
		cancelButton.setText( Messages.getString( "CancelButton" ) );

		// refresh fills both lists and selects the radio for matchMode before pack, so the window
		// is sized with the list content in place.
		refresh();

		pack();
	}

	// bit 0 of colorMode is the side (0 = left, 1 = right), bit 1 marks a matched entry
	private void rebuildLists() {
		// The two vectors line up by row: index n in leftVector is shown beside index n in
		// rightVector.
		Vector leftVector = new Vector();
		Vector rightVector = new Vector();

		// clear the matched flag and give each printable entry its own bit
		int flagBit = 0;
		int i;
		int j;
		for ( i = 0; i < entries.size(); i++ ) {
			SpotColor spot = ( SpotColor ) entries.get( i );
			if ( spot.isPrintable() ) {
				// Keeps only the side bit, dropping the matched flag left from any earlier
				// rebuild.
				spot.colorMode &= 1;
				// bitmap marker for used
				spot.flagMask = ( ( long ) 1 ) << flagBit;
				flagBit++;
			}
		}

		// pair unmatched printable entries of opposite sides that match under the current mode
		j = 0;
		// flagBit again tracks the printable index of spot, and l the printable index of each
		// later candidate.
		flagBit = 0;
		for ( i = 0; i < entries.size(); i++ ) {
			SpotColor spot = ( SpotColor ) entries.get( i );
			if ( spot.isPrintable() ) {
				// The loop stops once spot is marked matched, which also skips any entry already
				// claimed as a mate by an earlier spot.
				for ( int k = i + 1, l = flagBit + 1; ( spot.colorMode & 2 ) == 0 && k < entries.size(); k++ ) {
					SpotColor mate = ( SpotColor ) entries.get( k );
					if ( mate.isPrintable() ) {
						// A mask still equal to the mate's own single bit means it is not yet
						// paired; once paired it carries two bits and fails this test.
						if ( mate.flagMask == ( ( long ) 1 ) << l ) {
							if ( ( spot.colorMode & 1 ) != ( mate.colorMode & 1 ) ) {
								if ( spot.sameShortName( mate, matchMode ) ) {
									// Each partner records the other's bit, and bit 1 of colorMode
									// marks both as matched.
									spot.flagMask |= ( ( long ) 1 ) << l;
									mate.flagMask |= ( ( long ) 1 ) << flagBit;
									spot.colorMode |= 2;
									mate.colorMode |= 2;
									// Pairs are inserted at row j, ahead of the unmatched entries
									// appended at the end, so all pairs stay at the top; the
									// earlier entry goes into the left vector and the later one
									// into the right, on the same row.
									leftVector.add( j, spot );
									rightVector.add( j, mate );
									j++;
									break;
								}
							}
						}
						l++;
					}
				}
				// After pairing, colorMode 0 or 1 means unmatched on the left or right side; 2 or
				// 3 means matched and already placed.
				if ( spot.colorMode == 0 ) {
					leftVector.add(spot);
				}
				else if ( spot.colorMode == 1 ) {
					rightVector.add(spot);
				}
				flagBit++;
			}
		}
		// add rows so that the unmatched elements don't get matched horizontally
		if (j > 0) {
			// A null row is added only where unmatched entries follow the pairs; e.g. with two
			// pairs and three left entries, null goes to row 2 and the unmatched entry moves to
			// row 3, while a right list of only two entries gets none.
			if (j <  leftVector.size()) 
				leftVector.add(j, null);
			if (j < rightVector.size()) 
				rightVector.add(j, null);
		}
		// setListData replaces each list's model, which clears its selection.
		leftList.setListData( leftVector );
		rightList.setListData( rightVector );
	}

	private void updateButtons() {
		// A selected padding row returns null here and counts as no selection.
		SpotColor sp1 = ( SpotColor ) leftList.getSelectedValue();
		SpotColor sp2 = ( SpotColor ) rightList.getSelectedValue();

		// Copying needs one entry selected in each list with neither having multiple modes; reset
		// needs either selected entry to be changed.
		boolean enable = sp1 != null && !sp1.hasMultipleModes();
		if ( enable ) {
			enable = sp2 != null && !sp2.hasMultipleModes();
		}
		copyRightButton.setEnabled( enable );
		copyLeftButton.setEnabled( enable );
		resetButton.setEnabled( ( sp1 != null && sp1.isChanged() )
				|| ( sp2 != null && sp2.isChanged() ) );
	}

	private void refresh() {
		// The rebuild clears both selections, so the button update that follows leaves the copy
		// and reset buttons disabled.
		setMatchMode( this.matchMode );
		updateButtons();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		contentPanel = new JPanel();
		leftScroll = new JScrollPane();
		rightScroll = new JScrollPane();
		leftList = new JList();
		rightList = new JList();
		bottomPanel = new JPanel();
		buttonPanel = new JPanel();
		resetButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		helpText = new JTextArea();
		listsPanel = new JPanel();
		arrowButtonsPanel = new JPanel();
		leftPanel = new JPanel();
		copyRightButton = new JButton();
		copyLeftButton = new JButton();
		radioPanel = new JPanel();
		new JLabel();
		firstRadio = new JRadioButton();
		secondRadio = new JRadioButton();
		thirdRadio = new JRadioButton();
		defaultCheck = new JCheckBox();
		promptCheck = new JCheckBox();

		// Closing the window takes the same path as the cancel button.
		this.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent evt ) {
				closeAsCancel();
			}
		} );

		firstRadio.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				onModeChanged( evt );
			}
		} );

		firstRadio.setFocusable( false );
		secondRadio.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				onModeChanged( evt );
			}
		} );

		secondRadio.setFocusable( false );
		thirdRadio.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				onModeChanged( evt );
			}
		} );

		thirdRadio.setFocusable( false );
		// The checkbox starts from the shared static value.
		defaultCheck.setSelected( defaultAutoMatch );
		defaultCheck.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				saveDefaultAutoMatch();
			}
		} );

		// The group keeps only one radio selected at a time.
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add( firstRadio );
		radioGroup.add( secondRadio );
		radioGroup.add( thirdRadio );
		radioPanel.setLayout( new BoxLayout( radioPanel, BoxLayout.Y_AXIS ) );
		radioPanel.add( firstRadio );
		radioPanel.add( secondRadio );
		radioPanel.add( thirdRadio );
		radioPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
		radioPanel.add( defaultCheck );
		copyRightButton.setRolloverEnabled( true );
		copyRightButton.setFocusable( false );
		copyRightButton.setMargin( ToolbarUtil.zeroInsets() );
		copyRightButton.setIcon( UiUtil.loadIcon( "Forward20.gif", this ) );
		copyRightButton.setDisabledIcon( UiUtil.loadIcon( "Forward20Disabled.gif", this ) );
		copyRightButton.setToolTipText( Messages.getString( "MapChanCopyLR" ) );
		copyRightButton.setPreferredSize( new Dimension( ToolbarUtil.buttonHeight(), ToolbarUtil.buttonHeight() ) );
		copyRightButton.setMaximumSize( copyRightButton.getPreferredSize() );
		copyRightButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				copyLeftToRight();
			}
		} );

		copyLeftButton.setRolloverEnabled( true );
		copyLeftButton.setFocusable( false );
		copyLeftButton.setMargin( ToolbarUtil.zeroInsets() );
		copyLeftButton.setIcon( UiUtil.loadIcon( "Back20.gif", this ) );
		copyLeftButton.setDisabledIcon( UiUtil.loadIcon( "Back20Disabled.gif",this ) );
		copyLeftButton.setToolTipText( Messages.getString( "MapChanCopyRL" ) );
		copyLeftButton.setPreferredSize( new Dimension( ToolbarUtil.buttonHeight(), ToolbarUtil.buttonHeight() ) );
		copyLeftButton.setMaximumSize( copyLeftButton.getPreferredSize() );
		copyLeftButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				copyRightToLeft();
			}
		} );

		resetButton.setRolloverEnabled( true );
		resetButton.setFocusable( false );
		resetButton.setMargin( ToolbarUtil.zeroInsets() );
		resetButton.setIcon( UiUtil.loadIcon( "Undo20.gif", this ) );
		resetButton.setDisabledIcon( UiUtil.loadIcon( "Undo20Disabled.gif", this ) );
		resetButton.setToolTipText( Messages.getString( "ChanResetTT" ) );
		resetButton.setPreferredSize( new Dimension( ToolbarUtil.buttonHeight(), ToolbarUtil.buttonHeight() ) );
		resetButton.setMaximumSize( resetButton.getPreferredSize() );
		resetButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				resetSelected();
			}
		} );

		promptCheck.setSelected( promptUnmatched );
		promptCheck.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				savePromptUnmatched();
			}
		} );

		arrowButtonsPanel.setLayout( new BoxLayout( arrowButtonsPanel,
				BoxLayout.Y_AXIS ) );
		arrowButtonsPanel.setBorder( new EmptyBorder( new Insets( 0, 3, 0, 3 ) ) );
		arrowButtonsPanel.add( copyRightButton );
		arrowButtonsPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
		arrowButtonsPanel.add( copyLeftButton );
		arrowButtonsPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
		arrowButtonsPanel.add( resetButton );

		leftList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		leftList.addListSelectionListener( new ListSelectionListener() {
			// Per-list flag that drops any selection event raised while this handler is already
			// running; events flagged as adjusting are ignored until the selection settles.
			boolean reentry = false;
			public void valueChanged( ListSelectionEvent evt ) {
				if ( reentry ) {
					return;
				}
				try {
					reentry = true;
					if ( evt.getValueIsAdjusting() == false ) {
						updateButtons();
					}
				} finally {
					reentry = false;
				}
			}
		} );

		rightList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		rightList.addListSelectionListener( new ListSelectionListener() {
			boolean reentry = false;
			public void valueChanged( ListSelectionEvent evt ) {
				if ( reentry ) {
					return;
				}
				try {
					reentry = true;
					if ( evt.getValueIsAdjusting() == false ) {
						updateButtons();
					}
				} finally {
					reentry = false;
				}
			}
		} );

		leftScroll.setViewportView( leftList );
		leftScroll.setPreferredSize( new Dimension( 200, 250 ) );
		rightScroll.setViewportView( rightList );
		rightScroll.setPreferredSize( new Dimension( 200, 250 ) );
		leftPanel.setLayout( new BorderLayout() );
		leftPanel.add( leftScroll, BorderLayout.CENTER );
		leftPanel.add( arrowButtonsPanel, BorderLayout.EAST );
		helpText.setLineWrap( true );
		helpText.setWrapStyleWord( true );
		helpText.setEditable( false );
		// Takes a label's background so the read-only text area matches the surrounding panel.
		helpText.setBackground( new JLabel().getBackground() );
		okButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				closeDialog();
			}
		} );

		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				cancel();
			}
		} );

		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );
		bottomPanel.setLayout( new BorderLayout() );
		bottomPanel.add( helpText, BorderLayout.NORTH );
		bottomPanel.add( promptCheck, BorderLayout.SOUTH );
		listsPanel.setLayout( new BorderLayout() );
		listsPanel.setBorder( new EmptyBorder( new Insets( 5, 2, 2, 2 ) ) );
		listsPanel.add( leftPanel, BorderLayout.WEST );
		listsPanel.add( rightScroll, BorderLayout.CENTER );
		listsPanel.add( bottomPanel, BorderLayout.SOUTH );
		contentPanel
				.setBorder( new EmptyBorder( new Insets( 5, 5, 0, 5 ) ) );
		contentPanel.setLayout( new BorderLayout() );
		contentPanel.add( radioPanel, BorderLayout.NORTH );
		contentPanel.add( listsPanel, BorderLayout.CENTER );
		contentPanel.add( buttonPanel, BorderLayout.SOUTH );
		getContentPane().add( contentPanel );
	}

	private void setMatchMode( int pref ) {
		this.matchMode = pref;
		this.rebuildLists();
		// Any pref of 2 or above selects the third radio, so a constructor value of 2 shows the
		// third option while matchMode stays 2 until that radio is clicked, which sets 3.
		firstRadio.setSelected( pref == 0 );
		secondRadio.setSelected( pref == 1 );
		thirdRadio.setSelected( pref >= 2 );
	}

	private void saveDefaultAutoMatch() {
		defaultAutoMatch = defaultCheck.isSelected();
	}

	private void savePromptUnmatched() {
		promptUnmatched = promptCheck.isSelected();
	}

	
	private void onModeChanged( ActionEvent evt ) {
		// Each radio maps to a fixed mode; the third gives 3, not 2.
		if ( evt.getSource() == firstRadio ) {
			setMatchMode( 0 );
		} else if ( evt.getSource() == secondRadio ) {
			setMatchMode( 1 );
		} else if ( evt.getSource() == thirdRadio ) {
			setMatchMode( 3 );
		}
	}

	private void copyLeftToRight() {
		// Repeats the check from updateButtons before copying the left selection into the right
		// one; refresh then rebuilds the lists and clears both selections.
		SpotColor sp1 = ( SpotColor ) leftList.getSelectedValue();
		SpotColor sp2 = ( SpotColor ) rightList.getSelectedValue();
		if ( sp1 != null && !sp1.hasMultipleModes()
				&& sp2 != null && !sp2.hasMultipleModes() ) {
			sp2.copyFrom( sp1 );
		}
		refresh();
	}

	private void copyRightToLeft() {
		// Mirror of copyLeftToRight: the right selection is copied into the left one under the
		// same check.
		SpotColor sp1 = ( SpotColor ) leftList.getSelectedValue();
		SpotColor sp2 = ( SpotColor ) rightList.getSelectedValue();
		if ( sp1 != null && !sp1.hasMultipleModes()
				&& sp2 != null && !sp2.hasMultipleModes() ) {
			sp1.copyFrom( sp2 );
		}
		refresh();
	}

	private void resetSelected() {
		// Calls commit on each selected entry that reports a change, then refreshes; an unchanged
		// or missing selection is left alone.
		SpotColor sp1 = ( SpotColor ) leftList.getSelectedValue();
		SpotColor sp2 = ( SpotColor ) rightList.getSelectedValue();
		if ( sp1 != null  && sp1.isChanged() ) {
			sp1.commit();
		}
		if ( sp2 != null  && sp2.isChanged() ) {
			sp2.commit();
		}
		refresh();
	}

	private void closeDialog() {
		// The OK path leaves cancelled false.
		setVisible( false );
		dispose();
	}

	private void cancel() {
		// cancelled is set before hiding, so a caller blocked on a modal setVisible sees true once
		// it returns.
		cancelled = true;
		setVisible( false );
		dispose();
	}

	private void closeAsCancel() {
		cancelled = true;
		setVisible( false );
		dispose();
	}

	private static void showTestDialog() {
		ChannelMatchDialog dialog = new ChannelMatchDialog(
				null, 0, "Left", "Right",
				new JFrame(), false, true, true );
		dialog.setVisible( true );
	}

}
