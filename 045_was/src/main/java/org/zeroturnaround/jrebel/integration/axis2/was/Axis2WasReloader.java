/*
 * Keeps a static registry, per application name, of the Axis2 components, servlets, extension
 * processors, web app, URL mappings, module metadata and watched rebel sources that patched WAS
 * classes report during deployment. The registry is shared across all applications and threads,
 * hence the concurrent and synchronized collections. checkAndReload runs at most once per check
 * interval. For each application whose watched files changed, it removes the old servlet mappings
 * and re-initializes the components, then the extension processors. It then clears the web
 * container caches, re-initializes the web app and the servlets, and rolls the mappings forward.
 * The first servlet registration adds a request listener.
 */
package org.zeroturnaround.jrebel.integration.axis2.was;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWASAxis2ComponentImpl;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebAppConfig;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebContainer;

public class Axis2WasReloader {
	private static final Logger LOG = LoggerFactory.getLogger(Axis2WasPlugin.TAG);

	/**
	 * Milliseconds, since it is added to lastCheck and compared with System.currentTimeMillis().
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	/**
	 * Zero means no check has happened yet; the first checkAndReload call only seeds it.
	 */
	private static volatile long lastCheck;
	private static volatile boolean isInit;
	/**
	 * True only while doReload runs, and readable through isReloading.
	 */
	private static volatile boolean reloading;

	/**
	 * Entries are created on first lookup by name and are never removed here.
	 */
	private static Map<String, ApplicationMetadata> applications = new ConcurrentHashMap<String, ApplicationMetadata>();

	private static class ApplicationMetadata {
		/**
		 * Keyed by the metadata event object that registered the component; the same key is handed
		 * back to jrReInit on reload.
		 */
		Map<Object, JrWASAxis2ComponentImpl> componentMaps = new ConcurrentHashMap<Object, JrWASAxis2ComponentImpl>();
		/**
		 * Servlet name to the URL patterns registered since the last clearMappings;
		 * previousMappings holds the set before that, and its servlet names are the ones removed
		 * on the next reload.
		 */
		Map<String, List<String>> mappings = new ConcurrentHashMap<String, List<String>>();
		Map<String, List<String>> previousMappings = new ConcurrentHashMap<String, List<String>>();

		/**
		 * Keyed by String.valueOf of the module name, so a null name is stored under "null".
		 */
		Map<String, Object> moduleMetadata = new ConcurrentHashMap<String, Object>();
		JrWebAppConfig webAppConf;

		Axis2Reloadable webApp;
		Set<Axis2Reloadable> axisServlets = Collections.synchronizedSet(new HashSet<Axis2Reloadable>());
		Set<Axis2Reloadable> extensionProcessors = Collections.synchronizedSet(new HashSet<Axis2Reloadable>());

		Set<RebelSource> rebelSources = Collections.synchronizedSet(new HashSet<RebelSource>());
		/**
		 * Its dirty flag is what isChanged reads to decide whether this application reloads.
		 */
		FileMonitorAdapter resources = new FileMonitorAdapter();
	}

	public static void initRequestListener() {
		// isInit is set only after the listener is added, and later calls return here.
		if (isInit) return;

		LOG.debug("registering request listener");
		RequestIntegrationFactory.getInstance().addRequestListener(new Axis2WasRequesListener());
		isInit = true;
	}

	public static void registerRebelSource(String appName, RebelSource source) {
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appName);
		Set<RebelSource> rebelSources = metadata.rebelSources;

		// A source already registered is skipped, so the same path is not added to the monitor
		// twice.
		if (rebelSources.contains(source)) return;

