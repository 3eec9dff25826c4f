/*
 * Reports memory usage as "Heap" and "PermGen" entries, each with "used" and "max" byte counts
 * taken from the platform memory beans. The second entry comes from a non-heap pool whose name
 * contains "Perm" or "class storage".
 */
package org.zeroturnaround.jrebel.toolbar.providers;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class MemoryDiagnosticsProvider implements DiagnosticsInfoProvider {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  
  public static final String ID = "memory";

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

    MemoryMXBean mem = ManagementFactory.getMemoryMXBean();

    MemoryUsage heap = mem.getHeapMemoryUsage();

    MemoryUsage permGen = null;
    for (MemoryPoolMXBean item : ManagementFactory.getMemoryPoolMXBeans()) {
      // When several pools match, the last one in the bean list wins; when none match, permGen
      // stays null.
      if ( (item.getName().contains("Perm") || item.getName().contains("class storage")) && MemoryType.NON_HEAP.equals(item.getType())) {
        permGen = item.getUsage();
      }
    }
    result.add(getMemoryUsageAsDiagnosticsInfo("Heap", heap));
    // With no matching pool the helper returns null, and that null is added as the list's second
    // element.
    result.add(getMemoryUsageAsDiagnosticsInfo("PermGen", permGen));

    return result;
  }

  private DiagnosticsInfo getMemoryUsageAsDiagnosticsInfo(String name, MemoryUsage mem) {
    if (mem == null) {
      return null;
    }
    DiagnosticsInfo result = new DiagnosticsInfo(name);
    result.addChild(new DiagnosticsInfo("used", Long.toString(mem.getUsed())));
    // MemoryUsage reports -1 for max when no limit is defined, and that value is passed through as
    // text.
    result.addChild(new DiagnosticsInfo("max", Long.toString(mem.getMax())));
    return result;
  }
}
