/*
 * Rebuilds the command line for a forked Grails JVM and answers whether the current JVM is that
 * fork. processForkArguments keeps the first and last entries in place and rewrites only the
 * arguments between them. The rewrite adds the plugin's fork parameters, drops the agent jar's
 * -javaagent entry, and marks the child with -Drebel.forked=true. isForkedJvmProcess reads that
 * marker back inside the child.
 */
package org.zeroturnaround.jrebel.grails2.cli.util;

import grails.util.BuildSettings;
import grails.util.BuildSettingsHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavaForkUtil;
import org.zeroturnaround.jrebel.GrailsCliPlugin;

public class GrailsForkUtil {

  private static final Logger log = LoggerFactory.getLogger("Grails-CLI");

  /**
   * The list needs at least two entries, or subList throws; for [java, -Xmx1g, Main] only -Xmx1g
   * is rewritten.
   */
  public static List<String> processForkArguments(List<String> list, File agentJar) {
    log.info("Original arguments to forked process: {}", list.toString());

    List<String> argList = new ArrayList<String>();
    List<String> newList = new ArrayList<String>();

    //Skip first and last parameters
    argList.addAll(list.subList(1, list.size() - 1));

    List<String> forkParameters = GrailsCliPlugin.getForkParameters();

    if (!forkParameters.isEmpty()) {
      log.info("Adding arguments to forked JVM: {}", forkParameters.toString());
      argList.addAll(forkParameters);
    }

    if (agentJar != null) {
      try {
        // Removes only the first exact match of the canonical path, so a spelling that differs is
        // kept.
        argList.remove("-javaagent:" + agentJar.getCanonicalPath());
      } catch (IOException e) {
        log.info("Trying to strip spring-loaded agent failed:", e);
      }
    }
    argList.add("-Drebel.forked=true");

    JavaForkUtil.processArguments(argList);

    newList.add(list.get(0));
    newList.addAll(argList);
    newList.add(list.get(list.size() - 1));

    // Reassigns only the local parameter; callers get the new list through the return value.
    list = newList;

    log.info("Final arguments to forked process: {}", list.toString());

    return list;
  }

  public static boolean isForkedJvmProcess() {
    // An unset property yields false instead of being parsed.
    return ConfigurationFactory.getInstance().getProperty("rebel.forked") == null ? false : ConfigurationFactory.getInstance().getBoolean("rebel.forked");
  }

  public static boolean isProjectWatcherOkToRun() {
    BuildSettings settings = BuildSettingsHolder.getSettings();
    Object runForkConfig = settings.getForkSettings().get("run");


    // Since && binds tighter than ||, this is true in a fork, when no "run" fork setting exists,
    // or when that setting is Boolean false.
    return isForkedJvmProcess() || runForkConfig == null || runForkConfig instanceof Boolean && !(Boolean) runForkConfig;
  }
}
