/*
 * Holds one render request: the viewed rectangle (position, size, resolution), a 64-bit separation
 * mask, display-mode options, colors and a private list of SpotColor channels. The XML constructor
 * applies defaults, then committed channel copies, then the values that readXml parses; toXml
 * writes the same tag names back. toUrlParams turns the settings into query parameters and leaves
 * out values that match the defaults. isEquivalent combines the mask, mode, color and channel
 * comparisons with the contains or overlaps geometry test, so callers can decide whether one set
 * of settings can stand in for another.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.HtmlTokenizer;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

/**
 * Contains information used for Rendering.
 * Also responsible for conversion of rendering settings to URL parameters and XML.
 */
public final class RenderSettings ///{{{
{
	/**
	 * Extent in the same units as posX/posY; getPixelWidth/Height multiply it by resX/resY.
	 */
	double width, height;

	double posX, posY;

	/**
	 * Pixels per unit on each axis; 0 makes snapToResolution do nothing and drops the Res part
	 * from toString.
	 */
	double resX, resY;

	/**
	 * Bit n belongs to channel number n (0x01L << n); initDefaults sets all 64 bits.
	 */
	long colorMask; // bit is high if visible

	boolean negate;
	boolean vfb;

	Color overprintColor;

	/**
	 * Display mode; isEquivalent treats 0 and 5 as the same, and toUrlParams sends neither of
	 * them.
	 */
	int dMode;
	double dLevel;
	int dcmType;

	/**
	 * Built only by setChannels from new SpotColor copies; stays null when no list was given, and
	 * readXml then ignores "ch" entries.
	 */
	Vector channels = null;

	/**
	 * Sent in the URL only when it is not 1, and compared by channelsDiffer only when the channel
	 * lists hold one entry.
	 */
	int singleSepBlack;

	boolean seamless = false;
	boolean seamlessOverlap = false;

	/**
	 * Two entries by default, matched index by index against defaultHalftoneColors in toUrlParams.
	 */
	Color halftoneColors[] = new Color[2];

	static final Color defaultHalftoneColors[] =
	{	new Color(0x0000ff),
		new Color(0xff0000),
	};
	
	Color backgroundColor;
	boolean backgroundEnabled;

	/**
	 * Null means toUrlParams uses the box the caller passes in; readXml resets it before parsing.
	 */
	DoubleRect seamBox = null;

	int colorMatching;

	/**
	 * Builds an independent settings object; a non-null chlist replaces the channel list,
	 * otherwise this object's channels are copied.
	 */
	public final RenderSettings copy(Vector chlist) ///{{{
	{
		final RenderSettings rs = new RenderSettings();

		rs.width = width;
		rs.height = height;
		rs.posX = posX;
		rs.posY = posY;
		rs.resX = resX;
		rs.resY = resY;
		rs.colorMask = colorMask;
		rs.negate = negate;
		rs.vfb = vfb;
		rs.overprintColor = overprintColor;

		int i;

		// A fresh instance has two halftone slots, so the array is reallocated only when this
		// object's length differs.
		if (rs.halftoneColors.length != halftoneColors.length)
			rs.halftoneColors = new Color[halftoneColors.length];

		for (i=0; i<halftoneColors.length; i++)
			rs.halftoneColors[i] = halftoneColors[i];

		rs.dMode = dMode;
		rs.dLevel = dLevel;
		rs.dcmType = dcmType;

		// isnew is false, so the copied channels keep their change state and order2, which toXml
		// and the URL builders read.
		rs.setChannels(chlist != null ? chlist : channels, false);

		rs.singleSepBlack = singleSepBlack;

		rs.seamless = seamless;
		rs.seamlessOverlap = seamlessOverlap;
		rs.seamBox = DoubleRect.copyRect(seamBox);


		rs.backgroundEnabled = backgroundEnabled;
		rs.backgroundColor = backgroundColor;

		rs.colorMatching = colorMatching;

		return rs;
	} ///}}}

	/**
	 * Both constructors run this first; the XML constructor then lets readXml override these
	 * values.
	 */
	private void initDefaults() ///{{{
	{
		overprintColor = Color.white;
		backgroundEnabled = false;
		backgroundColor = ColorPicker.getDefaultBackground();

		for (int i=0; i<halftoneColors.length; i++)
			halftoneColors[i] = defaultHalftoneColors[i];

		colorMask = 0xFFFFFFFFFFFFFFFFL;

		dLevel = 0.0;
		dcmType = 0;
	} ///}}}

