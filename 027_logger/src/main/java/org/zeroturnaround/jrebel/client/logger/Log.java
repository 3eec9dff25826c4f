/*
 * Wraps a private Logback context behind a level-gated facade for the IDE plugin products. Before
 * init or standaloneInit runs, getInstance returns instances bound to a separate buffering
 * context, whose only appender stores every event in a static list. After initialization, the
 * first permitted log call on such an instance replays the whole buffer through the main root
 * logger. It then rebinds the instance to the main-context logger of the same name. init attaches
 * a size-rolling file appender in the configuration directory and an optional console appender,
 * and can fix the level from a configuration property. Each call is filtered twice: first by
 * canLog against the static logLevel, then by the root logger's Logback level.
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
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Log {

    /**
     * value orders verbosity for canLog; a higher number means more verbose, and OFF at 0 passes
     * no real level.
     */
    public enum LogLevel {
        OFF(0, Level.OFF),
        ERROR(2, Level.ERROR),
        WARN(3, Level.WARN),
        INFO(4, Level.INFO),
        DEBUG(5, Level.DEBUG),
        TRACE(6, Level.TRACE);

        public final int value;
        private final Level logbackLevel;

        LogLevel(int value, Level logbackLevel) {
            this.value = value;
            this.logbackLevel = logbackLevel;
        }

    }

    /**
     * logName is the base of the log and backup file names; logLevelProperty is the custom
     * configuration key read by readLogLevelFromProperties.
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
     * Every main-context logger and appender belongs to this context rather than to Logback's
     * default one.
     */
    private final static LoggerContext loggerContext = new LoggerContext();
    /**
     * Cleared once a valid level is read from the properties, after which setLogLevel does
     * nothing.
     */
    private static boolean isLoglevelChangeable = true;
    private static LogLevel logLevel = LogLevel.DEBUG;

    private Logger logger;

    /**
     * Read without locking by getInstance and clearBufferIfPossible; init sets it last,
     * standaloneInit sets it first.
     */
    private static boolean initialized = false;
    /**
     * True only for instances created before initialization whose logger lives in the
     * BufferingLogger context.
     */
    private boolean isUsingBufferedLogger = false;
    private final static String defaultLogName = "Unknown";

    /**
     * Synchronized and guarded, so repeat calls do nothing. The root level is set before the
     * appenders, and the property read comes last so it can override and lock that level. Because
     * initialized is still false at that point, an invalid-level error is logged into the buffer
     * and replayed later.
     */
    public static synchronized void init(Product product) {
        if (initialized) {
            return;
        }

        ch.qos.logback.classic.Logger logger = loggerContext.getLogger("root");
        logger.setLevel(logLevel.logbackLevel);
        configureRollingAppender(product, logger);

        // Boolean.getBoolean is true only when the system property "rebel.ide.devenv" equals
        // "true", ignoring case.
        if (Boolean.getBoolean("rebel.ide.devenv")) {
            configureSysoutAppender(logger);
        }

        readLogLevelFromProperties(product);

        initialized = true;
    }

    /**
     * Writes <logName>.log in the configuration directory and rolls it at 20mb into
     * <logName>.1.log.zip through .5.log.zip. Any Throwable, including from the directory lookup,
     * installs a NOPAppender instead, so events are discarded.
     */
    private static void configureRollingAppender(Product product, ch.qos.logback.classic.Logger logger) {
        try {
            PatternLayoutEncoder encoder = createEncoder();
            String logFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), product.logName + ".log").getAbsolutePath();
            String backupLogFilePath = new File(JRebelConfiguration.getConfigurationDirectory(), product.logName + ".%i.log.zip").getAbsolutePath();

            RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            appender.setFile(logFilePath);
            appender.setEncoder(encoder);

            // The triggering policy is started before it is attached.
            TriggeringPolicy<ILoggingEvent> policy = new SizeBasedTriggeringPolicy<ILoggingEvent>("20mb");
            policy.start();
            appender.setTriggeringPolicy(policy);

            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setMinIndex(1);
            rollingPolicy.setMaxIndex(5);
            rollingPolicy.setFileNamePattern(backupLogFilePath);
            rollingPolicy.setContext(loggerContext);

            // The policy gets its parent appender before it starts, and the policy starts before
            // the appender.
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

    /**
     * Failures are swallowed, which leaves the rolling file appender as the only output.
     */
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
        } catch (Throwable t) {}
    }

    /**
     * Each call builds and starts a new encoder; its pattern gives lines like "2024-01-01
     * 10:00:00.000 INFO  [main] Foo - msg".
     */
    private static PatternLayoutEncoder createEncoder() {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{35} - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        return encoder;
    }

    /**
     * Upper-casing lets "debug" match DEBUG. The lock is set only after setLogLevel, so the level
     * change itself still applies. An unknown name such as "verbose" makes valueOf throw, so the
     * lock stays off and an error is logged.
     */
    private static void readLogLevelFromProperties(Product product) {
        String logLevelFromProperties = JRebelConfiguration.getDefault().getCustomProperty(product.logLevelProperty);
        if (logLevelFromProperties != null) {
            logLevelFromProperties = logLevelFromProperties.toUpperCase();
            try {
                Log.setLogLevel(LogLevel.valueOf(logLevelFromProperties));
                Log.isLoglevelChangeable = false;
            } catch (IllegalArgumentException e) {
                Log.getInstance(Log.class).error("invalid logLevel {}", logLevelFromProperties);
            }
        }
    }

    /**
     * Each call creates a new Log, but the underlying logger is shared per name within a context.
     * A null name maps to "Unknown" only after initialization.
     */
    public static Log getInstance(String name) {
        if(!Log.initialized) {
            return new Log(BufferingLogger.getLogger(name));
        }
        if (name == null) {
            return new Log(Log.defaultLogName);
        } else {
            return new Log(name);
        }
    }

    /**
     * Keys on the simple class name, so same-named classes in different packages share one logger.
     */
    public static Log getInstance(Class<?> clazz) {
        if(!Log.initialized) {
            return new Log(BufferingLogger.getLogger(clazz));
        }
        if (clazz == null) {
            return new Log(Log.defaultLogName);
        } else {
            return new Log(clazz);
        }
    }

    private Log(String name) {
        this.logger = Log.loggerContext.getLogger(name);
    }

    private Log(Class<?> clazz) {
        this.logger = Log.loggerContext.getLogger(clazz.getSimpleName());
    }

    private Log(Logger logger) {
        this.isUsingBufferedLogger = true;
        this.logger = logger;
    }

    /**
     * Every logging method follows this order: check the static level, flush any buffer, then
     * delegate. A message rejected by canLog therefore never triggers the flush.
     */
    public void trace(String msg) {
        if (canLog(LogLevel.TRACE)) {
            clearBufferIfPossible();
            logger.trace(msg);
        }
    }

    public void trace(String msg, Object... args) {
        if (canLog(LogLevel.TRACE)) {
            clearBufferIfPossible();
            logger.trace(msg, args);
        }
    }

    public void trace(String msg, Throwable t) {
        if (canLog(LogLevel.TRACE)) {
            clearBufferIfPossible();
            logger.trace(msg, t);
        }
    }

    public void debug(String msg) {
        if (canLog(LogLevel.DEBUG)) {
            clearBufferIfPossible();
            logger.debug(msg);
        }
    }

    /**
     * The prefix text includes t.getMessage(), which becomes "null" when the exception has no
     * message.
     */
    public void debug(Throwable t) {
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

    public void info(String msg) {
        if (canLog(LogLevel.INFO)) {
            clearBufferIfPossible();
            logger.info(msg);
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
     * Keeps the static level and the root Logback level in step. Once the properties lock is set,
     * calls are ignored.
     */
    public static void setLogLevel(LogLevel logLevel) {
        if (isLoglevelChangeable) {
            Log.logLevel = logLevel;
            loggerContext.getLogger("root").setLevel(logLevel.logbackLevel);
        }
    }

    public static LogLevel getLogLevel() {
        return Log.logLevel;
    }

    /**
     * With INFO (4) set, canLog(ERROR=2) is true and canLog(DEBUG=5) is false; with OFF (0), only
     * OFF passes.
     */
    public static boolean canLog(LogLevel logLevel) {
        return Log.logLevel.value >= logLevel.value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs only on an instance's first permitted call after initialization. It drains the shared
     * buffer, including events from other buffering instances, and sends them straight to the root
     * appenders via callAppenders. That happens before the current message, so the output keeps
     * its order. The instance is then rebound by name so later calls skip this path.
     */
    private synchronized void clearBufferIfPossible() {
        if (this.isUsingBufferedLogger && Log.initialized) {
            List<ILoggingEvent> bufferedEvents = BufferingLogger.popBufferedLogMessages();
            if (!bufferedEvents.isEmpty()) {
                for (ILoggingEvent event : bufferedEvents) {
                    Log.loggerContext.getLogger("root").callAppenders(event);
                }
            }
            this.logger = Log.loggerContext.getLogger(this.logger.getName());
            this.isUsingBufferedLogger = false;
        }
    }

    /**
     * Logs to a plain FileAppender at toFile, with no rolling and no property lookup. Failures
     * fall back to a NOPAppender, as in init.
     */
    public static void standaloneInit(File toFile, LogLevel logLevel) {
        if (initialized) {
            return;
        }
        initialized = true;
        ch.qos.logback.classic.Logger logger = loggerContext.getLogger("root");

        setLogLevel(logLevel);

        try {
            PatternLayoutEncoder encoder = createEncoder();
            FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            appender.setFile(toFile.getAbsolutePath());
            appender.setEncoder(encoder);
            appender.start();
            logger.addAppender(appender);
        } catch (Throwable t) {
            NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
            appender.start();
            logger.addAppender(appender);
        }
    }

    /**
     * Leaves logger null, so a subclass must override the logging methods it uses, as
     * SystemOutLogger does.
     */
    protected Log() {
    }

    /**
     * Fills each "{}" from left to right. quoteReplacement keeps "$" and "\" in arguments literal.
     * Example: "a {} b {}" with [1, null] gives "a 1 b null", and extra arguments are ignored.
     */
    protected String replaceArgs(String msg, Object[] args) {
        String formattedMsg = msg;
        for (Object arg : args) {
            formattedMsg = formattedMsg.replaceFirst("\\{\\}", Matcher.quoteReplacement(arg == null ? "null" : arg.toString()));
        }
        return formattedMsg;
    }

    /**
     * Its root logger is set to ALL, so every event that passes canLog before initialization is
     * kept until popBufferedLogMessages drains it.
     */
    private static class BufferingLogger {
        private static final List<ILoggingEvent> bufferedLogMessages = new ArrayList<ILoggingEvent>();
        private static final LoggerContext context = new LoggerContext();
        static {
            initContext();
        }

        private static void initContext() {
            AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
                @Override
                protected synchronized void append(ILoggingEvent iLoggingEvent) {
                    // Takes the BufferingLogger.class lock, the same one popBufferedLogMessages
                    // holds, so an add cannot interleave with a drain.
                    synchronized (BufferingLogger.class) {
                        bufferedLogMessages.add(iLoggingEvent);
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

        private static Logger getLogger(@NotNull Class<?> clazz) {
            return context.getLogger(clazz.getSimpleName());
        }

        private static Logger getLogger(@NotNull String name) {
            return context.getLogger(name);
        }

        /**
         * Returns a copy and clears the list in one locked step, so each event is handed out once.
         */
        private static synchronized List<ILoggingEvent> popBufferedLogMessages() {
            List<ILoggingEvent> toReturn = new ArrayList<ILoggingEvent>(bufferedLogMessages);
            bufferedLogMessages.clear();
            return toReturn;
        }

    }
}
