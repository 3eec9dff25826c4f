package org.zeroturnaround.javarebel.agent;

import java.net.URL;
import java.security.CodeSource;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegration;

/**
 * The agent's {@link MiscIntegration}: its own classes are those its jar (or classes folder) holds.
 */
public class AgentMiscIntegration implements MiscIntegration {

  private final String agentLocation;

  public AgentMiscIntegration() {
    CodeSource source = AgentMiscIntegration.class.getProtectionDomain().getCodeSource();
    agentLocation = source == null ? null : source.getLocation().toExternalForm();
  }

  public boolean isRebelSystemClass(String className) {
    ClassLoader agentLoader = AgentMiscIntegration.class.getClassLoader();
    if (agentLocation == null || agentLoader == null)
      return false;
    URL url = agentLoader.getResource(className.replace('.', '/') + ".class");
    // a jar's entries read as jar:<jar URL>!/path, a folder's as <folder URL>path
    return url != null && url.toExternalForm().replaceFirst("^jar:", "").startsWith(agentLocation);
  }

  /**
   * The agent loads its classes from one loader only and doesn't change how an application's loader
   * delegates, so packages can't be made local: says so and returns false.
   */
  public boolean addIntoLocalPackages(ClassLoader cl, String... packages) {
    LoggerFactory.getInstance().debug("Agent classes can't be made local to {}", cl);
    return false;
  }
}
