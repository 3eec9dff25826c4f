/*
 * A Log subclass that prints directly to the console, bypassing Logback and canLog, so messages of
 * every level are printed. ERROR and WARN always go to System.err; the other levels go to
 * System.out unless the errorOnly flag sent everything to System.err. Each line starts with the
 * milliseconds since the class loaded and the level name.
 */
package org.zeroturnaround.jrebel.client.logger;

public class SystemOutLogger extends Log {
  
  private static final long timeBase = System.currentTimeMillis();
  /**
   * Static, so each constructor call sets it for all instances, and the last one built decides.
   */
  private static boolean allToSysErr;

  protected static enum Level {
    ERROR(true),
    WARN(true),
    INFO(false),
    DEBUG(false),
    TRACE(false); 
    
    private boolean alwaysToErr;
    
    private Level(boolean alwaysToErr) {
      this.alwaysToErr = alwaysToErr;
    }

    private void log(String msg) {
      if(allToSysErr || alwaysToErr) {
        System.err.println(createPrefix() + msg);
      } else {
        System.out.println(createPrefix() + msg);
      }
    }
    
    private String createPrefix() {
      // Pads the elapsed time to at least six digits: 1234 ms gives "001234ms [INFO] : ", while
      // 1234567 is left as it is.
      long time = System.currentTimeMillis() - timeBase;
      String timeStr = Long.toString(time);
      return String.format("%sms [%s] : ", 
        timeStr.length() < 6 ? "000000".substring(0, 6 - timeStr.length()) + timeStr : timeStr, 
        name());
    }
    
  }
  
  public SystemOutLogger(boolean errorOnly) {
    allToSysErr = errorOnly; 
  }
  
  public void trace(String msg, Object... args) {
    printMessage(Level.TRACE, msg, args);
  }

  public void trace(String msg, Throwable t) {
    printMessage(Level.TRACE, msg, t);
  }

  public void debug(Throwable t) {
    debug("Got Exception: " + t.getMessage(), t);
  }

  public void debug(String msg, Throwable t) {
    printMessage(Level.DEBUG, msg, t);
  }
  
  public void debug(String msg, Object... args) {
    printMessage(Level.DEBUG, msg, args);
  }

  public void info(String msg, Object... args) {
    printMessage(Level.INFO, msg, args);
  }

  public void warn(String msg, Object... args) {
    printMessage(Level.WARN, msg, args);
  }

  public void warn(Throwable t) {
    warn("Got Exception: " + t.getMessage(), t);
  }

  public void warn(String msg, Throwable t) {
    printMessage(Level.WARN, msg, t);
  }

  public void error(String msg, Object... args) {
    printMessage(Level.ERROR, msg, args);
  }

  public void error(String msg, Throwable t) {
    printMessage(Level.ERROR, msg, t);
  }

  public void error(Throwable t) {
    error("Got Exception: " + t.getMessage(), t);
  }
  
  /**
   * Java prefers this non-varargs overload for a Throwable argument. The stack trace goes to
   * System.err whatever the level.
   */
  private void printMessage(Level level, String msg, Throwable t) {
    printMessage(level, msg);
    t.printStackTrace();
  }

  /**
   * A call with no arguments passes an empty array, so the message text is used as it is.
   */
  protected void printMessage(final Level level, String msg, Object... args) {
    level.log(replaceArgs(msg, args));
  }
}
