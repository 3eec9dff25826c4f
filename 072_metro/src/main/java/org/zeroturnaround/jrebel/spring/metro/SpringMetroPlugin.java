/*
 * Registers class processors for the Metro servlet delegate and Spring servlet classes when the
 * plugin is preinitialized, keyed by fully qualified class name and this plugin's class loader.
 * Dependency checking enables the plugin when the resource source can locate either of those two
 * classes, and the remaining methods return fixed identification strings.
 */
package org.zeroturnaround.jrebel.spring.metro;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.spring.metro.cbp.WSServletDelegateCBP;
import org.zeroturnaround.jrebel.spring.metro.cbp.WSSpringServletCBP;

public class SpringMetroPlugin implements Plugin {

  public void preinit() {
    ClassLoader loader = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(
        loader,
        "com.sun.xml.ws.transport.http.servlet.WSServletDelegate",
        new WSServletDelegateCBP()
    );
    integration.addIntegrationProcessor(
        loader,
        "com.sun.xml.ws.transport.http.servlet.WSSpringServlet",
        new WSSpringServletCBP()
    );
  }

  /**
   * Uses OR, so a deployment holding only one of the two servlet classes still activates the
   * plugin; each processor is registered under its own class name.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return (
        crs.getClassResource("com.sun.xml.ws.transport.http.servlet.WSSpringServlet") != null
            ||
        crs.getClassResource("com.sun.xml.ws.transport.http.servlet.WSServletDelegate") != null
    );
  }

  public String getId() {
    return "spring_metro_plugin";
  }

  public String getName() {
    return "Metro Spring plugin";
  }

  public String getDescription() {
    return "Watches jaxws-spring bindings and reloads endpoints";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