		rebelSources.add(source);
		if (source.isDir()) {
			// Directories are watched with all their subdirectories; otherwise only the single
			// file is watched.
			metadata.resources.addRecursiveDir(source.getDir());
		} else {
			metadata.resources.addFile(source.getFile());
		}
		LOG.debug("monitoring {} for changes", source);
	}

	/**
	 * Called when an application has started, with each module's binaries path (null where it
	 * could not be resolved): the classpath sources that rebel.xml maps to them are monitored.
	 */
	public static void notifyAppStarted(String appName, Map<Object, String> binaries) {
		for (String path : binaries.values()) {
			if (path == null) continue;
			// Each module path goes through rebel.xml lookup; a null result is tolerated by the
			// loop condition below.
			RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));
			for (int i = 0; sources != null && i < sources.length; i++) {
				registerRebelSource(appName, sources[i]);
			}
		}
	}

	public static void registerModuleMetaData(String appname, String modName, Object moduleMetadata) {
		LOG.trace("registerModuleMetaData {} -> {}", appname, moduleMetadata);
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appname);

		try {
			// The module's earlier metadata is read before it is overwritten; if migration fails,
			// it is only logged and the new metadata is still stored.
			migrateMmdReferenceContext(metadata.moduleMetadata.get(String.valueOf(modName)), moduleMetadata);
		} catch (Exception e) {
			LOG.trace("can't migrate metadta in app {}", appname, e);
		}

		metadata.moduleMetadata.put(String.valueOf(modName), moduleMetadata);
	}

	public static Object getModuleMetaData(String appname, String modName) {
		return getOrCreateApplicationMetadata(appname).moduleMetadata.get(String.valueOf(modName));
	}

	public static void registerAxisComponent(String appname, JrWASAxis2ComponentImpl axis2ComponentImpl, Object mde) {
		LOG.trace("registerAC {} -> {} -> {}", new Object[]{appname, axis2ComponentImpl, mde});

		// A second registration with an equal event key replaces the earlier component.
		getOrCreateApplicationMetadata(appname).componentMaps.put(mde, axis2ComponentImpl);
	}

	public static void registerAxisServlet(String appName, Axis2Reloadable axis2Servlet) {
		LOG.trace("registerAS {} > {}", appName, axis2Servlet);
		getOrCreateApplicationMetadata(appName).axisServlets.add(axis2Servlet);
		// Hooking request handling is deferred until an application actually has an Axis2 servlet.
		initRequestListener();
	}

	public static void registerExtensionPoint(String appName, Axis2Reloadable axis2ExtensionProcessor) {
		LOG.trace("registerEP {} > {}", appName, axis2ExtensionProcessor);
		getOrCreateApplicationMetadata(appName).extensionProcessors.add(axis2ExtensionProcessor);
	}

	public static void registerWebApp(String appName, Axis2Reloadable jrWebApp) {
		LOG.trace("registerWAP {} > {}", appName, jrWebApp);
		getOrCreateApplicationMetadata(appName).webApp = jrWebApp;
	}

	public static void removeWebApp(String appName, Axis2Reloadable jrWebApp) {
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appName);
		// Clears only when the same instance is removed, so a web app registered later under the
		// same name is kept.
		if (metadata.webApp == jrWebApp) metadata.webApp = null;
	}

	/**
	 * The server's web containers, whose caches are cleared on each reload.
	 */
	private static final Set<JrWebContainer> webContainers = Collections.synchronizedSet(new HashSet<JrWebContainer>());

	public static void registerWebContainer(Object webContainer) {
		// Throws ClassCastException if the object does not implement JrWebContainer.
		webContainers.add((JrWebContainer) webContainer);
	}

	public static void registerMappings(String appName, String modName, JrWebAppConfig webAppConf, String servletName, String urlMapping) {
		LOG.trace("registerMappings {} > {} > {} > {}", new Object[]{appName, webAppConf, servletName, urlMapping});
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appName);
		// Each call overwrites the config, so the last registration for the application wins.
		metadata.webAppConf = webAppConf;

		Map<String, List<String>> mappings = metadata.mappings;
		// URLs accumulate per servlet in call order and duplicates are kept: registering servlet S
		// with "/a" and then "/b" gives S -> [/a, /b].
		List<String> urls = mappings.get(servletName);
		if (urls == null) {
			urls = new ArrayList<String>();
			mappings.put(servletName, urls);
		}
		urls.add(urlMapping);
	}

	public static Map<String, List<String>> getServletMappings(String appName, String modName) {
		return getOrCreateApplicationMetadata(appName).mappings;
	}

	public static Map<String, List<String>> getPreviousMappings(String appName, String modName) {
		return getOrCreateApplicationMetadata(appName).previousMappings;
	}

	/**
	 * Called when a web app has finished initializing: the mappings gathered so far become the
	 * ones the next reload replaces.
	 */
	public static void clearMappings(String appName, String modName) {
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appName);
		// The lists are moved rather than copied: with mappings {S:[/a]}, afterwards
		// previousMappings is {S:[/a]} and mappings is empty.
		metadata.previousMappings.clear();
		metadata.previousMappings.putAll(metadata.mappings);
		metadata.mappings.clear();
	}

	public static boolean isReloading() {
		return reloading;
	}

	/**
	 * Synchronized on the class, so concurrent requests run at most one check or reload at a time.
	 */
	public synchronized static void checkAndReload() {
		if (lastCheck == 0) lastCheck = System.currentTimeMillis();

		// With an interval of 1000, a first call at t=5000 seeds lastCheck to 5000 and returns,
		// because 6000 > 5000; a call at t=6000 proceeds.
		if ((lastCheck + CHECK_INTERVAL) > System.currentTimeMillis()) {
			return;
		}

		LOG.info("axis2 reloading");
		try {
			reloading = true;
			doReload();
		} catch (Exception e) {
			LOG.error("can't reload axis2", e);
		} finally {
			// Reset in finally, so a failed reload does not leave the flag set.
			reloading = false;
		}
		// The interval restarts from the end of the reload, including one that failed.
		lastCheck = System.currentTimeMillis();
	}

	private static void doReload() {
		for (Map.Entry<String, ApplicationMetadata> metadataEntry : applications.entrySet()) {
			ApplicationMetadata metadata = metadataEntry.getValue();
			// isChanged also resets the monitor, so one change triggers a single reload.
			if (!isChanged(metadata)) continue;

			LOG.info("reloading webservices in '{}' application", metadataEntry.getKey());

			// delete old mappings
			LOG.info("clearing WAS axis2 URL mappings");
			Map<String, List<String>> servletMappings = metadata.previousMappings;
			if (servletMappings == null) continue;
			for (String servletName : servletMappings.keySet()) {
				LOG.info("removing servlet {} from {}", servletName, metadata.webAppConf);
				// These are the servlet names recorded before the last clearMappings, removed from
				// the config last given to registerMappings.
				metadata.webAppConf.removeServletMappings(servletName);
			}

			// find web services methods
			LOG.info("searching for WAS axis2 services for " + metadata.componentMaps.size());
			for (Map.Entry<Object, JrWASAxis2ComponentImpl> entry : metadata.componentMaps.entrySet()) {
				JrWASAxis2ComponentImpl comp = entry.getValue();
				Object mde = entry.getKey();
				// Components are re-initialized before the extension processors that refresh the
				// SOAP message mappings from them.
				comp.jrReInit(mde);
			}

			// reload extension processors - refresh soap messages mapping
			LOG.info("refreshing WAS axis2 service mappings for " + metadata.extensionProcessors.size());
			for (Axis2Reloadable processor : metadata.extensionProcessors) {
				processor.jrReInit();
			}

			// Iterating a synchronizedSet requires holding its lock; the caches of every
			// registered container are cleared, not just this application's.
			synchronized (webContainers) {
				for (JrWebContainer webContainer : webContainers) {
					webContainer.jrClearCache();
				}
			}

			// reregister mappings to servlet
			LOG.info("registering WAS axis2 service mappings to servlet");
			// The web app may be null after removeWebApp.
			if (metadata.webApp != null) metadata.webApp.jrReInit();

			LOG.info("reloading WAS axis2 servlet metadata for " + metadata.axisServlets.size());
			for (Axis2Reloadable serv : metadata.axisServlets) {
				serv.jrReInit();
			}

			// Kept as the previous mappings, so the next reload removes only the servlet names
			// registered since this one.
			clearMappings(metadataEntry.getKey(), null);
		}
	}

	private static ApplicationMetadata getOrCreateApplicationMetadata(String appName) {
		// The lookup never returns null, because a missing application gets an empty entry; a null
		// appName makes ConcurrentHashMap throw NullPointerException.
		ApplicationMetadata metadata = applications.get(appName);

		if (metadata == null) {
			LOG.debug("creating application {}", appName);
			metadata = new ApplicationMetadata();
			applications.put(appName, metadata);
		}
		return metadata;
	}

	private static boolean isChanged(ApplicationMetadata metadata) {
		boolean isDirty = metadata.resources.isDirty();
		// The flag is reset only when it was set, so the next check reports only changes made
		// after this one.
		if (isDirty) metadata.resources.reset();
		return isDirty;
	}

	// carries the reference context of the previous module metadata over to the new one
	private static void migrateMmdReferenceContext(Object oldModuleMetadata, Object newModuleMetadata) throws Exception {
		// On the first registration of a module there is no earlier context to carry over.
		if (oldModuleMetadata == null) return;

		// getDeclaredMethod finds only methods declared on the exact runtime class, not inherited
		// ones. The setter's ReferenceContext parameter type is loaded through the new metadata's
		// class loader. Any reflection failure propagates to registerModuleMetaData.
		Method get = oldModuleMetadata.getClass().getDeclaredMethod("getReferenceContext");
		Method set = newModuleMetadata.getClass().getDeclaredMethod("setReferenceContext", newModuleMetadata.getClass().getClassLoader().loadClass("com.ibm.wsspi.injectionengine.ReferenceContext"));
		Object referenceContext = get.invoke(oldModuleMetadata);
		LOG.trace("setting referenceContext {} to moduleMetadata {}", referenceContext, newModuleMetadata);
		set.invoke(newModuleMetadata, referenceContext);
	}
}
