/*
 * Registers this plugin's bytecode processors with the JRebel integration during preinit, each
 * under the fully qualified name of the server class it rewrites, and supplies fixed metadata
 * about the plugin. Feature_AddEjb is read once when the class initializes and is shared with
 * processors such as DeployedModuleImplCBP, which leave their class unchanged when it is false.
 * Several processors work together through members they add. AbstractEJBRuntimeCBP injects code
 * that reads the BeanMetaData field also added by BeanMetaDataCBP.
 */
package org.zeroturnaround.jrebel.websphere855;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.websphere.ejb.EJSContainerCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSHomeCBP;
import org.zeroturnaround.jrebel.websphere.ejb.was855.SharedEJBRuntimeImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.was855.WASModuleInitDataCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.AbstractEJBRuntimeCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.BeanMetaDataCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.DeployedModuleImplCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.EJBContainerImplCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.EJBMDOrchestratorCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.EJBModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.EJSWrapperCommonCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.EjbCompoundClassLoaderCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.JITDeployCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.ReferenceContextCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.ReferenceContextImplCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.SessionBeanOCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.WASAnnotationHelperCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.WASEJBRuntimeImplCBP;
import org.zeroturnaround.jrebel.websphere855.ejb.WASWCCMMetaDataCBP;

public class Websphere855Plugin implements Plugin {

  /**
   * Logger name used by the processors and by the code they inject into server classes.
   */
  public static final String PRODUCT_PREFIX = "WebSphere855-EJB";

  /**
   * True when the property is unset, otherwise its boolean value. For example, unset gives true
   * and "false" gives false. It is evaluated once at class initialization, so later changes to the
   * property are not seen.
   */
  public static final boolean Feature_AddEjb = ConfigurationFactory.getInstance().getProperty("rebel.feature.websphere.addejb") == null || ConfigurationFactory.getInstance().getBoolean("rebel.feature.websphere.addejb");

  public void preinit() {
    // Records at startup whether detection of new EJBs is on.
    LoggerFactory.getLogger(PRODUCT_PREFIX).info("Can find new EJBs : " + Feature_AddEjb);

    // Each registration below pairs a server class name with the processor applied to that class.
    Integration i = IntegrationFactory.getInstance();

    // EJB Support

    i.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new EjbCompoundClassLoaderCBP());

    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.jitdeploy.JITDeploy", new JITDeployCBP());

    i.addIntegrationProcessor("com.ibm.ejs.container.SessionBeanO", new SessionBeanOCBP());
    i.addIntegrationProcessor("com.ibm.ejs.container.EJSContainer", new EJSContainerCBP());

    i.addIntegrationProcessor("com.ibm.ejs.csi.EJBModuleMetaDataImpl", new EJBModuleMetaDataImplCBP());

    i.addIntegrationProcessor("com.ibm.ejs.container.EJSWrapperCommon", new EJSWrapperCommonCBP());

    i.addIntegrationProcessor("com.ibm.ws.runtime.component.EJBContainerImpl", new EJBContainerImplCBP());
    // This processor also adds members to BeanMetaData and ReferenceContext through the class
    // pool, and its injected code uses them.
    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime", new AbstractEJBRuntimeCBP());
    i.addIntegrationProcessor("com.ibm.ws.runtime.component.WASEJBRuntimeImpl", new WASEJBRuntimeImplCBP());

    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.EJBMDOrchestrator", new EJBMDOrchestratorCBP());

    i.addIntegrationProcessor("com.ibm.ejs.container.EJSHome", new EJSHomeCBP());

    i.addIntegrationProcessor("com.ibm.ws.webcontainer.annotation.WASAnnotationHelper", new WASAnnotationHelperCBP());

    i.addIntegrationProcessor("com.ibm.wsspi.injectionengine.ReferenceContext", new ReferenceContextCBP());
    i.addIntegrationProcessor("com.ibm.ws.injectionengine.ReferenceContextImpl", new ReferenceContextImplCBP());

    // This processor makes no change when Feature_AddEjb is false.
    i.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedModuleImpl", new DeployedModuleImplCBP());

    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.WASWCCMMetaData", new WASWCCMMetaDataCBP());
    i.addIntegrationProcessor("com.ibm.ws.metadata.ejb.WASModuleInitData", new WASModuleInitDataCBP());
    i.addIntegrationProcessor("com.ibm.ws.ejbcontainer.runtime.SharedEJBRuntimeImpl", new SharedEJBRuntimeImplCBP());
    // Adds the _jrOldReferenceContext field that the code injected into AbstractEJBRuntime reads
    // and clears.
    i.addIntegrationProcessor("com.ibm.ejs.container.BeanMetaData", new BeanMetaDataCBP());

  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The result does not depend on the class loader or resource source passed in.
    return false;
  }

  public String getId() {
    return "websphere855_plugin";
  }

  public String getName() {
    return "Websphere 8.5.5 EJB Plugin";
  }

  public String getAuthor() {
    // Author and website are left unset.
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getDescription() {
    // An HTML list-item fragment rather than plain text.
    return "<li>Supports adding new methods to EJB interfaces.</li>";
  }

  public String getSupportedVersions() {
    return "8.5.5";
  }

  public String getTestedVersions() {
    return "8.5.5";
  }

}
