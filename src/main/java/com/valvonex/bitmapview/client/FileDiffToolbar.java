/*
 * Builds and drives a two-row document toolbar for a viewer that shows a file and, optionally, a
 * second file compared against it. The top row holds the open button, a page combo or title field,
 * a file-version box, progress, page-list and view toggles; the bottom row, visible only while the
 * comparison is shown, holds the compared file's label, its version box, tool panels and alignment
 * and close buttons. Open, version and close actions change the session's current file and then go
 * through refreshPage, which loads and shows that file and ends in refreshView to re-sync
 * visibility, selection and text. Two listening flags stop the version boxes from reacting while
 * they are being refilled.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.UiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public final class FileDiffToolbar extends FileHeaderPanel {
    JComboBox fileVersionBox;
    JComboBox diffVersionBox;
    /**
     * While false, onFileVersionChanged returns at once; refresh clears it while it empties and
     * refills fileVersionBox so those item events are ignored.
     */
    boolean fileVersionListening;
    /**
     * Same role as fileVersionListening, but for diffVersionBox and onDiffVersionChanged.
     */
    boolean diffVersionListening;
    JToggleButton collationButton;
    JButton infoButton;
    JPanel fileVersionPanel;
    JPanel diffVersionPanel;
    JButton updateAlignmentButton;
    JButton closeButton2;
    /**
     * Extra chooser filter; its identity is checked in openFile to record which filter the user
     * had picked.
     */
    ViewDirectoryFilter backStageFilter;

    /**
     * Adds the back-stage filter to the chooser and picks the starting filter from int setting 7,
     * which openFile writes as 1 when the back-stage filter was in use and 0 otherwise.
     */
    protected final void setupChooser() {
        this.backStageFilter = new ViewDirectoryFilter();
        backStageFilter.setDescription(Messages.getString("FileBackStage"));
        // The current filter is captured before the add so that a stored 0 can restore it
        // afterwards.
        FileFilter fileFilter = this.fileChooser.getFileFilter();
        this.fileChooser.addChoosableFileFilter(this.backStageFilter);
        switch (this.session.params.getIntSetting(7, 0)) {
            case 0:
                this.fileChooser.setFileFilter(fileFilter);
                break;
            case 1:
                this.fileChooser.setFileFilter(this.backStageFilter);
                break;
            // Any other stored value leaves the chooser with whatever filter it has after the add.
            default:
                break;
        }
    }

    /**
     * Creates every widget, wires its action to one of this class's handlers, lays out both rows,
     * registers session listeners and finally fills the toolbar from the current file via
     * refresh(false), which loads its pages without switching to it.
     */
    public FileDiffToolbar(final CadDocument session, final ViewHost owner, final Frame frame, final boolean withPageCombo) {
        super(session, owner, frame, withPageCombo);
        this.fileVersionBox = new JComboBox();
        this.diffVersionBox = new JComboBox();
        this.fileVersionListening = true;
        this.diffVersionListening = true;
        this.collationButton = new JToggleButton();
        this.infoButton = new JButton();
        this.closeButton2 = new JButton();
        this.updateAlignmentButton = new JButton();
        this.fileVersionPanel = new JPanel();
        this.diffVersionPanel = new JPanel();
        // Minimum, preferred and maximum are all 40 by 23, so the horizontal BoxLayout neither
        // stretches nor shrinks the box.
        this.fileVersionBox.setMinimumSize(new Dimension(40, 23));
        this.fileVersionBox.setPreferredSize(new Dimension(40, 23));
        this.fileVersionBox.setMaximumSize(new Dimension(40, 23));
        this.fileVersionBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                onFileVersionSelected(FileDiffToolbar.this, actionEvent);
            }
        });
        // Files dropped on the version box are handled by this toolbar, the same as drops
        // elsewhere on it.
        this.fileVersionBox.setDropTarget(new DropTarget(this.fileVersionBox, this));
        this.fileVersionBox.setToolTipText(Messages.getString("FileVersionSelectTT"));
        // Each list entry is a VersionListItem; the cell shows its name and uses toolTip when set,
        // falling back to defaultToolTip.
        this.fileVersionBox.setRenderer(new DefaultListCellRenderer() {
            private FileDiffToolbar owner;

            public final Component getListCellRendererComponent(final JList list, final Object o, final int index, final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, o, index, isSelected, cellHasFocus);
                final VersionListItem versionListItem = (VersionListItem) o;
                this.setText(versionListItem.name);
                if (versionListItem.toolTip != null) {
                    this.setToolTipText(versionListItem.toolTip);
                } else if (versionListItem.defaultToolTip != null) {
                    this.setToolTipText(versionListItem.defaultToolTip);
                }
                return this;
            }
        });
        ToolbarUtil.configureButton(this.infoButton, this, "Info20.gif", null, "FileInfoTT", null, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                FileDiffToolbar.this.showInfo();
            }
        }, null, null);
        ToolbarUtil.configureButton(this.closeButton2, this, "close20.gif", null, "FileCloseDiffTT", null, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                FileDiffToolbar.this.closeDiff();
            }
        }, null, null);
        // The second image is the disabled icon; refreshView enables this button only for a
        // multi-page file that has both a diff and an alignment.
        ToolbarUtil.configureButton(this.updateAlignmentButton, this, "Update20.gif", "Update20Disabled.gif", "FileUpdateAlignmentTT", null, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                FileDiffToolbar.this.updateAlignment();
            }
        }, null, null);
        // The toggle's selected state and tooltip are driven from the session's onSmoothChanged
        // event, not from this click handler.
        ToolbarUtil.configureButton(this.collationButton, this, "handshake20.gif", null, "CollTT", null, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                FileDiffToolbar.this.selectDefault();
            }
        }, null, null);
        this.diffVersionBox.setMaximumSize(new Dimension(40, 23));
        this.diffVersionBox.setPreferredSize(new Dimension(40, 23));
        this.diffVersionBox.setMinimumSize(new Dimension(40, 23));
        this.diffVersionBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                onDiffVersionSelected(FileDiffToolbar.this, actionEvent);
            }
        });
        // Kept in the inherited extraDropTarget field as well as on the box itself.
        this.extraDropTarget = new DropTarget(this.diffVersionBox, this);
        this.diffVersionBox.setDropTarget(this.extraDropTarget);
        this.diffVersionBox.setToolTipText(Messages.getString("DiffVersionSelectTT"));
        this.diffVersionBox.setRenderer(new DefaultListCellRenderer() {
            private FileDiffToolbar owner;

            public final Component getListCellRendererComponent(final JList list, final Object o, final int index, final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, o, index, isSelected, cellHasFocus);
                final VersionListItem versionListItem = (VersionListItem) o;
                this.setText(versionListItem.name);
                if (versionListItem.toolTip != null) {
                    this.setToolTipText(versionListItem.toolTip);
                } else if (versionListItem.defaultToolTip != null) {
                    this.setToolTipText(versionListItem.defaultToolTip);
                }
                return this;
            }
        });
        // Axis 0 is X_AXIS, so the top row lays its children out left to right in the order added.
        this.topPanel.setLayout(new BoxLayout(this.topPanel, 0));
        this.topPanel.add(this.openButton);
        this.topPanel.add(ToolbarUtil.createTallSpacer());
        this.fileVersionPanel.setLayout(new BoxLayout(this.fileVersionPanel, 0));
        this.fileVersionPanel.add(ToolbarUtil.createTallSpacer());
        this.fileVersionPanel.add(this.fileVersionBox);
        // With a page combo the row shows combo, version box, navigator and page index; without it
        // a plain title field takes the combo's place and there is no navigator.
        if (withPageCombo) {
            this.topPanel.add(this.pageCombo);
            this.topPanel.add(this.fileVersionPanel);
            this.topPanel.add(ToolbarUtil.createTallSpacer());
            this.topPanel.add(this.navigator);
            this.topPanel.add(this.pageIndex);
        } else {
            this.topPanel.add(this.titleField);
            this.topPanel.add(this.fileVersionPanel);
        }
        this.topPanel.add(ToolbarUtil.createTallSpacer());
        this.topPanel.add(this.progressPanel);
        this.topPanel.add(ToolbarUtil.createTallSpacer());
        this.topPanel.add(this.pagelistPanel);
        // The spread toggle goes inside pagelistPanel, so it is hidden together with the page
        // list.
        if (this.spreadEnabled) {
            this.pagelistPanel.add(ToolbarUtil.createTallSpacer());
            this.pagelistPanel.add(this.spreadButton);
            this.pagelistPanel.add(ToolbarUtil.createTallSpacer());
        }
        this.middlePanel.setLayout(new BoxLayout(this.middlePanel, 0));
        this.middlePanel.add(this.distortionButton);
        this.middlePanel.add(ToolbarUtil.createTallSpacer());
        this.topPanel.add(this.middlePanel);
        // The tools, compare, info and print buttons are added only when their flag is set, so
        // refreshView may still update buttons that are not in the layout.
        if (session.params.showToolsPanel) {
            this.topPanel.add(this.toolbarButton);
            this.topPanel.add(ToolbarUtil.createTallSpacer());
        }
        if (session.params.showCompare) {
            this.topPanel.add(this.viewBothButton);
            this.topPanel.add(ToolbarUtil.createTallSpacer());
        }
        if (session.isSecondaryMode()) {
            this.topPanel.add(this.infoButton);
            this.topPanel.add(ToolbarUtil.createTallSpacer());
        }
        if (FileDiffToolbar.printEnabled) {
            this.topPanel.add(this.printButton);
            this.topPanel.add(ToolbarUtil.createTallSpacer());
        }
        this.topPanel.add(this.collationButton);
        this.topPanel.add(ToolbarUtil.createTallSpacer());
        this.topPanel.add(this.helpButton);
        this.topPanel.add(ToolbarUtil.createTallSpacer());
        this.topPanel.add(this.closeButton);
        // The bottom row carries everything about the compared file; refreshView shows it only
        // while the current file's diff is visible.
        this.bottomPanel.setLayout(new BoxLayout(this.bottomPanel, 0));
        this.bottomPanel.add(this.openDiffButton);
        this.bottomPanel.add(ToolbarUtil.createTallSpacer());
        this.bottomPanel.add(this.infoLabel);
        this.diffVersionPanel.setLayout(new BoxLayout(this.diffVersionPanel, 0));
        this.diffVersionPanel.add(ToolbarUtil.createTallSpacer());
        this.diffVersionPanel.add(this.diffVersionBox);
        this.bottomPanel.add(this.diffVersionPanel);
        this.printHandler = new DiffToolPanel(session, null, false);
        this.bottomPanel.add(ToolbarUtil.createTallSpacer());
        this.bottomPanel.add(this.printHandler);
        // The alignment panel receives currentFile as it stands at this point, before refresh has
        // run.
        this.toolbarHandler = new AlignmentPanel(session, this.currentFile, owner, false);
        this.bottomPanel.add(ToolbarUtil.createTallSpacer());
        this.bottomPanel.add(this.toolbarHandler);
        this.bottomPanel.add(ToolbarUtil.createTallSpacer());
        this.bottomPanel.add(this.updateAlignmentButton);
        this.bottomPanel.add(ToolbarUtil.createTallSpacer());
        this.bottomPanel.add(this.closeButton2);
        if (session != null) {
            // A smoothing change updates the collation toggle's state and tooltip; the view
            // becoming hidden triggers refreshView.
            session.addViewListener(new ViewListener() {
                @Override
                public final void onSmoothChanged(final boolean enabled) throws Exception {
                    collationButton.setToolTipText(Messages.getString(enabled ? "CollTT2" : "CollTT"));
                    collationButton.setSelected(enabled);
                }

                @Override
                public final void onVisibilityChanged(final boolean visible) throws Exception {
                    if (!visible) {
                        refreshView();
                    }
                }
            });
            // When setting 32 changes, the page-list and tools toggles are re-read from settings.
            session.params.addListener(32, new Callback() {
                @Override
                public final void accept(final Object o) {
                    syncToolsPanel(FileDiffToolbar.this);
                }
            });
        }
        this.refresh(false);
    }

    /**
     * Reloads the current file and also switches the session to it, unlike the constructor's
     * initial refresh(false).
     */
    protected final void refreshPage() {
        this.refresh(true);
    }

    /**
     * Loads the current file's pages, optionally shows it, fills page/title and both version
     * boxes, then calls refreshView. Any failure shows an error and falls back to a safe state
     * instead of propagating.
     */
    private void refresh(final boolean showPage) {
        try {
            this.session.loadPageFiles(this.currentFile);
            if (showPage) {
                this.session.switchPage(this.currentFile, false);
            }
            if (this.multiFile) {
                this.pageCombo.setSelectedItem(this.currentFile);
                this.pageCombo.setToolTipText(this.currentFile.getDescription());
                this.pageCombo.setEnabled(true);
                this.navigator.refreshState();
            } else {
                this.titleField.setText(this.currentFile.getTitle());
                this.titleField.setToolTipText(this.currentFile.getDescription());
            }
            // A version box is filled only when there are at least two versions; with zero or one,
            // refreshView hides its panel.
            final boolean hasFileVersions = this.currentFile.getFileVersions() != null && this.currentFile.getFileVersions().size() > 1;
            if (hasFileVersions) {
                // suppress the version listener while the box is repopulated
                this.fileVersionListening = false;
                // The box is emptied and refilled with the listener flag off, because each removal
                // or addition can fire the action listener.
                this.fileVersionBox.removeAllItems();
                final Set keySet = this.currentFile.getFileVersions().keySet();
                final Vector vector = new Vector(keySet);
                // Keys are sorted in reverse natural order, so versions 1, 2 and 3 appear as 3, 2,
                // 1 with the newest at the top.
                Collections.sort(vector, Collections.reverseOrder());
                final Iterator<Object> iterator = vector.iterator();
                while (iterator.hasNext()) {
                    this.fileVersionBox.addItem(this.currentFile.getFileVersions().get(iterator.next()));
                }
                // The flag is back on before the current version is selected; onFileVersionChanged
                // then sees no change and does not reload.
                this.fileVersionListening = true;
                this.fileVersionBox.setSelectedItem(this.currentFile.getFileVersions().get(this.currentFile.getFileVersion()));
            }
            this.infoLabel.setText(this.currentFile.getDiffTitle());
            this.infoLabel.setToolTipText(this.currentFile.getDiffDescription());
            final boolean hasDiffVersions = this.currentFile.getDiffVersions() != null && this.currentFile.getDiffVersions().size() > 1;
            if (hasDiffVersions) {
                // Same suppress, refill and reselect sequence as for the file versions, applied to
                // the compared file.
                this.diffVersionListening = false;
                this.diffVersionBox.removeAllItems();
                final Set keySet2 = this.currentFile.getDiffVersions().keySet();
                final Vector vector2 = new Vector(keySet2);
                Collections.sort(vector2, Collections.reverseOrder());
                final Iterator<Object> iterator2 = vector2.iterator();
                while (iterator2.hasNext()) {
                    this.diffVersionBox.addItem(this.currentFile.getDiffVersions().get(iterator2.next()));
                }
                this.diffVersionListening = true;
                this.diffVersionBox.setSelectedItem(this.currentFile.getDiffVersions().get(this.currentFile.getDiffVersion()));
            }
            this.refreshView();
        } catch (Throwable ex) {
            // Fallback path: the first open page becomes current if there is one; an unloaded file
            // is replaced by an empty DocumentItem, while a loaded one only loses its diff.
            UiUtil.showError(this, Messages.format("FileOpenError", new Object[]{this.currentFile.getTitle()}), ex);
            if (this.session.pages.size() > 0) {
                this.currentFile = (DocumentItem) this.session.pages.get(0);
            }
            if (!this.currentFile.isLoaded()) {
                this.currentFile = new DocumentItem(this.session.params.levelCode);
            } else {
                this.currentFile.setDiffFile(null);
            }
            // Failure while switching to the fallback file is ignored so the labels below are
            // still cleared.
            try {
                this.session.switchPage(this.currentFile, false);
            } catch (Throwable ex2) {
            }
            if (this.multiFile) {
                this.pageCombo.setSelectedItem(this.currentFile);
                this.pageCombo.setToolTipText("");
                this.pageCombo.setEnabled(true);
                this.navigator.refreshState();
            } else {
                this.titleField.setText("");
                this.titleField.setToolTipText("");
            }
            this.infoLabel.setText("");
            this.infoLabel.setToolTipText("");
            this.refreshView();
        }
    }

    /**
     * Records the file's parent folder as the last path, then asks the session to open the file
     * either as the main file or as the diff of the current file; the returned item becomes
     * current. The toolbar is not refreshed here; callers do that.
     */
    protected final void openFile(final File file, final boolean asDiff) {
        this.session.params.lastPath = file.getParent();
        // In secondary mode the file must first pass the pilot's viewing check; a null or empty
        // result aborts without opening.
        if (this.session.isSecondaryMode()) {
            final URI[] verifyForViewing = ScopePilotViewer.pilot.VerifyForViewing(new URI[]{toUri(file)}, ScopePilotViewer.pilot.CreateDefaultErrorReporter(this.owner));
            if (verifyForViewing == null || verifyForViewing.length == 0) {
                return;
            }
        } else {
            // Outside secondary mode, whether the back-stage filter was chosen is saved in setting
            // 7 for setupChooser to restore.
            this.session.params.setIntSetting(7, (this.fileChooser.getFileFilter() == this.backStageFilter) ? 1 : 0);
        }
        try {
            this.currentFile = this.session.openFile(file, asDiff, this.currentFile, true);
        } catch (ParseException ex) {
            UiUtil.showError(this, "", ex);
        }
    }

    protected final void dropFile(final File file, final boolean asDiff) {
    }

    /**
     * Opens each file as a main file. Each earlier file is only made the session's current page;
     * the last one gets a full refreshPage, so for three files the toolbar reloads once. An empty
     * array does nothing.
     */
    public final void openFiles(final File[] files) {
        for (int i = 0; i < files.length; ++i) {
            this.openFile(files[i], false);
            if (i == files.length - 1) {
                this.refreshPage();
            } else {
                this.session.setCurrentPage(this.currentFile);
            }
        }
    }

    /**
     * Re-reads the page-list toggle from setting 32 and the tools toggle from setting 49, whose
     * tooltip names the action the next click performs.
     */
    private void syncToolsToggles() {
        this.pagelistButton.setSelected(this.session.params.getBoolSetting(32, false));
        // Param 49 falls back to showToolsPanel when unset.
        final boolean showTools = this.session.params.getBoolSetting(49, this.session.params.showToolsPanel);
        this.toolbarButton.setSelected(showTools);
        this.toolbarButton.setToolTipText(Messages.getString(showTools ? "ToolsPanelHide" : "ToolsPanelShow"));
    }

    /**
     * Re-syncs visibility, enabled state, selection and label text from currentFile and the
     * session's display mode, without loading anything.
     */
    protected final void refreshView() {
        final boolean loaded = this.currentFile.isLoaded();
        this.infoLabel.setEnabled(loaded);
        this.viewBothButton.setEnabled(loaded);
        final boolean hasFileVersions = this.currentFile.getFileVersions() != null && this.currentFile.getFileVersions().size() > 1;
        this.fileVersionPanel.setVisible(hasFileVersions);
        this.bottomPanel.setVisible(this.currentFile.isDiffVisible());
        this.middlePanel.setVisible(loaded && this.currentFile.supportsDistortion());
        this.distortionButton.setSelected(this.currentFile.isDistortionOn());
        this.updateDistortionTooltip();
        this.viewBothButton.setSelected(this.currentFile.isDiffVisible());
        final boolean compared = this.currentFile.hasDiff();
        final boolean hasDiffVersions = this.currentFile.getDiffVersions() != null && this.currentFile.getDiffVersions().size() > 1;
        this.diffVersionPanel.setVisible(hasDiffVersions);
        // Title is bolded with HTML while a diff is open unless display mode is 1; the diff label
        // is bolded only in modes PageModes.isOther accepts.
        if (compared && this.session.getDisplayMode() != 1) {
            this.titleField.setText("<html><b>" + this.currentFile.getTitle() + "</b></html>");
        } else {
            this.titleField.setText(this.currentFile.getTitle());
        }
        if (compared && PageModes.isOther(this.session.getDisplayMode())) {
            this.infoLabel.setText("<html><b>" + this.currentFile.getDiffTitle() + "</b></html>");
        } else {
            this.infoLabel.setText(this.currentFile.getDiffTitle());
        }
        if (this.spreadEnabled) {
            // The spread toggle shows selected only in display mode 9.
            this.spreadButton.setSelected(this.session.getDisplayMode() == 9);
        }
        this.updateAlignmentButton.setEnabled(this.currentFile.isMultiPage() && this.currentFile.hasDiff() && this.currentFile.hasAlignment());
        // The page-list panel, and with it the label display, is touched only when its visibility
        // has to change. Labels show only when the panel shows and setting 32 is on.
        final boolean visible = this.pagelistPanel.isVisible();
        final boolean showPagelist = this.session.anyPageApproved() && this.session.hasPageList();
        if (visible != showPagelist) {
            this.pagelistPanel.setVisible(showPagelist);
            final boolean showLabels = this.session.params.getBoolSetting(32, false);
            this.session.setShowLabels(showPagelist && showLabels);
            if (showPagelist) {
                this.pagelistButton.setSelected(showLabels);
            } else {
                // When the panel is being hidden, setting 32 is written back instead of touching
                // the toggle.
                this.session.params.setBoolSetting(32, showLabels);
            }
        }
        this.syncToolsToggles();
    }

    /**
     * Shows the open dialog under the system look and feel and then puts the previous one back. A
     * failure in either switch is only printed; the dialog is still shown and its result returned.
     */
    private int chooseFileWithSystemLook() {
        final LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Exception: " + ex.getMessage());
        }
        final int showOpenDialog = this.fileChooser.showOpenDialog(this.owner);
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception ex2) {
            ex2.printStackTrace();
            System.out.println("Exception: " + ex2.getMessage());
        }
        return showOpenDialog;
    }

    /**
     * Returns the files the user picked, or null when none were picked. Secondary mode uses the
     * pilot's URL selector under its own look and feel and turns each returned URI into a File;
     * otherwise the chooser is titled and shown.
     */
    private File[] selectFiles(final String dialogTitle) {
        File[] files = null;
        if (this.session.isSecondaryMode()) {
            final LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
            try {
                UIManager.setLookAndFeel(ScopePilotViewer.pilotLookAndFeel);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Exception: " + ex.getMessage());
            }
            final URI[] selectURLs = ScopePilotViewer.pilot.MakeURLSelector(this.owner).SelectURLs();
            try {
                UIManager.setLookAndFeel(lookAndFeel);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                System.out.println("Exception: " + ex2.getMessage());
            }
            // An empty selection leaves files null, which callers read as cancel.
            if (selectURLs.length > 0) {
                files = new File[selectURLs.length];
                for (int i = 0; i < selectURLs.length; ++i) {
                    files[i] = new File(selectURLs[i]);
                }
            }
        } else {
            this.fileChooser.setDialogTitle(dialogTitle);
            // Only a dialog result of 0 reads the chooser's selected files.
            if (this.chooseFileWithSystemLook() == 0) {
                files = this.fileChooser.getSelectedFiles();
            }
        }
        return files;
    }

    public final void openFile() {
        final File[] selectFiles = this.selectFiles(Messages.getString("FileOpenTitle"));
        if (selectFiles != null) {
            this.openFiles(selectFiles);
        }
    }

    /**
     * Opens the first selected file as the diff of the current file. Afterwards, if the display
     * mode is 0 it switches to setting 21 (default 2), and when colour matching is needed, setting
     * 29 allows it and the user confirms, the viewer frame is reloaded. A null selection only
     * refreshes the view.
     */
    protected final void openDiff() {
        final File[] selectFiles = this.selectFiles(Messages.getString("FileDiffTitle"));
        if (selectFiles != null) {
            int opened = -1;
            final int index = 0;
            if (index < selectFiles.length) {
                opened = index;
                this.openFile(selectFiles[index], true);
            }
            // With a non-null but empty array, opened stays -1 and the method returns without
            // refreshing.
            if (opened >= 0) {
                this.refreshPage();
                try {
                    if (this.session.getDisplayMode() == 0) {
                        this.session.setDisplayMode(this.session.params.getIntSetting(21, 2));
                    }
                } catch (Throwable ex) {
                    UiUtil.showError(this, Messages.getString("FileDiffModeError"), ex);
                }
                if (this.session.isColorMatchingNeeded() && this.session.params.getBoolSetting(29, true) && UiUtil.showConfirm(this.session.getViewerFrame(), Messages.getString("DocumentListWarning"), Messages.getString("DocumentListTitle"), 0) == 0) {
                    this.session.reloadFrame();
                }
            }
            return;
        }
        this.refreshView();
    }

    /**
     * Handles a pick in the file-version box. A different version first asks about saving
     * annotations and app changes, then sets it on the current file, re-applies the diff box's
     * shown version, and reloads via refreshPage.
     */
    private void onFileVersionChanged() {
        if (!this.fileVersionListening) {
            return;
        }
        final String version = ((VersionListItem) this.fileVersionBox.getSelectedItem()).name;
        if (!version.equals(this.currentFile.getFileVersion())) {
            this.session.confirmSaveAnnotations(this.owner, true);
            this.session.confirmAppChanges(this.owner);
            this.currentFile.setFileVersion(version);
            // The diff box's selection is copied only when that box is not mid-refill and has an
            // item.
            if (this.diffVersionListening && this.diffVersionBox.getSelectedItem() != null) {
                this.currentFile.setDiffVersion(((VersionListItem) this.diffVersionBox.getSelectedItem()).name);
            }
            this.refreshPage();
        }
    }

    /**
     * Mirror of onFileVersionChanged for the diff box, without the save prompts: sets the diff
     * version, re-applies the file box's shown version and reloads.
     */
    private void onDiffVersionChanged() {
        if (!this.diffVersionListening) {
            return;
        }
        final String version = ((VersionListItem) this.diffVersionBox.getSelectedItem()).name;
        if (!version.equals(this.currentFile.getDiffVersion())) {
            this.currentFile.setDiffVersion(version);
            if (this.fileVersionListening && this.fileVersionBox.getSelectedItem() != null) {
                this.currentFile.setFileVersion(((VersionListItem) this.fileVersionBox.getSelectedItem()).name);
            }
            this.refreshPage();
        }
    }

    /**
     * Called from the collation toggle; the session flips the state and its onSmoothChanged event
     * updates the toggle. Errors are shown, not thrown.
     */
    final void selectDefault() {
        try {
            this.session.toggleCollectionChanged();
        } catch (Throwable ex) {
            UiUtil.showError(this, Messages.getString("CollError"), ex);
        }
    }

    /**
     * Opens the pilot's info dialog for the session's current page, using its URL when set and its
     * local path otherwise; with neither, only a warning is logged.
     */
    final void showInfo() {
        String path = this.session.currentPage.getUrl();
        if (path == null) {
            path = this.session.currentPage.getLocalPath();
        }
        if (path != null) {
            Log.logMessage("Info: file=" + path);
            ScopePilotViewer.pilot.ShowInfoDialog(this.owner, toUri(new File(path)));
        } else {
            Log.logMessage("Warning: file is null, Info dialog will not be called");
        }
    }

    final void closeDiff() {
        this.closeDiffImpl();
    }

    /**
     * Removes the comparison from the current file. For a multi-page file the user is asked first:
     * result 2 returns with nothing changed, 0 also removes the diff from every other page in its
     * page list, and any other result clears only the current page. Ends with refreshPage.
     */
    private void closeDiffImpl() {
        final boolean multiPage = this.currentFile.isMultiPage();
        if (multiPage) {
            final int showConfirm = UiUtil.showConfirm(this.session.getViewerFrame(), Messages.getString("FileCloseDiffMultipage"), Messages.getString("FileCloseDiffMultipageTitle"), 1);
            if (showConfirm == 2) {
                return;
            }
            if (showConfirm == 0) {
                final Vector entries = this.currentFile.getPageList().entries;
                for (int i = 0; i < entries.size(); ++i) {
                    final DocumentItem documentItem = (DocumentItem) entries.get(i);
                    if (!documentItem.equals(this.currentFile)) {
                        documentItem.setDiffFile(null);
                        documentItem.setDiffVisible(false);
                    }
                }
            }
        }
        this.currentFile.setDiffFile(null);
        this.currentFile.setDiffVisible(false);
        this.refreshPage();
    }

    final void updateAlignment() {
        this.updateAlignmentImpl();
    }

    /**
     * After confirmation, copies the current page's alignment to every other page of a multi-page
     * file that compares against the same source. Each source is getDiffSource, or getDiffPath
     * when that is null; pages whose source is "b.pdf" get the copy only when the current one is
     * also "b.pdf". Nothing happens without an alignment or a source.
     */
    private void updateAlignmentImpl() {
        final boolean canUpdate = this.currentFile.isMultiPage() && this.currentFile.hasAlignment();
        final String source = (this.currentFile.getDiffSource() != null) ? this.currentFile.getDiffSource() : this.currentFile.getDiffPath();
        if (canUpdate && source != null && UiUtil.showConfirm(this.session.getViewerFrame(), Messages.getString("FileDiffUpdateAlignment"), Messages.getString("FileDiffUpdateAlignmentTitle"), 0) == 0) {
            final Vector entries = this.currentFile.getPageList().entries;
            for (int i = 0; i < entries.size(); ++i) {
                final DocumentItem documentItem = (DocumentItem) entries.get(i);
                if (!documentItem.equals(this.currentFile)) {
                    if (source.equals(documentItem.getDiffSource() != null ? documentItem.getDiffSource() : documentItem.getDiffPath())) {
                        documentItem.copyAlignmentFrom(this.currentFile);
                    }
                }
            }
        }
    }

    public final void openFileDiff() {
        this.openDiff();
    }

    /**
     * Builds the URI passed to the pilot for a file, logging each step. A failure to build either
     * rewritten form is printed and the previous URI kept.
     */
    private static URI toUri(final File file) {
        Log.logMessage("file(0)=" + file.getPath());
        URI uri = file.toURI();
        // UNC paths are turned into file:// URIs by hand
        if (MainApplet.isMacOs() && file.getPath().startsWith("\\\\")) {
            final String uncUri = "file://" + file.getPath().replace('\\', '/');
            Log.logMessage("URI(2)=" + uncUri);
            try {
                uri = new URI(uncUri);
            } catch (Exception ex) {
                System.out.println("URI generation failed(2): " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        Log.logMessage("URI(0)=" + uri.toString());
        // a single-slash file URI is rewritten to the four-slash form
        if (uri.toString().startsWith("file:/")) {
            if (!uri.toString().startsWith("file://")) {
                final String longUri = "file:////" + uri.toString().substring("file:/".length());
                Log.logMessage("file(1)=" + longUri);
                try {
                    uri = new URI(longUri);
                    Log.logMessage("URI(1)=" + uri.toString());
                } catch (Exception ex2) {
                    System.out.println("URI generation failed(1): " + ex2.getMessage());
                    ex2.printStackTrace();
                }
            }
        }
        return uri;
    }

    /**
     * Static bridge used by the file box listener; the event is not used.
     */
    static void onFileVersionSelected(final FileDiffToolbar fileDiffToolbar, final ActionEvent actionEvent) {
        fileDiffToolbar.onFileVersionChanged();
    }

    static void onDiffVersionSelected(final FileDiffToolbar fileDiffToolbar, final ActionEvent actionEvent) {
        fileDiffToolbar.onDiffVersionChanged();
    }

    /**
     * Static bridge used by the setting-32 callback registered in the constructor.
     */
    static void syncToolsPanel(final FileDiffToolbar fileDiffToolbar) {
        fileDiffToolbar.syncToolsToggles();
    }
}