	public RenderSettings() ///{{{
	{
		initDefaults();
	} ///}}}

	/**
	 * The order matters: channels must exist before readXml so that "ch" entries can be applied to
	 * them by number.
	 */
	public RenderSettings(Vector channels, HtmlTokenizer tk) throws IOException ///{{{
	{
		initDefaults();

		setChannels(channels, true);

		readXml(tk);
	} ///}}}

	/// Compute a bit mask of the separations to render. ///{{{
	/** 
	 * Starts from the stored color mask and adjusts the bit of each channel
	 * according to the channel's color mode and the display mode.
	 */
	public final long computeColorMask()
	{
		// Mode 0 clears the bit of each channel in colorMode 1 or 3, and mode 1 clears colorMode 0
		// or 2. In any other mode, a colorMode 2 or 3 channel with at least one flagMask bit set
		// gets all of its flagMask bits set. Example: dMode 0 and channel 4 in colorMode 1 clears
		// 0x10.
		long result = colorMask;

		for (int i=0; channels != null && i<channels.size(); i++)
		{
			SpotColor ch = new SpotColor((SpotColor)channels.get(i));

			switch (dMode)
			{
			case 0:
				if (ch.colorMode == 1 ||
					ch.colorMode == 3)
					result = result & ~(0x01L << ch.number);
				break;
			case 1:
				if (ch.colorMode == 0 ||
					ch.colorMode == 2)
					result = result & ~(0x01L << ch.number);
				break;
			default:
				if ((ch.colorMode == 2 ||
					 ch.colorMode == 3
				   ) && ((result & ch.flagMask) != 0))
					result = result | ch.flagMask;
				break;
			}
		}


		return result;
	} ///}}}

	/// Allocate channel-vector and copy all fields. ///{{{
	private void setChannels(Vector ch, boolean isnew)
	{
		// A null list leaves channels untouched, which is null in a new instance.
		if (ch != null)
		{
			channels = new Vector(ch.size());
			for (int i=0; i<ch.size(); i++)
			{
				SpotColor sc = new SpotColor((SpotColor)ch.get(i));

				// Setting order2 to the channel's own number marks it as unmoved, so
				// buildPermutationString emits nothing for it until the order changes.
				if (isnew)
				{
					sc.commit();
					sc.order2 = sc.number;
				}

				channels.add(sc);
			}
		}
	} ///}}}

	/// Return XML describing render settings. ///{{{
	public final String toXml()
	{
		// Tag names match those readXml accepts; colors are written as getRGB ints, which readXml
		// rebuilds with new Color(int).
		final StringBuffer result = new StringBuffer();

		result.append("<sizex>" + width + "</sizex>");
		result.append("<sizey>" + height + "</sizey>");
		result.append("<posx>" + posX + "</posx>");
		result.append("<posy>" + posY + "</posy>");
		result.append("<resx>" + resX + "</resx>");
		result.append("<resy>" + resY + "</resy>");
		result.append("<negate>" + (negate?"1":"0") + "</negate>");
		result.append("<vfb>" + (vfb?"1":"0") + "</vfb>");
		result.append("<colormask>" + colorMask + "</colormask>");
		result.append("<seamlesscheck>" + (seamless?"1":"0") + "</seamlesscheck>");
		result.append("<seamlessoverlap>" + (seamlessOverlap?"1":"0") + "</seamlessoverlap>");

		if (seamBox != null)
		{
			result.append("<seambox>");
			result.append("<min><x>" + seamBox.min.x + "</x><y>" + seamBox.min.y + "</y></min>");
			result.append("<max><x>" + seamBox.max.x + "</x><y>" + seamBox.max.y + "</y></max>");
			result.append("</seambox>");
		}

		result.append("<opc>" + overprintColor.getRGB() + "</opc>");

		for (int i=0; i<halftoneColors.length; i++)
			result.append("<hc" + i + ">" + halftoneColors[i].getRGB() + "</hc" + i + ">");

		result.append("<dmode>" + dMode + "</dmode>");
		result.append("<dlevel>" + dLevel + "</dlevel>");
		result.append("<dcm>" + dcmType + "</dcm>");

		result.append("<ebgc>" + (backgroundEnabled?"1":"0") + "</ebgc>");
		result.append("<ibgc>" + backgroundColor.getRGB() + "</ibgc>");

		result.append("<ssb>" + singleSepBlack + "</ssb>");
		result.append("<cm>" + colorMatching + "</cm>");

		for (int i=0; channels != null && i<channels.size(); i++)
		{
			final SpotColor ch;

			// Only channels that changed or moved away from their own number are written; the rest
			// are rebuilt from the channel list on reading.
			if ((ch = (SpotColor)channels.get(i)).isChanged() || ch.order2 != ch.number)
			{
				result.append(ch.toXml());
			}
		}

		return result.toString();
	} ///}}}

