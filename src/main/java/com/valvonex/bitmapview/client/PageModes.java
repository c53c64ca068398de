/*
 * Integer mode constants, NONE as -1 and FIRST to LAST as 0 to 9, with static tests that group
 * them.
 */
package com.valvonex.bitmapview.client;

/**
 * Page mode values and tests on them.
 */
public final class PageModes
{
  public static final int NONE = -1;

  public static final int FIRST = 0;

  public static final int SECOND = 1;

  public static final int THIRD = 2;

  public static final int FOURTH = 3;

  public static final int FIFTH = 4;

  public static final int SIXTH = 5;

  public static final int SEVENTH = 6;

  public static final int EIGHTH = 7;

  public static final int NINTH = 8;

  public static final int LAST = 9;

  public static boolean isEdgeMode(int n)
  {
    return n == PageModes.FIRST || n == PageModes.LAST;
  }

  /**
   * Same test as isEdgeMode; used by isSpecial.
   */
  private static boolean isEdge(int n)
  {
    return n == PageModes.FIRST || n == PageModes.LAST;
  }

  /**
   * True only for SECOND (1).
   */
  private static boolean isSeventh(int n)
  {
    return n == PageModes.SECOND;
  }

  public static boolean isSpecial(int n)
  {
    return isEdge(n) || isSeventh(n);
  }

  /**
   * True for every value except 0, 1 and 9, including NONE and values outside the range.
   */
  public static boolean isOther(int n)
  {
    return n != FIRST &&
           n != SECOND &&
           n != LAST;
  }

  public static boolean isMiddle(int n)
  {
    return n == PageModes.THIRD ||
           n == PageModes.FOURTH ||
           n == PageModes.FIFTH;
  }

  public static boolean isStartGroup(int n)
  {
    return n == PageModes.FIRST ||
           n == PageModes.SECOND ||
           n == PageModes.SIXTH;
  }

  /**
   * THIRD gives 0; for example FIFTH (4) gives 2 and FIRST gives -2, with no range check.
   */
  public static int offsetFromTwo(int n)
  {
    return n - PageModes.THIRD;
  }

  public static boolean isAltPair(int n)
  {
    return n == PageModes.SEVENTH || n == PageModes.NINTH;
  }
}
