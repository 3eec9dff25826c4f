/*
 * Registers a JRebel plugin that, during preinit, attaches a bytecode processor to the PicketLink
 * CDI extension class, and only activates when the PicketLink identity implementation class is
 * found.
 */
package org.zeroturnaround.jrebel.picketlink;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.picketlink.cbp.PicketLinkExtensionCBP;

/**
 * Picketlink Plugin
 */
public class PicketlinkPlugin implements Plugin {

    @Override
    public void preinit() {
      Integration integration = IntegrationFactory.getInstance();
      ClassLoader cl = PicketlinkPlugin.class.getClassLoader();
      // The plugin's own class loader is passed so the processor class resolves from the plugin,
      // and the processor runs whenever the named extension class is loaded.
      integration.addIntegrationProcessor(cl, "org.picketlink.extension.PicketLinkExtension", new PicketLinkExtensionCBP());
    }

    @Override
    public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
      // Only checks that the resource exists, without loading the class, so the plugin stays
      // disabled when PicketLink is absent.
      return classResourceSource.getClassResource(
          "org.picketlink.internal.AbstractIdentity") != null;
    }

  @Override
  public String getId() {
    return "picketlink_plugin";
  }

  @Override
  public String getName() {
    return "Picketlink Plugin";
  }

  @Override
  public String getDescription() {
    return "<li>Picketlink integration</li>";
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