	/// Convert render settings to URL parameters. ///{{{
	public final String toUrlParams(int colorModel, DoubleRect origSeamBox) throws Exception
	{
		StringBuffer result = new StringBuffer("");

		// x2/y2 are the far edges (posX+width, posY+height), res uses only resX, and color is the
		// computed mask rather than the stored one.
		result.append("&x1=" + posX + "&y1=" + posY + "&x2=" + (posX+width) + "&y2=" + (posY+height) + "&res=" + resX + "&color=" + computeColorMask());
		if (colorModel != 1)
			result.append("&colormodel=" + colorModel);
		if (colorMatching != 0)
			result.append("&colormatching=" + colorMatching);
		if (seamless)
		{
			// A stored seamBox takes precedence; otherwise origSeamBox must be non-null whenever
			// seamless is set.
			if (seamBox != null)
				origSeamBox = seamBox;
			result.append("&seamless=1&mx1=" + origSeamBox.min.x + "&mx2=" + origSeamBox.max.x + "&my1=" + origSeamBox.min.y + "&my2=" + origSeamBox.max.y);
			if (seamlessOverlap)
				result.append("&seamoverlap=1");
		}
		if (negate)
			result.append("&negate=1");
		if (singleSepBlack != 1)
			result.append("&singlesepblack=" + singleSepBlack);

		if (!overprintColor.equals(Color.white))
		{
			// Packs red into the low byte and blue into the high byte, the reverse of getRGB; pure
			// red gives 255 and pure blue gives 16711680.
			int overprint = overprintColor.getBlue()*65536 + overprintColor.getGreen()*256 + overprintColor.getRed();
			result.append("&overprint=" + overprint);
		}

		// getBackgroundColor returns the default while the background is disabled, so a disabled
		// background is never sent.
		if (!getBackgroundColor().equals(ColorPicker.getDefaultBackground()))
		{
			int background = backgroundColor.getBlue()*65536 + backgroundColor.getGreen()*256 + backgroundColor.getRed();
			result.append("&background=" + background);
		}

		for (int i=0; i<halftoneColors.length; i++)
		{
			if (!halftoneColors[i].equals(defaultHalftoneColors[i]))
			{
				int hc = halftoneColors[i].getBlue()*65536 + halftoneColors[i].getGreen()*256 + halftoneColors[i].getRed();
				result.append("&hc" + i + "=" + hc);
			}
		}

		// Mode 9 is sent as 7, mode 8 as 7 with dor=6, and modes 0 and 5 are omitted; any other
		// mode is passed as is.
		if (dMode == 9)
			result.append("&dmode=7");
		else if (dMode == 8)
			result.append("&dmode=7&dor=6");
		else if (dMode != 0 && dMode != 5)
			result.append("&dmode=" + dMode);

		if (dLevel != 0.0)
			result.append("&dlevel=" + dLevel);
		if (dcmType != 0)
			result.append("&dtype=" + dcmType);

		String val;
		// coldef lists the records of changed channels and seq lists their permutation; each is
		// omitted when null.
		if ((val = getColorDefinition()) != null)
			result.append("&coldef=" + val);
		if ((val = getSequence()) != null)
			result.append("&seq=" + val);

		return result.toString();
	} ///}}}

	/**
	 * Collects r, g and b child tags until token type 1 or a closing tag; a missing component
	 * stays 0.
	 */
	private static Color readColor(HtmlTokenizer tk) throws IOException ///{{{
	{
		int r = 0;
		int g = 0;
		int b = 0;

		while (true)
		{
			switch (tk.tokenType)
			{
			case 1:
				return new Color(r, g, b);
			case 3:
			{
				if (tk.closing)
					return new Color(r, g, b);

				String tag = tk.name;
				// Moves onto the tag content before it is read; skipTo(tag) then consumes the rest
				// of the element, so unknown tags are skipped.
				tk.nextToken();

				if (tag.equals("r"))
					r = (int)tk.readInt();
				else if (tag.equals("g"))
					g = (int)tk.readInt();
				else if (tag.equals("b"))
					b = (int)tk.readInt();

				tk.skipTo(tag);
				break;
			}
			}
			tk.nextToken();
		}
	} ///}}}

