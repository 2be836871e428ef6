// Stand-in for the host application server's library (not available from any registry).
package ch.infogrips.appserver.util;

import java.util.Vector;

public class StringUtil {

  public static Vector<String> toVector(String list) {
    return ch.infogrips.util.StringUtil.toVector(list);
  }
}
