/*
 * Gives the program its own logback context with a single rolling log file, set up once by init,
 * and screens every call against one process-wide LogLevel before passing it to SLF4J. init must
 * run before getInstance. The root logger is set to ALL, and named loggers inherit it, so the
 * static threshold is what decides what gets written. Each Log instance holds one named logger
 * from that shared context.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Log {

  /**
   * Levels are compared by their numeric value, not their ordinal. With the threshold at INFO (4),
   * WARN (3) passes because 4 >= 3, and DEBUG (5) is dropped.
   */
  public enum LogLevel {
    OFF(0), ERROR(2), WARN(3), INFO(4), DEBUG(5), TRACE(6);
  
    public final int value;
    LogLevel(int i) {
      value = i;  
    }
  }
  
  /**
   * This context is separate from the default logback context, so only loggers taken from it reach
   * the file appender set up in init.
   */
  private static final LoggerContext loggerContext = new LoggerContext();
  /**
   * A single threshold is shared by every Log instance. Changing it affects all of them at once.
   */
  private static LogLevel logLevel = LogLevel.INFO;
  private final Logger logger;
  
  private static boolean initialized = false;
  private final static String defaultLogName = "Unknown";
  
  @Nullable
  public static LoggerContext init(String logName) {
	  // Any call after the first returns null instead of the context, so only the first caller
	  // gets it.
	  if (initialized) return null;
	  initialized = true;
	  
	  // The appender is attached to the root logger, so every named logger in this context writes
	  // through it by additivity.
	  final ch.qos.logback.classic.Logger logger = loggerContext.getLogger("root");
	  
	  //TODO: A SYSTEM PROPERTY TO REGULATE THIS!!!  
	  logger.setLevel(Level.ALL);
	  
	  try {
		  PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		  encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{35} - %msg%n");
		  encoder.setContext(loggerContext);
		  encoder.start();
		  
		  // For a logName of "jrebel", this gives jrebel.log in the configuration directory, with
		  // archives jrebel.1.log.zip through jrebel.5.log.zip.
		  String logFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), logName + ".log").getAbsolutePath();
		  String backupLogFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), logName + ".%i.log.zip").getAbsolutePath();
		  RollingFileAppender<ILoggingEvent> appender  = new RollingFileAppender<ILoggingEvent>();
		  appender.setContext(loggerContext);
		  appender.setFile(logFilePath);
		  appender.setEncoder(encoder);
	
		  // The file rolls over once it grows past 20 MB.
		  final TriggeringPolicy<ILoggingEvent> policy = new SizeBasedTriggeringPolicy<ILoggingEvent>("20mb");
		  policy.start();
		  appender.setTriggeringPolicy(policy);
		  
		  // Indices 1 to 5 keep at most five archives. On each roll the existing archives shift up
		  // by one and the oldest is dropped. The .zip suffix in the pattern makes logback
		  // compress them.
		  FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		  rollingPolicy.setMinIndex(1);
		  rollingPolicy.setMaxIndex(5);
		  rollingPolicy.setFileNamePattern(backupLogFilePath);
		  rollingPolicy.setContext(loggerContext);
		  
		  appender.setRollingPolicy(rollingPolicy);
		  // The policy needs its parent appender before it starts, and the appender is started
		  // only after the policy, so rolling is ready before the first write.
		  rollingPolicy.setParent(appender);
		  rollingPolicy.start();
		  appender.start();
		  logger.addAppender(appender);
	  } 
	  catch (Throwable e) {
		  // If any setup step throws, a no-op appender is attached instead, so logging calls still
		  // work but write nothing. The context is returned either way.
		  NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
  	      appender.start();
		  logger.addAppender(appender);
	  }
	  
	  return loggerContext;
  }
  
  public static Log getInstance(String name) {
	  if (!initialized) throw new IllegalStateException("logger has not been initialized!");
	  // A null name falls back to the logger "Unknown". The constructors themselves do not check
	  // init.
	  if (name == null) return new Log(defaultLogName);
	  else return new Log(name);
  }
  
  public static Log getInstance(Class<?> klass) {
	  if (!initialized) throw new IllegalStateException("logger has not been initialized!");
	  if (klass == null) return new Log(defaultLogName);
	  else return new Log(klass);
  }
  
  public Log(String name) {
	  logger = loggerContext.getLogger(name);
  }
  
  public Log(Class<?> klass) {
	  // Only the simple class name is used, so two classes with the same simple name in different
	  // packages share one logger.
	  logger = loggerContext.getLogger(klass.getSimpleName());
  }
  
  /**
   * Each logging method checks canLog first. With the threshold at WARN, trace, debug and info
   * calls return without touching logback.
   */
  public void trace(String msg) {
    if (canLog(LogLevel.TRACE))	  
	  logger.trace(msg);
  }
  
  public void trace(String msg, Object... args) {
    if (canLog(LogLevel.TRACE))	  
	  logger.trace(msg, args);
  }
  
  public void trace(String msg, Throwable t) {
	if (canLog(LogLevel.TRACE))  
	  logger.trace(msg, t);
  }
  
  public void debug(String msg) {
	if (canLog(LogLevel.DEBUG))  
	  logger.debug(msg);
  }
  
  public void debug(String msg, Throwable t) {
    if (canLog(LogLevel.DEBUG))
	  logger.debug(msg, t);
  }
 
  public void debug(String msg, Object... args) {
    if (canLog(LogLevel.DEBUG))
	  logger.debug(msg, args);
  }
  
  public void info(String msg) {
    if (canLog(LogLevel.INFO))	  
	  logger.info(msg);
  }
  
  public void info(String msg, Object... args) {
    if (canLog(LogLevel.INFO))	  
	  logger.info(msg, args);
  }
  
  public void warn(String msg, Object... args) {
    if (canLog(LogLevel.WARN))	  
	  logger.warn(msg, args);
  }
  
  public void warn(String msg, Throwable t) {
    if (canLog(LogLevel.WARN))	  
	  logger.warn(msg, t);
  }
  
  public void error(String msg, Object... args) {
    if (canLog(LogLevel.ERROR))	  
	  logger.error(msg, args);
  }
  
  public void error(String msg, Throwable t) {
    if (canLog(LogLevel.ERROR))	  
	  logger.error(msg, t);
  }
  
  public void error(Throwable t) {
    if (canLog(LogLevel.ERROR))	  
	  logger.error("Got Exception: " + t.getMessage(), t);
  }
  
  public static LogLevel getLogLevel() {
	  return logLevel;
  }
  
  public static void setLogLevel(LogLevel level) {
	  logLevel = level;
  }
  
  public static boolean canLog(LogLevel level) {
	  // Example: OFF has value 0, which is below every other level's value, so nothing passes.
	  return logLevel.value>=level.value;
  }
  
}