	/// Read Rendersettings from XML. ///{{{
	private void readXml(HtmlTokenizer tk) throws IOException
	{
		seamBox = null;

		while (true)
		{
			switch (tk.tokenType)
			{
			// Token type 1 or the first closing tag ends parsing; a closing tag here belongs to
			// the enclosing element, because each child is consumed in full.
			case 1:
				return;
			case 3:
			{
				if (tk.closing)
				{
					return;
				}

				String tag = tk.name;
				tk.nextToken();

				if (tag.equals("sizex"))
					width = tk.readDouble();
				else if (tag.equals("sizey"))
					height = tk.readDouble();
				else if (tag.equals("posx"))
					posX = tk.readDouble();
				else if (tag.equals("posy"))
					posY = tk.readDouble();
				else if (tag.equals("resx"))
					resX = tk.readDouble();
				else if (tag.equals("resy"))
					resY = tk.readDouble();
				else if (tag.equals("negate"))
					negate = tk.readInt() != 0;
				else if (tag.equals("vfb"))
					vfb = tk.readInt() != 0;
				else if (tag.equals("colormask"))
					colorMask = tk.readLong();
				else if (tag.equals("overprintcolor"))
					overprintColor = readColor(tk);
				else if (tag.equals("opc"))
					overprintColor = new Color((int)tk.readInt());
				else if (tag.startsWith("hc"))
				{
					int idx;
					// The index comes from the tag suffix ("hc1" gives 1); an index past the array
					// is ignored, and a non-numeric suffix makes parseInt throw
					// NumberFormatException.
					if ((idx=Integer.parseInt(tag.substring(2))) < halftoneColors.length)
						halftoneColors[idx] = new Color((int)tk.readInt());
				}
				else if (tag.equals("dmode"))
					dMode = (int)tk.readInt();
				else if (tag.equals("dlevel"))
					dLevel =  tk.readDouble();
				else if (tag.equals("dcm"))
					dcmType = (int)tk.readInt();
				else if (tag.equals("ebgc"))
					backgroundEnabled = tk.readInt() != 0;
				else if (tag.equals("ibgc"))
					backgroundColor = new Color((int)tk.readInt());
				else if (tag.equals("ssb"))
					singleSepBlack = (int)tk.readInt();
				else if (tag.equals("cm"))
					colorMatching = (int)tk.readInt();
				else if (tag.equals("seamlesscheck"))
					seamless = tk.readInt() != 0;
				else if (tag.equals("seamlessoverlap"))
					seamlessOverlap = tk.readInt() != 0;
				else if (tag.equals("seambox"))
					seamBox = tk.readRange();
				else if (tag.equals("ch"))
				{
					// Applied to the channel at list index sc.number, which assumes index and
					// channel number match; an out-of-range number is dropped.
					final SpotColor sc = SpotColor.readFrom(tk);
					if (channels != null)
						if (channels.size() > sc.number)
							((SpotColor)channels.get(sc.number)).applyFrom(sc);
				}

				tk.skipTo(tag);
				break;
			}
			}
			tk.nextToken();
		}
	} ///}}}

	public final DoubleRect getBounds() ///{{{
	{
		return new DoubleRect(posX, posY, posX+width, posY+height);
	} ///}}}

	/**
	 * Inverse of getBounds: the min corner becomes the position and the corner difference becomes
	 * the size.
	 */
	public final void setBounds(DoubleRect box) ///{{{
	{
		posX = box.min.x;
		posY = box.min.y;
		width = box.max.x-posX;
		height = box.max.y-posY;
	} ///}}}

	/// Compute integer width. ///{{{
	public final int getPixelWidth()
	{
		// Rounds up, so width 10.2 at resX 2 (20.4) gives 21 pixels.
		return (int)java.lang.Math.ceil(width*resX);
	} ///}}}

	/// Compute integer height. ///{{{
	public final int getPixelHeight()
	{
		return (int)java.lang.Math.ceil(height*resY);
	} ///}}}

	/**
	 * Uses strict comparisons, so rectangles that only share an edge do not overlap.
	 */
	private boolean overlaps(RenderSettings rs) ///{{{
	{
		if (posX >= rs.posX + rs.width ||
			posX + width <= rs.posX ||
			posY >= rs.posY + rs.height ||
			posY + height <= rs.posY)
			return false;

		return true;
	} ///}}}

