/*
 * Bridges a Jersey reload listener and Guice injectors into HK2 service locators. When the class
 * loads, it tries to load a Jersey listener type by name and keeps null if it is absent.
 * addJersey2ReloadListener registers a dynamic proxy of that type as a constant service in the
 * locator. serviceLocatorChangeCallback sets up the Guice bridge in a given locator and re-bridges
 * each injector held by an existing bridge.
 */
package org.zeroturnaround.jrebel.hk2.bridge;

import com.google.inject.Injector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.api.DynamicConfigurationService;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.glassfish.jersey.servlet.Jersey2ReloadListenerForHK2BridgeImpl;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.hk2.bridge.api.JrGuiceIntoHK2Bridge;

public class HK2BridgeUtil {
	private static final String JERSEY_LISTENER_CLASS_NAME = "org.glassfish.jersey.server.JrJerseyContainerReloadListener";

	private static final Logger log = LoggerFactory.getLogger("HK2");

	/**
	 * Declared after log, so the logger already exists if the lookup fails and logs. Null means
	 * the listener cannot be registered.
	 */
	public static final Class<?> jerseyListenerClass = getJerseyListenerClass();

	private static Class<?> getJerseyListenerClass() {
		try {
			return Class.forName(JERSEY_LISTENER_CLASS_NAME);
		} catch (ClassNotFoundException e) {
			log.info("Jersey 2 listener org.glassfish.jersey.server.JrJerseyContainerReloadListener class not found");
			return null;
		}
	}

	public static void addJersey2ReloadListener(ServiceLocator serviceLocator) {
		if (HK2BridgeUtil.jerseyListenerClass != null) {
			DynamicConfigurationService dcs = serviceLocator.getService(DynamicConfigurationService.class);
			DynamicConfiguration config = dcs.createDynamicConfiguration();
			InvocationHandler handler = new Jersey2ReloadListenerForHK2BridgeImpl();
			// Uses the listener type's own class loader so the proxy can implement it; every call
			// on the proxy goes to the handler.
			Object jerseyListener = Proxy.newProxyInstance(HK2BridgeUtil.jerseyListenerClass.getClassLoader(), new Class<?>[]{HK2BridgeUtil.jerseyListenerClass}, handler);
			ServiceLocatorUtilities.addOneConstant(serviceLocator, jerseyListener);
			config.commit();
		} else {
			log.debug("Jersey 2 listener " + JERSEY_LISTENER_CLASS_NAME + " class not found, listener registration failed ");
		}
	}

	public static void serviceLocatorChangeCallback(ServiceLocator newServiceLocator, JrGuiceIntoHK2Bridge guiceBridge) {
		// Runs before the lookup below so that a GuiceIntoHK2Bridge service is available in the
		// new locator.
		GuiceBridge.getGuiceBridge().initializeGuiceBridge(newServiceLocator);
		GuiceIntoHK2Bridge newGuiceBridge = newServiceLocator.getService(GuiceIntoHK2Bridge.class);

		// Copies each injector from the old bridge into the new one; nothing is bridged if the
		// list is empty.
		for (Injector injector : guiceBridge.jrGetInjectors()) {
			newGuiceBridge.bridgeGuiceInjector(injector);
		}
	}
}
