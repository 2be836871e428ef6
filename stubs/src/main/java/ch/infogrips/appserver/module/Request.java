// Stand-in for the host application server's library (not available from any registry): one HTTP
// GET request as the host hands it to a module.
package ch.infogrips.appserver.module;

import java.io.OutputStream;
import java.util.Hashtable;

public class Request {

  private final Hashtable<String, Object> env;
  private final Hashtable<String, Object> params;
  private final OutputStream out;

  /**
   * env holds the request headers by name plus URL, QUERY-STRING and Remote-Host; params the
   * decoded query parameters; out is the connection, on which the module writes its whole answer.
   */
  public Request(Hashtable<String, Object> env, Hashtable<String, Object> params, OutputStream out) {
    this.env = env;
    this.params = params;
    this.out = out;
  }

  public Hashtable<String, Object> getEnv() {
    return env;
  }

  public Hashtable<String, Object> getParams() {
    return params;
  }

  public OutputStream getOutputStream() {
    return out;
  }
}
