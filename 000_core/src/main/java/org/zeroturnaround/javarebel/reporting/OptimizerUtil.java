package org.zeroturnaround.javarebel.reporting;

/**
 * The versions of the optimizer plug-ins installed beside the IDE plug-in (the one for Eclipse, the
 * one for IntelliJ IDEA): each sets its version as a system property of the IDE's JVM. Null where
 * it is not installed.
 */
public class OptimizerUtil {

  private static final String ECLIPSE_OPTIMIZER_VERSION = "rebel.optimizer.eclipse.version";
  private static final String INTELLIJ_OPTIMIZER_VERSION = "rebel.optimizer.intellij.version";

  public static String getEclipseOptimizerVersion() {
    return getVersion(ECLIPSE_OPTIMIZER_VERSION);
  }

  public static String getIntellijOptimizerVersion() {
    return getVersion(INTELLIJ_OPTIMIZER_VERSION);
  }

  private static String getVersion(String property) {
    String version = System.getProperty(property);
    return version == null || version.trim().length() == 0 ? null : version.trim();
  }
}
