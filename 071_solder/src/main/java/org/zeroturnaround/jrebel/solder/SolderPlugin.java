/*
 * Hooks Solder into JRebel: preinit attaches one class processor to each of two Solder extension
 * classes, and checkDependencies enables the plugin only when Solder's BeanManagerProvider class
 * resource can be found.
 */
package org.zeroturnaround.jrebel.solder;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.infinispan.cbp.DefaultBeanExtensionCBP;
import org.zeroturnaround.jrebel.solder.cbp.ServletExtensionCBP;

/**
 * JRebel plugin that registers class processors for Solder's servlet and default bean extensions.
 */
public class SolderPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = SolderPlugin.class.getClassLoader();
    
    Integration integration = IntegrationFactory.getInstance();
    
    // Targets are named by fully qualified strings rather than class literals, so this code needs
    // no compile-time reference to Solder classes.
    integration.addIntegrationProcessor(cl, "org.jboss.solder.servlet.ServletExtension", new ServletExtensionCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.solder.bean.defaultbean.DefaultBeanExtension", new DefaultBeanExtensionCBP());
  }

  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    // Only the presence of the resource is tested; the class loader argument is ignored, and a
    // null lookup means the plugin's dependencies are unmet.
    return
      crs.getClassResource("org.jboss.solder.beanManager.BeanManagerProvider") != null;
  }

  public String getAuthor() {
    // Author and website are left unset by returning null.
    return null;
  }

  public String getDescription() {
    return "Prevents exceptions during class reloading.";
  }

  public String getId() {
    return "solder_plugin";
  }

  public String getName() {
    return "Solder plugin";
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "3.x+";
  }

  public String getTestedVersions() {
    return "3.1.0";
  }

}
