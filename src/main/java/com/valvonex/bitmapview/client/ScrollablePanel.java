/*
 * Wraps a ViewHost canvas with its own horizontal and vertical scroll bars and keeps them, the
 * canvas view position and keyboard scrolling in step. The registered view stub receives render
 * settings and computes extent, the content size, and offset, the view position. updateScrollBars
 * then shows only the needed bars and syncs their models to these values. Bar adjustments and
 * arrow keys feed new offsets back to the canvas through shiftView. A mouse press on a bar sets
 * dragging, so offsets from a drag are committed only on release.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Rect;
import com.valvonex.libndy.UiUtil;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public final class ScrollablePanel extends JPanel {

  public ScrollablePanel(final ViewHost canvas) {
    this.canvas = canvas;
    canvas.attachScrollable(this);

    setLayout(new BorderLayout());
    setBackground(canvas.getBackgroundColor());

    this.add(canvas);

    // Bars start hidden and unfocusable; updateScrollBars decides when they show.
    horizontalBar.setVisible(false);
    horizontalBar.setFocusable(false);
    verticalBar.setVisible(false);
    verticalBar.setFocusable(false);
    corner.setVisible(false);
    JPanel tmp;
    (tmp = new JPanel(new BorderLayout())).add(horizontalBar, BorderLayout.CENTER);
    // The corner spacer sits right of the horizontal bar, under the vertical one, and shows only
    // when both bars do.
    tmp.add(corner, BorderLayout.EAST);
    this.add(tmp, BorderLayout.SOUTH);
    // One handler serves both bars, both for value changes and for the press and release that
    // bracket a thumb drag.
    ScrollHandler sh;
    horizontalBar.setMinimum(0);
    horizontalBar.addAdjustmentListener(sh = new ScrollHandler());
    horizontalBar.addMouseListener(sh);
    horizontalBar.addMouseMotionListener(sh);
    verticalBar.setMinimum(0);
    verticalBar.addAdjustmentListener(sh);
    verticalBar.addMouseListener(sh);
    verticalBar.addMouseMotionListener(sh);
    this.add(verticalBar, BorderLayout.EAST);
    this.addComponentListener(new ComponentAdapter() {

      public final void componentResized(ComponentEvent event) {
        // On resize the bars are recomputed before the canvas image is refreshed, and any error is
        // shown to the user rather than thrown.
        try {
          updateScrollBars();
          canvas.refreshImage(false);
        } catch (Throwable e) {
          UiUtil.showError(ScrollablePanel.this, null, e);
        }
      }
    });

    canvas.addViewStub(new ViewStub() {

      public final void applyFilter(RenderSettings values) {
        ViewHost.ImageState is = canvas.imageState;
        RenderSettings pre = is.getFilter();
        // Does nothing until the image state has a filter. An empty new bounds rectangle hides the
        // bars. Otherwise extent becomes the size of the current filter's bounds, and offset the
        // distance from the new bounds' top-left to it: a pane at (0,0) with new bounds at
        // (200,100) gives (-200,-100).
        if (pre == null) {
          return;
        }
        Rect r;
        if ((r = is.toRect(values.getBounds())).getHeight() == 0
           || r.getWidth() == 0) {
          hideScrollBars();
          return;
        }
        Rect pane = is.toRect(pre.getBounds());
        r.normalize();
        pane.normalize();
        extent = new Point(pane.getWidth(), pane.getHeight());
        offset = new Point(pane.topLeft.x - r.topLeft.x, pane.topLeft.y - r.topLeft.y);
        // Bars are rebuilt on first use or when the resolution changes, and otherwise only when no
        // thumb drag is in progress.
        boolean resize = current == null || current.resX != values.resX || current.resY != values.resY;
        current = values.copy((Vector) null);
        if (resize || !dragging) {
          updateScrollBars();
        }
      }

      public final void setOverlayColor(Color color) {
        ScrollablePanel.this.setBackground(color);
      }
    });
  }

  public final void handleKeyEvent(KeyEvent event) {
    // With Ctrl, arrow keys move by the unit increment, which updateScrollBars sets to a quarter
    // view; with Shift alone they move by the block increment, a whole view. Plain arrows are
    // ignored. Because offset is the negative scroll position, Up and Left add and Down and Right
    // subtract.
    boolean ctrl = (event.getModifiers() & MouseEvent.CTRL_MASK) != 0;
    boolean shift = (event.getModifiers() & MouseEvent.SHIFT_MASK) != 0;
    if (ctrl == false && shift == false) {
      return; // only interested if CTRL or SHIFT is pressed
    }

    setOffset(this.offset);

    switch (event.getKeyCode()) {
      case KeyEvent.VK_UP:
        this.offset.y += ctrl ? verticalBar.getUnitIncrement() : verticalBar.getBlockIncrement();
        break;
      case KeyEvent.VK_DOWN:
        this.offset.y -= ctrl ? verticalBar.getUnitIncrement() : verticalBar.getBlockIncrement();
        break;
      case KeyEvent.VK_LEFT:
        this.offset.x += ctrl ? horizontalBar.getUnitIncrement() : horizontalBar.getBlockIncrement();
        break;
      case KeyEvent.VK_RIGHT:
        this.offset.x -= ctrl ? horizontalBar.getUnitIncrement() : horizontalBar.getBlockIncrement();
        break;
      default:
        break;
    }
    this.offset.x = clampOffset(this.offset.x, extent.x, horizontalBar);
    this.offset.y = clampOffset(this.offset.y, extent.y, verticalBar);
    shiftView(this.offset, true);
    canvas.repaintCanvas();
    event.consume();
  }

  /**
   * Keeps an offset between -(extent - visible amount) and 0, and forces 0 when the bar is hidden.
   * With extent 1000 and 400 visible, -700 becomes -600 and 20 becomes 0.
   */
  private static int clampOffset(int value, int extent, JScrollBar bar) {
    int limit = bar.isVisible() ? extent - bar.getVisibleAmount() : 0;
    return Math.min(0, Math.max(value, -limit));
  }

  private void hideScrollBars() {
    // The canvas layout is refreshed only if a bar was actually showing.
    boolean reset = horizontalBar.isVisible() || verticalBar.isVisible();
    horizontalBar.setVisible(false);
    verticalBar.setVisible(false);
    corner.setVisible(false);
    if (reset) {
      canvas.refreshLayout();
    }
  }

  private void updateScrollBars() {
    // horChanged and verChanged hold the bars' previous visibility; they are compared at the end
    // to decide on a layout refresh.
    boolean horChanged = horizontalBar.isVisible();
    boolean verChanged = verticalBar.isVisible();

    Rectangle parentRect = getVisibleRect();
    int sx, sy;
    int canvasHeight = parentRect.height;
    int canvasWidth = parentRect.width;
    // Each bar takes scrollbarWidth from the other axis, so a vertical bar can force a horizontal
    // one. In a 500x400 view with extent 490x450, the vertical bar is needed and the width drops
    // to 484; 490 then needs a horizontal bar too, leaving 484x384.
    boolean horizontalNeeded = extent.x > canvasWidth;
    if (horizontalNeeded) {
      canvasHeight -= scrollbarWidth;
    }
    boolean verticalNeeded = extent.y > canvasHeight;
    if (verticalNeeded) {
      canvasWidth -= scrollbarWidth;
      if (!horizontalNeeded && extent.x > canvasWidth) {
        horizontalNeeded = true;
        canvasHeight -= scrollbarWidth;
      }
    }

    // With no room left, the bars are left exactly as they were.
    if (canvasWidth <= 0 || canvasHeight <= 0) {
      return;
    }
    scrollable = horizontalNeeded || verticalNeeded;

    if (horizontalNeeded) {
      // Pulls the offset back so the view does not run past the content's end, then keeps it at 0
      // or below.
      if (-(offset.x) + canvasWidth > extent.x) {
        offset.x = -(extent.x - canvasWidth);
      }
      if (offset.x > 0) {
        offset.x = 0;
      }


      // An existing model with the same view size and maximum only has its value moved. Otherwise
      // a new model is built with value -offset, the view width as extent and a range of 0 to
      // extent.x, plus a whole-view block step and a quarter-view unit step.
      if (horizontalBar.getModel().getExtent() == canvasWidth && horizontalBar.getModel().getMaximum() == extent.x) {
        sx = horizontalBar.getModel().getValue();
        if (sx != -offset.x) {
          if (Log.debug) {
            Log.logMessage("recalculateScrollBars: HOR setValue(" + -offset.x + ")");
          }
          horizontalBar.setValue(-offset.x);
        }
      } else {
        if (Log.debug) {
          Log.logMessage("recalculateScrollBars: HOR set DefaultBoundedRangeModel(" + -offset.x + ", " + canvasWidth + ", 0, " + extent.x + ")");
        }
        horizontalBar.setModel(new DefaultBoundedRangeModel(-offset.x, canvasWidth, 0, extent.x));
        horizontalBar.setBlockIncrement(Math.max(canvasWidth, 1));
        horizontalBar.setUnitIncrement(Math.max(canvasWidth / 4, 1));
        horizontalBar.setValueIsAdjusting(true);
      }
    }
    horizontalBar.setVisible(horizontalNeeded);

    if (verticalNeeded) {
      // Same clamping and model sync as the horizontal bar, on the y axis.
      if (-(offset.y) + canvasHeight > extent.y) {
        offset.y = -(extent.y - canvasHeight);
      }
      if (offset.y > 0) {
        offset.y = 0;
      }


      if (verticalBar.getModel().getExtent() == canvasHeight && verticalBar.getModel().getMaximum() == extent.y) {
        sy = verticalBar.getModel().getValue();
        if (sy != -offset.y) {
          if (Log.debug) {
            Log.logMessage("recalculateScrollBars: VER setValue(" + -offset.y + ")");
          }
          verticalBar.setValue(-offset.y);
        }
      } else {
        if (Log.debug) {
          Log.logMessage("recalculateScrollBars: VER set DefaultBoundedRangeModel(" + -offset.y + ", " + canvasHeight + ", 0, " + extent.y + ")");
        }
        verticalBar.setModel(new DefaultBoundedRangeModel(-offset.y, canvasHeight, 0, extent.y));
        verticalBar.setBlockIncrement(Math.max(canvasHeight, 1));
        verticalBar.setUnitIncrement(Math.max(canvasHeight / 4, 1));
        verticalBar.setValueIsAdjusting(true);
      }
    }
    verticalBar.setVisible(verticalNeeded);
    corner.setVisible(horizontalNeeded && verticalNeeded);

    scrollable = false;
    boolean reset = horChanged != horizontalNeeded || verChanged != verticalNeeded;
    if (reset) {
      canvas.refreshLayout();
    }
  }

  private void setOffset(Point value) {
    canvas.scrollTo(value);
  }

  /**
   * When a repaint is asked and scrollable is false, pending canvas work is flushed and the method
   * returns; otherwise, or if flushing throws, the canvas layout is refreshed.
   */
  private void shiftView(Point offset, boolean repaint) {
    Log.logMessage("moveArea(" + offset + ", " + repaint + ")");
    canvas.moveView(offset, repaint);
    if (repaint && !scrollable) {
      try {
        canvas.flushPending();
        return;
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    canvas.refreshLayout();
  }

  /**
   * A null adjustable reads both bars, as on mouse release; otherwise only the changed axis is
   * read and the other keeps offset. Moves of one pixel or less on both axes are ignored. offset
   * is committed only when perform is true, so during a drag it keeps the pre-drag value until
   * release.
   */
  private void onAdjusted(Adjustable c, boolean perform) {
    Point off = null;
    if (c == null) {
      off = new Point(-horizontalBar.getValue(), -verticalBar.getValue());
    } else if (c.getOrientation() == Adjustable.VERTICAL) {
      off = new Point(offset.x, -verticalBar.getValue());
    } else if (c.getOrientation() == Adjustable.HORIZONTAL) {
      off = new Point(-horizontalBar.getValue(), offset.y);
    }
    if (off != null && (Math.abs(offset.x - off.x) > 1 || Math.abs(offset.y - off.y) > 1)) {
      shiftView(off, perform);
      if (perform) {
        offset = off;
      }
    }
  }

  final class ScrollHandler implements MouseListener, MouseMotionListener, AdjustmentListener {

    public final void adjustmentValueChanged(AdjustmentEvent event) {
      // Outside a drag, the canvas gets the old offset before the view is shifted and the new one
      // committed; during a drag the view is shifted without committing.
      if (!dragging) {
        setOffset(offset);
      }
      onAdjusted(event.getAdjustable(), !dragging);
      canvas.repaintCanvas();
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent e) {
      // A press on either bar marks a drag; its release applies both bars' values at once and then
      // ends the drag.
      dragging = true;
    }

    public final void mouseReleased(MouseEvent e) {
      onAdjusted(null, true);
      dragging = false;
      canvas.repaintCanvas();
    }

    public final void mouseMoved(MouseEvent e) {
    }

    public final void mouseDragged(MouseEvent e) {
    }
  }

  /**
   * Last settings applied by the view stub, used to detect a change of resolution.
   */
  RenderSettings current;
  ViewHost canvas;
  JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
  JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL);
  Component corner = Box.createRigidArea(new Dimension(scrollbarWidth, 1));
  boolean scrollable = false;
  /**
   * Content size in pixels, as set by applyFilter.
   */
  Point extent = new Point(0, 0);
  boolean dragging = false;
  /**
   * View position as the negative of the scroll bar values; clampOffset and updateScrollBars keep
   * it at zero or below.
   */
  Point offset = new Point(0, 0);
  /**
   * Thickness reserved for a bar, and the width of the corner spacer.
   */
  static final int scrollbarWidth = 16;
}
