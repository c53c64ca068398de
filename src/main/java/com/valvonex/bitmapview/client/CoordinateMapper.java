/*
 * Contract for turning a Point2D.Double into a Point and converting paired coordinate arrays.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.geom.Point2D;

interface CoordinateMapper
{
    public Point convertPoint(Point2D.Double x);    
    public void convertCoordinates(int[] x, int[] y, int n);
}
