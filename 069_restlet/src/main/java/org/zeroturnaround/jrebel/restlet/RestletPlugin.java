/*
 * Hooks bytecode processors onto three Restlet classes through the integration and reports the
 * plugin as usable only when the Restlet servlet adapter and Application classes can be found.
 */
package org.zeroturnaround.jrebel.restlet;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.restlet.cbp.ApplicationCBP;
import org.zeroturnaround.jrebel.restlet.cbp.ServerServletCBP;
import org.zeroturnaround.jrebel.restlet.cbp.TaskServiceCBP;

public class RestletPlugin implements Plugin {

  public void preinit() {
    // The processors are registered against the loader that loaded this plugin class.
    ClassLoader loader = RestletPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(loader, "org.restlet.Application", new ApplicationCBP());
    integration.addIntegrationProcessor(loader, "org.restlet.ext.servlet.ServerServlet", new ServerServletCBP());
    integration.addIntegrationProcessor(loader, "org.restlet.service.TaskService", new TaskServiceCBP());
  }

  public boolean checkDependencies(ClassLoader loader, ClassResourceSource crs) {
    // Both lookups must succeed or this returns false; TaskService, which preinit also patches, is
    // not checked here.
    return (crs.getClassResource("org.restlet.ext.servlet.ServerServlet") != null) && (crs.getClassResource("org.restlet.Application") != null);
  }

  public String getId() {
    return "restlet_plugin";
  }

  public String getName() {
    return "RESTlet plugin";
  }

  /**
   * Description, author, website and version getters all return null, leaving those fields unset.
   */
  public String getDescription() {
    return null;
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
