/*
 * Registers bytecode processors with the JRebel integration for six WebSphere EJB container and
 * classloader classes, and enables the plugin only when a WebSphere bootstrap class is present. A
 * public static flag, read once from a system property when the class loads, exposes whether
 * adding EJB methods is switched on.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.websphere.ejb.EJBContainerImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSContainerCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSWrapperCommonCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EjbCompoundClassLoaderCBP;
import org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP;

public class WebspherePlugin implements Plugin {

  public static boolean Feature_AddEjb = true;

  static {
    try {
      // An unset property gives true, while any value other than "true" (case ignored), such as
      // "yes", gives false; if reading the property throws, the catch keeps the default of true.
      String propValue  = System.getProperty("rebel.feature.websphere.addejb", "true");
      Feature_AddEjb = Boolean.valueOf(propValue);
    } catch (Exception e) {}
  }
  
  public void preinit() {
    Integration i = IntegrationFactory.getInstance();

    // Each processor is registered under the fully qualified name of the WebSphere class it
    // targets.
    i.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new EjbCompoundClassLoaderCBP());
    i.addIntegrationProcessor("com.ibm.ejs.container.SessionBeanO", new SessionBeanOCBP());
    i.addIntegrationProcessor("com.ibm.ejs.container.EJSContainer", new EJSContainerCBP());
    i.addIntegrationProcessor("com.ibm.ejs.csi.EJBModuleMetaDataImpl", new EJBModuleMetaDataImplCBP());
    i.addIntegrationProcessor("com.ibm.ejs.container.EJSWrapperCommon", new EJSWrapperCommonCBP());
    i.addIntegrationProcessor("com.ibm.ws.runtime.component.EJBContainerImpl", new EJBContainerImplCBP());

  }

  /**
   * Only the resource source is checked; the class loader argument is not used.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null;
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  public String getId() {
    return "websphere_plugin";
  }

  public String getName() {
    return "Websphere EJB Plugin";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }

}
