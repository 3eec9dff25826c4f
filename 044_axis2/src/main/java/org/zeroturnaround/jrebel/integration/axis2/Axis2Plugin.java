/*
 * Registers the Axis2 integration: preinit attaches a bytecode processor to each Axis2 class this
 * integration rewrites, covering the servlet, deployment engine, configuration, WAR configurator,
 * JAX-WS description factory, JAX-WS deployer and service builder, plus one optional temp-file
 * class. checkDependencies decides whether the plugin applies by probing for class resources
 * through the supplied source. The remaining methods only report the plugin's id, name and HTML
 * description, with no author or website.
 */
package org.zeroturnaround.jrebel.integration.axis2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.axis2.cbp.AxisConfigurationCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.AxisServletCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.DeploymentEngineCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.DescriptionFactoryCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.JAXWSDeployerCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.ServiceBuilderCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.TempFileManagerCBP;
import org.zeroturnaround.jrebel.integration.axis2.cbp.WarBasedAxisConfiguratorCBP;

public class Axis2Plugin implements Plugin {

  public static final String TAG = "Axis2";
  /**
   * Set once the WSPreLauncher class resource is seen and never reset, so from then on every
   * checkDependencies call returns false.
   */
  private static boolean isWAS8 = false;

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // The servlet processor is the only one registered without the plugin's class loader, and it
    // is wrapped with duplicate-patching protection; every other processor is registered with cl.
    integration.addIntegrationProcessor("org.apache.axis2.transport.http.AxisServlet", new AxisServletCBP().withDuplicatePatchingProtection());

    integration.addIntegrationProcessor(cl, "org.apache.axis2.deployment.DeploymentEngine", new DeploymentEngineCBP());
    integration.addIntegrationProcessor(cl, "org.apache.axis2.engine.AxisConfiguration", new AxisConfigurationCBP());

    integration.addIntegrationProcessor(cl, "org.apache.axis2.deployment.WarBasedAxisConfigurator", new WarBasedAxisConfiguratorCBP());

    integration.addIntegrationProcessor(cl, "org.apache.axis2.jaxws.description.DescriptionFactory", new DescriptionFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.apache.axis2.jaxws.framework.JAXWSDeployer", new JAXWSDeployerCBP());

    integration.addIntegrationProcessor(cl, "org.apache.axis2.deployment.ServiceBuilder", new ServiceBuilderCBP());
    // The TempFileManager patch is added only when the boolean setting rebel.enable_test_hacks is
    // true.
    if (enableTestHacks()) {
      integration.addIntegrationProcessor(cl, "org.apache.axis2.deployment.util.TempFileManager", new TempFileManagerCBP());
    }
  }

  private boolean enableTestHacks() {
    return ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    if(crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null){
      isWAS8 = true;
    }
    // Active only when both Axis2 classes are visible through crs and the WSPreLauncher class was
    // never found.
    return crs.getClassResource("org.apache.axis2.context.ConfigurationContextFactory") != null &&
           crs.getClassResource("org.apache.axis2.deployment.ServiceDeployer") != null && !isWAS8;
  }

  public String getId() {
    return "axis2_plugin";
  }

  public String getName() {
    return "Axis2 plugin";
  }

  public String getDescription() {
    return "<li>adds, removes, reloads web services defined in the services.xml file</li>" +
            "<li>adds, removes, reloads web services defined using JAXWS annotations</li>";
  }

  /**
   * No author or website is reported; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
