// Stand-in for the host application server (not available from any registry): the object the host
// hands to a module's init, with the host's option sets and directories.
package ch.infogrips.appserver.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Logger;

public class AppServer {

  /**
   * The running host, as the host's utilities (FileUtil) reach it.
   */
  public static AppServer current = null;

  private final Hashtable<String, Hashtable<String, String>> options;
  private final String systemDir;
  private final String userDir;
  private final String dataDir;
  private final Hashtable<String, RequestServer> servers = new Hashtable<String, RequestServer>();

  public AppServer(Hashtable<String, Hashtable<String, String>> options, String systemDir, String userDir, String dataDir) {
    this.options = options;
    this.systemDir = systemDir;
    this.userDir = userDir;
    this.dataDir = dataDir;
    current = this;
  }

  /**
   * Reads an options file: a "[SetName]" line starts an option set, "KEY=VALUE" lines fill it.
   * Other lines are ignored.
   */
  public static Hashtable<String, Hashtable<String, String>> readOptions(String file) throws IOException {
    Hashtable<String, Hashtable<String, String>> options = new Hashtable<String, Hashtable<String, String>>();
    Hashtable<String, String> set = null;
    for (String line : Files.readAllLines(Paths.get(file))) {
      line = line.trim();
      int eq = line.indexOf('=');
      if (line.startsWith("[") && line.endsWith("]")) {
        set = new Hashtable<String, String>();
        options.put(line.substring(1, line.length()-1), set);
      }
      else if (set!=null && eq>0)
        set.put(line.substring(0, eq).trim(), line.substring(eq+1).trim());
    }
    return options;
  }

  /**
   * The set's options, or null for a null or unknown set.
   */
  public Hashtable getOptions(String set) {
    return set==null ? null : options.get(set);
  }

  public String getOption(String set, String option) {
    Hashtable h = getOptions(set);
    return h==null ? null : (String)h.get(option);
  }

  public String getOptionNVL(String set, String option, String nvl) {
    String value = getOption(set, option);
    return value==null ? nvl : value;
  }

  public void setOption(String set, String option, String value) {
    options.computeIfAbsent(set, s -> new Hashtable<String, String>()).put(option, value);
  }

  public String getSystemDir() {
    return systemDir;
  }

  public String getUserDir() {
    return userDir;
  }

  public String getDataDir() {
    return dataDir;
  }

  public Logger getLogger(String name) {
    return Logger.getLogger(name);
  }

  /**
   * HTTP GETs for the path name go to server.
   */
  public void registerHttpGETServer(RequestServer server, String name) {
    servers.put(name, server);
  }
}
