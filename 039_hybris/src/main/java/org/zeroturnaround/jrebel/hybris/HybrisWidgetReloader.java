/*
 * Tracks widget definition.xml files and reports which of them changed. registerWidget resolves
 * the file either under a directory or through a class loader, then stores a monitored resource
 * together with a caller-supplied info object. getDirtyWidgets later checks each stored resource
 * for modification and returns the info objects of those that changed, but only when the throttler
 * lets the call through. Registration and polling share one synchronized map, so they can run on
 * different threads.
 */
package org.zeroturnaround.jrebel.hybris;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileResource;

public class HybrisWidgetReloader {

	private static class Pair {
		Pair(MonitoredResource resource, Object info) {
			super();
			this.resource = resource;
			this.info = info;
		}
		MonitoredResource resource;
		Object info;
	}
	
	/**
	 * Keyed by the resource's toString, so registering a resource with the same string form again
	 * replaces its earlier info instead of adding a second entry.
	 */
	private final Map<String, Pair> resources = Collections.synchronizedMap(new HashMap<String, Pair>());
	private final ReRunThrottler throttler = new ReRunThrottler();

	public HybrisWidgetReloader() {
		super();
	}

	public void registerWidget(ClassLoader cl, String directoryURI, String rootPath, Object info) {

		// Example: "/widgets/foo/" stays as is, gains "definition.xml" and then loses its leading
		// slash, giving "widgets/foo/definition.xml"; an empty rootPath ends up as
		// "definition.xml".
		String widgetsXml = rootPath.trim();
		if (!widgetsXml.endsWith("/")) {
			widgetsXml += '/';
		}
		widgetsXml += "definition.xml";

		// Class loader resource names are relative and must not start with a slash.
		if (widgetsXml.charAt(0) == '/') {
			widgetsXml = widgetsXml.substring(1);
		}

		MonitoredResource mr = null;
		// A file that is missing on disk, or unknown to the class loader, leaves mr null, and
		// nothing is registered; cl is only used, and so must be non-null, when directoryURI is
		// null.
		if (directoryURI != null) {
			File file = new File(directoryURI, widgetsXml);
			if (file.exists()) {
				mr = new MonitoredResource(new FileResource(file));
			}
		}
		else {
			URL u = cl.getResource(widgetsXml);
			if (u != null) {
				mr = new MonitoredResource(ResourceUtil.asResource(u));
			}
		}

		if (mr != null) {
			resources.put(mr.toString(), new Pair(mr, info));
		}
	}

	public Collection<Object> getDirtyWidgets() {

		// While throttled, no file is checked at all, and an empty list comes back.
		if (throttler.shouldThrottle()) {
			return Collections.emptyList();
		}

		List<Object> results = new ArrayList<Object>();
		// Iterating a synchronizedMap's entry set requires holding the map's own lock, or a
		// concurrent registerWidget could break the loop.
		synchronized (resources) {
			for (Map.Entry<String, Pair> item: resources.entrySet()) {
				if (item.getValue().resource.modified()) {
					LoggerFactory.getLogger(HybrisPlugin.PRODUCT_PREFIX).info("Refresh widget from {}", item.getKey());
					results.add(item.getValue().info);
				}
			}
		}
		return results;
	}

}
