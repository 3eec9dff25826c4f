/*
 * Registers JRebel bytecode processors that patch Vaadin's route model, route registries, route
 * initializer and dev-mode classes so routes can be rebuilt on reload. The patches depend on each
 * other. RouteModelCBP adds JrRouteModel, which ConfigureRoutesCBP calls. RouteRegistryCBP adds
 * JrRouteRegistry, which the fallback path of the route initializer patch calls. checkDependencies
 * reports the plugin usable only when Vaadin's route initializer base class is present.
 */
package org.zeroturnaround.jrebel.vaadin;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.vaadin.cbp.ConfigureRoutesCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.DevModeHandlerCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.DevModeInitializerCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.ReflectionCacheCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.RouteModelCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.RouteRegistryCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.RouteRegistryInitializerCBP;
import org.zeroturnaround.jrebel.vaadin.cbp.VaadinAppShellInitializerCBP;

public class VaadinPlugin implements Plugin {

	public static final String PRODUCT_PREFIX = "Vaadin";

	@Override
	public void preinit() {
		Integration integration = IntegrationFactory.getInstance();
		ClassLoader cl = VaadinPlugin.class.getClassLoader();
		// Each processor is keyed by the fully qualified name of the Vaadin class it rewrites,
		// registered with this plugin's class loader.
		integration.addIntegrationProcessor(cl, "com.vaadin.flow.internal.ReflectionCache", new ReflectionCacheCBP());

		integration.addIntegrationProcessor(cl, "com.vaadin.flow.server.startup.RouteRegistryInitializer", new RouteRegistryInitializerCBP());
		integration.addIntegrationProcessor(cl, "com.vaadin.flow.server.startup.RouteRegistry", new RouteRegistryCBP());

		integration.addIntegrationProcessor(cl, "com.vaadin.flow.server.startup.DevModeInitializer", new DevModeInitializerCBP());
		integration.addIntegrationProcessor(cl, "com.vaadin.flow.server.startup.VaadinAppShellInitializer", new VaadinAppShellInitializerCBP());

		integration.addIntegrationProcessor(cl, "com.vaadin.flow.router.internal.RouteModel", new RouteModelCBP());
		integration.addIntegrationProcessor(cl, "com.vaadin.flow.router.internal.ConfigureRoutes", new ConfigureRoutesCBP());

		// The dev-mode console patch is registered only when the rebel.enable_test_hacks setting
		// is true.
		if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
			integration.addIntegrationProcessor(cl, "com.vaadin.flow.server.DevModeHandler", new DevModeHandlerCBP());
		}

	}

	@Override
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// Returns true only when the class resource of AbstractRouteRegistryInitializer is found.
		return crs.getClassResource("com.vaadin.flow.server.startup.AbstractRouteRegistryInitializer") != null;
	}

	@Override
	public String getId() {
		return "vaadin_plugin";
	}

	@Override
	public String getName() {
		return "Vaadin plugin";
	}

	@Override
	public String getDescription() {
		// Returned as an HTML list item.
		return "<li>Reloads Vaadin's Routes.</li>";
	}

	@Override
	public String getAuthor() {
		return null;
	}

	@Override
	public String getWebsite() {
		return null;
	}

}
