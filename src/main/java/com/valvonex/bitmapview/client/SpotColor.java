package com.valvonex.bitmapview.client;

import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.swing.ImageIcon;

/**
 * A color tag defining a spot color.
 */
public class SpotColor extends ColorTag {
    
  /**
   * Separator. 
   */
  final static String SEPARATOR = " - "; 
  /**
   * Base name. 
   */
  public String baseName;
  /**
   * Base color. 
   */
  public Color baseColor;
  /**
   * Was base color opaque color? "o".
   */
  public boolean baseOpaque;
  /**
   * Flags checked against a mask.
   */
  public long flagMask;
  /**
   * File that color came from. 
   */
  public String filePath;
  /**
   * Has this color been modified since the last commit?
   */
  public boolean modified;
  /**
   * The number of the channel in the file. "fi"
   */
  public int number;
  /**
   * A number representing the order that the channel appears in the color scheme, as set by the user. "ci"
   */
  public int order2;
  /**
   * The color mode of this channel.
   */
  public int colorMode; 
  /**
   * Constructor. Creates a spot color.
   * @param name the name of the spot color.
   * @param rgb the RGB definition of the spot color as a flat integer.
   * @param isOpaque if the color is opaque or tranparent.
   * @param mode the color mode.
   */
  public SpotColor(String name, int rgb, boolean isOpaque, int mode) {
    // Order 1 is odd, so a new color shows no " ?" mark. New colors start modified, and the base
    // fields keep the starting values for isChanged and resetToBase.
    super(name, rgb, isOpaque, 1);
    this.colorMode = mode;
    this.baseName = name;
    // new Color(int) ignores the top byte, so the base color has full alpha.
    this.baseColor = new Color(rgb);
    this.baseOpaque = isOpaque;
    this.flagMask = 0;
    this.order2 = 0;
    this.number = 0;
    this.filePath = null;
    this.modified = true;
  }

  /**
   * Copy constructor.
   * @param other the color tag to copy.
   */
  public SpotColor(SpotColor other) {
    // other.color and other.baseColor must be non-null.
    super(other.label, other.color.getRGB(), other.enabled, other.order);
    this.colorMode = other.colorMode;
    this.flagMask = other.flagMask;
    this.order2 = other.order2;
    this.number = other.number;
    this.baseColor = new Color(other.baseColor.getRGB());
    this.baseOpaque = other.baseOpaque;
    this.baseName = other.baseName;
    this.filePath = other.filePath;
    this.modified = other.modified;
  }

  /**
   * Set the name of the spot color.
   * @param text the name to use.
   */
  public void setName(String text) {
    super.label = text;
  }

  /**
   * Copy the base properties of another color tag into this
   * color tag.
   * @param other the item to copy.
   */
  public final void copyBase(SpotColor other) {
    // Base fields, mode, flags, number and file path are left as they were.
    setName(other.label);
    super.color = new Color(other.color.getRGB());
    super.enabled = other.enabled;
    this.order2 = other.order2;
    super.order = other.order;
    this.modified = other.modified;
  }

  /**
   * Apply the changes read for this channel. A channel group passes them on to its members.
   * @param other the changed values.
   */
  public void applyFrom(SpotColor other) {
    copyBase(other);
  }

  /**
   * Copy another spot color into this one.
   * @param other the element to copy.
   */
  public void copyFrom(SpotColor other) {
    copyBase(other);
    this.colorMode = other.colorMode;
    this.flagMask = other.flagMask;
    this.number = other.number;
    this.baseColor = new Color(other.baseColor.getRGB());
    this.baseOpaque = other.baseOpaque;
    this.baseName = other.baseName;
    this.order = other.order;
    this.filePath= other.filePath;
  }
  
  /**
   * Do this color and another color represent the same spot color?
   * Checks that name, RGB, opacity, order and flags are the same.
   * @return true if they are the same; false if not.
   */
  public boolean equals(Object x) {
    if (x == null) { return false; }
    if (! (x instanceof SpotColor)) { return false; }
    // number, colorMode, filePath and the base fields take no part in equality.
    return sameAs((SpotColor) x);
  }
  
