package org.zeroturnaround.javarebel;

import java.io.File;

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

  // Fixed-arity forms: code that javassist compiles into classes can't call varargs methods.

  void trace(String msg);

  void trace(String msg, Object arg);

  void trace(String msg, Object arg1, Object arg2);

  void debug(String msg);

  void debug(String msg, Object arg);

  void debug(String msg, Object arg1, Object arg2);

  void info(String msg);

  void info(String msg, Object arg);

  void info(String msg, Object arg1, Object arg2);

  void warn(String msg);

  void warn(String msg, Object arg);

  void warn(String msg, Object arg1, Object arg2);

  void error(String msg);

  void error(String msg, Object arg);

  void error(String msg, Object arg1, Object arg2);

  void echo(String msg);

  /** Echoes the message with this logger's product prefix. */
  void echoPrefix(String msg);

  void infoEcho(String msg);

  void errorEcho(String msg);

  void errorEcho(String msg, Object arg);

  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isEnabled();

  /** @return a logger whose messages carry the given product name. */
  Logger productPrefix(String product);

  /** @return a logger whose messages start with the given text. */
  Logger prefix(String prefix);

  StopWatch createStopWatch(String name);

  /** @return the file the log goes to, or null where it goes to the console only. */
  File getActiveLogFile();
}
