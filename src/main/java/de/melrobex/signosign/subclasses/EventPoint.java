/*
 * Remembers the last touch sample (x, y, p, t) in static fields shared by every instance, so
 * constructing an EventPoint just overwrites that shared sample.
 */
package de.melrobex.signosign.subclasses;

public class EventPoint {

  private static int LastX;
  private static int LastY;
  private static int LastP;
  private static long LastT;

  public EventPoint(int x, int y, int p, long t) {
    LastX = x;
    LastY = y;
    LastP = p;
    LastT = t;
  }

  public static int getLastP() {
    return LastP;
  }

  public static long getLastT() {
    return LastT;
  }

  public static int getLastX() {
    return LastX;
  }

  public static int getLastY() {
    return LastY;
  }

  /**
   * Returns true and stores the new values when any of the four differs; after (5, 5, 1, 100), the
   * sample (5, 5, 1, 101) returns true and a repeat of it returns false.
   */
  public static boolean isDiferentLastPoint(int x, int y, int p, long t) {
    boolean result = false;
    if (LastX != x || LastY != y || LastP != p || LastT != t) {
      result = true;
      LastX = x;
      LastY = y;
      LastP = p;
      LastT = t;
    }
    return result;
  }

}
