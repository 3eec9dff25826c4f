/*
 * Keeps one generated WSDL composite per endpoint class name and drops it once any class file it
 * was built from changes. onWsdlGenerated scans the endpoint's components, monitors those given as
 * file URLs and stores the composite. getCached returns the composite, or null when nothing is
 * stored or a monitored file reports a modification. entryMap is locked while entries are created,
 * and each CacheEntry locks its own state.
 */
package org.zeroturnaround.jrebel.integration.axis2.was;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class WsdlCompositeCache {
    private static final Logger log = LoggerFactory.getLogger("WebSphere-Axis2");

    private final EndpointComponentScanner scanner = new EndpointComponentScanner();
    private final Map<String, CacheEntry> entryMap = new HashMap<String, CacheEntry>();

    /**
     * Unknown endpoints yield null, and an empty entry is created for them as a side effect.
     */
    public Object getCached(String endpointClass) {
        StopWatch sw = log.createStopWatch("WsdlCompositeCache#getCached");
        try {
            return entry(endpointClass).getWsdlComposite();
        } finally {
            sw.stop();
        }
    }

    /**
     * If scanning fails, the error is logged and the entry keeps whatever it held before.
     */
    public void onWsdlGenerated(String endpointClass, String classPath, Object wsdlComposite) {
        StopWatch sw = log.createStopWatch("WsdlCompositeCache#onWsdlGenerated");
        try {
            Set<URL> components = scanner.findComponents(endpointClass, classPath);
            log.trace("endpoint {} has components {}", endpointClass, components);
            entry(endpointClass).setWsdlComposite(wsdlComposite, components);
        } catch (Exception e) {
            log.error("failed to read components of endpoint " + endpointClass + " from " + classPath, e);
        } finally {
            sw.stop();
        }
    }

    /**
     * Get-or-create under the entryMap lock, so threads asking for the same class share one entry.
     */
    private CacheEntry entry(String endpointClass) {
        synchronized (entryMap) {
            CacheEntry entry = entryMap.get(endpointClass);
            if (entry == null) {
                entry = new CacheEntry();
                entryMap.put(endpointClass, entry);
            }
            return entry;
        }
    }

    private static class CacheEntry {
        private Object wsdlComposite;
        /**
         * Starts empty, so a new entry reports no changes and returns a null composite.
         */
        private Set<MonitoredResource> resourceMonitors = Collections.emptySet();

        synchronized Object getWsdlComposite() {
            // On a change, the composite and the monitors are cleared together, so later calls
            // return null until a new composite is set.
            if (hasChanges()) {
                this.wsdlComposite = null;
                this.resourceMonitors = Collections.emptySet();
            }
            return wsdlComposite;
        }

        /**
         * Only file URLs are monitored; components behind other URL kinds, such as jar entries,
         * never invalidate the entry.
         */
        synchronized void setWsdlComposite(Object wsdlComposite, Set<URL> components) {
            Set<MonitoredResource> resourceMonitors = new HashSet<MonitoredResource>();
            for (URL url : components) {
                if (ResourceUtils.isFileURL(url)) {
                    resourceMonitors.add(new MonitoredResource(ResourceUtil.asResource(url)));
                }
            }
            this.wsdlComposite = wsdlComposite;
            this.resourceMonitors = resourceMonitors;
        }

        /**
         * Stops at the first resource that reports a modification.
         */
        private boolean hasChanges() {
            for (MonitoredResource resource : resourceMonitors) {
                if (resource.modified()) {
                    return true;
                }
            }
            return false;
        }
    }
}
