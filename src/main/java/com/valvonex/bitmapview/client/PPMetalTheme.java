/*
 * Supplies a Metal look-and-feel theme with a fixed slate and grey palette, and fonts that are
 * either Trebuchet MS or Dialog and system-property fonts. The palette constants are static; final
 * instance fields map them onto MetalTheme's primary and secondary slots, and public static
 * getters hand the same colour objects to other code. The constructor writes the static
 * useTrebuchet flag. The most recently constructed theme therefore decides the family for the
 * static plain, bold and italic fonts and for any instance font not yet cached. Each instance font
 * getter builds its font on first call and caches it.
 */
package com.valvonex.bitmapview.client;

import java.awt.Font;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalTheme;

/**
 *	This is the PPMetal theme class.
 */
public final class PPMetalTheme extends MetalTheme
{
	// Whether or not to use the Trebuchet font.
	//
	private static boolean useTrebuchet = true;
	/**
	 * Used by the static font getters when useTrebuchet is false, and as the family of every
	 * catch-branch fallback font in the cached getters.
	 */
	private static String fallbackFontName = "Dialog";
	/**
	 * Family requested whenever useTrebuchet is true, in both the static and the cached instance
	 * font getters.
	 */
	private static String primaryFontName = "Trebuchet MS";

	private static final ColorUIResource highlightColor 	= new ColorUIResource(181, 190, 206); // 0xffb5bece
    private static final ColorUIResource lightColor 		= new ColorUIResource(247, 247, 247); // 0xfff7f7f7
	private static final ColorUIResource windowColor 		= new ColorUIResource(231, 232, 237); // 0xffe7e8ed
	private static final ColorUIResource inactiveTextColor = new ColorUIResource(140, 154, 179); // 0xff8c9ab3
    private static final ColorUIResource systemTextColor 	= new ColorUIResource(82, 93, 107);  // 0xff525d6b
	private static final ColorUIResource controlTextColor 	= new ColorUIResource(57, 73, 82); // 0xff394952
	private static final ColorUIResource separatorColor 	= new ColorUIResource(111, 123, 143); // 0xff6f7b8f
	private static final ColorUIResource tooltipColor 		= new ColorUIResource(255, 255, 100);
	private static final ColorUIResource controlInfoColor 	= new ColorUIResource(82, 93, 107); // 0xff525d6b

  private static ColorUIResource disabledColor, shadowColor, selectionColor, borderColor, hoverColor, pressedColor, accentColor, trackColor, defaultColor;
	private static final ColorUIResource navyColor				= new ColorUIResource(0, 0, 128);

	static
	{
		// Unused colour resources
		new ColorUIResource(140, 154, 179);
		new ColorUIResource(255, 0, 0);
		new ColorUIResource(0, 255, 0);
		new ColorUIResource(0, 0, 255);
		new ColorUIResource(0, 255, 255);
		new ColorUIResource(255, 0, 255);
		new ColorUIResource(255, 255, 0);
		new ColorUIResource(128, 0, 0);
		new ColorUIResource(0, 128, 0);
	}

	/**
	 * Menu foreground for both normal and selected items.
	 */
	private final ColorUIResource foregroundColor = controlTextColor;

	/**
	 * Primary1 to Primary3 hold systemTextColor, inactiveTextColor and highlightColor. Every
	 * instance points at the same static resources, so all themes share one palette.
	 */
	private final ColorUIResource primary1Color   = systemTextColor;
  private final ColorUIResource primary2Color   = inactiveTextColor;
  private final ColorUIResource primary3Color   = highlightColor;

	private final ColorUIResource accentTextColor = controlTextColor;

	/**
	 * Secondary1 to Secondary3 hold systemTextColor, windowColor and lightColor. The menu getters
	 * reuse Secondary2 for the background and Secondary1 for disabled text.
	 */
	private final ColorUIResource secondary1Color = systemTextColor;
  private final ColorUIResource secondary2Color = windowColor;
  private final ColorUIResource secondary3Color = lightColor;

  private final ColorUIResource navyHighlightColor = navyColor;

	/**
	 * Static accessors let code without a theme instance use the palette. Several return the same
	 * object: getPanelColor, getBorderLightColor and getBackgroundColor all return lightColor.
	 */
	public static ColorUIResource getHighlightColor() {return highlightColor;}
	public static ColorUIResource getInactiveTextColor() {return inactiveTextColor;}
	private static ColorUIResource getLightColor() {return lightColor;}

