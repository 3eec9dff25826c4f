/*
 * JRebel plugin for Weld on GlassFish. During preinit it registers class processors for the
 * GlassFish Weld deployer, bean archive, CDI service, EJB descriptor and Weld bean manager
 * classes. It also adds a check that runs before each reload. checkDependencies turns the plugin
 * on only when the WeldDeployer class can be found.
 */
package org.zeroturnaround.jrebel.weld2.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.core.weld.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.GlassfishBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.GlassfishEjbDescriptorImplCBP;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.GlassfishWeldDeployerCBP;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.JCDIServiceImplCBP;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.WeldBeanManagerImplCBP;

public class Weld2GlassfishPlugin implements Plugin
{
  public static final String PRODUCT_PREFIX = "Weld2";

  public void preinit() {
    // Processors are registered against the class loader that loaded this plugin.
    ClassLoader cl = Weld2GlassfishPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.glassfish.weld.BeanDeploymentArchiveImpl", new GlassfishBeanDeploymentArchiveCBP());
    // One processor covers both service class names, so it applies to whichever of them the server
    // provides.
    integration.addIntegrationProcessor(cl, new String[]{
        "org.glassfish.weld.services.JCDIServiceImpl",
        "org.glassfish.weld.services.CDIServiceImpl",
    }, new JCDIServiceImplCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.weld.ejb.EjbDescriptorImpl", new GlassfishEjbDescriptorImplCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.weld.WeldDeployer", new GlassfishWeldDeployerCBP());
    // GlassfishJCDIHelper re-injects only through a JrBasicBeanManagerImpl
    integration.addIntegrationProcessor(cl, "org.jboss.weld.manager.BeanManagerImpl", new WeldBeanManagerImplCBP());
    // the bean archives whose folders changed are scanned again at each reload check
    ReloaderFactory.getInstance().addBeforeReloadCheck(GlassfishUtil::rescanArchives);
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Ensure class exists
    return crs.getClassResource("org.glassfish.weld.WeldDeployer") != null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // Returned as an HTML list item fragment.
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  public String getId() {
    return "weld2_plugin";
  }

  public String getName() {
    return "Weld 2 GlassFish plugin";
  }

  public String getWebsite() {
    return null;
  }

}