  public String getLabel() {
	  // Mono channels show a localized name instead of their label.
	  if (isMono()) return getUnknownName();
	  return super.getLabel();
  }

  /**
   * Check if color is mono channel. 
   */
  public final boolean isMono() {
    // Reads the parent's label so that the mono check does not pass through the override above.
    return isMonoName(super.getLabel());
  }
  
  
  /**
   * Check if the supplied name is a mono name. 
   */
  public static boolean isMonoName(String name) {
    return (name.equals("Mono"));
  }

  /**
   * Get text for unknown icon. 
   */
  public static String getUnknownName() {
    return Messages.getString("UnknownChannelName");
  }
  
  /**
   * Make a copy of this color tag.
   */
  public Object copy() {
    return (new SpotColor(this));
  }


  /**
   * Is the specified name, color, opacity, number the same? 
   * @param other the other icon.
   * @return true if they are the same; false if not..
   */
  public final boolean sameAs(SpotColor other) {
    if ((label == null) != (other.label == null)) { return false; }
    if ((label != null) && (! label.equals(other.label))) { return false; }
    if ((color == null) != (other.color == null)) { return false; }
    if ((color != null) && (! color.equals(other.color))) { return false; }
    if (enabled != other.enabled) { return false; }
    if (order2 != other.order2) { return false; }
    if (order != other.order) { return false; }
    if (flagMask != other.flagMask) { return false; }
    return true;
  }

  /**
   * Is this printable?
   * @return always true.
   */
  public boolean isPrintable() { return true; }
  /**
   * Is this color custom?
   * @return always false.
   */
  public boolean isCustom() { return false; }
  /**
   * Is this color selectable? Always true.
   * @return always true.
   */
  public boolean isSelectable() { return true; }
  /**
   * Has this color been modified?
   */
  public boolean isChanged() {
    // Only label, color and opacity are compared with the base values; order changes do not count.
    if (label == null) { return false; }
    if (! label.equals(baseName)) { return true; }
    if (! color.equals(baseColor)) { return true; }
    if (enabled != baseOpaque) { return true; }
    return false;
  }
  /**
   * Has the channel order changed?
   */
  public boolean isOrderChanged() {
    if (order2 != number) { return true; }
    return false;
  }
  /**
   * Identity key. 
   */
  private String identityKey() {
    return (label + color + enabled);
  }
  /**
   * Short name for building maps. 
   * @param mode the mode to use in building the map.
   */
  public String getShortName(int mode) {
    String longName;
    String shortName;
    
    // Mode 0 joins label, color and opacity with no separator.
    if (mode == 0) { 
      return identityKey(); 
    }
    longName = getLabel();
    // From mode 3 up, "Process Cyan" becomes "cyan".
    if ((mode >= 3) && (longName.toLowerCase().startsWith("process"))) {
      shortName = longName.toLowerCase().substring("process".length()).trim();
      if (shortName.length() > 0) { return shortName; }
    }
    if (mode >= 2) {
      // From mode 2 up, "Pantone Process Blue C" becomes "blue". This is tested before the plain
      // "pantone" prefix.
      if (longName.toLowerCase().startsWith("pantone process")) {
        shortName = longName.toLowerCase().substring("pantone process".length()).trim();
        if (shortName.length() > 0) {
          shortName = (shortName.indexOf(' ') == -1 ? shortName : 
            shortName.substring(0, shortName.indexOf(' ')));
          return shortName;
        }
      }
      if (longName.toLowerCase().startsWith("pantone")) {
        shortName = longName.toLowerCase().substring("pantone".length()).trim();
        // More than two characters must remain, so "Pantone 185 C" gives "185".
        if (shortName.length() > 2) {
          shortName = (shortName.indexOf(' ') == -1 ? shortName : 
            shortName.substring(0, shortName.indexOf(' ')));
          return shortName;
        }
      }
      if (longName.toLowerCase().equals("cyan")) { return "c"; }
      if (longName.toLowerCase().equals("magenta")) { return "m"; }
      if (longName.toLowerCase().equals("yellow")) { return "y"; }
      if (longName.toLowerCase().equals("black")) { return "k"; }
    }
    // Anything else, and every name in mode 1, is the lower-case label. Mono channels use the
    // localized name here.
    return longName.toLowerCase();
  }
  
