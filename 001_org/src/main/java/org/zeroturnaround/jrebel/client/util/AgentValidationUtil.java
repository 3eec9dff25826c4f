/*
 * Checks whether a path points to a usable JRebel agent jar and writes console messages for the
 * user when it does not. A path is valid only if a JRebelJar can be built from the file. A blank
 * path fails before any File is created.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class AgentValidationUtil {

  /**
   * Resolved once at class initialisation; if no adapter is stored then, the base Log is kept even
   * after an adapter is registered later.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AgentValidationUtil.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AgentValidationUtil.class);

  public static void validateJRebelPath(@Nullable String path) {
    if (!isValidJRebelPath(path)) {
      // Only logs; callers get no exception or result, so they must call isValidJRebelPath
      // themselves to branch.
      logMissingAgentError(path);
    }
  }

  public static void logMissingAgentError(@Nullable String path) {
    consoleLog.error("JRebel is unable to find jrebel.jar or file is invalid (location: {}).", path);
    consoleLog.error("Use JRebel Configuration > Advanced to specify the location of JRebel Agent (jrebel.jar).");
  }

  public static void logSwitchedToEmbedded() {
    consoleLog.error("Configured external jrebel.jar not found or invalid, falling back to embedded JRebel Agent.");
    consoleLog.error("Check your agent settings in JRebel Configuration > Advanced.");
  }

  public static boolean isValidJRebelPath(@Nullable String path) {
    if (StringUtils.isBlank(path)) {
      return false;
    }
    return isValidJRebelPath(new File(path));
  }

  public static boolean isValidJRebelPath(@Nullable File path) {
    try {
      new JRebelJar(path);
      return true;
    } catch (IllegalArgumentException expected) {
      // Rejection by JRebelJar is an expected outcome, logged only at trace level; any other
      // exception is logged as an error, and both return false.
      log.trace("Invalid agent path {}: {}", path, expected.getMessage());
    } catch (Exception e) {
      log.error("Unexpected error:", e);
    }
    return false;
  }

}
