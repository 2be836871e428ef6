// Stand-in for the host application server's library (not available from any registry): the
// interface of a module that serves HTTP GET requests.
package ch.infogrips.appserver.module;

public interface RequestServer {

  void init(AppServer app);

  void terminate();

  String getName();

  String getVersion();

  int getLoadOrder();

  void execute(Request r);
}
