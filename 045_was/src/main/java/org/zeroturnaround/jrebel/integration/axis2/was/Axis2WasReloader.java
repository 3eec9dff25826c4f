package org.zeroturnaround.jrebel.integration.axis2.was;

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
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWASAxis2ComponentImpl;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebAppConfig;

/**
 * Holds per-application state gathered from the processed server classes. When monitored sources
 * change, it re-runs initialisation on that state.
 */
public class Axis2WasReloader {
	private static final Logger LOG = LoggerFactory.getLogger(Axis2WasPlugin.TAG);

	/**
	 * Minimum number of milliseconds between reload checks. It is read once, when the class loads.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	private static volatile long lastCheck;
	private static volatile boolean isInit;

	/**
	 * Keyed by application name. Entries are created on first lookup and are never removed by this
	 * class.
	 */
	private static Map<String, ApplicationMetadata> applications = new ConcurrentHashMap<String, ApplicationMetadata>();

	private static class ApplicationMetadata {
		Map<Object, JrWASAxis2ComponentImpl> componentMaps = new ConcurrentHashMap<Object, JrWASAxis2ComponentImpl>();
		Map<String, List<String>> mappings = new ConcurrentHashMap<String, List<String>>();

		Object moduleMetadata;
		JrWebAppConfig webAppConf;

		Axis2Reloadable webApp;
		Set<Axis2Reloadable> axisServlets = Collections.synchronizedSet(new HashSet<Axis2Reloadable>());
		Set<Axis2Reloadable> extensionProcessors = Collections.synchronizedSet(new HashSet<Axis2Reloadable>());

		Set<RebelSource> rebelSources = Collections.synchronizedSet(new HashSet<RebelSource>());
		FileMonitorAdapter resources = new FileMonitorAdapter();
	}

	public static void initRequestListener() {
		// Called on every servlet registration. The flag stops later calls from adding another
		// listener.
		if (isInit) return;

		LOG.debug("registering request listener");
		RequestIntegrationFactory.getInstance().addRequestListener(new Axis2WasRequesListener());
		isInit = true;
	}

	public static void registerRebelSource(String appName, RebelSource source) {
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appName);
		Set<RebelSource> rebelSources = metadata.rebelSources;

		// A source that is already registered is skipped, so its file or directory is not added to
		// the monitor twice.
		if (rebelSources.contains(source)) return;