  /**
   * Tells us if two short names are equal or not in the given mode.
   */
  public final boolean sameShortName(SpotColor other, int mode) {
    return (getShortName(mode).equals(other.getShortName(mode)));
  }
  
  

  /**
   * Reset name, color and opacity to the base values. 
   */
  public final void resetToBase() {
    label = baseName;
    color = new Color(baseColor.getRGB());
    enabled = baseOpaque;
  }
  
  /**
   * Commit changes to color tag. 
   */
  public void commit() {
    // Commit restores label, color and opacity from the base values and leaves the order fields as
    // they are.
    resetToBase();
    modified = false;
  }
  
  /**
   * Annotate the specified name according to our flag.
   * @param v the string to be annotated. 
   * @param mode the mode.
   * @return the revised string.
   */
  public final String annotate(String v, int mode) {
    String result;

    result = v;
    
    // Mode markers appear only for color modes 0 and 1, and only in modes PageModes.isOther
    // accepts. Suffixes come in this order, e.g. "Cyan (+) ? *".
    if ((getColorMode() == 0) || (getColorMode() == 1)) { 
      if (PageModes.isOther(mode)) {
        result += (getColorMode() == 0) ? " (+)" : " (-)";
      }
    }
    if ((order & 1) != 1) { 
      result += " ?"; 
    }
    if (isChanged()) { 
      result += " *"; 
    }
    return result;
  }

  /**
   * The color mode of this tag.
   */
  public int getColorMode() { 
    return colorMode;
  }
  
  /**
   * Get a display label for a given mode. 
   * @param mode the mode to use.
   * @param showFileNames if file names are to be shown.
   * @return the icon label.
   */
  public String getLabel(int mode, boolean showFileNames) {
    String s;
    
    s = getLabel();
    if (showFileNames) {
      String fileName = getFileName();
      
      // A file name replaces the label only outside those modes.
      if (!PageModes.isOther(mode) && fileName != null && fileName.length() > 0) s = fileName;
    }
    s = annotate(s, mode);
    // Wrapping after annotate puts the markers in italics too.
    if (isMono()) s = "<html><i>" + s + "</i></html>";
    return s;
  }

  
  
  /**
   * Get full color name (including file name if there is one).
   * @return the full label.
   */
  public String getFullName(boolean showFileNames) {
    String sub = this.getFileName();
    
    // E.g. "Cyan - plate.tif". The separator is omitted when there is no file name.
    return (getLabel() + ((showFileNames && sub != null) ? (SpotColor.SEPARATOR + sub ) : ""));
  }
  
  /**
   * Get file name. 
   */
  public String getFileName() {
    File file;
    String name = null;
    
    if ((filePath != null) && (filePath.length() > 0)) {
      file = new File(filePath);
      name = file.getName();
    } 
    return name;
  }
  
  /**
   * Get directory of File. 
   */
  public final String getDirectory() {
    String tail;
    
    if ((filePath != null) && (filePath.length() > 0)) {
      // A path ending in ":" plus the base name loses that tail, so "/jobs/a:Cyan" gives
      // "/jobs/a". Otherwise the path comes back unchanged, possibly null.
      tail = ":" + baseName;
      if (filePath.endsWith(tail)) {
        return filePath.substring(0, filePath.lastIndexOf(tail));
      }
    }
    return filePath;
  }

  
  /**
   * Get base color name. 
   */
  public String getBaseDisplayName() {
    if (isMonoName(baseName)) return getUnknownName();
    return baseName;
  }

