// Stand-in for the host application server's library (not available from any registry).
package ch.infogrips.appserver.util;

import ch.infogrips.appserver.module.AppServer;

import java.io.File;

public class FileUtil {

  /**
   * Maps a host path such as "/www/wms/capabilities.igs" into the host's system directory.
   */
  public static String expandPath(String path) {
    return AppServer.current.getSystemDir()+path;
  }

  public static boolean fileExists(String path) {
    return new File(path).isFile();
  }

  public static boolean directoryExists(String path) {
    return new File(path).isDirectory();
  }
}
