/*
 * A JRebel plugin that, in preinit, registers a bytecode processor for SwitchYard's CDI service
 * discovery class under the plugin's own class loader. checkDependencies enables the plugin only
 * when that class can be found. The other methods return fixed identity strings, with a null
 * author and website.
 */
package org.zeroturnaround.jrebel.switchyard;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.switchyard.cbp.SwitchYardCDIServiceDiscoveryCBP;

public class SwitchYardPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = getClass().getClassLoader();
    integration.addIntegrationProcessor(cl, "org.switchyard.component.bean.SwitchYardCDIServiceDiscovery", new SwitchYardCDIServiceDiscoveryCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // A null lookup means the discovery class is absent from this class source, so the
    // dependencies are reported as unmet.
    return crs.getClassResource("org.switchyard.component.bean.SwitchYardCDIServiceDiscovery") != null;
  }

  public String getId() {
    return "switchyard_plugin";
  }

  public String getName() {
    return "SwitchYard Plugin";
  }

  public String getDescription() {
    return "JBoss SwitchYard integrations for JRebel";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
