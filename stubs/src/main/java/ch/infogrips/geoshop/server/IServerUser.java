// Stand-in for the host's library (not available from any registry): a user of the host.
package ch.infogrips.geoshop.server;

public interface IServerUser {

  String getName();

  String getPassword();

  boolean hasPrivilege(String privilege);
}