  /**
   * Convert to an HTML string with the name, RGB values and opacity.
   * @param prefix an extra line to append, or null.
   * @param addFileName if the file name is to be added to the returned HTML or not.
   * @return the HTML string.
   */
  public final String toHtml(String prefix, boolean addFileName) {
    String result;
    String sep, sub;
    
    sep = "<br>&nbsp;";
    sub = getFileName();
    result = "<html>";
    result += ("&nbsp;"); 
    result += (isMono() ? "<i>" + getLabel() + "</i>" : getLabel());
    result += (" (" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")");
    result += (enabled ? " " + Messages.getString("Opaque") : "");
    if (addFileName && sub != null) {
      result += (sep + sub);
    }
    if (hasValidPath() && !isCustom()) {
      result += (sep + getExtraText());
    }
    if (prefix != null) {
      result += (sep + prefix);
    }
    result += "</html>";
    return result;
  }

  /**
   * Convert to an HTML tooltip string without an extra line.
   * @return the HTML string.
   */
  public final String toHtml(boolean addFileName) {
    return toHtml(null, addFileName);
  }
  
  
  /**
   * Reduce the color tag to a record.
   * @return an encoded color tag. Starts with the file number, followed by the bracketed name, followed by BGR, followed by binary digit (0/1) indicating opaque or not.
   */
  public final String toRecord() throws Exception {
    String result;
    int bgr;
  
    // Blue is the high byte: red 3, green 2, blue 1 gives 65536 + 512 + 3 = 66051.
    bgr = 256 * 256 * color.getBlue() + 256 * color.getGreen() + color.getRed();
    result = 
      ("" + number) + 
      " [" + label + "] " + 
      bgr + " " +
      ((enabled) ? "1" : "0");
    result = URLEncoder.encode(result, "UTF-8");
    return result;
  }

  /**
   * Get an XML definition of the icon.
   */
  public final String toXml() {
    String result;
    
    result = ("<ch>");
    result += ("<fi>" + number + "</fi>");
    result += ("<ci>" + order2 + "</ci>");
    result += ("<n>" + TextNode.escapeHtml(label) + "</n>");
    // getRGB includes alpha, so opaque colors are written as negative numbers. readFrom rebuilds
    // them with new Color(int), which drops alpha.
    result += ("<rgb>" + color.getRGB() + "</rgb>");
    result += ("<o>" + ((enabled) ? "1" : "0") + "</o>");
    result += ("</ch>");
    return result;
  }

  /**
   * Read in and populate a spot color definition from a tokenized stream.
   */
  public static SpotColor readFrom(HtmlTokenizer html) throws IOException {
    SpotColor color;
    String s;

    // Fields without a tag keep these defaults: null base name, black base color, color mode 0, no
    // flags, and modified set.
    color = new SpotColor(null, 0, false, 0);
    for (;;) {
      switch (html.tokenType) {
        // Token type 1 or any closing tag ends the record and returns what has been read.
        case 1:
          return color;
        case 3:
          if (html.closing) {
        	  return color;
          } else {
            s = html.name;
            html.nextToken();
            if (s.equals("n")) {
              color.label = html.readText();
            } else if (s.equals("o")) {
              color.enabled = (html.readInt() != 0);
            } else if (s.equals("rgb")) {
              color.color = new Color(html.readInt());
            } else if (s.equals("fi")) {
              color.number = html.readInt();
            } else if (s.equals("ci")) {
              color.order2 = html.readInt();
            }
            // Unknown tags are read past as well, so only their contents are ignored.
            html.skipTo(s);
          } 
          break;
        }
        html.nextToken();
    }
  }
  
