/*
 * Builds a Swing panel that lets the user pick an approval state, comment and password for the
 * session of a CadDocument, either inside a dialog or embedded next to a toolbar. The constructor
 * builds every widget once and registers a view listener. After that, refresh copies the session's
 * current state into the widgets. Selector changes go through onSelectionChanged, and the update
 * button or a dialog calls apply, which writes the widgets back into session.currentState and
 * saves it. The session and display mode are shared fields that the listener swaps when the
 * document changes. The updating flag keeps the widget listeners quiet while refresh rewrites the
 * widgets.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public final class ApprovalPanel extends JPanel {
	private JComboBox selector;
	private JTextPane commentPane;
	private PasswordPanel pageList;
	private JScrollPane commentScroll;
	private JCheckBox allPagesBox;
	private JPanel allPagesRow;
	private JButton updateButton;
	private JButton approveButton;
	private JButton approveAllButton;
	private JButton forcedApproveButton;
	private JButton commentButton;
	private JButton rejectButton;
	private JButton rejectAllButton;
	private JButton forcedRejectButton;
	private CadDocument document;
	private DocumentSession session;
	/**
	 * Display mode taken from the document; only zero versus non-zero matters here, since zero
	 * together with a multi-state session makes the panel editable.
	 */
	private int mode;
	/**
	 * True only while refresh runs, so listeners fired by its own setText and setSelectedItem
	 * calls do nothing.
	 */
	private boolean updating = false;
	private JPanel buttonRow;
	private JPanel spacerRow;
	private JPanel approveRow;
	private JPanel approveAllRow;
	private JPanel rejectRow;
	private JPanel rejectAllRow;
	private JPanel commentRow;
	private JPanel forcedApproveRow;
	private JPanel forcedRejectRow;
	private JCheckBox allowCommentBox;
	/**
	 * Default text-pane background, captured before any change, so refresh can switch between it
	 * and the theme background.
	 */
	private Color enabledBackground;
	private Color disabledBackground;
	private boolean inDialog;
	private boolean pendingFlag;
	private JDialog dialog;
	private Icon updateIcon;
	private Icon updateDisabledIcon;
	private Icon saveIcon;
	private Icon saveDisabledIcon;

	/**
	 * Needs a non-null document, because getDisplayMode and params are called on it without a
	 * check. When inDialog is true, dialog must be non-null too, because updateCommentVisibility
	 * packs it.
	 */
	public ApprovalPanel(final CadDocument document, boolean inDialog, boolean showTitle, JDialog dialog) {
		try {
			this.document = document;
			this.inDialog = inDialog;
			this.dialog = dialog;

			updateIcon = UiUtil.loadIcon("Update20.gif", this);
			updateDisabledIcon = UiUtil.loadIcon("Update20Disabled.gif", this);
			saveIcon = UiUtil.loadIcon("Save20.png", this);
			saveDisabledIcon = UiUtil.loadIcon("Save20Disabled.png", this);
			session = document != null ? document.session : null;
			mode = document.getDisplayMode();

			setAlignmentX(0f);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setOpaque(false);

			selector = new JComboBox();
			Dimension sz = new Dimension(134, 25);
			selector.setMaximumSize(sz);
			selector.setPreferredSize(sz);
			// A prototype value lets the combo size itself from one string instead of measuring
			// every state label.
			selector.setPrototypeDisplayValue("hello");
			selector.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onSelectionChanged();
				}
			});

			approveButton = new JButton();
			ToolbarUtil.configureButton(approveButton, this, "approve20.png", null, "AppActApprove", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectApprove();
				}
			}, null, null);

			approveAllButton = new JButton();
			ToolbarUtil.configureButton(approveAllButton, this, "approveall20.png", null, "AppActApproveAll", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					approveMultiple();
				}
			}, null, null);

			forcedApproveButton = new JButton();
			ToolbarUtil.configureButton(forcedApproveButton, this, "fapprove20.png", null, "AppActForcedApprove", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectForcedApprove();
				}
			}, null, null);

			commentButton = new JButton();
			ToolbarUtil.configureButton(commentButton, this, "comment20.png", null, "AppActComment", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectComment();
				}
			}, null, null);

			rejectButton = new JButton();
			ToolbarUtil.configureButton(rejectButton, this, "reject20.png", null, "AppActReject", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectReject();
				}
			}, null, null);

			rejectAllButton = new JButton();
			ToolbarUtil.configureButton(rejectAllButton, this, "rejectall20.png", null, "AppActRejectAll", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					rejectMultiple();
				}
			}, null, null);

			forcedRejectButton = new JButton();
			ToolbarUtil.configureButton(forcedRejectButton, this, "freject20.png", null, "AppActForcedReject", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectForcedReject();
				}
			}, null, null);
			
			updateButton = new JButton();
			ToolbarUtil.configureButton(updateButton, this, "Update20.gif", "Update20Disabled.gif", "AppUpdateTT", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onUpdateClicked(e);
				}
			}, null, null);

			// Create horizontal panels for each button.
			approveRow = ToolbarUtil.createRowPanel();
			// Each button sits in its own row with a spacer, so refresh can hide a button and its
			// spacer together by toggling one row.
			approveRow.add(approveButton, null);
			approveRow.add(ToolbarUtil.createTallSpacer());

			approveAllRow = ToolbarUtil.createRowPanel();
			approveAllRow.add(approveAllButton, null);
			approveAllRow.add(ToolbarUtil.createTallSpacer());

			rejectRow = ToolbarUtil.createRowPanel();
			rejectRow.add(rejectButton, null);
			rejectRow.add(ToolbarUtil.createTallSpacer());

			rejectAllRow = ToolbarUtil.createRowPanel();
			rejectAllRow.add(rejectAllButton, null);
			rejectAllRow.add(ToolbarUtil.createTallSpacer());

			commentRow = ToolbarUtil.createRowPanel();
			commentRow.add(commentButton, null);
			commentRow.add(ToolbarUtil.createTallSpacer());

			forcedApproveRow = ToolbarUtil.createRowPanel();
			forcedApproveRow.add(forcedApproveButton, null);
			forcedApproveRow.add(ToolbarUtil.createTallSpacer());

			forcedRejectRow = ToolbarUtil.createRowPanel();
			forcedRejectRow.add(forcedRejectButton, null);
			forcedRejectRow.add(ToolbarUtil.createTallSpacer());

			// button row
			buttonRow = ToolbarUtil.createRowPanel();
			buttonRow.add(approveRow, null);
			buttonRow.add(rejectRow, null);
			buttonRow.add(commentRow, null);
			buttonRow.add(forcedApproveRow, null);
			buttonRow.add(forcedRejectRow, null);
			buttonRow.add(approveAllRow, null);
			buttonRow.add(rejectAllRow, null);
			// The selector shares the button row, and refresh hides it whenever any button row is
			// visible.
			buttonRow.add(selector, null);

			// spacer row
			spacerRow = ToolbarUtil.createRowPanel();
			spacerRow.add(Box.createRigidArea(new Dimension(0, 3)), null);

			// The spacer row is only added in the untitled layout, though refresh still toggles
			// its visibility in both layouts.
			if (showTitle) {
				// Titled container holding the button row
				JPanel buttonContainer = ToolbarUtil.createRowPanel();
				buttonContainer.setLayout(new BoxLayout(buttonContainer, BoxLayout.Y_AXIS));
				ToolbarUtil.addLabelRow(buttonContainer, Messages.getString("AppToolsTitle"));
				buttonContainer.add(buttonRow);

				JPanel buttonComponentHolder = ToolbarUtil.createRowPanel();
				buttonComponentHolder.add(ToolbarUtil.createStrut(), null);
				buttonComponentHolder.add(buttonContainer, null);
				add(buttonComponentHolder, null);
			} else {
				add(buttonRow, null);
				add(spacerRow, null);
			}
			
			allowCommentBox = new JCheckBox();
			allowCommentBox.setFocusable(false);
			allowCommentBox.setText(Messages.getString("AppAllowComment"));
			allowCommentBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onAllowCommentToggled();
				}
			});
			add(allowCommentBox, null);
			
			commentPane = new JTextPane();
			commentPane.setDocument(new LimitedDocument(this));
			commentPane.setContentType("text/plain");
			commentPane.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					commentPane.selectAll();
				}
				// In embedded mode the comment is written into the session as soon as focus
				// leaves. In a dialog the text is only read when apply runs.
				public void focusLost(FocusEvent e) {
					if (updating)
						return;
					if (!inDialog && session != null) {
						session.currentState.setComment(commentPane.getText());
					}
				}
			});
			enabledBackground = commentPane.getBackground();
			disabledBackground = PPMetalTheme.getBackgroundColor();
			commentScroll = new JScrollPane();
			commentScroll.setViewportView(commentPane);
			commentScroll.setPreferredSize(new Dimension(170, 100));
			commentScroll.setMaximumSize(new Dimension(3000, 100));
			JPanel row = new JPanel();
			row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
			row.setAlignmentX(0f);
			row.add(commentScroll);
			// The comment, all-pages and password rows are always built, but they are added only
			// in a dialog; refresh and apply can still read them when they are not shown.
			if (inDialog)
				add(row, null);
				
			allPagesBox = new JCheckBox(Messages.getString("AppAllPages"));
			allPagesRow = new JPanel();
			allPagesRow.setLayout(new BoxLayout(allPagesRow, BoxLayout.X_AXIS));
			allPagesRow.setAlignmentX(0f);
			allPagesRow.add(allPagesBox);
			allPagesBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onAllPagesToggled();
				}
			});
			if (inDialog)
				add(allPagesRow, null);

			pageList = new PasswordPanel(document.params.getUserName());
			row = new JPanel();
			row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
			row.setAlignmentX(0f);
			row.add(pageList);
			if (inDialog)
				add(row, null);

			if (inDialog)
				add(Box.createRigidArea(new Dimension(0, 3)), null);

			// Runs while the selector listener is already attached, but refresh sets updating
			// first, so filling the combo does not trigger a state change.
			refresh();

			if (document != null) {
				document.addViewListener(new ViewListener() {
					public void onVisibilityChanged(boolean visible) throws Exception {
	                    // Session and mode are re-read only when the view becomes hidden; becoming
	                    // visible is ignored.
	                    if (visible)
	                        return;
	                    session = ApprovalPanel.this.document.session;
	                    mode = ApprovalPanel.this.document.getDisplayMode();
	                    refresh();
					}
	                public void onIndexChanged(int index) throws Exception {
	                    // Parsed as (mode == 0) != (index == 0), so a refresh happens only when
	                    // the mode crosses zero. For example, 0 to 2 gives true != false and
	                    // refreshes, while 1 to 2 gives false != false and does not.
	                    boolean changed = mode == 0 != (index == 0);
	                    mode = index;
	                    if (changed)
	                        refresh();
	                }
	                public void onRefresh() throws Exception {
	                    refresh();
	                    repaint();
	                }
				});
			}
			if (inDialog) {
				// An empty comment gets the prompt text. While the prompt is still there, focus
				// given to the panel is passed on to the comment pane.
				if (commentPane.getText().trim().length() == 0)
					commentPane.setText(Messages.getString("AppPromptForComment"));
				if (commentPane.getText().equals(Messages.getString("AppPromptForComment"))) {
					setFocusable(true);
					addFocusListener(new FocusAdapter() {
						public void focusGained(FocusEvent e) {
							commentPane.requestFocus();
						}
					});
				}
			}
		} catch (Throwable t) {
			// rethrow never returns; writing throw in front of the call tells the compiler the
			// constructor ends here.
			throw rethrow(t);
		}
	}

	/**
	 * Picks the save icon when the session is multi-state and either its current state is dirty or
	 * the pane text differs from the stored comment. For example, a clean state with comment "ok"
	 * and pane "ok!" shows save. Every other case shows the update icon.
	 */
	void refreshUpdateIcon() {
		boolean ns = false;
		if (session != null && session.isMultiState()) {
			ns = !(!session.currentState.isDirty() && session.currentState.getComment().equals(commentPane.getText()));
		}
		updateButton.setIcon(ns ? saveIcon : updateIcon);
		updateButton.setDisabledIcon(ns ? saveDisabledIcon : updateDisabledIcon);
	}

	/**
	 * Rebuilds every widget from session and mode. The comment is editable only when the session
	 * is multi-state and mode is zero; serverOnly is true when there is no session.
	 */
	private void refresh() {
		updating = true;
		boolean ms = session != null ? session.isMultiState() : false;
		boolean roState = ms && mode == 0;
		boolean serverOnly = session != null ? session.isLastState() : true;
		boolean showPassword = inDialog && (session == null || session.isPasswordRequired());
		selector.removeAllItems();
		if (session != null) {
			boolean showAll = session.isSingleDocument();
			// Two state keys are never offered in the selector, although updateCommentVisibility
			// still checks whether the session has them.
			for (int i = 0; i < session.appStates.size(); i++) {
				KeyedLabel v = (KeyedLabel)session.appStates.get(i);
				if ("00001_0000000006".equals(v.key) || "00001_0000000007".equals(v.key))
					continue;
				selector.addItem(v);
			}

			// The selector, comment and all-pages values come straight from currentState; the
			// updating flag stops onSelectionChanged from reacting.
			selector.setSelectedItem(session.currentState.getTarget());
			commentPane.setText(session.currentState.getComment());
			allPagesBox.setSelected(session.currentState.isAllPages());

			// Single-state buttons appear only in embedded mode, for a single multi-state
			// document, and only for states the session offers.
			boolean showAppAll = !inDialog && showAll && ms;
			approveRow.setVisible(showAppAll && session.hasState("00001_0000000003"));
			rejectRow.setVisible(showAppAll && session.hasState("00001_0000000001"));
			commentRow.setVisible(showAppAll && session.hasState("00001_0000000002"));
			forcedApproveRow.setVisible(showAppAll && session.hasState("00001_0000000005"));
			forcedRejectRow.setVisible(showAppAll && session.hasState("00001_0000000004"));
			// showAppAll is reused for the "all" buttons: embedded mode plus an annotated
			// document. Each "all" row shows only while its matching single row is hidden.
			showAppAll = !inDialog && session.findAnnotatedDocument() != null;
			approveAllRow.setVisible(showAppAll && !approveRow.isVisible());
			rejectAllRow.setVisible(showAppAll && !rejectRow.isVisible());
			
		} else {
			// With no session the combo holds a plain message string rather than a KeyedLabel, and
			// every button row is hidden.
			selector.addItem(Messages.getString("AppStateNone"));
			selector.setSelectedIndex(0);
			commentPane.setText("");
			allPagesBox.setSelected(false);
			approveRow.setVisible(false);
			rejectRow.setVisible(false);
			commentRow.setVisible(false);
			forcedApproveRow.setVisible(false);
			forcedRejectRow.setVisible(false);
			approveAllRow.setVisible(false);
			rejectAllRow.setVisible(false);
		}

		commentPane.setEditable(roState);
		commentPane.setBackground(roState ? enabledBackground : disabledBackground);
		updateButton.setEnabled(ms);

		// buttonRow and spacerRow are opposites; with no session serverOnly is true, so the button
		// row is shown.
		buttonRow.setVisible(serverOnly);
		spacerRow.setVisible(!serverOnly);
		allPagesRow.setVisible(roState && document.hasPageLoaded());

		pageList.setVisible(showPassword);

		selector.setToolTipText(Messages.getString(roState ? "AppSelectTT" : ms ? "AppDisable2TT" : "AppDisableTT"));
		// Example: embedded, single document, multi-state, with the key selectApprove looks up.
		// approveRow is then visible, so hasButton is true and the selector is hidden.
		boolean hasButton = approveRow.isVisible() || rejectRow.isVisible() || commentRow.isVisible() ||
			forcedApproveRow.isVisible() || forcedRejectRow.isVisible() || approveAllRow.isVisible() || rejectAllRow.isVisible();
		selector.setVisible(!hasButton);

		commentPane.setToolTipText(Messages.getString(roState ? "AppCommentTT" : ms ? "AppDisable2TT" : "AppDisableTT"));
		// Cleared before the follow-up steps, because updateCommentVisibility may move focus, and
		// the comment pane's focusLost handler should then act normally.
		updating = false;

		updateCommentVisibility();
		refreshUpdateIcon();

		validate();
	}
	private void updateCommentVisibility() {
		// The early return matters, because without a session the selector holds a String and the
		// cast below would fail.
		if (session == null)
			return;
		String selectedId = null;
		if (selector.getSelectedItem() != null) {
			selectedId = ((KeyedLabel)selector.getSelectedItem()).key;
		}
		
		// userOptional needs a dialog, a read-only session, a selection equal to the key used by
		// selectApprove or selectForcedApprove, and a session holding either key that refresh
		// leaves out of the selector. The comment is then shown only if the user ticks
		// allowCommentBox. In embedded mode both flags are always false.
		boolean userOptional = inDialog && (session.isReadOnly() && ("00001_0000000003".equals(selectedId) || "00001_0000000005".equals(selectedId)) && (session.hasState("00001_0000000006") || session.hasState("00001_0000000007")));
		boolean shouldShow = inDialog && (!session.isReadOnly() || (!"00001_0000000003".equals(selectedId) && !"00001_0000000005".equals(selectedId)) || (userOptional && allowCommentBox.isSelected()));

		// Leaves the layout alone when nothing changes, avoiding a repack and a focus request on
		// every selection.
		if (shouldShow == commentScroll.isVisible() && userOptional == allowCommentBox.isVisible())
			return;
		
		allowCommentBox.setVisible(userOptional);
		commentScroll.setVisible(shouldShow);
		validate();
		if (inDialog) {
			// Height is 50 plus 100 for the comment and 50 for the password. For example, a shown
			// comment with a required password gives 200, and neither gives 50.
			int height = 50 + (shouldShow ? 100 : 0) + (session.isPasswordRequired() ? 50 : 0);
			setPreferredSize(new Dimension(300, height));
			dialog.pack();
		}
		if (shouldShow)
			commentPane.requestFocus();
	}
	private boolean isDirty() {
		if (session != null)
			return session.currentState.isDirty();
		return false;
	}
	/**
	 * Reports whether the current state has a page; apply saves only when this is true and
	 * otherwise asks for confirmation.
	 */
	private boolean isCommentInvalid() {
		if (session != null)
			return session.currentState.hasPage();
		return false;
	}
	private void saveSession() throws Exception {
		// Skipped when there is no session or the session is marked lost; otherwise the state is
		// saved before the document updates its approval state.
		if (session == null || session.sessionLost)
			return;
		session.saveCurrentState();
		document.updateApprovalState();
	}

	/**
	 * force comes from shift-clicking update; it skips copying and saving the widgets but still
	 * refreshes states and fires the change. Returns true only when a session exists and no step
	 * is cancelled or throws.
	 */
	public boolean apply(boolean force) {
		boolean result = false;
		try {
			if (session != null) {
				if (session.isMultiState() && !force) {
					session.currentState.setTarget((KeyedLabel)selector.getSelectedItem());
					// A hidden comment is stored as empty, and all-pages counts only when its row
					// is shown.
					session.currentState.setComment(commentScroll.isVisible() ? commentPane.getText() : "");
					session.currentState.setAllPages(allPagesBox.isVisible() && allPagesBox.isSelected());
					
					// A dialog passes its typed password to the session. Embedded mode opens the
					// dialog instead and returns false whatever the dialog returns, refreshing
					// only when it returns true.
					if (isDirty() && session.isPasswordRequired()) {
						if (inDialog) {
							session.pendingPassword = pageList.getPassword();
						} else {
							if (document.showAppDialog()) {
								refresh();
							}
							return false;
						}
					}
					// isDirty is checked again after the widget values were copied in. When the
					// state has no page, answering yes (0) goes on without saving, and any other
					// answer stops with false.
					if (isDirty()) {
						if (isCommentInvalid()) {
							saveSession();
						} else {
							int res = UiUtil.showConfirm(this, Messages.getString("AppNonValidDiscard"), Messages.getString("AppTitle"), JOptionPane.YES_NO_OPTION);
							if (res != 0)
								return false;
						}
					}
				}
				session.refreshStates();
				// A dialog panel is not refreshed here, leaving the dialog's widgets as they are.
				if (!inDialog)
					refresh();
				document.fireApprovalChanged();
				result = true;
			} else {
				UiUtil.showMessage(this, Messages.getString("AppNoSessionError"), Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			UiUtil.showError(this, Messages.getString("AppUpdateError"), t);
		}
		return result;
	}
	private void onAllPagesToggled() {
		if (session != null) {
			// All-pages changes are written to the session at once, and the icon then shows
			// whether a save is pending.
			session.currentState.setAllPages(allPagesBox.isVisible() && allPagesBox.isSelected());
			refreshUpdateIcon();
		}
	}
	private void onAllowCommentToggled() {
		updateCommentVisibility();
	}
	private void onUpdateClicked(ActionEvent e) {
		// Shift held during the click turns the update into a forced apply.
		apply((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
	}
	private void selectApprove() {
		// The select methods only change the combo; the check and any dialog come from
		// onSelectionChanged. They dereference session, which refresh ensures by hiding the
		// buttons when it is null.
		selector.setSelectedItem(session.findState("00001_0000000003"));
	}
	/**
	 * Temporarily points the session at the annotated document and sets all pages. It then selects
	 * the state with the given key, which runs onSelectionChanged, and restores the current page
	 * before updating the document. The page is restored both on success and on failure, so the
	 * session never stays on the annotated document.
	 */
	private void setApprovalMultiple2(String id) {
		ApprovableDocumentPage pl = session.findAnnotatedDocument();
		System.out.println("setApprovalMultiple found item: " + pl);
		System.out.println("setApprovalMultiple(1) wcSession: " + session + "; pageSelection.wcSession=" + document.session);
		if (pl != null) {
			ApprovableDocumentPage pss = (ApprovableDocumentPage)document.currentPage;
			session.setDocument(pl);
			try {
				session.refreshStates();
				session.currentState.setAllPages(true);
				System.out.println("setApprovalMultiple(2) wcSession: " + session + "; pageSelection.wcSession=" + document.session);
				refresh();
				System.out.println("setApprovalMultiple(3) wcSession: " + session + "; pageSelection.wcSession=" + document.session);
				selector.setSelectedItem(session.findState(id));
				System.out.println("setApprovalMultiple(4) wcSession: " + session + "; pageSelection.wcSession=" + document.session);
				session.setDocument(pss);
				session.refreshStates();
				System.out.println("setApprovalMultiple(5) wcSession: " + session + "; pageSelection.wcSession=" + document.session);
				document.updateApprovalState();
				System.out.println("setApprovalMultiple(6) wcSession: " + session + "; pageSelection.wcSession=" + document.session);
			} catch (Throwable t) {
				session.setDocument(pss);
				UiUtil.showError(document.getViewerFrame(), Messages.getString("AppServerUpdateError"), t);
			}
		}
	}
	private void approveMultiple() {
		setApprovalMultiple2("00001_0000000003");
	}
	private void rejectMultiple() {
		setApprovalMultiple2("00001_0000000001");
	}
	private void selectForcedApprove() {
		selector.setSelectedItem(session.findState("00001_0000000005"));
	}
	private void selectComment() {
		selector.setSelectedItem(session.findState("00001_0000000002"));
	}
	private void selectReject() {
		selector.setSelectedItem(session.findState("00001_0000000001"));
	}
	private void selectForcedReject() {
		selector.setSelectedItem(session.findState("00001_0000000004"));
	}
	/**
	 * Either accepts the new selection into the current state or puts the old target back and
	 * explains why.
	 */
	private void onSelectionChanged() {
		if (updating)
			return;
		try {
			boolean revertSelection = true;
			boolean roState = false;
			boolean ms = false;
			if (session != null) {
				boolean isNew = false;
				ms = session != null ? session.isMultiState() : false;
				roState = ms && mode == 0;
				if (roState) {
					// A selection with a null or empty key quietly goes back to the current
					// target, with no message.
					if (selector.getSelectedItem() != null && ((KeyedLabel)selector.getSelectedItem()).key != null && ((KeyedLabel)selector.getSelectedItem()).key.length() > 0) {
						if (Log.debug)
							Log.logMessage("Set approval id: " + ((KeyedLabel)selector.getSelectedItem()).key);
						isNew = !selector.getSelectedItem().equals(session.currentState.getTarget());
						if (!inDialog) {
							// Embedded mode stores the target at once; a dialog keeps it in the
							// combo until apply.
							session.currentState.setTarget((KeyedLabel)selector.getSelectedItem());
						}
						updateCommentVisibility();
					} else {
						selector.setSelectedItem(session.currentState.getTarget());
					}
					revertSelection = false;
				} else if (!session.currentState.getTarget().equals((KeyedLabel)selector.getSelectedItem())) {
					selector.setSelectedItem(session.currentState.getTarget());
				} else {
					revertSelection = false;
				}
				if (roState && !revertSelection) {
					if (inDialog) {
						if (commentPane.getText().trim().length() == 0)
							commentPane.setText(Messages.getString("AppPromptForComment"));
						commentPane.requestFocus();
					} else {
						// In embedded mode the approval dialog is offered first. Only if it
						// returns false and the target changed does the pane get the prompt and
						// focus.
						if (document.showAppDialog()) {
							refresh();
						} else if (isNew) {
							if (commentPane.getText().trim().length() == 0)
								commentPane.setText(Messages.getString("AppPromptForComment"));
							commentPane.requestFocus();
						}
					}
				}
			} else {
				// Without a session, index 0 is the placeholder message. roState and ms are both
				// false, so the message shown below is AppNonPendingError.
				selector.setSelectedIndex(0);
			}
			if (revertSelection)
				UiUtil.showMessage(this, Messages.getString((roState != ms) ? "AppDiffModeError" : "AppNonPendingError"), Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
		} catch (Throwable e) {
			e.printStackTrace();
			UiUtil.showError(this, Messages.getString("AppUpdateError"), e);
		}
	}

	// Rethrows any throwable unchecked, without wrapping it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
