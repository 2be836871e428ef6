// Stand-in for the host's I/O library (not available from any registry): reads an object saved by
// SerialOutputStream.
package ch.infogrips.io;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class SerialInputStream {

  /**
   * Returns null when the file can't be read or holds no object.
   */
  public static Object loadObject(String path) {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
      return in.readObject();
    }
    catch (Exception e) {
      return null;
    }
  }
}