  /**
   * Create a swatch icon. 
   *
   * @param enabled  if opaque or not.
   * @param color    the swatch color.
   * @param w        the icon width.
   * @param h        the icon height.
   * 
   * @return the icon.
   */
  public static ImageIcon createSwatchIcon(boolean enabled, Color color, int w, int h) {
    BufferedImage img;
    Graphics g;
    
    // The image has no alpha channel.
    img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    g = img.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, w, h);
    g.setColor(PPMetalTheme.getTextColor());
    g.drawRect(0, 0, w - 1, h - 1);
    if (enabled) {
      // Marks opaque colors with a 3-pixel square in the top-right corner; the oversized width is
      // clipped at the image edge.
      g.fillRect(w - 3, 0, w - 1, 3);
    }
    g.dispose();
    return new ImageIcon(img);
  }
  
  /**
   * Create an icon for display in preview selector and region selector.
   * @param w the icon width.
   * @param h the icon height.
   * @return the icon. 
   */
  public final ImageIcon createIcon(int w, int h) {
    return createSwatchIcon(enabled, color, w, h);
  }
  
  /**
   * Is there more than one mode defined?
   */
  public final boolean hasMultipleModes() {
    return ((colorMode > 1) ? true : false);
  }
  
  /**
   * Is the color tag hidden in the given mode? (Mode 0 shows the first file's channels, colour
   * mode 0 or 2; mode 1 the second's.)
   * @param mode
   */
  public boolean isVisibleIn(int mode) {
    if (isDefaultFor(mode)) { return true; }
    // Visibility in mode 5 is the only difference from isAvailable.
    if ((mode == 5) && (colorMode == 3)) { return true; }
    if (PageModes.isAltPair(mode) && (colorMode == 3)) { return true; }
    if (mode == 9 && (colorMode == 3)) { return true; }
    if (mode == 7 && (colorMode == 3)) { return true; }
    return false;
  }
  

  /**
   * Default available colors for requested mode.
   * @return true if the color is available
   */
  public boolean isDefaultFor(int mode) {
    // Mode 0 takes odd color modes and mode 1 even ones. Color mode 3 also covers every mode
    // PageModes.isMiddle accepts.
    if ((mode == 0) && ((colorMode & 1) != 0)) { return true; }
    if ((mode == 1) && ((colorMode & 1) == 0)) { return true; }
    if (PageModes.isMiddle(mode) && (colorMode == 3)) { return true; }
    return false;
  }
  
  /**
   * Check if a color is available in a given mode.
   * @param mode the mode we are checking.
   * @return true if the tag is available.
   */
  public final boolean isAvailable(int mode) {
    if (isDefaultFor(mode)) { return true; }
    if (PageModes.isAltPair(mode) && (colorMode == 3)) { return true; }
    if (mode == 9 && (colorMode == 3)) { return true; }
    if (mode == 7 && (colorMode == 3)) { return true; }
    return false;
  }
  
  /**
   * Check if a color is masked. 
   * @param mode the mode to check for mask.
   * @param extraMask an extra bitmask to check for specific colors.
   * @return true if the color is masked. 
   */
  public final boolean isMasked(int mode, long extraMask) {
    // Masked only when a flag matches extraMask and the color is unavailable in the mode.
    if ((flagMask & extraMask) != 0) {
      if (! isAvailable(mode)) {
        return true;
      }
    }
    return false;
  }
  
  

 
 
  /**
   * Set the order to the file number.
   * @return true if the order changed.
   */
  public boolean syncOrder() { 
    if (order2 != number) {
      order2 = number;
      return true;
    }
    return false;
  }
  
  public int getNumber() {
    return number;
  }
  
  public int getOrder() { 
    return order2;
  }
  
  public void setOrder(int order) { 
    this.order2 = order;
  }

  public boolean isSpecial() {
    return false;
  }

  public boolean isMarked() {
    return false;
  }

  public void setMarked(boolean marked) {
    return;
  }
  
  public boolean isLocked() {
    return false;
  }
  
  // Is icon locked in given mode?
  public boolean isLockedFor(int mode) {
    return false;
  }
  
  
  // Is the base name a valid tab path?
  public final boolean hasValidPath() {
    String[] elements;
    
    // split drops trailing empty strings, so "a/b/c/d" and "a/b/c/d/" both give four elements, and
    // "a/b/c/" gives three.
    elements = baseName.split("/");
    // A leading slash leaves an empty first element and fails this test.
    if ((elements.length == 4) && (elements[0].length() > 0)) { return true; }
    // Three-component tab path ends with a "/"
    if ((elements.length == 3) && baseName.endsWith("/")) { return true; }
    return false;
  }
  
  public String getExtraText() { return ""; }
 
}
