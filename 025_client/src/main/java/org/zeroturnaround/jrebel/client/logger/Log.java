/*
 * Wraps SLF4J loggers taken from a private Logback context. Before init, each Log is backed by a
 * separate buffering context that keeps every event in memory. init or standaloneInit then sets up
 * the main context with a rolling file or plain file appender, plus a console appender when asked.
 * After that, the first allowed logging call on a buffered instance replays the buffer into the
 * main root logger and switches that instance to the main logger. Levels are filtered twice: by
 * the static logLevel in canLog, and by the root logger level, which setLogLevel keeps in step. A
 * valid level read from configuration properties locks out later level changes.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Log {

    /**
     * logName is the base name of the log file in the configuration directory; logLevelProperty is
     * the product-specific property read only when rebel.ide.log is not set.
     */
    public enum Product {
        ECLIPSE("jrebel-eclipse", "rebel.ide.eclipse.log"),
        INTELLIJ("jrebel-intellij", "rebel.ide.intellij.log"),
        NETBEANS("jrebel-netbeans", "rebel.ide.netbeans.log"),
        JDEVELOPER("jrebel-jdeveloper", "rebel.ide.jdeveloper.log");

        private final String logName;
        private final String logLevelProperty;

        Product(String logName, String logLevelProperty) {
            this.logName = logName;
            this.logLevelProperty = logLevelProperty;
        }
    }

    /**
     * value orders the levels for canLog: INFO(4) allows WARN(3) and ERROR(2) but not DEBUG(5),
     * and OFF(0) allows nothing because every message level is at least 2.
     */
    public enum LogLevel {
        OFF(0, Level.OFF), ERROR(2, Level.ERROR), WARN(3, Level.WARN), INFO(4, Level.INFO), DEBUG(5, Level.DEBUG),
        TRACE(6, Level.TRACE);

        public final int value;

        private final Level logbackLevel;

        LogLevel(int levelValue, Level level) {
            value = levelValue;
            logbackLevel = level;
        }
    }

    /**
     * A nested holder, so its static setup runs only the first time a Log is created before
     * initialization. Its root logger is at ALL, so events of every level are kept until
     * popBufferedLogMessages takes them.
     */
    private static class BufferingLogger {
        private final static List<ILoggingEvent> bufferedLogMessages = new ArrayList<ILoggingEvent>();

        private static final LoggerContext context = new LoggerContext();

        static {
            initContext();
        }

        private static void initContext() {
            AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
                @Override protected synchronized void append(ILoggingEvent loggingEvent) {
                    // The lock on BufferingLogger.class is the same lock that
                    // popBufferedLogMessages holds as a static synchronized method, so adding and
                    // popping never overlap.
                    synchronized (BufferingLogger.class) {
                        bufferedLogMessages.add(loggingEvent);
                    }
                }
            };
            ch.qos.logback.classic.Logger logger = context.getLogger("root");
            logger.setLevel(Level.ALL);

            appender.setContext(context);
            appender.start();
            logger.addAppender(appender);
            context.start();
        }

        private static org.slf4j.Logger getLogger(@NotNull Class<?> klass) {
            return context.getLogger(klass.getSimpleName());
        }

        /**
         * Returns a copy and empties the buffer, so each event is handed out once.
         */
        private static synchronized List<ILoggingEvent> popBufferedLogMessages() {
            List<ILoggingEvent> result = new ArrayList<ILoggingEvent>(bufferedLogMessages);
            bufferedLogMessages.clear();
            return result;
        }
    }
    
    private static final LoggerContext loggerContext = new LoggerContext();

    private static final String PROPERTY_LOG_LEVEL = "rebel.ide.log";
    /**
     * Becomes false once properties supply a valid level; after that, setLogLevel does nothing.
     */
    private static boolean isLoglevelChangeable = true;

    /**
     * Shared by every instance; INFO until changed.
     */
    private static LogLevel logLevel = LogLevel.INFO;
    private org.slf4j.Logger logger;
    private static boolean initialized = false;
    private boolean isUsingBufferedLogger = false;

    /**
     * Only the first call configures. The root level is set before appenders are added, and
     * properties are read last, so a configured level overrides the default. The console appender
     * is added only when the system property rebel.ide.devenv is "true".
     */
    public synchronized static void init(Product product) {
        if(initialized) {
            return;
        }

        ch.qos.logback.classic.Logger logger = loggerContext.getLogger("root");
        logger.setLevel(logLevel.logbackLevel);

        configureRollingAppender(product, logger);

        if (Boolean.getBoolean("rebel.ide.devenv")) {
            configureSysoutAppender(logger);
        }

        readLogLevelFromProperties(product);

        // Set at the end, so Log instances created during init, such as the ones that log the new
        // level or an invalid level, still get buffered loggers and their events are replayed
        // later.
        initialized = true;
    }

    private static void configureRollingAppender(Product product, ch.qos.logback.classic.Logger logger) {
        try {
            PatternLayoutEncoder encoder = createEncoder();
            // For INTELLIJ this is jrebel-intellij.log in the configuration directory.
            String logFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), product.logName + ".log").getAbsolutePath();
            String backupLogFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), product.logName + ".%i.log.zip").getAbsolutePath();
            
            RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            appender.setFile(logFilePath);
            appender.setEncoder(encoder);

            // At 20 MB the file rolls into jrebel-intellij.1.log.zip and so on, up to index 5, so
            // no more than five compressed archives are kept.
            TriggeringPolicy<ILoggingEvent> policy = new SizeBasedTriggeringPolicy<ILoggingEvent>("20mb");
            policy.start();
            appender.setTriggeringPolicy(policy);

            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setMinIndex(1);
            rollingPolicy.setMaxIndex(5);
            rollingPolicy.setFileNamePattern(backupLogFilePath);
            rollingPolicy.setContext(loggerContext);
            appender.setRollingPolicy(rollingPolicy);
            rollingPolicy.setParent(appender);
            rollingPolicy.start();
            appender.start();
            logger.addAppender(appender);
        } catch (Throwable e) {
            NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
            appender.start();
            logger.addAppender(appender);
        }
    }

    private static void configureSysoutAppender(ch.qos.logback.classic.Logger logger) {
        try {
            PatternLayoutEncoder devConsolePattern = new PatternLayoutEncoder();
            devConsolePattern.setPattern("%date %level %logger{10} --- %msg%n");
            devConsolePattern.setContext(loggerContext);
            devConsolePattern.start();
            ConsoleAppender<ILoggingEvent> devConsole = new ConsoleAppender<ILoggingEvent>();
            devConsole.setContext(loggerContext);
            devConsole.setEncoder(devConsolePattern);
            devConsole.start();
            logger.addAppender(devConsole);
        } catch (Throwable e) {
            
        }
    }

    private static PatternLayoutEncoder createEncoder() {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{35} - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        return encoder;
    }

    /**
     * "true" and "false" become INFO and OFF. Any other value must match a LogLevel name ignoring
     * case, so "debug" becomes DEBUG and locks the level. An unknown name is logged and leaves the
     * level changeable.
     */
    private static void readLogLevelFromProperties(Product product) {
        String logLevelFromProperties = JRebelConfiguration.getDefault().getCustomProperty(PROPERTY_LOG_LEVEL);
        if (logLevelFromProperties == null) {
            logLevelFromProperties = JRebelConfiguration.getDefault().getCustomProperty(product.logLevelProperty);
        }
        if (logLevelFromProperties != null) {
            String level = replaceCoreLevels(logLevelFromProperties);
            try {
                setLogLevel(LogLevel.valueOf(level.toUpperCase()));
                isLoglevelChangeable = false;
            } catch (IllegalArgumentException e) {
                getInstance(Log.class).error("Invalid logLevel {}", logLevelFromProperties);
            }
        }
    }

    private static String replaceCoreLevels(String level) {
        if (level.equalsIgnoreCase("false")) {
            return LogLevel.OFF.name();
        } else if (level.equalsIgnoreCase("true")) {
            return LogLevel.INFO.name();
        } else {
            return level;
        }
    }

    /**
     * Returns a new Log on each call; an instance created before initialization stays buffered
     * until its first allowed logging call afterwards.
     */
    public static Log getInstance(@NotNull Class<?> klass) {
        if(!initialized) {
            return new Log(BufferingLogger.getLogger(klass));
        }
        return new Log(klass);
    }

    private Log(Class<?> klass) {
        logger = loggerContext.getLogger(klass.getSimpleName());
    }
    
    private Log(org.slf4j.Logger logger) {
        isUsingBufferedLogger = true;
        this.logger = logger;
    }

    public void trace(String msg, Object... args) {
        // Each logging method checks canLog before flushing the buffer, so a message filtered out
        // here does not trigger the replay.
        if(canLog(LogLevel.TRACE)) {
            clearBufferIfPossible();
            logger.trace(msg, args);
        }
    }

    public void trace(String msg, Throwable t) {
        if(canLog(LogLevel.TRACE)) {
            clearBufferIfPossible();
            logger.trace(msg, t);
        }
    }

    public void debug(Throwable t) {
        // The message is "Got Exception: " plus getMessage(), which reads "null" when the
        // throwable has no message.
        debug("Got Exception: " + t.getMessage(), t);
    }

    public void debug(String msg, Throwable t) {
        if (canLog(LogLevel.DEBUG)) {
            clearBufferIfPossible();
            logger.debug(msg, t);
        }
    }
    
    public void debug(String msg, Object... args) {
        if (canLog(LogLevel.DEBUG)) {
            clearBufferIfPossible();
            logger.debug(msg, args);
        }
    }

    public void info(String msg, Object... args) {
        if (canLog(LogLevel.INFO)) {
            clearBufferIfPossible();
            logger.info(msg, args);
        }
    }

    public void warn(String msg, Object... args) {
        if (canLog(LogLevel.WARN)) {
            clearBufferIfPossible();
            logger.warn(msg, args);
        }
    }

    public void warn(Throwable t) {
        warn("Got Exception: " + t.getMessage(), t);
    }


    public void warn(String msg, Throwable t) {
        if (canLog(LogLevel.WARN)) {
            clearBufferIfPossible();
            logger.warn(msg, t);
        }
    }

    public void error(String msg, Object... args) {
        if (canLog(LogLevel.ERROR)) {
            clearBufferIfPossible();
            logger.error(msg, args);
        }
    }

    public void error(String msg, Throwable t) {
        if (canLog(LogLevel.ERROR)) {
            clearBufferIfPossible();
            logger.error(msg, t);
        }
    }

    public void error(Throwable t) {
        error("Got Exception: " + t.getMessage(), t);
    }

    /**
     * Updates both the static level and the root logger so the two filters agree. The confirmation
     * goes straight to the SLF4J logger and skips canLog, so the root level alone decides it:
     * after setting WARN, this INFO line is dropped.
     */
    public static void setLogLevel(LogLevel level) {
        if(isLoglevelChangeable) {
            logLevel = level;
            loggerContext.getLogger("root").setLevel(logLevel.logbackLevel);
            getInstance(Log.class).logger.info("Log level is now {}", level);
        }
    }
    
    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static boolean canLog(LogLevel level) {
        return logLevel.value >= level.value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The buffer is shared, so whichever buffered instance logs first after initialization replays
     * the events of every logger in recorded order, and the others find it empty. callAppenders
     * skips level checks, so all buffered events are written whatever their level. The instance is
     * then rebound to the main logger with the same simple class name.
     */
    private synchronized void clearBufferIfPossible() {
        if(isUsingBufferedLogger && initialized) {
            List<ILoggingEvent> events = BufferingLogger.popBufferedLogMessages();
            if(!events.isEmpty()) {
                for(ILoggingEvent event : events) {
                    loggerContext.getLogger("root").callAppenders(event);
                }
            }
            logger = loggerContext.getLogger(logger.getName());
            isUsingBufferedLogger = false;
        }
    }

    public static void standaloneInit(File logFile, LogLevel level) {
        if(initialized) {
            return;
        }
        // Set before the level is applied, so the Log that setLogLevel creates uses the main
        // context rather than the buffer.
        initialized = true;

        ch.qos.logback.classic.Logger logger = loggerContext.getLogger("root");
        setLogLevel(level);

        try {
            PatternLayoutEncoder encoder = createEncoder();

            FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            appender.setFile(logFile.getAbsolutePath());
            appender.setEncoder(encoder);
            appender.start();
            logger.addAppender(appender);
        } catch (Throwable e) {
            NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
            appender.start();
            logger.addAppender(appender);
        }
    }

    /**
     * Leaves logger null; SystemOutLogger overrides each logging method, so none of them reaches
     * the field.
     */
    protected Log() {

    }

    /**
     * Fills SLF4J {} placeholders in order: "Invalid logLevel {}" with ["x"] gives "Invalid
     * logLevel x".
     */
    protected String replaceArgs(String msg, Object[] args) {
        return MessageFormatter.arrayFormat(msg, args).getMessage();
    }

}
