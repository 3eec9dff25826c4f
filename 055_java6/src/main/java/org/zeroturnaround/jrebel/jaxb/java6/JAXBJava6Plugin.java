package org.zeroturnaround.jrebel.jaxb.java6;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.jaxb.ibm.cbp.AccessorInjectorCBP;
import org.zeroturnaround.jrebel.jaxb.ibm.cbp.JAXBContextImplCBP;

public class JAXBJava6Plugin implements Plugin {

	/**
	 * Adds related boot class processors.
	 */
	public void preinit() {

		Integration integration = IntegrationFactory.getInstance();
		
		// Processors are keyed by fully qualified class name, so each name must match the
		// JDK-internal JAXB class exactly or its processor is never applied.
		integration.addBootClassProcessor("com.sun.xml.internal.bind.v2.runtime.reflect.opt.AccessorInjector", new AccessorInjectorCBP());
		integration.addBootClassProcessor("com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl", new JAXBContextImplCBP());
		
	}

	/**
	 * Checks if this plugin is applicable for current environment.
	 * 
	 * @param cl The classloader used for resolution.
	 * @param src The source used for retrieving byte code.
	 * @return True if cl is the system classloader and the JDK-internal JAXB runtime is present.
	 */
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource src) {

		// Both tests must pass: the plugin acts only for the system classloader, and only when the
		// JDK-internal JAXB class file is present.
		return cl == MiscUtil.getSystemClassLoader() && ClassLoader.getSystemResource("com/sun/xml/internal/bind/v2/runtime/JAXBContextImpl.class") != null;
	}

	public java.lang.String getId() {
		return "jaxb_plugin";
	}

	public java.lang.String getName() {
		return null;
	}

	public java.lang.String getDescription() {
		// The text is HTML list items, so the ampersand is written as an entity.
		return "<li>Enables support for reloadable classes in JAXBContext</li>" + "<li>Marshaller &amp; Unmarshaller also pick up class changes immediately</li>";
	}

	public java.lang.String getAuthor() {
		return null;
	}

	public java.lang.String getWebsite() {
		return null;
	}
}