		rebelSources.add(source);
		if (source.isDir()) {
			metadata.resources.addRecursiveDir(source.getDir());
		} else {
			metadata.resources.addFile(source.getFile());
		}
		LOG.debug("monitoring {} for changes", source);
	}

	public static void registerModuleMetaData(String appname, Object moduleMetadata) {
		LOG.trace("registerModuleMetaData {} -> {}", appname, moduleMetadata);
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appname);

		// On the first registration the old metadata is null and nothing is migrated. A failure
		// here is only traced, and the new metadata is stored anyway.
		try {
			migrateMmdReferenceContext(metadata.moduleMetadata, moduleMetadata);
		} catch (Exception e) {
			LOG.trace("can't migrate metadta in app {}", appname, e);
		}

		metadata.moduleMetadata = moduleMetadata;
	}

	public static Object getModuleMetaData(String appname) {
		return getOrCreateApplicationMetadata(appname).moduleMetadata;
	}

	public static void registerAC(String appname, JrWASAxis2ComponentImpl axis2ComponentImpl, Object mde) {
		LOG.trace("registerAC {} -> {} -> {}", new Object[]{appname, axis2ComponentImpl, mde});

		// Keyed by mde, so registering the same mde again replaces the earlier component.
		getOrCreateApplicationMetadata(appname).componentMaps.put(mde, axis2ComponentImpl);
	}

	public static void registerAS(String appName, Axis2Reloadable axis2Servlet) {
		LOG.trace("registerAS {} > {}", appName, axis2Servlet);
		getOrCreateApplicationMetadata(appName).axisServlets.add(axis2Servlet);
		initRequestListener();
	}

	public static void registerEP(String appName, Axis2Reloadable axis2ExtensionProcessor) {
		LOG.trace("registerEP {} > {}", appName, axis2ExtensionProcessor);
		getOrCreateApplicationMetadata(appName).extensionProcessors.add(axis2ExtensionProcessor);
	}

	public static void registerWAP(String appName, Axis2Reloadable jrWebApp) {
		LOG.trace("registerWAP {} > {}", appName, jrWebApp);
		getOrCreateApplicationMetadata(appName).webApp = jrWebApp;
	}

	public static void registerMappings(String appName, JrWebAppConfig webAppConf, String servletName, String urlMapping) {
		LOG.trace("registerMappings {} > {} > {} > {}", new Object[]{appName, webAppConf, servletName, urlMapping});
		ApplicationMetadata metadata = getOrCreateApplicationMetadata(appName);
		metadata.webAppConf = webAppConf;

		Map<String, List<String>> mappings = metadata.mappings;
		// URL mappings build up per servlet name until a reload clears them.
		List<String> urls = mappings.get(servletName);
		if (urls == null) {
			urls = new ArrayList<String>();
			mappings.put(servletName, urls);
		}
		urls.add(urlMapping);
	}

	public static Map<String, List<String>> getServletMappings(String appName) {
		return getOrCreateApplicationMetadata(appName).mappings;
	}

	public synchronized static void checkAndReload() {
		// The first call only starts the clock. For example, with an interval of 3000 and
		// lastCheck at 10000, every call before 13000 returns without reloading.
		if (lastCheck == 0) lastCheck = System.currentTimeMillis();

		if ((lastCheck + CHECK_INTERVAL) > System.currentTimeMillis()) {
			return;
		}

		LOG.info("axis2 reloading");
		try {
			doReload();
		} catch (Exception e) {
			LOG.error("can't reload axis2", e);
		}
		// Set even when the reload failed, so a failing reload is retried only after another full
		// interval.
		lastCheck = System.currentTimeMillis();
	}

	private static void doReload() {
		for (Map.Entry<String, ApplicationMetadata> metadataEntry : applications.entrySet()) {
			ApplicationMetadata metadata = metadataEntry.getValue();
			// isChanged resets the dirty flag, so one batch of changes triggers one reload per
			// application.
			if (!isChanged(metadata)) continue;

			LOG.info("reloading webservices in '{}' application", metadataEntry.getKey());

			// delete old mappings
			LOG.info("clearing WAS axis2 URL mappings");
			Map<String, List<String>> servletMappings = metadata.mappings;
			if (servletMappings == null) continue;
			for (String servletName : servletMappings.keySet()) {
				LOG.info("removing servlet {} from {}", servletName, metadata.webAppConf);
				// The old URL mappings are removed before any component is re-initialised.
				metadata.webAppConf.removeServletMappings(servletName);
			}

			// find web services methods
			LOG.info("searching for WAS axis2 services for " + metadata.componentMaps.size());
			for (Map.Entry<Object, JrWASAxis2ComponentImpl> entry : metadata.componentMaps.entrySet()) {
				JrWASAxis2ComponentImpl comp = entry.getValue();
				Object mde = entry.getKey();
				comp.jrReInit(mde);
			}

			// reload extension processors - refresh soap messages mapping
			LOG.info("refreshing WAS axis2 service mappings for " + metadata.extensionProcessors.size());
			for (Axis2Reloadable processor : metadata.extensionProcessors) {
				processor.jrReInit();
			}

			// reregister mappings to servlet
			LOG.info("registering WAS axis2 service mappings to servlet");
			metadata.webApp.jrReInit();

			LOG.info("reloading WAS axis2 servlet metadata for " + metadata.axisServlets.size());
			for (Axis2Reloadable serv : metadata.axisServlets) {
				serv.jrReInit();
			}

			// Emptied last, so the next reload removes only the servlet names registered since
			// this one.
			metadata.mappings.clear();
		}
	}

	private static ApplicationMetadata getOrCreateApplicationMetadata(String appName) {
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
		// Reset only when dirty, so a check with no changes leaves the monitor as it was.
		if (isDirty) metadata.resources.reset();
		return isDirty;
	}

	// carries the reference context of the previous module metadata over to the new one
	private static void migrateMmdReferenceContext(Object oldModuleMetadata, Object newModuleMetadata) throws Exception {
		if (oldModuleMetadata == null) return;

		// Both methods are looked up as declared on the exact runtime classes. If either is
		// missing, an exception is thrown and the caller logs it.
		Method get = oldModuleMetadata.getClass().getDeclaredMethod("getReferenceContext");
		// The parameter type is loaded through the new metadata's class loader, so it matches the
		// ReferenceContext class that the setter was compiled against.
		Method set = newModuleMetadata.getClass().getDeclaredMethod("setReferenceContext", newModuleMetadata.getClass().getClassLoader().loadClass("com.ibm.wsspi.injectionengine.ReferenceContext"));
		Object referenceContext = get.invoke(oldModuleMetadata);
		LOG.trace("setting referenceContext {} to moduleMetadata {}", referenceContext, newModuleMetadata);
		set.invoke(newModuleMetadata, referenceContext);
	}
}
