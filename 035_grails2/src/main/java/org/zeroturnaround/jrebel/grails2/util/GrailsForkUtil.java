package org.zeroturnaround.jrebel.grails2.util;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavaForkUtil;
import org.zeroturnaround.jrebel.grails2.Grails2CliPlugin;

/**
 * Utility methods for forking Grails CLI process.
 */
public class GrailsForkUtil {
  private static final Logger log = LoggerFactory.getLogger("Grails2-CLI");

  /**
   * Add rebel arguments to the fork process arguments when the process
   * was configured with a reloading agent.
   */
  public static List<String> processForkArguments(List<String> list,
    boolean hasAgent)
  {
    // Without an agent the list is returned unchanged, as the same instance.
    if (hasAgent) {
      // The list needs at least three entries or subList throws. E.g. [exe, a, b, c, d] becomes
      // [exe, a, b, FORK_PARAMETERS..., d], with c dropped.
      List argList = new ArrayList();
      List newList = new ArrayList();
      // drop the executable and the last two entries
      argList.addAll(list.subList(1, list.size() - 2));
      // concatenate rebel properties
      if (!Grails2CliPlugin.FORK_PARAMETERS.isEmpty()) {
        log.debug("Passing {}  arguments to forked JVM",
          Grails2CliPlugin.FORK_PARAMETERS.toString());
        argList.addAll(Grails2CliPlugin.FORK_PARAMETERS);
      }
      // Runs after the fork parameters are appended so it sees the whole argument list.
      JavaForkUtil.processArguments(argList);
      // assemble list with executable, fork arguments and last entry
      newList.add(list.get(0));
      newList.addAll(argList);
      // The kept last entry stays after every added option.
      newList.add(list.get(list.size() - 1));
      // point list to the new one
      list = newList;
      log.debug("Passing {}  arguments to forked JVM", list.toString());
    } else {
      // no reloading agent configured
      log.debug("Grails process does not need a javaagent");
    }
    return list;
  }
}
