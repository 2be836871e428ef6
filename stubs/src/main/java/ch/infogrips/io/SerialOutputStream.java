// Stand-in for the host's I/O library (not available from any registry): saves an object with
// Java serialization.
package ch.infogrips.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public class SerialOutputStream {

  public static void saveObject(String path, Object object) {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
      out.writeObject(object);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
