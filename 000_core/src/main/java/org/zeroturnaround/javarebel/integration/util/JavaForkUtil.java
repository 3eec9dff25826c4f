package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Readies the JVM options of a process that a framework forks from this one.
 */
public class JavaForkUtil {

  private static final String[] PATH_OPTIONS = { "-javaagent:", "-agentpath:", "-Xbootclasspath/a:", "-Xbootclasspath/p:", "-Xbootclasspath:" };

  /**
   * Makes the paths of agent and boot class path options absolute (the forked process may run in
   * another folder) and drops options given twice, keeping the first (an agent given twice would
   * start twice). The list is changed in place.
   */
  public static void processArguments(List<String> args) {
    LinkedHashSet<String> result = new LinkedHashSet<String>();
    List<String> kept = new ArrayList<String>();
    for (int i = 0; i < args.size(); i++) {
      String arg = absolutePaths(args.get(i));
      // a flag whose value is the next token is kept or dropped together with it; one holding its
      // own value (-javaagent:..., -Dname=value) takes none
      boolean pair = arg.startsWith("-") && arg.indexOf(':') < 0 && arg.indexOf('=') < 0 && i + 1 < args.size() && !args.get(i + 1).startsWith("-");
      String value = pair ? args.get(++i) : null;
      if (result.add(pair ? arg + '\0' + value : arg)) {
        kept.add(arg);
        if (pair)
          kept.add(value);
      }
    }
    args.clear();
    args.addAll(kept);
  }

  private static String absolutePaths(String arg) {
    for (String option : PATH_OPTIONS) {
      if (!arg.startsWith(option))
        continue;
      String value = arg.substring(option.length());
      if (!option.startsWith("-Xbootclasspath")) {
        // an agent's options follow its path after '='
        int eq = value.indexOf('=');
        String path = eq < 0 ? value : value.substring(0, eq);
        return option + new File(path).getAbsolutePath() + value.substring(path.length());
      }
      StringBuilder paths = new StringBuilder();
      for (String path : value.split(File.pathSeparator)) {
        if (paths.length() > 0)
          paths.append(File.pathSeparator);
        paths.append(path.length() == 0 ? path : new File(path).getAbsolutePath());
      }
      return option + paths;
    }
    return arg;
  }
}
