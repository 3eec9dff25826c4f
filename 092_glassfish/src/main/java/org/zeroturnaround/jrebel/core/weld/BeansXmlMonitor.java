package org.zeroturnaround.jrebel.core.weld;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Watches the beans.xml files of a bean deployment archive.
 */
public class BeansXmlMonitor {

  private final List<MonitoredResource> resources = new ArrayList<MonitoredResource>();

  public synchronized void createMonitoredResources(URL beansXml) {
    resources.add(new MonitoredResource(ResourceUtil.asResource(beansXml)));
  }

  /** True when a watched beans.xml changed since the last call. */
  public synchronized boolean isBeansXmlChangedForRescan() {
    boolean changed = false;
    for (MonitoredResource resource : resources) {
      if (resource.modified())
        changed = true;
    }
    return changed;
  }
}
