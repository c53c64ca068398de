/*
 * Abstract Swing toolbar panel that lays out the file controls of a document view: open and
 * open-diff buttons, a "view both" toggle, the inherited page combo and title field, a diff info
 * label and a progress bar. Subclasses supply the actual opening, dropping, chooser setup and
 * toolbar refresh, and this class wires buttons, drop targets and listeners to those hooks. Each
 * drop target created here uses the panel itself as its listener, so drop() tells them apart by
 * comparing the event source with the stored DropTarget fields. Progress arrives through a
 * ViewStub attached to the current ViewHost by setSource, and view-listener callbacks keep the
 * page combo and toolbar in step with the document.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.TextNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Superclass for desktop `file' toolbar.
 */
public abstract class FileHeaderPanel extends HeaderPanel
  implements DropTargetListener
{
  protected JPanel topPanel = new JPanel();

  protected JPanel bottomPanel = new JPanel();

  protected JPanel middlePanel = new JPanel();

  protected JButton openButton = new JButton();

  protected JButton openDiffButton = new JButton();

  protected JToggleButton viewBothButton = new JToggleButton();

  protected JLabel infoLabel = new JLabel();

  protected JFileChooser fileChooser;

  protected JPanel progressPanel = new JPanel();

  private JProgressBar progressBar;

  /**
   * ViewHost whose progress drives the bar; replaced only through setSource, which also moves
   * progressListener to the new host.
   */
  private ViewHost source = null;

  private ViewStub progressListener = null;

  /**
   * The DropTarget fields are matched by equals() against the drop event source; any field still
   * null never matches, so drops there fall back to the plain open path.
   */
  protected DropTarget openDropTarget = null;

  protected DropTarget clearDropTarget = null;

  protected DropTarget openDiffDropTarget = null;

  protected DropTarget viewDropTarget = null;

  protected DropTarget infoDropTarget = null;

  protected DropTarget openDiffDropTargetAlt = null;

  protected DropTarget pageDropTarget = null;

  protected DropTarget extraDropTarget = null;

  public abstract void openFile();

  public abstract void openFileDiff();

  /**
   * Opens each file in array order, not in view mode, refreshing the page after every file; an
   * empty array does nothing.
   */
  public void openFiles(File[] files)
  {
    for (int x = 0; x < files.length; x++)
    {
      openFile(files[x], false);

      refreshPage();
    }
  }

  protected abstract void openFile(File source, boolean forView);

  protected abstract void dropFile(File source, boolean forView);

  protected abstract void openDiff();

  /**
   * Default hook that does nothing and returns false; drop() calls it but ignores the result.
   */
  protected boolean checkOverwrite(
    boolean edge, boolean other, boolean forView, boolean temp)
  {
    return false;
  }

  /**
   * Handler for "view both" toolbar button clicks.
   */
  protected final void toggleDiff()
  {
    if (viewBothButton.isSelected()) {
      currentFile.setDiffVisible(true);

      if (currentFile.hasDiff()) {
        // A diff layer already exists, so just refresh to show it.
        refreshPage();
      } else {
        // No diff layer exists, so let one be chosen.
        openDiff();
      }
    } else {
      // Read before hiding, so the choice of refresh reflects the state on entry.
      boolean hadDiff = currentFile.hasDiff();

      currentFile.setDiffVisible(false);

      if (hadDiff) {
        // There was a diff layer, so refresh to hide it.
        refreshPage();
      } else {
        // Otherwise, it is enough to just update the toolbar.
        refreshView();
      }
    }
  }

  protected abstract void refreshView();

  private void setProgress(int percent)
  {
    progressBar.setValue(percent);
  }

  protected abstract void setupChooser();

  public FileHeaderPanel(
    CadDocument owner, ViewHost source, Frame parent, boolean isPrimary)
  {
    super(owner, source, parent, isPrimary, true, true);

    if (Log.debug) Log.logMessage("FileHeader panel init 1");
    {
      // In secondary mode no chooser is built and fileChooser stays null, so chooser-dependent
      // subclass code must not run then.
      if (! owner.isSecondaryMode()) {
        String initialPath = owner.params.lastPath;

        // The current look and feel is saved and the system one installed so the chooser is
        // created with it; the saved one is restored afterwards, and a failure to switch is only
        // printed.
        LookAndFeel oldLAF = UIManager.getLookAndFeel();

        try {
          UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
          ex.printStackTrace();
          System.out.println("Exception: " + ex.getMessage());
        }

        if (Log.debug) Log.logMessage("FileHeader panel init 2");

        if (Log.debug)
          Log.logMessage("Initializing file chooser; Path=" +
            (initialPath == null ? "null" : initialPath));

        // Tracked read-only documents get a FileChooser that ignores the last path; otherwise the
        // chooser starts in the last used path when one is set.
        this.fileChooser = owner.isTrackedReadOnly()
          ? new FileChooser()
          : (initialPath != null
              ? new JFileChooser(initialPath)
              : new JFileChooser());

        if (Log.debug) Log.logMessage("Done");

        if (Log.debug) Log.logMessage("FileHeader panel init 3");
        {
          if (Log.debug) Log.logMessage("FileHeader panel init 32");
          {
            try {
              UIManager.setLookAndFeel(oldLAF);
            } catch (Exception ex) {
              ex.printStackTrace();
              System.out.println("Exception: " + ex.getMessage());
            }
          }

          if (Log.debug) Log.logMessage("FileHeader panel init 33");
          {
            // Multi-selection is enabled before setupChooser(), so the subclass sees it already on
            // and may change it.
            fileChooser.setMultiSelectionEnabled(true);

            setupChooser();
          }
        }

        if (Log.debug) Log.logMessage("FileHeader panel init 4");
      }

      setLayout(new BorderLayout());

      add(topPanel, BorderLayout.NORTH);

      add(bottomPanel, BorderLayout.SOUTH);

      openDropTarget = new DropTarget(openButton, this);

      ToolbarUtil.configureButton(
        openButton, this, "FileOpen20.gif", null, "FileOpenTT", null,
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            openFile();
          }
        },
        null, null
      );

      openButton.setDropTarget(openDropTarget);

      pageCombo.setRenderer(new DefaultListCellRenderer() {
        public final Component getListCellRendererComponent(
          JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus)
        {
          super.getListCellRendererComponent(
            list, value, index, isSelected, cellHasFocus);

          if (value instanceof DocumentItem) {
            DocumentItem item = (DocumentItem) value;

            String s = item.toString();

            // An empty label is replaced with a space so the list cell is not drawn with zero
            // height.
            if (s.length() == 0) {
              s = " ";
            }

            // Index -1 is the combo's closed display area; there the selected item is bolded when
            // it has a diff and the display mode is not 1, with its text HTML-escaped first.
            if (index == -1 &&
              item.hasDiff() &&
              session.getDisplayMode() != 1)
            {
              s = "<html><b>" + TextNode.escapeHtml(s, true) + "</b></html>";
            }

            setText(s);

            setToolTipText(item.getDescription());
          } else if (value instanceof String) {
            String s = (String) value;

            setText(s);

            setToolTipText(s);
          }

          return this;
        }
      });

      // The clear-list entry is kept as the last combo item; onDocumentChanged removes and re-adds
      // it so it stays at the end.
      pageCombo.addItem(clearListLabel);

      pageCombo.setMaximumSize(new Dimension(2048, 23));

      pageCombo.setToolTipText(currentFile.getDescription());

      pageCombo.setMaximumRowCount(22);

      pageDropTarget = new DropTarget(pageCombo, this);

      pageCombo.setDropTarget(pageDropTarget);

      titleField.setMaximumSize(new Dimension(2048, 22));

      titleField.setText(currentFile.getTitle());

      titleField.setToolTipText(currentFile.getDescription());

      titleField.setDropTarget(new DropTarget(titleField, this));

      viewDropTarget = new DropTarget(viewBothButton, this);

      ToolbarUtil.configureButton(
        viewBothButton, this, "ViewBoth20.gif", "ViewBoth20Disabled.gif",
        "FileDiffTT", null,
        new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            toggleDiff();
          }
        },
        null, null
      );

      viewBothButton.setDropTarget(viewDropTarget);

      if (Log.debug) Log.logMessage("FileHeader panel init 5");
      {
        // Range 0 to 100 matches the progress values passed to progressListener.setMode().
        progressBar = new JProgressBar(0, 100);

        progressBar.setMaximumSize(new Dimension(82, 22));

        progressBar.setPreferredSize(new Dimension(82, 22));

        progressBar.setForeground(PPMetalTheme.getHighlightColor());

        progressBar.setBorder(new EmptyBorder(-1, -1, 0, 0));

        progressBar.setIndeterminate(false);

        progressBar.setString(null);

        progressBar.setValue(0);

        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));

        progressPanel.add(progressBar);

        progressPanel.setMaximumSize(progressBar.getMaximumSize());

        progressPanel.setBorder(new LineBorder(
          PPMetalTheme.getControlInfoColor(), 1));

        openDiffDropTargetAlt = new DropTarget(openDiffButton, this);

        ToolbarUtil.configureButton(
          openDiffButton, this, "FileOpen20.gif", null,
          "FileOpenDiffTT", null,
          new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
              openDiff();
            }
          },
          null, null
        );

        openDiffButton.setDropTarget(openDiffDropTargetAlt);

        infoDropTarget = new DropTarget(infoLabel, this);

        infoLabel.setMaximumSize(new Dimension(2048, 22));

        infoLabel.setText(currentFile.getDiffTitle());

        infoLabel.setToolTipText(currentFile.getDiffDescription());

        infoLabel.setDropTarget(infoDropTarget);

        infoLabel.setMinimumSize(new Dimension(20, 20));

        infoLabel.setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(PPMetalTheme.getWindowColor()),
            BorderFactory.createEmptyBorder(1, 4, 2, 4)));

        infoLabel.setVerticalAlignment(JLabel.TOP);

        // The drop target on the panel itself is not stored in a field, so in drop() none of the
        // target flags match: openFlag stays true and viewTarget false, and dropped files are
        // simply opened.
        source.setDropTarget(new DropTarget(this, this));

        if (Log.debug) Log.logMessage("FileHeader panel init 6");

        // Must exist before setSource() below, which registers it and pushes the host's current
        // progress into the bar.
        progressListener = new ViewStub() {
          public final void setMode(int mode) {
            setProgress(mode);
          }
        };

        setSource(source);

        source.addViewStub(new ViewStub() {
          public final void setMode(int mode) {
            // Printing is enabled only once the host reports progress 100.
            printButton.setEnabled(mode == 100);
          }
        });

        owner.addViewListener(new ViewListener() {
          public final void onIndexChanged(
            int index)
            throws Exception
          {
            FileHeaderPanel.this.pageCombo.repaint();

            refreshView();
          }

          public final void onVisibilityChanged(
            boolean state)
            throws Exception
          {
            // When the view is hidden, the selection falls back to the session's current page.
            if (! state) {
              selectDefault();
            }
          }

          public final void onDocumentChanged(
            DocumentItem item)
            throws Exception
          {
            pageCombo.removeItem(clearListLabel);

            pageCombo.addItem(clearListLabel);

            if (pageCombo.getSelectedItem() != item) {
              pageCombo.setSelectedItem(item);
            }
          }
        });

        if (Log.debug) Log.logMessage("FileHeader panel init done");
      }
    }
  }

  public final void closeFile()
  {
    // A loaded item is replaced by a fresh one built from the session level code; an unloaded one
    // keeps its identity and only loses its URL.
    if (currentFile.isLoaded()) {
        // Replace the current item with a fresh one.
        currentFile = new DocumentItem(session.params.levelCode);
    } else {
        // Clear the file information but keep the item.
        currentFile.setUrl(null);
    }

    refreshPage();
  }

  public final void clearList()
  {
    // After the session is reset, the clear-list entry is re-added and a fresh item becomes
    // current before the page is refreshed.
    session.closeAndReset();

    pageCombo.addItem(clearListLabel);

    currentFile = new DocumentItem(session.params.levelCode);

    refreshPage();
  }

  public void dragEnter(DropTargetDragEvent dtde)
  {
    // Every drag is accepted on entry; filtering by data flavour happens only in drop().
    dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }

  public void dragExit(DropTargetEvent dte) {}

  public void dragOver(DropTargetDragEvent dtde) {}

  public void dropActionChanged(DropTargetDragEvent dtde) {}

  public synchronized void drop(DropTargetDropEvent dtde)
  {
    try {
      if (Log.debug) Log.logMessage("Drop: source actions=" +
        (dtde.getSourceActions() & 7));

      if (Log.debug) Log.logMessage("Drop: drop actions=" +
        (dtde.getDropAction() & 7));

      // Copy mode means the move bit is absent from the drop action, e.g. a plain copy drop gives
      // copyFlag true.
      boolean copyFlag =
        (dtde.getDropAction() & DnDConstants.ACTION_MOVE) == 0;

      Transferable transfer = dtde.getTransferable();

      if (transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

        List fileList = (List)
          transfer.getTransferData(DataFlavor.javaFileListFlavor);

        Iterator iterator = fileList.iterator();

        boolean clearTarget = dtde.getSource().equals(clearDropTarget);

        boolean pageTarget = dtde.getSource().equals(pageDropTarget);

        boolean openTarget = dtde.getSource().equals(openDropTarget) ||
          dtde.getSource().equals(openDiffDropTarget);

        // Files are dropped instead of opened when they land on the page combo while the current
        // item has a diff, or on the clear target while it is loaded.
        boolean openFlag = !(currentFile.hasDiff() && pageTarget) &&
          !(currentFile.isLoaded() && clearTarget);

        // View mode needs a loaded current item and one of the diff-related targets or the page
        // combo.
        boolean viewTarget = currentFile.isLoaded() &&
          (dtde.getSource().equals(viewDropTarget) ||
          dtde.getSource().equals(openDiffDropTargetAlt) ||
          dtde.getSource().equals(extraDropTarget) ||
          dtde.getSource().equals(infoDropTarget) ||
          dtde.getSource().equals(pageDropTarget));

        // In copy mode the overwrite hook runs first, then the same two conditions are
        // re-evaluated, so openFlag turns true only if the current item no longer matches either
        // one.
        if (! openFlag && copyFlag) {
          checkOverwrite(true, false, viewTarget, false);

          if (currentFile.hasDiff() && pageTarget ||
              currentFile.isLoaded() && clearTarget)
          {
            openFlag = false;
          } else {
            openFlag = true;
          }
        }

        // Holds what session.getColorLists() returns after each intermediate refresh; with
        // multiFile set, a file whose path is already in it is skipped.
        Vector pages = new Vector(fileList.size());

        // The wait cursor is restored in the finally block even if opening or dropping throws.
        session.setWaitCursor(true);

        try {
          while (iterator.hasNext()) {
            File file = (File) iterator.next();

            // Handle case of duplicates being dropped in.
            if (!multiFile || !pages.contains(file.getPath())) {
              if (openFlag) {
                openFile(file, viewTarget);
              } else {
                dropFile(file, viewTarget);
              }

              // Need to refresh list after all but the last image.
              if (!multiFile ||
                  !iterator.hasNext() ||
                   clearTarget ||
                   openTarget
                  )
              {
                openFlag = false;
              } else {
                refreshPage();

                pages.addAll(session.getColorLists());
              }
            }
          }
        } finally {
          session.setWaitCursor(false);
        }

        // The drop is reported complete before the final refresh, and a view-mode drop also makes
        // the diff visible.
        dtde.getDropTargetContext().dropComplete(true);

        if (viewTarget && !currentFile.isDiffVisible()) {
          currentFile.setDiffVisible(true);
        }

        refreshPage();

        return;
      } else {
        // Drops without a file list are refused.
        System.err.println("Rejected");

        dtde.rejectDrop();

        return;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } catch (UnsupportedFlavorException ufe) {
      ufe.printStackTrace();
    }

    // Reached only when reading the transfer data threw, so the drop is reported as failed.
    dtde.getDropTargetContext().dropComplete(false);
  }

  public final void setSource(ViewHost owner)
  {
    // Passing the current host again is a no-op, so the listener is never registered twice.
    if (owner == this.source) return;

    if (this.source != null) {
      this.source.removeViewStub(progressListener);
    }

    this.source = owner;

    // The new host must be non-null; the bar is synced at once instead of waiting for the next
    // progress change.
    this.source.addViewStub(progressListener);

    progressListener.setMode(this.source.getProgress());
  }

  private void selectDefault()
  {
    // Resets the current item to the session's current page and updates combo and navigator to
    // match.
    currentFile = session.currentPage;

    pageCombo.setSelectedItem(currentFile);

    pageCombo.repaint();

    navigator.refreshState();
  }
}
