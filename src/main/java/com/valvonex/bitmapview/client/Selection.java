package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A selection made on an image.
 *
 */
public final class Selection {

  public DoubleRect bounds = new DoubleRect();
  public boolean constrained;
  public boolean locked = false;
  private int state;
  private int type;
  static final int STATE_EMPTY = 0;
  static final int STATE_STARTED = 1;
  static final int STATE_COMPLETE = 2;
  static final int STATE_CLOSED = 3;
  private boolean derived = false;
  private Vector points = null;  // a vector containing all points constituting a polygon
  public static final int TYPE_RECTANGLE = 0;
  public static final int TYPE_ELLIPSE = 1;
  public static final int TYPE_POLYGON = 2;
  
  /**
   * Distance of a point to the line through (x1, y1) and (x2, y2).
   * @param clampToSegment if true, points beyond the segment ends are measured to the nearest end.
   */
  public static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2, boolean clampToSegment) {
    // Measures to the infinite line unless clamped. A zero-length segment divides zero by zero, so
    // the result is NaN unclamped and the endpoint distance when clamped.
    double dx, determinant, fraction;
    
    // Position of the foot of the perpendicular along the segment: 0 at (x1, y1), 1 at (x2, y2).
    fraction = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    // Cross product over squared length, times the length below, gives the perpendicular distance.
    // Point (0, 1) against (0, 0)-(2, 0): 2 / 4 * 2 = 1.
    determinant = Math.abs(((y1 - y) * (x2 - x1) - (x1 - x) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
    determinant = determinant * Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    if (!clampToSegment) return determinant;
    if (fraction >= 0.0 && fraction <= 1.0) return determinant;
    // Outside the segment the nearer end wins. Squared distances are compared, and only the winner
    // is rooted.
    dx = (x - x1) * (x - x1) + (y - y1) * (y - y1);
    determinant = (x - x2) * (x - x2) + (y - y2) * (y - y2);
    if (dx < determinant) return Math.sqrt(dx);
    return Math.sqrt(determinant);
  }
  
  /**
   * Constructors. 
   * @param type the selection type.
   */
  Selection(int type) {
    // Only polygons carry a point vector; other types keep it null.
    state = STATE_EMPTY;
    if (type == Selection.TYPE_POLYGON) {
      points = new Vector();
    }
    constrained = false;
    this.type = type;
  }
  
  /**
   * Starts at the given point with ctrl snapping enabled. The polygon's first vertex is a clone,
   * so the caller may reuse its point.
   */
  Selection(Point2D.Double point, int type) {
    state = STATE_STARTED;
    bounds.min.setLocation(point);
    if (type == Selection.TYPE_POLYGON) {
      points = new Vector();
      points.add(point.clone());
    }
    constrained = true;
    this.type = type;
  }

  /**
   * Constructor - duplicates an existing selection.
   */
  Selection(Selection selection) {
    bounds = new DoubleRect(selection.bounds);
    state = selection.state;
    constrained = selection.constrained;
    type = selection.type;
    if (type == Selection.TYPE_POLYGON) {
      // The vector is new, but its elements are the source's point objects.
      points = new Vector();
      points.addAll(selection.points);
    }
    derived = selection.derived;
    locked = selection.locked;
  }

  /**
   * Static function - snap a point to the previous point in the selection.
   * @param previousPoint point to snap to
   * @param currentPoint point we are snapping
   * @return snapped position of current point
   */
  private static Point snapPoint(Point previousPoint, Point currentPoint) {
    // Picks the cheapest of four moves onto a line through the previous point: same x, same y, or
    // either 45-degree line. Cost is the squared move length, and ties keep the earlier candidate.
    // Previous (0, 0), current (4, 2): costs 16, 4, 18 and 2, giving (3, 3).
    Point snapped = new Point();
    int dist, best, offset;
    
    // Snap to horizontal?
    best = (currentPoint.x - previousPoint.x) * (currentPoint.x - previousPoint.x);
    snapped.x = previousPoint.x;
    snapped.y = currentPoint.y;
    // Snap to vertical?
    dist = (currentPoint.y - previousPoint.y) * (currentPoint.y - previousPoint.y);
    if (dist < best) {
      best = dist;
      snapped.x = currentPoint.x;
      snapped.y = previousPoint.y;
    }
    // Snap to diagonal?
    offset = (previousPoint.x - currentPoint.x + previousPoint.y - currentPoint.y) / 2;
    dist = offset * offset * 2;
    if (dist < best) {
      best = dist;
      snapped.x = currentPoint.x + offset;
      snapped.y = currentPoint.y + offset;
    }
    // Snap to antidiagonal?
    offset = (previousPoint.x - currentPoint.x + currentPoint.y - previousPoint.y) / 2;
    dist = offset * offset * 2;
    if (dist < best) {
      snapped.x = currentPoint.x + offset;
      snapped.y = currentPoint.y - offset;
    }
    
    return snapped;
  }

  /**
   * Static function - snap a point to the previous point in the selection (floating-point points).
   * @param previousPoint point to snap to
   * @param currentPoint point we are snapping
   * @return snapped position of current point
   */
  private static Point2D.Double snapPoint(Point2D.Double previousPoint, Point2D.Double currentPoint) {
    // Same rule as the integer version, without truncation.
    Point2D.Double snapped = new Point2D.Double();
    double dist, best, offset;
    
    // Snap to horizontal?
    best = (currentPoint.getX() - previousPoint.getX()) * (currentPoint.getX() - previousPoint.getX());
    snapped.setLocation(previousPoint.getX(), currentPoint.getY());
    // Snap to vertical?
    dist = (currentPoint.getY() - previousPoint.getY()) * (currentPoint.getY() - previousPoint.getY());
    if (dist < best) {
      best = dist;
      snapped.setLocation(currentPoint.getX(), previousPoint.getY());
    }
    // Snap to diagonal?
    offset = (previousPoint.getX() - currentPoint.getX() + previousPoint.getY() - currentPoint.getY()) / 2.0;
    dist = offset * offset * 2.0;
    if (dist < best) {
      best = dist;
      snapped.setLocation(currentPoint.getX() + offset, currentPoint.getY() + offset);
    }
    // Snap to antidiagonal?
    offset = (previousPoint.getX() - currentPoint.getX() + currentPoint.getY() - previousPoint.getY()) / 2.0;
    dist = offset * offset * 2.0;
    if (dist < best) {
      snapped.setLocation(currentPoint.getX() + offset, currentPoint.getY() - offset);
    }
    
    return snapped;
  }

  /**
   * Is this an elliptical area? 
   */
  final boolean isEllipse() { return (type == TYPE_ELLIPSE); }

  /**
   * Is this a rectangular area? 
   */
  final boolean isRectangle() { return (type == TYPE_RECTANGLE); }

  /**
   * Is this a lasso-shaped area? 
   */
  final boolean isLasso() { return (type == 3); }
  
  /**
   * Check if the selection area is a polygon
   */
  final boolean isPolygon() {
    return (type == TYPE_POLYGON);
  }
  
  /**
   * Check if the selection area is complete (area has stopped being dragged)
   * or if it is still being drawn. 
   */
  final boolean isComplete() { return (state == STATE_COMPLETE); }

  /**
   * Mark the selection as complete. 
   *
   */
  final void markComplete() { state = STATE_COMPLETE; }

  /**
   * Is the selection empty? 
   */
  final boolean isEmpty() { return (state == STATE_EMPTY); }

  /**
   * Is this selection a derived (intermediate) copy?
   */
  final boolean isDerived() { return derived; }
  
  /**
   * Get the polygonal points
   *
   */
  final Vector getPoints() { return points; }
  
  /**
   * Set the polygonal points
   *
   */
  final void setPoints(Vector polygonal) {
    // Null clears the vertices. Otherwise every element must be a Point2D.Double, and each one is
    // cloned.
    if (polygonal == null) {
      points = null;
      return;
    }
    points = new Vector(polygonal.size());
    for (int i = 0; i < polygonal.size(); i++) {
      points.add(((Point2D.Double) polygonal.get(i)).clone());
    }
  }

  /**
   * Make a copy of this selection.
   */
  final Selection copy() {
    // The copy is always complete and derived, with its own bound points and cloned vertices.
    Selection copy = new Selection(type);
    
    copy.constrained = constrained;
    copy.derived = true;
    copy.state = STATE_COMPLETE;
    copy.bounds.min = new Point2D.Double(bounds.min.x, bounds.min.y);
    copy.bounds.max = new Point2D.Double(bounds.max.x, bounds.max.y);
    if (type == TYPE_POLYGON) {
      copy.setPoints(this.points);
    }
    return copy;
  }
  
  
  /**
   * Move the selection by the given offsets.
   * 
   * @param x horizontal offset
   * @param y vertical offset
   */
  final void translate(double x, double y) {
    bounds.min.x += x;
    bounds.min.y += y;
    bounds.max.x += x;
    bounds.max.y += y;
    
    if (type == TYPE_POLYGON) {
      // Vertices move in place, so polygons must have a non-null vector here.
      for (Enumeration polygon = points.elements(); polygon.hasMoreElements(); ) {
        Point2D.Double polygonal = (Point2D.Double) polygon.nextElement();
        polygonal.x += x;
        polygonal.y += y;
      }
    }
  }
  /**
   * Return a new selection containing a new point.
   * @param newPoint the new point to add
   * @return the copied selection.
   */
  final Selection addPoint(Point2D.Double newPoint, boolean ctrlKey) {
    Selection result = new Selection(type);
    Point2D.Double pt;
    
    result.constrained = constrained;
    result.derived = true;
    // Snapping is against the start point, not the last vertex.
    pt = constrained && ctrlKey ? snapPoint(bounds.min, newPoint) : newPoint;
    // The result shares the start point object with this selection. When not snapped, its end is
    // the given point itself.
    result.bounds.min = bounds.min;
    result.bounds.max = pt;
    if (type == TYPE_POLYGON) {
      result.points = new Vector();
      result.points.addAll(points);
      result.points.add(result.bounds.max);
    }
    result.state = STATE_COMPLETE;
    return result;
  }
  
  /**
   * Return a new complete selection ending at a given point. The area
   * will be created as a standard area (even if it was a derived area).
   * @param endPoint the ending point
   * @return the derived area
   */
  final Selection finishAt(Point2D.Double endPoint, boolean ctrlKey) {
    Selection result;

    result = addPoint(endPoint, ctrlKey);
    result.derived = false;
    result.constrained = false;
    // Only rectangles are normalized, and a rectangle with zero width or height becomes empty.
    if (isRectangle()) {
      result.bounds.normalize();
      if (result.bounds.getHeight() == 0.0 || result.bounds.getWidth() == 0.0) {
        result.state = STATE_EMPTY;
      }
    }
    return result;
  }

  /**
   * Return a new complete selection ending at a given screen point.
   * @param endPoint the ending point in screen coordinates, or null to keep the current end
   * @return the derived area
   */
  final Selection appendPoint(Point endPoint, boolean ctrlKey, ViewHost.ImageState imageState) {
    Selection result;
    Point2D.Double endPt = null;

    // For polygons this supplies the fresh vector that is filled below.
    result = new Selection(type);
    result.constrained = constrained;
    result.derived = false;
    // Snapping happens in screen coordinates, before the point is converted to image space.
    if (constrained && ctrlKey) {
      Point previousPoint = imageState.toScreen(bounds.min);
      endPoint = snapPoint(previousPoint, endPoint);
    }
    result.bounds.min.setLocation(bounds.min);
    if (endPoint != null) {
      endPt = imageState.toImage(endPoint);
    } else {
      // A null end point keeps the current end, and polygons then share that point object.
      endPt = bounds.max;
    }
  
    if (type == TYPE_POLYGON) {
      double dist = -1;
      
      result.points.addAll(points);
      // We want to try to eliminate accidentally close points
      if (endPoint != null) {
        // Drops the last vertex when it lies within 3 screen pixels of the segment between the two
        // vertices before it. The check is skipped when the new point equals the last
        // vertex or there are fewer than three vertices.
        if (result.points.size() >= 3 && !endPt.equals(result.points.lastElement())) {
          Point start = imageState.toScreen((Point2D) result.points.get(result.points.size() - 3));
          Point end = imageState.toScreen((Point2D) result.points.get(result.points.size() - 2));
          Point pt = imageState.toScreen((Point2D) result.points.get(result.points.size() - 1));
          dist = distanceToSegment(pt.x, pt.y, start.x, start.y, end.x, end.y, true);

          if (dist < 3.0) {
            result.points.remove(result.points.size() -1);
          }
        }
      }
      // With two or more vertices, the bounds grow from the previous end to cover the new point.
      // Otherwise they span from the start to the new point.
      if (result.points.size() >= 2) {
        result.bounds.max.setLocation(bounds.max);
        result.bounds.addPoint(endPt);
      } else {
        result.bounds.max.setLocation(endPt);
        result.bounds.normalize();
      }
      result.points.add(endPt);  // Always add the new point to the polygon
      System.out.println("dist=" + dist + "; points=" + result.points.size() + "; area.min=" + "(" + result.bounds.min.x + ", " + result.bounds.min.y + "); area.max=" + "(" + result.bounds.max.x + ", " + result.bounds.max.y + ")" + "; pt=" + "(" + endPt.x + ", " + endPt.y + ")");
    } else {
      result.bounds.max.setLocation(endPt);
    }
    result.state = STATE_COMPLETE;
    return result;
  }

  /**
   * Expand a zero-sized area so that it covers at least the given
   * magnification, keeping it inside the image.
   * @param magnification the magnification level
   * @param editSettings the current image settings
   * @return the expanded area
   */
  final DoubleRect expandBounds(int magnification, EditSettingsHolder editSettings) {
    DoubleRect newBounds;
    double x, y, width, height;
    
    // Returns the same bounds object, not a copy, when nothing is expanded.
    if (magnification == 0) {
      return bounds;
    }
    if (bounds.getHeight() != 0.0 && bounds.getWidth() != 0.0) {
      return bounds;
    }
    // Create a new area that's as large as the horizontal and vertical zoom
    x = bounds.min.x;
    y = bounds.min.y;
    // Magnification 3 at scaleX 2 gives at least 1.5 image units of width, centered on the start
    // point.
    width = Math.max(bounds.getWidth(), magnification / editSettings.scaleX);
    height = Math.max(bounds.getHeight(), magnification / editSettings.scaleY);
    // Odd sizes are centered on the middle of the pixel
    if ((magnification & 1) != 0) {
      x += 0.5 / editSettings.scaleX;
      y += 0.5 / editSettings.scaleY;
    }
    newBounds = new DoubleRect(x - width / 2.0, y - height / 2.0, x + width / 2.0, y + height / 2.0);
    // Keep the area inside the image
    if (newBounds.min.x < editSettings.originX) {
      newBounds.translateX(editSettings.originX - newBounds.min.x);
    }
    if (newBounds.min.y < editSettings.originY) {
      newBounds.translateY(editSettings.originY - newBounds.min.y);
    }
    if (newBounds.max.x > editSettings.originX + editSettings.width) {
      newBounds.translateX(editSettings.originX + editSettings.width - newBounds.max.x);
    }
    if (newBounds.max.y > editSettings.originY + editSettings.height) {
      newBounds.translateY(editSettings.originY + editSettings.height - newBounds.max.y);
    }
    return newBounds;
  }
  
  
  /**
   * Finish the polygon, change selection area to new extent.
   */
  final Selection finishPoint(Point endPoint, boolean ctrlKey, int magnification, ViewHost.ImageState imageState) {
    Selection result;

    result = appendPoint(endPoint, ctrlKey, imageState);
    result.constrained = false;
    result.derived = false;
    if (isRectangle()) {
      result.bounds.normalize();
      if (result.bounds.getHeight() == 0.0 || result.bounds.getWidth() == 0.0) {
        // Rectangles of zero width or height are emptied at magnification 0 and otherwise expanded
        // to the magnification size.
        if (magnification == 0) {
          result.state = STATE_EMPTY;  // Don't select zero areas
        } else {
          // Create a new area that's as large as the horizontal and vertical magnification
          result.bounds = result.expandBounds(magnification, imageState.getEditSettings());
        }
      }
    }
    return result;
  }

  /**
   * Copy area and manually change bounds.
   */
  final Selection withBounds(DoubleRect newBounds) {
    // Keeps the given rectangle object. Polygon vertices and the derived and locked flags are not
    // carried over.
    Selection result = new Selection(type);
    
    result.bounds = newBounds;
    result.constrained = constrained;
    result.state = STATE_COMPLETE;
    return result;
  }

}
