package org.zeroturnaround.javarebel.agent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * The agent's logger: writes to standard error, at the level set by the system property
 * {@code rebel.log.level} (trace, debug, info, warn, error; info by default).
 */
public class AgentLogger implements Logger {

  private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };
  private static final int LEVEL = levelOf(System.getProperty("rebel.log.level", "info"));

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
    PrintStream out = System.err;
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    out.println(time + " " + LEVELS[level] + " [agent] " + prefix + format(msg, args));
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

  public boolean isTraceEnabled() { return LEVEL <= 0; }

  public boolean isDebugEnabled() { return LEVEL <= 1; }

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
