/*
 * Decides when a Jersey 2 configuration must be reloaded and helps carry out the reload.
 * reloadRequired limits checks to the configured interval and records the config's classes in a
 * shared set. It also asks the reloader to reload those classes and combines the flag raised by
 * onClassEvent with a rescan for new classes. A synchronized map from class to JrResource lets
 * reloadRegisteredClassesAndResources re-run the resources whose classes changed. Other helpers
 * notify container reload listeners and copy instance fields from one object to another.
 */
package org.zeroturnaround.jrebel.jersey2.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.ResourceConfig;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.glassfish.jersey.server.JrJerseyContainerReloadListener;
import org.zeroturnaround.jrebel.jersey2.intf.JrResource;
import org.glassfish.jersey.server.JrResourceConfig;

public class Jersey2Util implements ClassEventListener {

	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	private static final Logger log = LoggerFactory.getLogger("Jersey2");

	/**
	 * Guarded by synchronizing on the map itself; no code here removes entries or resources.
	 */
	private static final Map<Class<?>, Set<JrResource>> reloadMap = new HashMap<Class<?>, Set<JrResource>>();

	/**
	 * Synchronized because reloadRequired adds to it and onClassEvent reads it, possibly on
	 * different threads.
	 */
	private static final Set<Class<?>> interesting = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());

	private static volatile long lastCheckTime = System.currentTimeMillis();

	/**
	 * Set by onClassEvent, then consumed and cleared by reloadRequired only when that method
	 * returns true.
	 */
	private static volatile boolean reloadRequired = false;

	/**
	 * Invoke ResourceConfig.getRegisteredClasses() using reflection;
	 * returns an empty set if the call fails.
	 */
	private static Set<Class<?>> getRegisteredClasses(ResourceConfig resourceConfig) {
		try {
			// The method is looked up on ResourceConfig itself so subclasses are handled too.
			Method method = ResourceConfig.class.getDeclaredMethod("getRegisteredClasses");
			method.setAccessible(true);
			return (Set<Class<?>>)method.invoke(resourceConfig);
		} catch (Exception e) {
			log.debug("calling ResourceConfig.getRegisteredClasses failed: " + e.getMessage());
			return Collections.emptySet();
		}
	}

	/**
	 * Only classes outside org.glassfish.jersey are checked. For each class the reloader actually
	 * reloads, every resource registered for it is reloaded from a copied set, so resource.reload
	 * may register more resources safely. Returns true if any class changed.
	 */
	public static boolean reloadRegisteredClassesAndResources(ResourceConfig config) {
		List<Class<?>> classesChanged = new LinkedList<Class<?>>();
		for (Class<?> klass : config.getClasses()) {
			if (! klass.getName().startsWith("org.glassfish.jersey")) {
				if (ReloaderFactory.getInstance().checkAndReload(klass)) {
					classesChanged.add(klass);
				}
			}
		}
		for (Class<?> klass : classesChanged) {
			log.debug("Reload is required for dependencies of '{}'", klass);
			for (JrResource resource : viewReloadSet(klass)) {
				log.debug("Reloading resource '{}'", resource);
				resource.reload(klass);
			}
		}


		return !classesChanged.isEmpty();
	}


	private static List<JrResource> viewReloadSet(Class<?> klass) {
		synchronized (reloadMap) {
			Set<JrResource> set = reloadMap.get(klass);
			if (set == null) {
				return Collections.emptyList();
			}
			return new ArrayList<JrResource>(set);
		}
	}


	public static void registerForReload(Class<?> klass, JrResource resource) {
		log.debug("Resource '{}' will be reinitialized when '{}' is reloaded", MiscUtil.identityToString(resource), klass.getName());
		addToReloadSet(klass, resource);
	}


	private static void addToReloadSet(Class<?> klass, JrResource resource) {
		synchronized (reloadMap) {
			Set<JrResource> set = reloadMap.get(klass);
			if (set == null) {
				set = new HashSet<JrResource>();
				reloadMap.put(klass, set);
			}
			set.add(resource);
		}
	}

	/**
	 * Example: with a 3000 ms interval and the last check at 10000, any call at or before 13000
	 * only records classes and returns false. The full check runs at 13001. A pending flag
	 * survives throttled calls because it is cleared only on a true result.
	 */
	public static boolean reloadRequired(ResourceConfig cfg) {
		StopWatch sw = log.createStopWatch("jersey2ReloadCheck");
		try {
			long currentTime = System.currentTimeMillis();
			Set<Class<?>> currentClasses = collectClasses(cfg);
			interesting.addAll(currentClasses);
			if (lastCheckTime + CHECK_INTERVAL >= currentTime) {
				return false;
			}

			lastCheckTime = currentTime;
			log.debug("Checking whether Jersey 2 configuration should be reloaded.");
			ReloaderUtil.checkAndReload(currentClasses);
			// The rescan is skipped when a class event has already demanded a reload.
			if(!reloadRequired) {
				reloadRequired |= checkForNewClasses(cfg, currentClasses);
			}
			if (!reloadRequired) {
				return false;
			}
			reloadRequired = false;
			log.echo("Reloading Jersey 2 configuration...");
			return true;
		} finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	private static boolean checkForNewClasses(ResourceConfig cfg, Set<Class<?>> currentClasses) {
		// Other config types never report new classes. Only rescanned classes that were not
		// already known count as new.
		if (cfg instanceof JrResourceConfig) {
			// Rescan in case new resources have been added to the classpath.
			Set<Class<?>> newClasses = new HashSet<Class<?>>();
			newClasses.addAll(((JrResourceConfig)cfg).rescan());
			newClasses.removeAll(currentClasses);
			if (!newClasses.isEmpty()){
				log.debug("New classes found: " + newClasses);
				return true;
			}
		}
		return false;
	}

	/**
	 * Combines the public classes with the reflectively obtained registered classes; a failed
	 * reflective call adds nothing.
	 */
	private static Set<Class<?>> collectClasses(ResourceConfig cfg) {
		Set<Class<?>> collected = new HashSet<Class<?>>();
		collected.addAll(cfg.getClasses());
		collected.addAll(getRegisteredClasses(cfg));
		return collected;
	}


	@Override
	public void onClassEvent(int eventType, Class<?> klass) {
		// Any event type counts, but the flag takes effect only at the next unthrottled
		// reloadRequired call.
		if (interesting.contains(klass)) {
			reloadRequired = true;
		}
	}


	@Override
	public int priority() {
		return -1000000;
	}


	/**
	 * Every listener is notified before the list is returned, so the caller can hand the same
	 * listeners to onContainerReloaded.
	 */
	public static List<JrJerseyContainerReloadListener> onContainerReloading(ServiceLocator serviceLocator) {
		List<JrJerseyContainerReloadListener> reloadListeners = serviceLocator.getAllServices(JrJerseyContainerReloadListener.class);
		for (JrJerseyContainerReloadListener service : reloadListeners) {
			service.onContainerReloading(serviceLocator);
		}
		return reloadListeners;
	}

	public static void onContainerReloaded(List<JrJerseyContainerReloadListener> reloadListeners, ServiceLocator serviceLocator) {
		for (JrJerseyContainerReloadListener service : reloadListeners) {
			service.onContainerReloaded(serviceLocator);
		}
	}

	/**
	 * Copies only fields declared directly on klass, not inherited ones, and skips static fields.
	 * Both subject and donor must be instances of klass.
	 */
	public static void transplantObject(Class<?> klass, Object subject, Object donor) throws Exception {
		for (Field field : klass.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(subject, field.get(donor));
			}
		}
	}
}
