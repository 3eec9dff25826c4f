/*
 * Deploys services for the rewritten deployServicesInWARClassPath. It resolves the untransformed
 * /WEB-INF/classes path and asks the rebel.xml integration for class path sources of that
 * directory. It then gathers class names from each source directory through the deployer and calls
 * back __deployServicesInWARClassPath with the directory and the names. When any step yields
 * nothing, both arguments are null, and the copied method behaves as originally written.
 */
package org.zeroturnaround.jrebel.integration.axis2.helper;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrJAXWSDeployer;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrWarBasedAxisConfigurator;

public class JAXWSDeployerHelper {

  private static final Logger log = LoggerFactory.getLogger("Axis2");

  private final JrJAXWSDeployer deployer;

  public JAXWSDeployerHelper(JrJAXWSDeployer deployer) {
    this.deployer = deployer;
  }

  public void deployServices(JrWarBasedAxisConfigurator configurator) {
     RebelServletContext context = configurator.getJrServletContext();
    if (context != null) {
      try {
        // A null result here, like a null context or a null sources array, leads to the null
        // fallback at the end.
        String originalWebInfClasses = ServletIntegrationFactory.getInstance().getTransparentRealPath(context, "/WEB-INF/classes");
        if (originalWebInfClasses != null) {
          File originalWebInfClassesFile = ResourceUtil.getFileFromPathOrURL(originalWebInfClasses);
          RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(originalWebInfClassesFile);
          if (sources != null) {
            List<String> foundClasses = findClasses(originalWebInfClassesFile, sources);
            log.info("Deploying services " + originalWebInfClassesFile + " | classes found : " + foundClasses);
            deployer.__deployServicesInWARClassPath(originalWebInfClassesFile, foundClasses);
            return;
          }
        }
      } catch (MalformedURLException e) {
        log.error("Unable to load /WEB-INF/classes", e);
      }
    }
    // Reached for a non-Rebel context, a missing path or sources, or a MalformedURLException from
    // resolving the path.
    deployer.__deployServicesInWARClassPath(null, null);
  }

  private List<String> findClasses(File original, RebelSource[] sources) {
    // The set drops names repeated across source directories, so the returned list's order is
    // unspecified. An empty sources array yields an empty list rather than null, which still stops
    // the copy from scanning.
    Set<String> classes = new HashSet<String>();
    for (int i = 0; i < sources.length; i++) {
      classes.addAll(deployer.getClassesInWebInfDirectory(sources[i].getDir()));
    }
    return new ArrayList<String>(classes);
  }
}
