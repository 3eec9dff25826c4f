package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * The agent's logger: writes to standard error, at the level set by the system property
 * {@code rebel.log.level} (trace, debug, info, warn, error; info by default). Where the system
 * property {@code rebel.log.file} names a file, the log goes there instead, and only the echoed
 * messages also to standard error.
 */
public class AgentLogger implements Logger {

  private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };
  private static final int LEVEL = levelOf(System.getProperty("rebel.log.level", "info"));
  private static final File LOG_FILE = System.getProperty("rebel.log.file") == null ? null : new File(System.getProperty("rebel.log.file"));
  private static PrintStream fileOut;

  private final String prefix;

  public AgentLogger(String prefix) {
    this.prefix = prefix;
  }

  static int levelOf(String name) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(name))
        return i;
    }
    return 2;
  }

  /** Replaces each {} with the next argument; a Throwable left over is appended with its trace. */
  static String format(String msg, Object... args) {
    StringBuilder sb = new StringBuilder();
    int argIdx = 0, from = 0, at;
    String text = String.valueOf(msg);
    while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
      sb.append(text, from, at).append(args[argIdx++]);
      from = at + 2;
    }
    sb.append(text.substring(from));
    if (args != null && argIdx < args.length && args[args.length - 1] instanceof Throwable) {
      sb.append(System.lineSeparator()).append(stackTrace((Throwable) args[args.length - 1]));
    }
    return sb.toString();
  }

  private static String stackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  private void write(int level, boolean echo, String msg, Object... args) {
    if (level < LEVEL && !echo)
      return;
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    String line = time + " " + LEVELS[level] + " [agent] " + prefix + format(msg, args);
    PrintStream file = fileOut();
    if (file != null)
      file.println(line);
    if (file == null || echo)
      System.err.println(line);
  }

  private static synchronized PrintStream fileOut() {
    if (fileOut == null && LOG_FILE != null) {
      try {
        fileOut = new PrintStream(new FileOutputStream(LOG_FILE, true), true, "UTF-8");
      }
      catch (IOException e) {
        System.err.println("Could not open the log file " + LOG_FILE + ": " + e);
      }
    }
    return fileOut;
  }

  /** @return the file the log goes to, or null where it goes to standard error. */
  public File getActiveLogFile() {
    return fileOut() == null ? null : LOG_FILE;
  }

  public void trace(String msg, Object... args) { write(0, false, msg, args); }

  public void debug(String msg, Object... args) { write(1, false, msg, args); }

  public void info(String msg, Object... args) { write(2, false, msg, args); }

  public void warn(String msg, Object... args) { write(3, false, msg, args); }

  public void error(String msg, Object... args) { write(4, false, msg, args); }

  public void error(Throwable t) { write(4, false, "{}", t.toString(), t); }

  public void echo(String msg, Object... args) { write(2, true, msg, args); }

  public void infoEcho(String msg, Object... args) { write(2, true, msg, args); }

  public void warnEcho(String msg, Object... args) { write(3, true, msg, args); }

  public void errorEcho(String msg, Object... args) { write(4, true, msg, args); }

  public void errorEcho(Throwable t) { write(4, true, "{}", t.toString(), t); }

  public void log(String msg) { write(2, false, msg); }

  /** A single argument that is an array stands for the arguments, as in a varargs call. */
  private static Object[] args(Object arg) {
    return arg instanceof Object[] ? (Object[]) arg : new Object[] { arg };
  }

  public void trace(String msg) { write(0, false, msg); }

  public void trace(String msg, Object arg) { write(0, false, msg, args(arg)); }

  public void trace(String msg, Object arg1, Object arg2) { write(0, false, msg, arg1, arg2); }

  public void debug(String msg) { write(1, false, msg); }

  public void debug(String msg, Object arg) { write(1, false, msg, args(arg)); }

  public void debug(String msg, Object arg1, Object arg2) { write(1, false, msg, arg1, arg2); }

  public void info(String msg) { write(2, false, msg); }

  public void info(String msg, Object arg) { write(2, false, msg, args(arg)); }

  public void info(String msg, Object arg1, Object arg2) { write(2, false, msg, arg1, arg2); }

  public void warn(String msg) { write(3, false, msg); }

  public void warn(String msg, Object arg) { write(3, false, msg, args(arg)); }

  public void warn(String msg, Object arg1, Object arg2) { write(3, false, msg, arg1, arg2); }

  public void error(String msg) { write(4, false, msg); }

  public void error(String msg, Object arg) { write(4, false, msg, args(arg)); }

  public void error(String msg, Object arg1, Object arg2) { write(4, false, msg, arg1, arg2); }

  public void echo(String msg) { write(2, true, msg); }

  public void echoPrefix(String msg) { write(2, true, msg); }

  public void infoEcho(String msg) { write(2, true, msg); }

  public void errorEcho(String msg) { write(4, true, msg); }

  public void errorEcho(String msg, Object arg) { write(4, true, msg, args(arg)); }

  public boolean isTraceEnabled() { return LEVEL <= 0; }

  public boolean isDebugEnabled() { return LEVEL <= 1; }

  public boolean isInfoEnabled() { return LEVEL <= 2; }

  public boolean isEnabled() { return true; }

  public Logger productPrefix(String product) {
    return new AgentLogger(product == null || product.length() == 0 ? "" : product + ": ");
  }

  public Logger prefix(String text) {
    return new AgentLogger(prefix + text);
  }

  public StopWatch createStopWatch(final String name) {
    final long start = System.nanoTime();
    return new StopWatch() {
      public void stop() {
        trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
      }
    };
  }
}
