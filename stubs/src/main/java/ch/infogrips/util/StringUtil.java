// Stand-in for the host's utility library (not available from any registry).
package ch.infogrips.util;

import java.util.Vector;

public class StringUtil {

  /**
   * Splits a comma-separated list, e.g. "a, b,c" into [a, b, c], each item trimmed.
   */
  public static Vector<String> toVector(String list) {
    Vector<String> items = new Vector<String>();
    for (String item : list.split(","))
      items.add(item.trim());
    return items;
  }
}
