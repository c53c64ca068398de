package com.valvonex.bitmapview.client.xml;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads SVG path data (M, L, H, V, C, Q, Z, upper case absolute, lower case relative) one subpath
 * at a time. Numbers may be separated by spaces or commas, or only by their sign. A command letter
 * may be left out when it repeats; after M the repeat is L.
 */
public final class PathParser
{
    private final Reader in;

    /**
     * The next character not yet used, or -2 when none is read ahead.
     */
    private int next = -2;
    private int command = 0;

    private double curX, curY;
    private Point2D.Double startPoint, endPoint;

    public PathParser(Reader in)
    {
        this.in = in;
    }

    /**
     * Where the last shape returned by nextShape starts (its move-to point).
     */
    public Point2D.Double getStartPoint()
    {
        return startPoint;
    }

    /**
     * Where the last shape returned by nextShape ends.
     */
    public Point2D.Double getEndPoint()
    {
        return endPoint;
    }

    private int peek() throws IOException
    {
        if (next == -2)
            next = in.read();
        return next;
    }

    private void skipSeparators() throws IOException
    {
        int c;
        while ((c = peek()) == ',' || (c >= 0 && c <= ' '))
            next = -2;
    }

    private void appendDigits(StringBuffer buf) throws IOException
    {
        int c;
        while ((c = peek()) >= '0' && c <= '9')
        {
            buf.append((char) c);
            next = -2;
        }
    }

    private double readNumber() throws IOException
    {
        skipSeparators();
        StringBuffer buf = new StringBuffer();
        int c = peek();
        if (c == '-' || c == '+')
        {
            buf.append((char) c);
            next = -2;
        }
        appendDigits(buf);
        if (peek() == '.')
        {
            buf.append('.');
            next = -2;
            appendDigits(buf);
        }
        if ((c = peek()) == 'e' || c == 'E')
        {
            buf.append('e');
            next = -2;
            if ((c = peek()) == '-' || c == '+')
            {
                buf.append((char) c);
                next = -2;
            }
            appendDigits(buf);
        }

        try
        {
            return Double.parseDouble(buf.toString());
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Bad number in path data: " + buf);
        }
    }

    /**
     * Returns the next subpath, from its M up to the next M or the end, or null at the end of the
     * data.
     */
    public Shape nextShape() throws IOException
    {
        GeneralPath path = null;

        for (;;)
        {
            skipSeparators();
            int c = peek();
            if (c == -1)
                break;

            if (Character.isLetter((char) c))
            {
                // The next M starts the next shape
                if ((c == 'M' || c == 'm') && path != null)
                    break;
                command = c;
                next = -2;
            }
            else if (command == 0 || command == 'Z' || command == 'z')
                throw new IOException("Path data has numbers without a command");

            if (path == null && command != 'M' && command != 'm')
                throw new IOException("Path data must start with M");

            boolean relative = Character.isLowerCase((char) command);
            double baseX = relative ? curX : 0;
            double baseY = relative ? curY : 0;

            switch (Character.toUpperCase((char) command))
            {
                case 'M':
                    curX = baseX + readNumber();
                    curY = baseY + readNumber();
                    path = new GeneralPath();
                    path.moveTo((float) curX, (float) curY);
                    startPoint = new Point2D.Double(curX, curY);
                    command = relative ? 'l' : 'L';
                    break;

                case 'L':
                    curX = baseX + readNumber();
                    curY = baseY + readNumber();
                    path.lineTo((float) curX, (float) curY);
                    break;

                case 'H':
                    curX = baseX + readNumber();
                    path.lineTo((float) curX, (float) curY);
                    break;

                case 'V':
                    curY = baseY + readNumber();
                    path.lineTo((float) curX, (float) curY);
                    break;

                case 'C':
                {
                    double x1 = baseX + readNumber();
                    double y1 = baseY + readNumber();
                    double x2 = baseX + readNumber();
                    double y2 = baseY + readNumber();
                    curX = baseX + readNumber();
                    curY = baseY + readNumber();
                    path.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) curX, (float) curY);
                    break;
                }

                case 'Q':
                {
                    double x1 = baseX + readNumber();
                    double y1 = baseY + readNumber();
                    curX = baseX + readNumber();
                    curY = baseY + readNumber();
                    path.quadTo((float) x1, (float) y1, (float) curX, (float) curY);
                    break;
                }

                case 'Z':
                    path.closePath();
                    curX = startPoint.x;
                    curY = startPoint.y;
                    break;

                default:
                    throw new IOException("Unknown path command " + (char) command);
            }
        }

        if (path != null)
            endPoint = new Point2D.Double(curX, curY);
        return path;
    }
}
