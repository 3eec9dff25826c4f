package org.zeroturnaround.jrebel.adf.faces;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.jrebel.adf.faces.cbp.LifecycleImplCBP;

/**
 * Integrates with ADF Faces.
 * 
 */
public class AdfFacesPlugin implements Plugin {

  /**
   * Logger name used by LifecycleImplCBP when it skips patching.
   */
  public static final String PRODUCT_PREFIX_ADF_FACES = "ADF_Faces";

  /**
   * This method is run when a plugin is loaded.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader classLoader = AdfFacesPlugin.class.getClassLoader();

    // registers the code byte processors
    registerCodeByteProcessors(integration, classLoader);
  }

  /**
   * Registers the code byte processors
   */
  private void registerCodeByteProcessors(Integration integration, ClassLoader classLoader) {
    // The processor runs only when a class with exactly this name is loaded by the application.
    integration.addIntegrationProcessor(classLoader, "oracle.adfinternal.view.faces.lifecycle.LifecycleImpl", new LifecycleImplCBP());
  }

  /**
   * Only activate if our lifecycle implementation class is available (we cannot do any patching unless some implementation is available).
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    // Uses the same class name registered in registerCodeByteProcessors; without that class the
    // processor would never fire, so the plugin stays inactive.
    Resource classResource = classResourceSource.getClassResource("oracle.adfinternal.view.faces.lifecycle.LifecycleImpl");
    return classResource != null;
  }

  /**
   * Returns a description of the plugin.
   */
  public String getDescription() {
    return "<li>Patches ADF implementation of JSF lifecycle allowing Mojarra plugin to do the rest.</li>";
  }

  /**
   * Returns a string id of the plugin.
   */
  public String getId() {
    return "adf_faces_plugin";
  }

  /**
   * Returns the display name of the plugin.
   */
  public String getName() {
    return "ADF Faces plugin";
  }

  /**
   * Returns the name of the plugin author.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * Returns a link to the author's web site.
   */
  public String getWebsite() {
    return null;
  }

}