	public static ColorUIResource getTextColor() {return controlTextColor;}
	public static ColorUIResource getPanelColor() {return lightColor;}
	public static ColorUIResource getControlInfoColor() {return controlInfoColor;}

	public static ColorUIResource getBorderLightColor() {return lightColor;}

	private static ColorUIResource getAccentColor()
	{
		return highlightColor;
	}

	public static ColorUIResource getDarkTextColor() {return controlTextColor;}
	private static ColorUIResource getSlateColor() {return systemTextColor;}
	public static ColorUIResource getControlDarkColor() {return controlTextColor;}
	public static ColorUIResource getSeparatorColor() {return separatorColor;}
	public static ColorUIResource getSelectionColor() {return highlightColor;}
	public static ColorUIResource getWindowColor() {return windowColor;}

	public static ColorUIResource getBackgroundColor()
	{
		return lightColor;
	}

  /**
   * Returns control font in plain style.
   *
   * @return FontUIResource
   */
  public static FontUIResource getPlainFont()
  {
	  // Reads the static flag on every call, so the family follows the last constructed theme, or
	  // Trebuchet MS if none was built. Sizes are plain 11, bold 12 and italic 11.
	  String fontName = useTrebuchet ? primaryFontName : fallbackFontName;
    return new FontUIResource(fontName, Font.PLAIN, 11);
  }

  /**
   * Returns control font in bold font.
   *
   * @return FontUIResource
   */
  public static FontUIResource getBoldFont()
  {
	  String fontName = useTrebuchet ? primaryFontName : fallbackFontName;
    return new FontUIResource(fontName, Font.BOLD, 12);
  }

  /**
   * Returns control font in italic style.
   *
   * @return FontUIResource
   */
  public static FontUIResource getItalicFont()
  {
	  String fontName = useTrebuchet ? primaryFontName : fallbackFontName;
    return new FontUIResource(fontName, Font.ITALIC, 11);
  }

	/**
	 * Window background, frame and desktop colours are all windowColor; control highlight and
	 * focus are both lightColor.
	 */
	public final ColorUIResource getWindowBackground() {return windowColor;}
	public static ColorUIResource getFrameColor() {return windowColor;}
	public final ColorUIResource getDesktopColor() {return windowColor;}
	public final ColorUIResource getControlInfo() {return controlInfoColor;}
	public final ColorUIResource getControlHighlight() {return lightColor;}
	public final ColorUIResource getFocusColor() {return lightColor;}
	public final ColorUIResource getSystemTextColor() {return systemTextColor;}
	public final ColorUIResource getInactiveSystemTextColor() {return inactiveTextColor;}
	public final ColorUIResource getControlTextColor() {return controlTextColor;}
	public final ColorUIResource getInactiveControlTextColor() {return inactiveTextColor;}
	public final ColorUIResource getUserTextColor() {return controlTextColor;}
	public final ColorUIResource getTextHighlightColor() {return highlightColor;}
	public final ColorUIResource getHighlightedTextColor() {return controlTextColor;}
	public static ColorUIResource getTooltipColor() {return tooltipColor;}
	public final String getName() {return "PPMetal";}

	public PPMetalTheme(boolean useTrebuchet_)
	{
		// Assigns a static field, so the choice also applies to every existing instance whose
		// fonts are not yet cached, and to the static font getters.
		useTrebuchet = useTrebuchet_;
	}

	private ColorUIResource getForegroundColor()
	{
		return foregroundColor;
	}

	protected final ColorUIResource getPrimary1()
	{
		return primary1Color;
	}

	protected final ColorUIResource getPrimary2()
	{
		return primary2Color;
	}

	protected final ColorUIResource getPrimary3()
	{
		return primary3Color;
	}

	private ColorUIResource getAccentTextColor()
	{
		return accentTextColor;
	}

	protected final ColorUIResource getSecondary1()
	{
		return secondary1Color;
	}

	protected final ColorUIResource getSecondary2()
	{
		return secondary2Color;
	}

	protected final ColorUIResource getSecondary3()
	{
		return secondary3Color;
	}

	private ColorUIResource getNavyColor()
	{
		return navyHighlightColor;
	}

