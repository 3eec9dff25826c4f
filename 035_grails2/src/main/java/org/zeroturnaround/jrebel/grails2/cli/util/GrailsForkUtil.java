/*
 * Holds helpers called from patched Grails classes: one rewrites a forked JVM's command line, and
 * the others use the rebel.forked flag and the Grails fork settings to decide whether the project
 * watcher may run.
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
import org.zeroturnaround.jrebel.grails2.cli.Grails2CliPlugin;

public class GrailsForkUtil {

	private static final Logger log = LoggerFactory.getLogger("Grails2-CLI");

   public static List<String> processForkArguments(List<String> list, File agentJar) {
      log.info("Original arguments to forked process: {}", list.toString());
      List argList = new ArrayList<String>();
      List newList = new ArrayList<String>();
      // The first and last entries stay in place and only those between are edited, so the list
      // needs at least two entries; e.g. [java, -Xmx1g, Main] with FORK_PARAMETERS
      // [-javaagent:/j.jar] becomes [java, -Xmx1g, -javaagent:/j.jar, -Drebel.forked=true, Main]
      // if JavaForkUtil leaves argList unchanged.
      argList.addAll(list.subList(1, list.size()-1));

      if (!Grails2CliPlugin.FORK_PARAMETERS.isEmpty()) {
      log.debug("Adding arguments to forked JVM: {}", Grails2CliPlugin.FORK_PARAMETERS.toString());
        argList.addAll(Grails2CliPlugin.FORK_PARAMETERS);
      }

      if (agentJar != null) {
        try {
          // Only the first argument exactly matching the agent jar's canonical path is removed.
          argList.remove("-javaagent:" + agentJar.getCanonicalPath().toString());
        }
        catch (IOException e) {
          log.debug("Trying to strip spring-loaded agent failed:", e);
        }
      }

	  // parameter to detect forked JVM process
	  argList.add("-D" + Grails2CliPlugin.FORK_KEYED + "=true");
	  JavaForkUtil.processArguments(argList);
      newList.add(list.get(0));
      newList.addAll(argList);
      newList.add(list.get(list.size() - 1));
      list = newList;

      log.info("Final arguments to forked process: {}", list.toString());
      return list;
   }

	public static boolean isForkedJvmProcess() {
   	    // Returns false when rebel.forked is unset; otherwise it returns that property's boolean
   	    // value, which processForkArguments sets to true on forked JVMs.
   	    return null==ConfigurationFactory.getInstance().getProperty(Grails2CliPlugin.FORK_KEYED) ? false : ConfigurationFactory.getInstance().getBoolean(Grails2CliPlugin.FORK_KEYED);
	}

	public static boolean isProjectWatcherOkToRun() {
		BuildSettings settings = BuildSettingsHolder.getSettings();
		Object runForkConfig = settings.getForkSettings().get("run");
		// The watcher may run in a forked JVM, or when the run fork setting is absent or Boolean
		// false; a true or non-Boolean value blocks it outside a forked JVM.
		return isForkedJvmProcess() || runForkConfig==null || ( runForkConfig instanceof Boolean &&  !((Boolean)runForkConfig));
	}
}
