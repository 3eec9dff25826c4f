/*
 * Adapts the shared debugger Configuration to one IDE integration: each concrete subclass names
 * its IDE through getIde, and that Ide constant supplies the numeric IDE code and the log file
 * names. RebelConf flags are read once when the class loads. They decide whether stepping into
 * rebel code is blocked and whether rebel stack frames, threads, classes and versioned types are
 * hidden. When the DI debug-mode property or the subclass's own flag is set, logging goes to a
 * file logger in the user home directory; otherwise the parent's logger factory is used. Session
 * metrics go to a DebuggerReportingImpl created for each configuration instance.
 */
package org.zeroturnaround.jrebel.ide.debugger;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerReporting;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingIsAvailableReminderNotification;
import org.zeroturnaround.jrebel.ide.debugger.metrics.DebuggerReportingImpl;

public abstract class AbstractDebuggerConfiguration extends Configuration {
  private static final Log log = Log.getInstance(AbstractDebuggerConfiguration.class);

  /**
   * Read once at class load, so changing the property later has no effect on a running process;
   * both default to false, which means rebel code is not stepped into and its internals stay
   * hidden.
   */
  private static final boolean STEP_INTO_REBEL_CODE = RebelConf.getBooleanOrDefault("rebel.ide.step_into_rebel_code", false);
  private static final boolean SHOW_REBEL_INTERNALS = RebelConf.getBooleanOrDefault("rebel.ide.show_rebel_internals", false);
  public static final String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";
  /**
   * Either this or isIdeDebuggerLoggingEnabled turns on file logging in getLoggerFactory.
   */
  public static final boolean DEBUG_DI = RebelConf.getBooleanOrDefault(DEBUG_DI_MODE_PROPERTY, false);

  /**
   * Created lazily on the first call made while debug logging is on, then reused; access is
   * guarded by the synchronized getLoggerFactory.
   */
  private LoggerFactory loggerFactory;
  private final DebuggerReporting debuggerReporting = new DebuggerReportingImpl();

  @Override
  public final long ideIdentificationAsCode() {
    return getIde().ideType;
  }

  @NotNull
  public abstract String ideIdentification();

  @NotNull
  protected abstract Ide getIde();

  protected abstract boolean isIdeDebuggerLoggingEnabled();

  private boolean isDebugLoggingEnabled() {
    return DEBUG_DI || isIdeDebuggerLoggingEnabled();
  }

  @NotNull
  public final File getUserHomeDir() {
    return JRebelConfiguration.getUserHomeDir();
  }

  @Override
  public final synchronized LoggerFactory getLoggerFactory() {
    if (isDebugLoggingEnabled()) {
      log.debug("using custom loggerFactory");
      if (loggerFactory == null) {
        loggerFactory = new FileLoggerFactory(new File(getUserHomeDir(), getLogFileName()));
      }
      return loggerFactory;

    }
    else {
      log.debug("using parent loggerFactory");
      return super.getLoggerFactory();
    }
  }

  @Override
  public final VMConnectionController getVMConnectionController() {
    // Always null, and being final, subclasses cannot supply a controller.
    return null;
  }

  @Override
  public final void doExternalLog(String s) {
    log.info("[DI] " + s);
  }

  @Override
  public final boolean preventSteppingToRebelCode() {
    return !STEP_INTO_REBEL_CODE;
  }

  @Override
  public boolean hideRebelStackFrames() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Override
  public boolean hideRebelThreads() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Override
  public boolean hideRebelClasses() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Override
  public boolean dontExposeVersionedTypes() {
    return !SHOW_REBEL_INTERNALS;
  }

  /**
   * Depends only on the IDE flag, not on DEBUG_DI; with a logNameStart of x this is
   * x-debugger-exceptions.log in the user home directory, and null means no exception log file.
   */
  @Nullable
  public final File getFileToLogJDIExceptions() {
    if (isIdeDebuggerLoggingEnabled()) {
      return new File(getUserHomeDir(), String.format("%s-debugger-exceptions.log", getIde().logNameStart));
    }
    else {
      return null;
    }
  }

  @NotNull
  public String getLogFileName() {
    return String.format("%s-debugger.log", getIde().logNameStart);
  }

  @NotNull
  @Override
  public DebuggerReporting getDebuggerReporting() {
    return debuggerReporting;
  }

  @Override
  public void remoteDebuggingUsed() {
    RemotingIsAvailableReminderNotification.remoteDebuggingUsed();
  }

  /**
   * Each constant pairs the log-name prefix taken from its Log.Product with the code returned by
   * ideIdentificationAsCode; no two constants share a code.
   */
  public enum Ide {

    ECLIPSE(Log.Product.ECLIPSE, 1L << 57),
    INTELLIJ(Log.Product.INTELLIJ, 1L << 58),
    NETBEANS(Log.Product.NETBEANS, 1L << 56),
    JDEVELOPER(Log.Product.JDEVELOPER, 3L << 56),
    VSCODE(Log.Product.VSCODE, 5L << 56),
    ;
    final String logNameStart;
    final long ideType;

    Ide(Log.Product logProduct, long ideType) {
      this.logNameStart = logProduct.getLogNameStart();
      this.ideType = ideType;
    }
  }
}
