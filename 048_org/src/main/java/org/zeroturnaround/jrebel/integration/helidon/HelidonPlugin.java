/*
 * Hooks into a set of Helidon classes by pairing each class name with a bytecode processor, and
 * switches itself on only where Helidon's config class can be found. preinit looks up the plugin's
 * own class loader and the shared integration instance once, then registers each pairing.
 * checkDependencies is the gate that decides whether the plugin applies at all. The other getters
 * return a fixed id and name, and null for description, author and website.
 */
package org.zeroturnaround.jrebel.integration.helidon;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.helidon.cbp.HelidonContainerImplCBP;
import org.zeroturnaround.jrebel.integration.helidon.cbp.HelidonServiceLoaderCBP;
import org.zeroturnaround.jrebel.integration.helidon.cbp.JaxRsServiceCBP;
import org.zeroturnaround.jrebel.integration.helidon.cbp.JerseyHandlerCBP;
import org.zeroturnaround.jrebel.integration.helidon.cbp.MpConfigSourcesCBP;
import org.zeroturnaround.jrebel.integration.helidon.cbp.MpMapSourceCBP;
import org.zeroturnaround.jrebel.integration.helidon.cbp.MpcSourceUrlCBP;

public class HelidonPlugin implements Plugin {
	public static final String PRODUCT_PREFIX = "Helidon";

	public void preinit() {
		// Every registration below is made against this loader, the one that loaded the plugin
		// itself.
		ClassLoader cl = getClass().getClassLoader();
		Integration integration = IntegrationFactory.getInstance();
		integration.addIntegrationProcessor(cl, "io.helidon.microprofile.config.MpcSourceUrl", new MpcSourceUrlCBP());
		integration.addIntegrationProcessor(cl, "io.helidon.webserver.jersey.JerseySupport$JerseyHandler", new JerseyHandlerCBP());
		// Both names map to one processor, so the same change applies whichever of the two names
		// the loaded class has.
		integration.addIntegrationProcessor(cl, new String[] {
				"io.helidon.common.serviceloader.HelidonServiceLoader",
				"io.helidon.common.HelidonServiceLoader"
		}, new HelidonServiceLoaderCBP());
		integration.addIntegrationProcessor(cl, "io.helidon.config.mp.MpConfigSources", new MpConfigSourcesCBP());
		integration.addIntegrationProcessor(cl, "io.helidon.config.mp.MpMapSource", new MpMapSourceCBP());
		integration.addIntegrationProcessor(cl, "io.helidon.microprofile.cdi.HelidonContainerImpl", new HelidonContainerImplCBP());
		integration.addIntegrationProcessor(cl, new String[] {
				"io.helidon.microprofile.server.JaxRsService",
				"io.helidon.jersey.webserver.JaxRsService"
		}, new JaxRsServiceCBP());
	}

	@Override
	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
		// True only when a class resource for io.helidon.config.Config is found; a null lookup
		// leaves the plugin disabled.
		return classResourceSource.getClassResource("io.helidon.config.Config") != null;
	}

	@Override
	public String getId() {
		return "helidon_plugin";
	}

	@Override
	public String getName() {
		return "Helidon plugin";
	}

	@Override
	public String getDescription() {
		return null;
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
