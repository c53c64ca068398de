/*
 * Defines a Metal-based look and feel that installs PPMetalTheme as the current Metal theme and
 * builds its own defaults table. getDefaults fills class and system color defaults and swaps in
 * this package's scroll bar and split pane UI classes. It then adds component defaults and
 * overrides borders, option pane icons, split pane colors, key bindings and the tooltip color. The
 * nested CloseIcon draws the internal frame close button and takes its colors from an enclosing
 * AnnotationDialog when there is one.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalBorders;

public final class ViewerLookAndFeel extends MetalLookAndFeel {
  /**
   * theme is still null whenever the constructor runs, so each instance creates its own theme,
   * which then becomes the global Metal theme.
   */
  PPMetalTheme theme = null;

  public ViewerLookAndFeel(boolean useTrebuchet) {
    if (this.theme == null) {
      this.theme = new PPMetalTheme(useTrebuchet);
    }

    // setCurrentTheme is static, so the most recently constructed instance decides the theme for
    // all Metal components.
    MetalLookAndFeel.setCurrentTheme(this.theme);
  }

  public final UIDefaults getDefaults() {
    UIDefaults temp = new UIDefaults();
    super.initClassDefaults(temp);
    super.initSystemColorDefaults(temp);

    String layoutClassPrefix = "com.valvonex.bitmapview.client.";
    // Swing resolves these UI class names by reflection, so classes with exactly these names must
    // exist in this package.
    temp.put("ScrollBarUI", layoutClassPrefix + "PPScrollBarUI");
    temp.put("SplitPaneUI", layoutClassPrefix + "PPSplitPaneUI");

    // The border, icon and color puts below come after this call so they replace the values it
    // sets for the same keys; put earlier, they would be overwritten.
    super.initComponentDefaults(temp);

    // One border instance is shared by buttons and toggle buttons.
    MetalBorders.ButtonBorder btnBorder = new MetalBorders.ButtonBorder();
    temp.put("Button.border", btnBorder);
    temp.put("ToggleButton.border", btnBorder);
    temp.put("TitledBorder.border", BorderFactory.createLineBorder(PPMetalTheme.getHighlightColor()));

    temp.put("InternalFrame.border", new MetalBorders.InternalFrameBorder());
    temp.put("InternalFrame.closeIcon", createCloseIcon(16));

    // makeIcon loads each image lazily as a resource relative to the runtime class of this look
    // and feel.
    temp.put("OptionPane.errorIcon", LookAndFeel.makeIcon(super.getClass(), "images/Error.gif"));
    temp.put("OptionPane.informationIcon", LookAndFeel.makeIcon(super.getClass(),
        "images/Inform.gif"));
    temp.put("OptionPane.warningIcon", LookAndFeel.makeIcon(super.getClass(), "images/Warn.gif"));
    temp.put("OptionPane.questionIcon", LookAndFeel.makeIcon(super.getClass(),
        "images/Question.gif"));

    temp.put("SplitPane.background", this.theme.getControlHighlight());
    temp.put("SplitPane.highlight", this.theme.getControlHighlight());
    temp.put("SplitPane.darkShadow", this.theme.getControlHighlight());
    // Arrow and keypad keys step the divider, HOME and END move it to its limits, F12 starts a
    // resize and F11 toggles focus.
    temp.put("SplitPane.ancestorInputMap",
        new UIDefaults.LazyInputMap(new Object[] { "UP", "negativeIncrement", "DOWN",
            "positiveIncrement", "LEFT", "negativeIncrement", "RIGHT", "positiveIncrement",
            "KP_UP", "negativeIncrement", "KP_DOWN", "positiveIncrement", "KP_LEFT",
            "negativeIncrement", "KP_RIGHT", "positiveIncrement", "HOME", "selectMin", "END",
            "selectMax", "F12", "startResize", "F11", "toggleFocus" }));

    temp.put("ToolTip.background", PPMetalTheme.getTooltipColor());
    return temp;
  }

  public final String getDescription() {
    return "Brightfield Viewer Look And Feel by Brightfield Graphics (c) 2006-2010 Brightfield Graphics";
  }

  public final String getID() {
    return super.getID();
  }

  public final String getName() {
    return "Brightfield Viewer Look And Feel";
  }

  public final boolean isNativeLookAndFeel() {
    return false;
  }

  public final boolean isSupportedLookAndFeel() {
    return true;
  }

  private static Icon createCloseIcon(int size) {
    return new CloseIcon(size);
  }

  private static final class CloseIcon implements Icon, UIResource, Serializable {
    int size = 16;

    /**
     * These half-transparent colors are used only when the button sits in an AnnotationDialog, so
     * the dialog's fill shows through the trim.
     */
    static final Color borderColor = new Color(80, 80, 80, 128);

    static final Color outlineColor = new Color(80, 80, 80, 128);

    static final Color highlightColor = new Color(200, 200, 200, 128);

    static final Color innerHighlightColor = new Color(200, 200, 200, 128);

    public CloseIcon(int size) {
      this.size = size;
    }

    public final void paintIcon(Component c, Graphics g, int x, int y) {
      // c must be a JButton that has a grandparent, or the cast or the getParent chain below
      // throws.
      JButton b = (JButton) c;
      ButtonModel model = b.getModel();
      Color backColor = MetalLookAndFeel.getPrimaryControl();
      Color innerColor = MetalLookAndFeel.getPrimaryControl();
      Color shadowColor = MetalLookAndFeel.getPrimaryControlDarkShadow();
      Color outlineColor = MetalLookAndFeel.getBlack();
      Color highlightColor = MetalLookAndFeel.getWhite();
      Color innerHighlightColor = MetalLookAndFeel.getWhite();
      Container pp = c.getParent().getParent();
      if (pp instanceof AnnotationDialog) {
        backColor = ((AnnotationDialog) pp).getFillColor();
        innerColor = backColor;
        shadowColor = ViewerLookAndFeel.CloseIcon.borderColor;
        outlineColor = ViewerLookAndFeel.CloseIcon.outlineColor;
        highlightColor = ViewerLookAndFeel.CloseIcon.highlightColor;
        innerHighlightColor = ViewerLookAndFeel.CloseIcon.innerHighlightColor;
      }

      // The paintActive client property picks the pressed fill: the primary control shadow for an
      // active frame, the plain control shadow otherwise. In both cases the highlight takes the
      // fill color and the shadow takes the outline color.
      if (b.getClientProperty("paintActive") == Boolean.TRUE) {
        if (model.isPressed() && model.isArmed()) {
          innerColor = MetalLookAndFeel.getPrimaryControlShadow();
          highlightColor = innerColor;
          shadowColor = outlineColor;
        }
      } else {
        if (model.isPressed() && model.isArmed()) {
          innerColor = MetalLookAndFeel.getControlShadow();
          highlightColor = innerColor;
          shadowColor = outlineColor;
        }
      }

      // lastCrossX is the icon's center. With size 16 it is 8, so the short highlight stroke runs
      // from (8,10) to (10,8).
      int lastCrossX = this.size / 2;
      // All drawing uses coordinates relative to the icon's corner. The translate is undone at the
      // end so the caller's Graphics keeps its origin.
      g.translate(x, y);

      // Draw the filled in background of the button.
      g.setColor(backColor);
      // With size 16 the outer fill covers 16x16 pixels and the inner fill covers 10x10 pixels
      // starting at (3,3).
      g.fillRect(0, 0, this.size, this.size);

      // Draw the inner most fill of the button.
      g.setColor(innerColor);
      g.fillRect(3, 3, this.size - 6, this.size - 6);

      // Draw the custom close icon.

      // Draw trim around icon
      g.setColor(outlineColor);
      g.drawRect(1, 1, this.size - 3, this.size - 3);
      g.drawRect(2, 2, this.size - 5, this.size - 5);

      // Draw right and bottom highlight on filled in drawing
      g.setColor(innerHighlightColor);
      g.drawRect(2, 2, this.size - 3, this.size - 3);

      // Draw left and top shadow on filled in drawing
      g.setColor(shadowColor);
      g.drawRect(2, 2, this.size - 4, this.size - 4);

      g.drawLine(3, this.size - 3, 3, this.size - 3);
      g.drawLine(this.size - 3, 3, this.size - 3, 3);

      // Draw slanting line
      g.setColor(outlineColor);
      g.drawLine(4, 5, 5, 4);
      g.drawLine(4, this.size - 6, this.size - 6, 4);

      // Draw lighter slanting line
      g.setColor(highlightColor);
      g.drawLine(6, this.size - 5, this.size - 5, 6);
      g.drawLine(lastCrossX, lastCrossX + 2, lastCrossX + 2, lastCrossX);
      g.drawLine(this.size - 5, this.size - 5, this.size - 4, this.size - 5);
      g.drawLine(this.size - 5, this.size - 4, this.size - 5, this.size - 4);

      // Draw thick X
      g.setColor(shadowColor);

      // Draw line under the light line
      g.drawLine(5, 5, this.size - 6, this.size - 6);
      // Three parallel diagonals from top left to bottom right make one arm three pixels wide, and
      // the two lines below make the other arm two pixels wide.
      g.drawLine(6, 5, this.size - 5, this.size - 6);
      g.drawLine(5, 6, this.size - 6, this.size - 5);

      g.drawLine(5, this.size - 5, this.size - 5, 5);
      // Draw line in the X
      g.drawLine(5, this.size - 6, this.size - 6, 5);

      g.translate(-x, -y);
    } // end icon.paint()

    public final int getIconWidth() {
      return this.size;
    }

    public final int getIconHeight() {
      return this.size;
    }
  } // end icon class
};
