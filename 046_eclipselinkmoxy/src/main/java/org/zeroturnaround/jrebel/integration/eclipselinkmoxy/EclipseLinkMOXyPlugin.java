/*
 * Registers three bytecode processors with the JRebel integration, so MOXy's JAXBContext, its
 * marshaller and unmarshaller, and its context factory are instrumented when they are loaded. The
 * plugin turns itself on only when the factory class can be found. The processors work as a chain:
 * marshaller and unmarshaller calls trigger the context's reload, the context refreshes its
 * metadata through a MoxyJAXBReloader, and the factory serves cached bindings during that refresh.
 */
package org.zeroturnaround.jrebel.integration.eclipselinkmoxy;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp.JAXBCheckerCBP;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp.JAXBContextCBP;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp.JAXBContextFactoryCBP;

public class EclipseLinkMOXyPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "MOXy";

  public static final String RELOAD_KEY = "MOXY_RELOAD";

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();

    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.jaxb.JAXBContext", new JAXBContextCBP());
    // Both classes share one processor, which injects a call to the context's reload() before
    // their public methods.
    integration.addIntegrationProcessor(cl, new String[] {
                                "org.eclipse.persistence.jaxb.JAXBUnmarshaller",
                                "org.eclipse.persistence.jaxb.JAXBMarshaller"
    }, new JAXBCheckerCBP());
    integration.addIntegrationProcessor(cl, "org.eclipse.persistence.jaxb.JAXBContextFactory", new JAXBContextFactoryCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only the factory class is probed; the other target classes are assumed to ship alongside it.
    return crs.getClassResource("org.eclipse.persistence.jaxb.JAXBContextFactory") != null;
  }

  public String getId() {
    return "eclipselinkmoxy_plugin";
  }

  public String getName() {
    return "EclipseLink MOXy plugin";
  }

  public String getDescription() {
    return "<li>Support for the EclipseLink MOXy JAXB implementation.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
