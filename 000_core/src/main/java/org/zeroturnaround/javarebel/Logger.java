package org.zeroturnaround.javarebel;

/**
 * The agent's log. Messages take SLF4J-style {} placeholders; a Throwable given as the last
 * argument is printed with its stack trace.
 */
public interface Logger {

  void trace(String msg, Object... args);

  void debug(String msg, Object... args);

  void info(String msg, Object... args);

  void warn(String msg, Object... args);

  void error(String msg, Object... args);

  void error(Throwable t);

  /** Logs and also prints to the console. */
  void echo(String msg, Object... args);

  void infoEcho(String msg, Object... args);

  void warnEcho(String msg, Object... args);

  void errorEcho(String msg, Object... args);

  void errorEcho(Throwable t);

  void log(String msg);

  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isEnabled();

  /** @return a logger whose messages carry the given product name. */
  Logger productPrefix(String product);

  /** @return a logger whose messages start with the given text. */
  Logger prefix(String prefix);

  StopWatch createStopWatch(String name);
}
