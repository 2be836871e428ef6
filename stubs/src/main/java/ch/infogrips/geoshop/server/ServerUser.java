// Stand-in for the host's user administration (not available from any registry): the user that
// the host's user files hold, and a main that creates such a file.
package ch.infogrips.geoshop.server;

import ch.infogrips.io.SerialOutputStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerUser implements IServerUser, Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final String password;
  private final List<String> privileges;

  public ServerUser(String name, String password, List<String> privileges) {
    this.name = name;
    this.password = password;
    this.privileges = privileges;
  }

  public String getName() {
    return name;
  }

  public String getPassword() {
    return password;
  }

  public boolean hasPrivilege(String privilege) {
    return privileges.contains(privilege);
  }

  /**
   * Arguments: the host's user directory, name, password, then the privileges, e.g. "wms". The
   * file is written where the host reads it: userdir+"\\users\\"+name+".usr".
   */
  public static void main(String[] args) {
    List<String> privileges = new ArrayList<String>(Arrays.asList(args).subList(3, args.length));
    String file = args[0]+"\\users\\"+args[1]+".usr";
    SerialOutputStream.saveObject(file, new ServerUser(args[1], args[2], privileges));
    System.out.println("user "+args[1]+" saved in "+file);
  }
}
