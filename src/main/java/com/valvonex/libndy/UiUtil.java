/*
 * Static Swing helpers that load icons from class resources under "images/", build custom cursors,
 * decode or assemble images, show JOptionPane dialogs and clip flattened shapes to a rectangle. A
 * failed icon load returns a drawn image of the error text instead of throwing. Each dialog helper
 * calls refresh on the shared errorHandler, when one is set, after the dialog closes. Static
 * fields initialise in textual order, so toolkit must stay above largeCursorSupported, whose
 * initializer calls detectLargeCursors and uses it.
 */
package com.valvonex.libndy;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public final class UiUtil
{
	public static ComponentHolder errorHandler;
	private static Toolkit toolkit = Toolkit.getDefaultToolkit();
	private static UiUtil instance = new UiUtil();
	public static boolean largeCursorSupported = detectLargeCursors();

	/**
	 * True only when the toolkit's best size for a requested 16x16 cursor has a height of exactly
	 * 32.
	 */
	private static boolean detectLargeCursors() {
		Dimension d = toolkit.getBestCursorSize(16, 16);
		largeCursorSupported = d.height == 32;
		if (Log.debug)
			Log.logMessage("Best cursor size is "+d.width+","+d.height);
		return largeCursorSupported;
	}

	public static Cursor createCursor(String imageName, Point hotSpot, String cursorName, Object who)
	{
		// Custom cursors need Java 1.2 or later; older runtimes get a crosshair instead.
		if (JavaVersion.isJava12OrLater)
		{
			Image image = loadIcon(imageName, who).getImage();
			return toolkit.createCustomCursor(image, hotSpot, cursorName);
		}
		return new Cursor(Cursor.CROSSHAIR_CURSOR);
	}

	public static ImageIcon loadIcon(String imageName, Object who)
	{
		try
		{
			// A null owner falls back to the UiUtil instance, so the resource path resolves
			// against this class's package.
			if (who == null)
				who = instance;

			URL url = who.getClass().getResource("images/"+imageName);
			// A missing resource is raised here so the catch below turns it into an error icon
			// like any other failure.
			if (url == null || url.getFile() == null || url.getFile() == "")
				throw new ParseException(Messages.format("NdyImageMissingError", new Object[] {imageName}));

			Image image = toolkit.getImage(url);
			return new ImageIcon(image);
		}	catch (Exception e)
		{
			String errorText = e.toString();
				if (Log.debug)
					Log.logMessage(errorText);
			// About 7 pixels per character on a 16-pixel-high strip, so a 40-character error gives
			// a 280x16 image.
			int width = errorText.length()*7;
			Image errorIconImage = createErrorImage(errorText, width, 16);
			return new ImageIcon(errorIconImage);
		}
	}

	public static Image decodeImage(byte imageData[]) throws Exception {
		// The finally block closes the stream even when decoding throws.
		InputStream input = new ByteArrayInputStream(imageData);
		try {
			return ImageIO.read(input);
		} finally {
			input.close();
		}
	}

	public static Image createImage( int width, int height, int scansize, int offset,int[] data) throws Exception { 
		BufferedImage image  = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
		// Pixel (x, y) is read from data[offset + y*scansize + x]; TYPE_INT_RGB ignores any alpha
		// bits.
		image.setRGB(0, 0, width, height, data, offset, scansize);
		return image;
	}

	private static Image createErrorImage(String text, int width, int height)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		// The baseline at height-4 (12 on a 16-pixel strip) leaves room for descenders.
		g.drawString(text, 2, height-4);
		g.setColor(Color.red);
		g.drawRect(0, 0, width-1, height-1);
		g.dispose();
		return img;
	}

	/**
	 * Display a java.swing confirm dialog and refresh the component after the dialog is dismissed
	 */
	public static int showConfirm(Component container, Object o, String title, int type) {
		int result = JOptionPane.showConfirmDialog(container, o, title, type);
		if (errorHandler != null)
			errorHandler.refresh();	
		return result;
	}

	/**
	 * Display a java.swing message dialog and refresh the component after the dialog is dismissed
	 */
	public static void showMessage(Component container, Object o, String title, int type) {
		JOptionPane.showMessageDialog(container, o, title, type);
		if (errorHandler != null)
			errorHandler.refresh();	
	}

	/**
	 * Format and display an error, wrapping long lines
	 */
	public static void showError(Component container, String msg, Throwable e) {
		// UrlException errors get no stack trace, an empty default message and an information
		// dialog rather than an error dialog.
		boolean urlexception = (e != null && e instanceof UrlException);
		if (Log.debug && !urlexception && e != null)
			e.printStackTrace();

		Component parent = container;
		if (parent == null && errorHandler != null) {
			parent = errorHandler.getComponent();
		}
		if (msg == null) {
			if (urlexception)				
				msg = "";
			else
				msg = Messages.getString("NdyDefaultError");
		}
		System.out.println(msg);			

		if (e != null) {
			if (msg.length() > 0) {
				// Only when an exception is given, lines over 125 characters break at the last
				// space or '|' at or before index 120. Breaking at index 9 or earlier would make
				// tiny pieces, so such breaks become a hard cut at 120: a 200-character run with
				// no spaces gives 120 + 80.
				if (msg.length() > 125) {
					
					String w = msg;
					msg = "";
					while (w.length() > 125) {
						int breakpoint = Math.max(w.lastIndexOf(' ', 120), w.lastIndexOf('|', 120));
						if (breakpoint < 10)
							breakpoint = 120;
						msg += w.substring(0, breakpoint) + "\n"; 
						w = w.substring(breakpoint);
					}
					msg += w;
				}
				msg += "\n";
			}
			
			String errorText = e.toString();
			System.out.println(errorText);
			String lines[] = errorText.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (i > 0)
					msg += "\n"; 
				String w = lines[i]; 
				while (w.length() > 125) {
					// Same wrapping for the exception text, breaking at spaces or '+' instead of
					// '|'.
					int breakpoint = Math.max(w.lastIndexOf(' ', 120), w.lastIndexOf('+', 120));
					if (breakpoint < 10)
						breakpoint = 120;
					msg += w.substring(0, breakpoint) + "\n"; 
					w = w.substring(breakpoint);
				}
				msg += w;
			}
		}


		if (urlexception)
			JOptionPane.showMessageDialog(parent, msg, Messages.getString("NdyInformationTitle"), JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(parent, msg, Messages.getString("NdyErrorTitle"), JOptionPane.ERROR_MESSAGE);
		if (errorHandler != null) {
			errorHandler.refresh();
		}
	}

	private static void clipToY(Line2D.Double l, double y, boolean topOrLeft) {
		// Horizontal lines are skipped to avoid dividing by zero. Otherwise x is interpolated: for
		// (0,0)-(10,10) and y=5, x=5.
		if (l.y1 != l.y2 && l.intersectsLine(l.x1, y, l.x2, y)) {
			double x = (y-l.y1) / (l.y2-l.y1) * (l.x2-l.x1) + l.x1; 
			// For the top edge the endpoint with the smaller y moves onto the edge; for the bottom
			// edge the one with the larger y does.
			if (l.y1 < l.y2 == topOrLeft) {
				l.y1 = y;
				l.x1 = x;
			} else {
				l.y2 = y;
				l.x2 = x;
			}
		}
	}

	private static void clipToX(Line2D.Double l, double x, boolean topOrLeft) {
		if (l.x1 != l.x2 && l.intersectsLine(x, l.y1, x, l.y2)) {
			double y = (x-l.x1) / (l.x2-l.x1) * (l.y2-l.y1) + l.y1; 
			if (l.x1 < l.x2 == topOrLeft) {
				l.y1 = y;
				l.x1 = x;
			} else {
				l.y2 = y;
				l.x2 = x;
			}
		}
	}

	private static void clipToRect(Line2D.Double l, Rectangle2D b) {
		// Each call works on the line as already clipped by the calls before it.
		clipToY(l, b.getMinY(), true);
		clipToY(l, b.getMaxY(), false);
		clipToX(l, b.getMinX(), true);
		clipToX(l, b.getMaxX(), false);
	}

	public static Shape clipShape(Shape shapeToClip, Rectangle2D clippingRect) {
		double currentx = 0;
		double currenty = 0;
		double c[] = new double[6];
		boolean inRect = false; 
		GeneralPath gp = new GeneralPath();
		// Flattening at 0.2 turns curves into short line segments, so only move and line segments
		// need handling.
		for (PathIterator pi = shapeToClip.getPathIterator(null, .2); !pi.isDone(); pi.next()) {
			switch(pi.currentSegment(c)) {
				case PathIterator.SEG_MOVETO:
					inRect = false;
					break;
				
				case PathIterator.SEG_LINETO:
					if (clippingRect.intersectsLine(currentx, currenty, c[0], c[1])) {
						Line2D.Double l = new Line2D.Double(currentx, currenty, c[0], c[1]);
						clipToRect(l, clippingRect);
						// Connecting is allowed only when the previous segment was also inside, so
						// gaps outside the rectangle start new subpaths.
						gp.append(l, inRect);
						inRect = true;
					} else {
						inRect = false;
					}
					break;
			}
			// Keeps the start point for the next segment.
			currentx = c[0];
			currenty = c[1];
		}
		
		return gp;	
	}
}
