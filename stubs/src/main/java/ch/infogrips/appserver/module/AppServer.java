// Stand-in for the host application server (not available from any registry): the object the host
// hands to a module's init, with the host's option sets and directories, and the host's start: an
// HTTP listener on localhost that hands each GET to the module registered for its path, to the
// renderer stand-in (WebClient) or to a file under the www folder.
package ch.infogrips.appserver.module;

import ch.infogrips.appserver.http.HTTPMessage;
import ch.infogrips.appserver.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Level;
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

  /**
   * Starts the host with the options file args[0] and serves until the process ends.
   */
  public static void main(String[] args) throws Exception {
    start(args[0]);
    Thread.currentThread().join();
  }

  /**
   * The options file's [AppServer] set gives HTTP_PORT, SYSTEM_DIR, USER_DIR, DATA_DIR and
   * MODULES, the class names of the modules to load (comma-separated). Each module is loaded by
   * name and initialised, then the listener starts on localhost at HTTP_PORT.
   */
  public static AppServer start(String file) throws Exception {
    Hashtable<String, Hashtable<String, String>> options = readOptions(file);
    Hashtable<String, String> host = options.get("AppServer");
    AppServer app = new AppServer(options, host.get("SYSTEM_DIR"), host.get("USER_DIR"), host.get("DATA_DIR"));
    for (String module : host.get("MODULES").split(","))
      ((RequestServer)Class.forName(module.trim()).getDeclaredConstructor().newInstance()).init(app);
    ServerSocket socket = new ServerSocket(Integer.parseInt(host.get("HTTP_PORT")), 50, InetAddress.getLoopbackAddress());
    Thread listener = new Thread(() -> app.listen(socket));
    listener.setDaemon(true);
    listener.start();
    app.getLogger("AppServer").info("listening on http://localhost:"+socket.getLocalPort());
    return app;
  }

  /**
   * One thread per connection: a module's request calls back into this host while it is open.
   */
  private void listen(ServerSocket socket) {
    try {
      while (true) {
        Socket connection = socket.accept();
        Thread t = new Thread(() -> serve(connection));
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e) {
      getLogger("AppServer").log(Level.SEVERE, "listener stopped", e);
    }
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /**
   * Reads "GET /path?query HTTP/1.x" and its headers, hands the request on, then closes.
   */
  private void serve(Socket connection) {
    try (connection) {
      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
      String target = in.readLine().split(" ")[1];
      Hashtable<String, Object> env = new Hashtable<String, Object>();
      for (String header = in.readLine(); header!=null && !header.isEmpty(); header = in.readLine()) {
        int colon = header.indexOf(':');
        if (colon>0)
          env.put(header.substring(0, colon).trim(), header.substring(colon+1).trim());
      }
      int q = target.indexOf('?');
      String path = q<0 ? target : target.substring(0, q);
      String query = q<0 ? "" : target.substring(q+1);
      env.put("URL", path.substring(1));
      env.put("QUERY-STRING", query);
      env.put("Remote-Host", connection.getInetAddress().getHostAddress());
      Hashtable<String, Object> params = new Hashtable<String, Object>();
      for (String param : query.split("&")) {
        int eq = param.indexOf('=');
        if (!param.isEmpty())
          params.put(decode(eq<0 ? param : param.substring(0, eq)), eq<0 ? "" : decode(param.substring(eq+1)));
      }
      OutputStream out = new BufferedOutputStream(connection.getOutputStream());
      Request request = new Request(env, params, out);
      RequestServer server = servers.get(path);
      Path file = Paths.get(FileUtil.expandPath("/www"+path));
      if (server!=null)
        server.execute(request);
      else if (path.equals("/webclient"))
        WebClient.execute(request);
      else if (Files.isRegularFile(file)) {
        byte[] content = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        HTTPMessage.writeResponseHeader(out, 200, extension, System.currentTimeMillis(), content.length);
        out.write(content);
      }
      else
        HTTPMessage.writeResponseHeader(out, 404, "", System.currentTimeMillis(), 0);
      out.flush();
    }
    catch (Exception e) {
      getLogger("AppServer").log(Level.WARNING, "request failed", e);
    }
  }
}
