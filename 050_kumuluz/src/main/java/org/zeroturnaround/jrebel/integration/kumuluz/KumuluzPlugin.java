/*
 * Registers bytecode processors that patch four Kumuluz classes: the EE class loader, its resource
 * utilities, the file configuration source and the REST client CDI extension. Together these
 * patches make the classes work with class and configuration reloading. checkDependencies turns
 * the plugin on only when the EeClassLoader class resource can be found through the given resource
 * source. preinit then attaches one processor to each target class, keyed by that class's fully
 * qualified name.
 */
package org.zeroturnaround.jrebel.integration.kumuluz;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.kumuluz.cbp.EeClassLoaderCBP;
import org.zeroturnaround.jrebel.integration.kumuluz.cbp.FileConfigurationSourceCBP;
import org.zeroturnaround.jrebel.integration.kumuluz.cbp.KumuluzResourceUtilsCBP;
import org.zeroturnaround.jrebel.integration.kumuluz.cbp.RestClientExtensionCBP;

/**
 * Kumuluz plugin.
 */
public class KumuluzPlugin implements Plugin {


	public static final String PRODUCT_PREFIX = "Kumuluz";

	/**
	 * Registers the bytecode processors for the Kumuluz classes.
	 */
	public void preinit() {
		ClassLoader cl = getClass().getClassLoader();
		Integration integration = IntegrationFactory.getInstance();
		// Each processor is bound to an exact class name string, so a renamed target class would
		// simply not be patched.
		integration.addIntegrationProcessor(cl, "com.kumuluz.ee.loader.EeClassLoader", new EeClassLoaderCBP());
		integration.addIntegrationProcessor(cl, "com.kumuluz.ee.common.utils.ResourceUtils", new KumuluzResourceUtilsCBP());
		integration.addIntegrationProcessor(cl, "com.kumuluz.ee.configuration.sources.FileConfigurationSource", new FileConfigurationSourceCBP());
		integration.addIntegrationProcessor(cl, "com.kumuluz.ee.rest.client.mp.cdi.RestClientExtension", new RestClientExtensionCBP());
	}

	/**
	 * @return - true if the Kumuluz EeClassLoader class is available
	 */
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// Looks the class up as a resource instead of loading it, so the presence check does not
		// load the class itself.
		return (crs.getClassResource("com.kumuluz.ee.loader.EeClassLoader") != null);
	}

	public String getId() {
		return "kumuluz_plugin";
	}


	public String getName() {
		return "Kumuluz plugin";
	}

	public String getDescription() {
		return null;
	}

	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}

}
