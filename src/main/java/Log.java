/*
 * Sends the module's log text to one static Logger, the one named by WMSServer.LogID until
 * setLogger swaps it in for another. message, debug and error log at INFO, FINE and SEVERE, and
 * each text is first indented by the shared nest level.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The module's log. Messages go to the host's logger once setLogger has been called, and to a
 * logger of its own before that. Each nest level indents a message by three spaces.
 */
public class Log {

  private static Logger logger = Logger.getLogger(WMSServer.LogID);
  private static int NestLevel = 0;

  public static void setLogger(Logger logger) {
    Log.logger = logger;
  }

  public static void incNestLevel() {
    NestLevel++;
  }

  public static void decNestLevel() {
    NestLevel--;
  }

  private static String indent(String s) {
    // The clamp makes extra decNestLevel calls indent nothing, where a negative count would make
    // repeat throw; level 2 prefixes six spaces.
    return "   ".repeat(Math.max(NestLevel, 0))+s;
  }

  public static void message(String s) {
    logger.info(indent(s));
  }

  /**
   * Below message: shown only when the logger's level is FINE or lower.
   */
  public static void debug(String s) {
    logger.fine(indent(s));
  }

  public static void error(String s) {
    logger.severe(indent(s));
  }

  public static void error(String s, Exception e) {
    logger.log(Level.SEVERE, indent(s), e);
  }

  /**
   * Also written to System.err, for errors that must be seen even where the log is not read.
   */
  public static void syserr(String s) {
    // The System.err copy carries no nest-level indent.
    System.err.println(s);
    error(s);
  }
}
