/*
 * A check box whose icon is a colour swatch and whose tooltip and optional text come from a
 * SpotColor, and which can be dragged and dropped when its colour is selectable and a drop
 * listener is supplied. The model constructor sets up the icon, font and labels through
 * refreshLabels, then registers the box as its own drag source and drop target. A drag carries the
 * colour's number as a string. A drop onto the box clears the bold hover font and passes the event
 * to the supplied listener. The second constructor builds a plain italic entry with no model.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

final class ColorLabelCheckBox
    extends JCheckBox
    implements DragGestureListener, DragSourceListener,
        DropTargetListener {
  SpotColor colorModel = null;
  DragSource dragSource = null;
  DropTarget dropTarget;
  DropTargetListener dropListener = null;
  static final int ICON_WIDTH = 16;
  static final int ICON_HEIGHT = 16;
  private boolean useLabelText;

  /**
   * px is passed on as the layout index for refreshLabels, and hidden only adds a hint to the
   * tooltip. Drag and drop are wired up only when the colour is selectable and dropListener is
   * non-null.
   */
  public ColorLabelCheckBox(SpotColor cm, final int px,
      final boolean hidden, boolean useLabelText,
      DropTargetListener dropListener, boolean useEcadOverlay,
      boolean printing) {
    super("", null, false);
    this.useLabelText = useLabelText;
    colorModel = cm;
    this.dropListener = dropListener;
    setIcon(createIcon(colorModel.enabled,
        colorModel.color));
    setMargin(new Insets(0, 0, 0, 0));
    setFont(PPMetalTheme.getPlainFont());
    setFocusable(false);
    refreshLabels(
        px, hidden, useEcadOverlay, printing);
    // Without a drop listener no drag source or drop target is created, so drop() never reaches
    // dropListener.drop with a null listener through this box.
    if (colorModel.isSelectable() && (dropListener != null)) {
      dragSource = new DragSource();
      dragSource.createDefaultDragGestureRecognizer(this,
          DnDConstants.ACTION_MOVE,
          this);
      // The DropTarget constructor attaches itself to this component, so the instance does not
      // need to be kept in a field.
      new DropTarget(this, this);
      setCursor(Cursor.getPredefinedCursor(
          Cursor.MOVE_CURSOR));
    }
  }

  /**
   * colorModel stays null here, so refreshLabels and the drag and drop handlers, which all read
   * colorModel, must not be used on a box built this way.
   */
  public ColorLabelCheckBox(String label,
      boolean selected, Color color, boolean useLabelText) {
    super(label, null, selected);
    this.useLabelText = useLabelText;
    setIcon(ColorLabelCheckBox.createIcon(false,
        color));
    setMargin(new Insets(0, 0, 0, 0));
    setFont(PPMetalTheme.getItalicFont());
    setFocusable(false);
  }

  public static ImageIcon createIcon(boolean plot,
      Color color) {
    return SpotColor.createSwatchIcon(plot,
        color, ColorLabelCheckBox.ICON_WIDTH,
        ColorLabelCheckBox.ICON_HEIGHT);
  }

  /**
   * The text is replaced only when useLabelText is set; otherwise any existing text stays. The
   * tooltip is rebuilt on every call, and when hidden is set it includes a platform-specific hint
   * picked by message key for macOS or other systems.
   */
  public final void refreshLabels(final int layoutIndex,
      final boolean hidden,
      final boolean useEcadOverlay,
      final boolean printing) {
    String txt;
    String descr = "";
    if (useLabelText) {
      descr = colorModel.getLabel(layoutIndex,
          useEcadOverlay);
      setText(descr);
    }
    if (hidden) {
      txt = Messages.getString(
          MainApplet.isMacOs()
          ? "ChanEditColorLabelMacTT"
          : "ChanEditColorLabelTT");
    } else {
      txt = null;
    }
    setToolTipText(colorModel.toHtml(txt,
        printing));
  }

  public final void dragGestureRecognized(
      DragGestureEvent event) {
    if (!colorModel.isSelectable()) {
      return;
    }
    // The payload is just the colour number as text, so colour 7 is sent as "7"; the drop listener
    // must parse it back.
    StringSelection transferable = new StringSelection(String.valueOf(
        colorModel.getNumber()));
    if (DragSource.isDragImageSupported()) {
      // The drag image is the swatch from getIcon(), offset 10 pixels right and down from the
      // cursor. The cast holds because both constructors install an ImageIcon from createIcon.
      Point loc = new Point(10, 10);
      event.startDrag(DragSource.DefaultMoveDrop,
          ((ImageIcon) getIcon()).getImage(),
          loc,
          transferable,
          this);
    } else {
      event.startDrag(DragSource.DefaultMoveDrop,
          transferable);
    }
  }

  public final void dragEnter(DragSourceDragEvent event) {
  }

  public final void dragOver(DragSourceDragEvent event) {
  }

  public final void dragExit(DragSourceEvent event) {
  }

  public final void dropActionChanged(
      DragSourceDragEvent event) {
  }

  public final void dragDropEnd(DragSourceDropEvent event) {
  }

  /**
   * While a drag hovers over a selectable box its font turns bold. dragExit and drop restore the
   * plain theme font, so the highlight does not stick.
   */
  public final void dragEnter(DropTargetDragEvent event) {
    if (!colorModel.isSelectable()) {
      return;
    }
    setFont(getFont().deriveFont(Font.BOLD));
  }

  public final void dragOver(DropTargetDragEvent event) {
  }

  public final void dragExit(DropTargetEvent event) {
    if (!colorModel.isSelectable()) {
      return;
    }
    setFont(PPMetalTheme.getPlainFont());
  }

  public final void dropActionChanged(
      DropTargetDragEvent event) {
  }

  public final void drop(DropTargetDropEvent event) {
    if (!colorModel.isSelectable()) {
      return;
    }
    setFont(PPMetalTheme.getPlainFont());
    dropListener.drop(event);
  }
}
