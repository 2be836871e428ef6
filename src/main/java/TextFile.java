/*
 * Opens a file as an unbuffered FileInputStream and reads lines from it one byte at a time, each
 * byte becoming one char, so either \n or \r\n ends a line.
 */
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Line reading for the grid files. readln reads byte by byte straight from the stream it is given,
 * so that two files can be read in lockstep without a buffer running ahead.
 */
public class TextFile {

  /**
   * Returns null when the file can't be opened.
   */
  public static FileInputStream open(String path) {
    try {
      return new FileInputStream(path);
    }
    catch(IOException e) {
      return null;
    }
  }

  /**
   * Returns the next line without its \n or \r\n, read as ISO-8859-1, or null at the end of the
   * file.
   */
  public static String readln(FileInputStream f) {
    StringBuilder line = new StringBuilder();
    int c = -1;
    try {
      while ((c = f.read())>=0 && c!='\n')
        line.append((char)c);
    }
    catch(IOException e) {
      Log.error("TextFile.readln()", e);
    }
    // Null comes only at the end with nothing gathered, so a last line without \n is still
    // returned and an empty line gives an empty string.
    if (c<0 && line.length()==0)
      return null;
    int end = line.length();
    if (end>0 && line.charAt(end-1)=='\r')
      line.setLength(end-1);
    return line.toString();
  }
}
