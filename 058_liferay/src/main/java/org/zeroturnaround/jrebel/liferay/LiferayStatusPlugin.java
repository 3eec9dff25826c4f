/*
 * Registers bytecode processors for three Liferay deployment classes and switches itself on only
 * in a narrow case: loaded by the system class loader with the rebel.enable_test_hacks setting
 * true. Each processor is keyed by a fully qualified class name, so only that class is rewritten
 * when it is loaded.
 */
package org.zeroturnaround.jrebel.liferay;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.liferay.cbp.HookHotDeployListenerCBP;
import org.zeroturnaround.jrebel.liferay.cbp.HotDeployImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PluginContextListenerCBP;

public class LiferayStatusPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "Liferay";

  @Override
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("com.liferay.portal.kernel.servlet.PluginContextListener",
        new PluginContextListenerCBP());
    // Registration only records processors; none of these classes needs to be loaded yet.
    integration.addIntegrationProcessor("com.liferay.portal.deploy.hot.HotDeployImpl", new HotDeployImplCBP());
    integration.addIntegrationProcessor("com.liferay.portal.deploy.hot.HookHotDeployListener", new HookHotDeployListenerCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both conditions must hold: any other class loader, or the flag not reading true, keeps the
    // plugin inactive.
    return cl.equals(MiscUtil.getSystemClassLoader()) && ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  }

  @Override
  public String getId() {
    return "liferay_status_plugin";
  }

  @Override
  public String getName() {
    return "Liferay status plugin";
  }

  @Override
  public String getDescription() {
    // Description, author and website are left unset by returning null.
    return null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
