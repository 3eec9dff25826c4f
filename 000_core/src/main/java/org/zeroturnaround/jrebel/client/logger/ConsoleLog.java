package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.helpers.MessageFormatter;

/**
 * The log that the user reads: the IDE's JRebel console. Every message goes to the file log
 * ({@link Log}); info, warnings and errors are also printed on standard output, which the IDE's
 * console (or the terminal) shows. Messages take "{}" placeholders as in {@link Log}. A prefix set
 * with {@link #setLogPrefix(String)} stands in front of each message of the thread that set it.
 */
public class ConsoleLog {

  private static final ThreadLocal<String> logPrefix = new ThreadLocal<String>();

  private final Log log;

  private ConsoleLog(Log log) {
    this.log = log;
  }

  public static ConsoleLog getInstance(Class<?> clazz) {
    return new ConsoleLog(Log.getInstance(clazz));
  }

  /**
   * Sets the prefix of this thread's messages, e.g. "[tr_3] "; null clears it.
   */
  public static void setLogPrefix(String prefix) {
    logPrefix.set(prefix);
  }

  public void debug(String msg, Object... args) {
    log.debug(format(msg, args));
  }

  public void info(String msg, Object... args) {
    String text = format(msg, args);
    log.info(text);
    print("", text);
  }

  public void warn(String msg, Object... args) {
    String text = format(msg, args);
    log.warn(text);
    print("WARN ", text);
  }

  public void error(String msg, Object... args) {
    String text = format(msg, args);
    log.error(text);
    print("ERROR ", text);
  }

  public void error(String msg, Throwable t) {
    String text = format(msg);
    log.error(text, t);
    print("ERROR ", text);
  }

  public void error(Throwable t) {
    String text = format(String.valueOf(t));
    log.error(text, t);
    print("ERROR ", text);
  }

  private static String format(String msg, Object... args) {
    String prefix = logPrefix.get();
    String text = args.length == 0 ? msg : MessageFormatter.arrayFormat(msg, args).getMessage();
    return prefix == null ? text : prefix + text;
  }

  private static void print(String level, String text) {
    System.out.println("[JRebel console] " + level + text);
  }
}
