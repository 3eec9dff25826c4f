/*
 * Builds a two-part report: "flags" holds one named entry per system property, sorted by key when
 * possible, and "args" holds the JVM's input arguments as plain values. Each entry is also written
 * to the trace log.
 */
package org.zeroturnaround.jrebel.toolbar.providers;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JvmArgsDiagnosticsProvider implements DiagnosticsInfoProvider {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");

  public static final String ID = "JvmArgs";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public DiagnosticsInfo getDiagnosticsInfo(String[] params) {
    return new DiagnosticsInfo(ID, getDiagnosticsInfos());
  }

  private List<DiagnosticsInfo> getDiagnosticsInfos() {
    List<DiagnosticsInfo> result = new ArrayList<DiagnosticsInfo>();

    Map<Object, Object> map = System.getProperties();

    try {
      // Copying into a TreeMap sorts by key; if keys are not mutually comparable the copy throws,
      // the error is logged, and the unsorted properties are iterated instead.
      map = new TreeMap<Object, Object>(map);
    } catch (Exception e) {
      logger.error(null, e);
    }

    DiagnosticsInfo jvmFlags = new DiagnosticsInfo("flags");
    result.add(jvmFlags);

    for (Map.Entry<Object, Object> e : map.entrySet()) {
      jvmFlags.addChild(new DiagnosticsInfo(e.getKey().toString(), e.getValue().toString()));
      logger.trace("flag: {}={}", e.getKey(), e.getValue());
    }

    DiagnosticsInfo jvmArgs = new DiagnosticsInfo("args");
    result.add(jvmArgs);

    // These are the options passed to the JVM itself, not the arguments of the program's main
    // method.
    for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      jvmArgs.addValue(arg);
      logger.trace("arg: {}", arg);
    }

    return result;
  }

}
