/*
 * Registers a JRebel plugin that, at preinit, attaches a bytecode processor to the CaptainCasa
 * SystemXml class so its layout buffer is reported as off. checkDependencies reports true only
 * when that class resource can be found; author and website are null.
 */
package org.zeroturnaround.jrebel.captaincasa;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.captaincasa.cbp.SystemXmlCBP;

public class CaptainCasaPlugin implements Plugin {
	public void preinit() {
		Integration integration = IntegrationFactory.getInstance();
		ClassLoader cl = CaptainCasaPlugin.class.getClassLoader();
		// The class name must match the target exactly; registration uses this plugin's own class
		// loader.
		integration.addIntegrationProcessor(cl, "org.eclnt.jsfserver.util.SystemXml", new SystemXmlCBP());
	}

	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
		// A null resource means SystemXml is absent, so the check fails.
		return crs.getClassResource("org.eclnt.jsfserver.util.SystemXml") != null;
	}

	public String getId() {
		return "captaincasa_plugin";
	}

	public String getName() {
		return "CaptainCasa plugin";
	}

	public String getDescription() {
		return "<li>Disables Captain Casa layout buffer, so that JSP reloading works out of the box.</li>";
	}

	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}
}