	/**
	 * Edges may coincide, so identical rectangles contain each other.
	 */
	public final boolean contains(RenderSettings rs) ///{{{
	{
		if (posX > rs.posX ||
			posX + width < rs.posX + rs.width ||
			posY > rs.posY ||
			posY + height < rs.posY + rs.height)
			return false;
		return true;
	} ///}}}

	/// Grow rect to fit DoubleRect. ///{{{
	public final void growToFit(DoubleRect r)
	{
		// Moving the min edges first widens the extent, so the max checks then see the updated
		// size; 5..15 fitted to 2..20 becomes pos 2, width 13, then width 18.
		double rx = r.max.x;
		double ry = r.max.y;

		if (posX > r.min.x)
		{
			width += posX - r.min.x;
			posX = r.min.x;
		}
		if (posY > r.min.y)
		{
			height += posY - r.min.y;
			posY = r.min.y;
		}
		if (posX + width < rx)
			width = rx - posX;
		if (posY + height < ry)
			height = ry - posY;
	} ///}}}

	private Vector getEffectiveChannels() ///{{{
	{
		if (channels == null)
			return null;

		return CadDocument.filterComponents(channels, colorMask, dMode, true, true);
	} ///}}}

	private boolean differsInSeparations(RenderSettings rs) ///{{{
	{
		return channelsDiffer(getEffectiveChannels(), rs.getEffectiveChannels(), singleSepBlack, rs.singleSepBlack, vfb, rs.vfb);
	} ///}}}

	static Vector reverse(Vector v) ///{{{
	{
		final Vector result = new Vector(v.size());

		for (int i=v.size()-1; i>=0; i--)
			result.add(v.get(i));

		return result;
	} ///}}}

	/**
	 * Null on one side only counts as a difference, and two nulls are equal. Each channel of A,
	 * from last to first, must have a match in B with the same RGB and number. If either of the
	 * pair is locked, the two must sit at the same index, their lock states must agree unless it
	 * is index 0, and every channel below it in A must appear below the match in B.
	 */
	private static boolean channelsDiffer(Vector channelsA, Vector channelsB, int singleSepBlackA, int singleSepBlackB, boolean vfbA, boolean vfbB) ///{{{
	{
		if (channelsA == null || channelsB == null)
			return channelsA == null
				   ? channelsB != null
				   : channelsB == null;

		if (channelsA.size() != channelsB.size())
			return true;

		if (channelsA.size() == 1)
		{
			if (singleSepBlackA != singleSepBlackB)
				return true;
		}

		// reverse builds new vectors, so the callers' lists keep their order.
		if (vfbA) channelsA = reverse(channelsA);
		if (vfbB) channelsB = reverse(channelsB);

		for (int i=channelsA.size()-1; i>=0; i--)
		{
			// find source channel in destination channels.
			SpotColor sca = (SpotColor) channelsA.get(i);
			boolean found = false;
			int j=0;
			for (; j<channelsB.size(); j++)
			{
				SpotColor sc;
				if ((sc = (SpotColor)channelsB.get(j)).color.getRGB() == sca.color.getRGB() && sc.number == sca.number)
				{
					found = true;
					break;
				}
			}

			if (!found)
				return true; // channel disappeared

			SpotColor scb = (SpotColor) channelsB.get(j);

			if (sca.isLocked() || scb.isLocked())
			{
				if ((scb.isLocked() != sca.isLocked() && i != 0) ||
					i != j)
					return true; // order or lock of first channel changed

				// every channel below must still be found below the matching one
				for (int k=i-1; k>=0; k--)
				{
					sca = (SpotColor) channelsA.get(k);
					found = false;
					for (int l=j-1; l>=0; l--)
					{
						SpotColor sc;
						if ((sc = (SpotColor)channelsB.get(l)).color.getRGB() == sca.color.getRGB() && sc.number == sca.number)
						{
							found = true;
							break;
						}
					}

					if (!found)
						return true; // channel disappeared
				}
			}
		}

		return false;
	} ///}}}