	/**
	 * Null until the first getControlTextFont call, then reused by the menu and window-title font
	 * getters as well.
	 */
	private FontUIResource controlTextFont;
	public final FontUIResource getControlTextFont()
	{
		// The flag is read only on this first call; a later change to useTrebuchet does not alter
		// the font this instance has already cached.
		if (controlTextFont == null)
		{
			try
			{
				// With Trebuchet, builds plain 11 directly. Otherwise loadFont reads the
				// swing.plaf.metal.controlFont system property, defaulting to Dialog bold 11.
				if (useTrebuchet)
					controlTextFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 11));
				else
					this.controlTextFont = new FontUIResource(
						loadFont("swing.plaf.metal.controlFont", new Font("Dialog", Font.BOLD, 11))
					);
			}
			catch(Exception e)
			{
				// Any exception during creation leaves a plain 11 fallback-family font cached
				// instead.
				this.controlTextFont = new FontUIResource(fallbackFontName, Font.PLAIN, 11);
			}
		}
		return controlTextFont;
	}

	private FontUIResource systemTextFont;
	public final FontUIResource getSystemTextFont()
	{
		if (this.systemTextFont == null)
		{
			try
			{
				// Same pattern as the control font, using the swing.plaf.metal.systemFont property
				// with a Dialog plain 11 default.
				if (useTrebuchet)
					this.systemTextFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 11));
				else
					this.systemTextFont = new FontUIResource(
						loadFont( "swing.plaf.metal.systemFont", new Font("Dialog", Font.PLAIN, 11))
					);
			}
			catch(Exception e)
			{
				this.systemTextFont = new FontUIResource(fallbackFontName, Font.PLAIN, 11);
			}
		}
		return this.systemTextFont;
	}

	private FontUIResource userTextFont;
	public final FontUIResource getUserTextFont()
	{
		if (this.userTextFont == null)
		{
			try
			{
				// The property branch defaults to Dialog plain 12, while the catch branch uses
				// size 11. A failure therefore yields 11 even where the default would have been
				// 12.
				if (useTrebuchet)
					userTextFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 11));
				else
					userTextFont = new FontUIResource(
						loadFont("swing.plaf.metal.userFont", new Font("Dialog", Font.PLAIN, 12))
					);
			}
			catch(Exception e)
			{
				this.userTextFont = new FontUIResource(fallbackFontName, Font.PLAIN, 11);
			}
		}
		return this.userTextFont;
	}

	/**
	 * Returns the same cached object as getControlTextFont, so menu text, window titles and
	 * control text always match.
	 */
	public final FontUIResource getMenuTextFont()
	{
		return getControlTextFont();
	}

	public final FontUIResource getWindowTitleFont()
	{
		return getControlTextFont();
	}

	private FontUIResource subTextFont;
	public final FontUIResource getSubTextFont()
	{
		if (subTextFont == null)
		{
			try
			{
				// Every branch here uses size 10. The property consulted is
				// swing.plaf.metal.smallFont.
				if (useTrebuchet)
					subTextFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 10));
				else
					this.subTextFont = new FontUIResource(
						loadFont("swing.plaf.metal.smallFont", new Font("Dialog", Font.PLAIN, 10))
					);
			}
			catch(Exception e)
			{
				this.subTextFont = new FontUIResource(fallbackFontName, Font.PLAIN, 10);
			}
		}
		return this.subTextFont;
	}

	/**
	 * Font.getFont decodes the named system property as a font, returning fallback when the
	 * property is unset or cannot be read. Running it inside doPrivileged lets the property read
	 * use this class's own permissions rather than its callers'.
	 */
	private Font loadFont(final String name, final Font fallback)
	{
		return (Font)AccessController.doPrivileged(
			new PrivilegedAction()
			{
				public final Object run()
				{
					return Font.getFont(name, fallback);
				}
			}
		);
	}

	/**
	 * Menu background comes from Secondary2 (windowColor) and selected background from Primary2
	 * (inactiveTextColor).
	 */
	public final ColorUIResource getMenuBackground()
    {
        return getSecondary2();
    }

    public final ColorUIResource getMenuForeground()
    {
        return foregroundColor;
    }

	public final ColorUIResource getMenuSelectedBackground()
    {
        return getPrimary2();
    }

    public final ColorUIResource getMenuSelectedForeground()
    {
        return foregroundColor;
    }

    /**
     * Disabled menu text uses Secondary1, which is systemTextColor.
     */
    public final ColorUIResource getMenuDisabledForeground() // The disabled text for menu items
    {
        return getSecondary1();
    }
}
