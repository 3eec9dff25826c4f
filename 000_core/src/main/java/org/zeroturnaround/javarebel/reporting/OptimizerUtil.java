package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * The versions of the optimizer plug-ins installed beside the IDE plug-in (the one for Eclipse, the
 * one for IntelliJ IDEA): each sets its version as a system property of the IDE's JVM. Null where
 * it is not installed.
 */
public class OptimizerUtil {

  private static final String ECLIPSE_OPTIMIZER_VERSION = "rebel.optimizer.eclipse.version";
  private static final String INTELLIJ_OPTIMIZER_VERSION = "rebel.optimizer.intellij.version";

  public static String getEclipseOptimizerVersion() {
    return RebelConf.getProperty(ECLIPSE_OPTIMIZER_VERSION);
  }

  public static String getIntellijOptimizerVersion() {
    return RebelConf.getProperty(INTELLIJ_OPTIMIZER_VERSION);
  }
}
