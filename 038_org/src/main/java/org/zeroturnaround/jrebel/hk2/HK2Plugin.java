/*
 * Registers bytecode processors for seven HK2 classes and decides whether the plugin applies at
 * all. preinit pairs each class name with one processor, so each patch is applied when its class
 * is loaded. The patches depend on each other at runtime: the locator patch casts to an interface
 * added by the system descriptor patch, and the populator patch casts to one added by the locator
 * patch. checkDependencies enables the plugin only when the locator class is present and no server
 * launcher class is found.
 */
package org.zeroturnaround.jrebel.hk2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.hk2.cbp.ClassReflectionHelperImplCBP;
import org.zeroturnaround.jrebel.hk2.cbp.ClasspathDescriptorFileFinderCBP;
import org.zeroturnaround.jrebel.hk2.cbp.PopulatorImplCBP;
import org.zeroturnaround.jrebel.hk2.cbp.ServiceLocatorImplCBP;
import org.zeroturnaround.jrebel.hk2.cbp.ServiceLocatorUtilitiesCBP;
import org.zeroturnaround.jrebel.hk2.cbp.SystemDescriptorCBP;
import org.zeroturnaround.jrebel.hk2.cbp.UtilitiesCBP;

public class HK2Plugin implements Plugin {

  public void preinit() {
    // Every registration uses the plugin's own class loader together with a fully qualified HK2
    // class name and a new processor instance.
    ClassLoader cl = HK2Plugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.ServiceLocatorImpl", new ServiceLocatorImplCBP());
    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.SystemDescriptor", new SystemDescriptorCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.hk2.utilities.ClasspathDescriptorFileFinder", new ClasspathDescriptorFileFinderCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.hk2.utilities.ServiceLocatorUtilities", new ServiceLocatorUtilitiesCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.hk2.utilities.reflection.internal.ClassReflectionHelperImpl", new ClassReflectionHelperImplCBP());
    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.PopulatorImpl", new PopulatorImplCBP());
    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.Utilities", new UtilitiesCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // A null resource means the locator class is absent, so the plugin stays off even without the
    // launcher check.
    return crs.getClassResource("org.jvnet.hk2.internal.ServiceLocatorImpl") != null && !isGlassfish(cl, crs);
  }

  /**
   * Finding either launcher class file through the loader is enough to make checkDependencies
   * return false.
   */
  private static boolean isGlassfish(ClassLoader cl, ClassResourceSource crs) {
    return cl.getResource("com/sun/enterprise/server/PELaunch.class") != null 
        || cl.getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // Returned as an HTML list item fragment.
    return "<li>HK2 integration.</li>";
  }

  public String getId() {
    return "hk2_plugin";
  }

  public String getName() {
    return "HK2 plugin";
  }

  public String getWebsite() {
    return null;
  }

}
