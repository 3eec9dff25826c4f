/*
 * Registers a bytecode processor with the JRebel integration for Infinispan's CDI
 * DefaultBeanExtension class, and reports the plugin's dependencies as met only when that class
 * resource is found; the other methods return fixed text.
 */
package org.zeroturnaround.jrebel.infinispan;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.infinispan.cbp.DefaultBeanExtensionCBP;

public class InfinispanPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = InfinispanPlugin.class.getClassLoader();
    // The processor is tied to the same class name that checkDependencies looks for.
    integration.addIntegrationProcessor(cl,
        "org.infinispan.cdi.util.defaultbean.DefaultBeanExtension",
        new DefaultBeanExtensionCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    // A null resource means the class is absent, so the dependencies are reported as unmet.
    return classResourceSource.getClassResource("org.infinispan.cdi.util.defaultbean.DefaultBeanExtension") != null;
  }

  public String getId() {
    return "infinispan_plugin";
  }

  public String getName() {
    return "Infinispan Plugin";
  }

  public String getDescription() {
    return "<li>Infinispan integration</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