	/**
	 * Returns null when no channel moved. For each moved channel at index i it writes the unmoved
	 * indices since the last move, then the new position; order2 values 0,2,1 give "0,2" at i=1
	 * and then "1", so "0,2,1". Unmoved channels after the last move are not written.
	 */
	public static String buildPermutationString(Vector channels, boolean vfb) ///{{{
	{
		String result = null;
		int old = 0;
		for (int i=0; channels != null && i<channels.size(); i++)
		{
			SpotColor scr = (SpotColor)channels.get(i);
			// With vfb set the target is mirrored, so order2 0 of 3 channels maps to position 2.
			int newPos = vfb ? channels.size()-1-scr.order2 : scr.order2;
			if (newPos != i)
			{
				for (int j=old; j<=i; j++)
					result = (result == null ? "" : result + ",") + Integer.toString(j<i ? j : newPos);
				old = i+1;
			}
		}
		return result;
	} ///}}}

	/**
	 * Comma-joined toRecord output of the changed channels only, or null when none changed.
	 */
	public static String buildSelectionString(Vector channels) throws Exception ///{{{
	{
		String result = null;
		for (int i=0; channels != null && i<channels.size(); i++)
		{
			SpotColor scr;
			if ((scr=(SpotColor)channels.get(i)).isChanged())
				result = result == null ? scr.toRecord() : result + "," + scr.toRecord();
		}
		return result;
	} ///}}}

	private String getSequence() ///{{{
	{
		return buildPermutationString(channels, vfb);
	} ///}}}

	private String getColorDefinition() throws Exception ///{{{
	{
		return buildSelectionString(channels);
	} ///}}}

	/**
	 * The start is floored and the far edge ceiled, so the area only grows: posX 1.3, width 2,
	 * resX 2 gives posX 1.0 and width ceil(4.6)/2 = 2.5, which covers the old edge at 3.3.
	 */
	public final void snapToResolution() ///{{{
	{
		if (resX == 0.0 || resY == 0.0)
			return;

		final double px = posX+width;
		final double py = posY+height;

		posX = Math.floor(posX*resX)/resX;
		posY = Math.floor(posY*resY)/resY;

		width = java.lang.Math.ceil((px - posX)*resX)/resX;
		height = java.lang.Math.ceil((py - posY)*resY)/resY;
	} ///}}}

	public final String toString() ///{{{
	{
		return "Pos: " + posX + "," + posY +
			   ". Size: " + width + "," + height +
			   (resX != 0.0 ? (". Res: " + resX + "," + resY) : "");
	} ///}}}

	public final boolean halftoneColorsDiffer(Color colors[]) ///{{{
	{
		// A different array length counts as a difference before any element is compared.
		if (colors.length != this.halftoneColors.length)
			return true;
		for (int j=0; j<halftoneColors.length; j++)
		{
			if (!halftoneColors[j].equals(colors[j]))
				return true;
		}
		return false;
	} ///}}}

	public final Color getBackgroundColor()
	{
		return backgroundEnabled ? backgroundColor : ColorPicker.getDefaultBackground();
	}

	/// Compare two render settings objects with an option only to check partially. ///{{{
	public final boolean isEquivalent(RenderSettings rs, boolean completely)
	{
		// Seam settings count only when seamless is set; halftone colors, dLevel, dcmType and
		// colorMatching count only when PageModes.isMiddle(rs.dMode). && binds tighter than ||, so
		// the last group means either (completely, rs contains this, and resX is equal) or (not
		// completely and the rectangles overlap).
		return
			computeColorMask() == rs.computeColorMask() &&
			negate == rs.negate &&
			seamless == rs.seamless &&
			(!seamless || (
				seamlessOverlap == rs.seamlessOverlap &&
				DoubleRect.rectEquals(seamBox, rs.seamBox)
				)
			) &&
			overprintColor.equals(rs.overprintColor) &&
			getBackgroundColor().equals(rs.getBackgroundColor()) &&
			(dMode == rs.dMode ||
				(dMode == 5 && rs.dMode == 0) ||
				(dMode == 0 && rs.dMode == 5)) &&
			(!PageModes.isMiddle(rs.dMode) || !halftoneColorsDiffer(rs.halftoneColors)) &&
			(!PageModes.isMiddle(rs.dMode) || (
				dLevel == rs.dLevel &&
				dcmType == rs.dcmType
				)
			) &&
			(!PageModes.isMiddle(rs.dMode) || (
				colorMatching == rs.colorMatching
				)
			) &&
			!differsInSeparations(rs) &&
			(
				completely &&
				rs.contains(this) &&
				resX == rs.resX ||
				!completely &&
				overlaps(rs)
			);
	} ///}}}

} ///}}}
