// Stand-in for the host application server's library (not available from any registry): writes
// the head of an HTTP answer.
package ch.infogrips.appserver.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class HTTPMessage {

  private static String contentType(String extension) {
    switch (extension) {
      case ".xml": return "text/xml";
      case ".png": return "image/png";
      case ".gif": return "image/gif";
      case ".jpeg": case ".jpg": return "image/jpeg";
      default: return "application/octet-stream";
    }
  }

  /**
   * Writes the status line, Date (from time, in ms), Content-Type (from the file extension),
   * Content-Length and the blank line that ends the head.
   */
  public static void writeResponseHeader(OutputStream out, int status, String extension, long time, int length)
      throws IOException {
    String head = "HTTP/1.0 "+status+(status==200 ? " OK" : status==404 ? " Not Found" : " Error")+"\r\n"
        +"Date: "+DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC))+"\r\n"
        +"Content-Type: "+contentType(extension)+"\r\n"
        +"Content-Length: "+length+"\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
  }
}
