/*
 * Works out which application server or launcher the JVM runs in and records it as a statistics
 * item. identify reads the main jar and main class, then identifyContainer tries the directory
 * rules on each folder above the main jar. If none match, it finds a jar holding a known launcher
 * class on the system class path and runs the direct-jar rules on that jar, then the embedded
 * rules on its folder. Each rule-set pass collects every match, merges entries of the same type
 * whose versions agree, and keeps the first. identifyContainerByClass stores the last found
 * resource URL in a field that findContainerJar then reads, so the two must run in that order on
 * the same instance.
 */
package org.zeroturnaround.jrebel.stats.id.container;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ContainerIntegration;
import org.zeroturnaround.javarebel.ContainerIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesGaeVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesGlassfishVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesJBossVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesJettyVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesNifiVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesResinVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesSpringBootVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesTcServerVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesTomcatVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesTomeeVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesVirgoVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesWeblogicVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesWebsphereVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.RulesWlpVersion;
import org.zeroturnaround.jrebel.stats.id.container.serverrules.SystemRules;

public class ContainerIdentifier {
  /**
   * Number of parent folders checked above the main jar; a shallower file tree ends the walk
   * earlier, when getParentFile returns null.
   */
  private static final int MAX_SCANNING_DEPTH = 5;
  private static final Logger log = LoggerFactory.getLogger("ContainerIdentifier");

  /**
   * Rules tried against the folders above the main jar. Order matters: when several match, the
   * first entry left after merging duplicates wins, so rule sets listed earlier take priority.
   */
  private final ServerRuleSet[] containerRules = new ServerRuleSet[] {
    new RulesGaeVersion(),
    new RulesGlassfishVersion(),
    new RulesJBossVersion(),
    new RulesJettyVersion(),
    new RulesTcServerVersion(),
    new RulesTomcatVersion(),
    new RulesTomeeVersion(),
    new RulesVirgoVersion(),
    new RulesWeblogicVersion(),
    new RulesWebsphereVersion(),
    new RulesWlpVersion(),
    new RulesResinVersion(),
    new RulesNifiVersion()
  };

  /**
   * Rules tried against the folder of the jar that held a detected launcher class; used only when
   * the main-jar walk finds nothing.
   */
  private final ServerRuleSet[] embeddedAndStandaloneRules = new ServerRuleSet[] {
    new RulesSpringBootVersion(),
    new RulesNifiVersion(),
    new RulesJettyVersion(),
    new SystemRules()
  };

  /**
   * Rules tried against that launcher jar file itself, before the folder rules.
   */
  private final ServerRuleSet[] directJarRules = new ServerRuleSet[] {
    new RulesSpringBootVersion(),
  };

  /**
   * URL of the most recent resource the system class loader found while probing; written only by
   * hasSystemResource and read by findContainerJar.
   */
  private URL containerClassUrl;

  /**
   * Runs identification once and publishes the result. Any Throwable, including a failure while
   * encoding, is logged and swallowed, so the caller never sees an exception. The statistics value
   * has four space-separated fields: type name, version text, main class and main jar file name.
   * Each field is URL-encoded, so inner spaces become '+' and cannot be mistaken for separators. A
   * null field becomes empty, so a missing main class leaves two spaces next to each other.
   */
  void identify() {
    ContainerIntegration container = ContainerIntegrationFactory.getInstance();
    String mainJar = container.getMainJar();
    String mainClass = container.getMainClass();

    log.debug("Main jar: " + mainJar);
    log.debug("Main class: " + mainClass);

    long start = System.currentTimeMillis();
    try {
      ContainerInfo containerInfo = identifyContainer(mainJar, mainClass);
      log.info("Container: " + containerInfo.getType() + " " + containerInfo.getVersion().versionAsString());
      StatisticsCollectorFactory.getInstance().addStatisticsItem("container-id", "container-inf",
        "" + 
        encodedOrEmpty(containerInfo.getType().name()) + " " +
        encodedOrEmpty(containerInfo.getVersion().versionAsString()) + " " +
        encodedOrEmpty(mainClass) + " " +
        encodedOrEmpty(basename(mainJar)));
    } catch (Throwable t) {
      log.error("Unexpected error when trying to identify container. It's not critical, but please report it to the support.", t);
    } finally {
      // Sits in finally so that the time is logged even when identification failed.
      log.info("Container identification took {} millis", System.currentTimeMillis() - start);
    }
  }

  /**
   * Keeps only the last path element, e.g. '/opt/app/lib/boot.jar' gives 'boot.jar'; null stays
   * null, which encodedOrEmpty turns into an empty field.
   */
  private String basename(String path) {
    return path != null
         ? new File(path).getName()
         : null;
  }

  private String encodedOrEmpty(String s) throws Exception {
    return s == null ? "" : URLEncoder.encode(s, "UTF-8");
  }

  /**
   * Falls through three stages: the main-jar folder walk (skipped for a null or empty main jar),
   * then class path probing, then UNKNOWN, so the result is never null.
   */
  private ContainerInfo identifyContainer(String mainJar, String mainClass) {
    ContainerInfo result = null;
    if (mainJar != null && !mainJar.isEmpty()) {
      result = identifyNormalContainer(mainJar);
    }
    if (result == null) {
      result = identifyStandaloneContainer();
    }

    if (result == null) {
      // in case nothing can identify us
      result = new ContainerInfo(ServerType.UNKNOWN);
    }
    return result;
  }

  /**
   * Starts from the main jar's own folder, not the jar itself. For example, '/opt/srv/lib/x.jar'
   * checks '/opt/srv/lib', '/opt/srv', '/opt' and '/', then stops because the root has no parent.
   * The first folder that any container rule matches wins; null means no match or a missing main
   * jar.
   */
  private ContainerInfo identifyNormalContainer(String mainJar) {
    File file = new File(mainJar);

    if (file.exists()) {
      // using main jar as a starting point try to go up to the directory hierarchy and find the container
      for (int i = 0; i < MAX_SCANNING_DEPTH && file != null; i++) {
        file = file.getParentFile();
        if (file != null) {
          log.info("Trying to identify container using directory '{}'", file.getAbsolutePath());
          ContainerInfo n = identifyContainer(file, containerRules);
          if (n != null) {
            return n;
          }
        }
      }
    } else {
      log.warn("Main jar was not found: " + mainJar);
    }
    return null;
  }

  /**
   * Returns null when no launcher class was found or when its resource did not come from a jar.
   */
  private ContainerInfo identifyStandaloneContainer() {
    File containerJar = findContainerJar();

    ContainerInfo result = null;
    if (containerJar != null) {
      result = identifyContainer(containerJar, directJarRules);

      if (result == null) {
        result = identifyContainer(containerJar.getParentFile(), embeddedAndStandaloneRules);
      }
    }

    return result;
  }

  /**
   * Asks every rule set about the same root and keeps all non-null answers. After duplicates are
   * merged, more than one remaining entry is logged as ambiguous, and the first one, in rule-array
   * order, is returned. Null means no rule matched.
   */
  private ContainerInfo identifyContainer(File root, ServerRuleSet[] rules) {
    List<ContainerInfo> containers = new ArrayList<ContainerInfo>();

    for (ServerRuleSet r : rules) {
      ContainerInfo container = r.identifyContainer(root);
      if (container != null) {
        containers.add(container);
      }
    }

    if (!containers.isEmpty()) {
      containers = removeDuplicates(containers);
      if (containers.size() > 1) {
        logAmbiguousIdentification(containers);
      }
      return containers.get(0);
    }
    return null;
  }

  /**
   * Must call identifyContainerByClass first, because that call fills containerClassUrl as a side
   * effect.
   */
  private File findContainerJar() {
    identifyContainerByClass();

    // the jar holding the last container class found by the system class loader
    File result = getJarFileForURL(containerClassUrl);

    return result;
  }

  /**
   * Only jar: URLs qualify; a class loaded from a plain folder yields null, so no standalone
   * identification happens in that case.
   */
  private File getJarFileForURL(URL url) {
    if (url != null && ResourceUtils.isJarURL(url)) {
      URL jarFileUrl = ResourceUtils.extractJarFileURL(url);
      return ResourceUtils.getFile(jarFileUrl);
    }
    return null;
  }

  /**
   * Probes well-known launcher classes in a fixed order and reports the first match to the
   * container integration. The order settles overlaps: TomEE needs both its agent and the Tomcat
   * bootstrap class and is checked before plain Tomcat. Every successful lookup overwrites
   * containerClassUrl, so a hit inside a failing condition still counts. With only the TomEE agent
   * present, the agent's URL stays stored unless a later lookup succeeds.
   */
  private void identifyContainerByClass() {
    ContainerIntegration container = ContainerIntegrationFactory.getInstance();

    if (hasSystemResource("org/springframework/boot/Banner.class")
        || hasSystemResource("org/springframework/boot/loader/JarLauncher.class")
        || hasSystemResource("org/springframework/boot/loader/launch/JarLauncher.class")) {
      container.setContainerInfo("SPRINGBOOT", null);

    } else if (hasSystemResource("org/eclipse/virgo/osgi/launcher/Launcher.class")
        || hasSystemResource("org/eclipse/virgo/kernel/equinox/extensions/ExtendedEquinoxLauncher.class")) {
      container.setContainerInfo("VIRGO", null);

    } else if (hasSystemResource("org/jboss/Main.class")) {
      container.setContainerInfo("JBOSS", null);

    } else if (hasSystemResource("org/jboss/modules/Main.class")) {
      // The modular launcher class is reported with the version string '7', while the older
      // org/jboss/Main is reported without a version.
      container.setContainerInfo("JBOSS", "7");

    } else if (hasSystemResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class")
      || hasSystemResource("org/glassfish/embeddable/GlassFishRuntime.class")) {
      container.setContainerInfo("GLASSFISH", null);
    } else if (hasSystemResource("org/apache/openejb/javaagent/Agent.class")
      && hasSystemResource("org/apache/catalina/startup/Bootstrap.class")) {
      container.setContainerInfo("TOMEE", null);
    } else if (hasSystemResource("org/apache/catalina/startup/Bootstrap.class")
      || hasSystemResource("org/apache/catalina/startup/Tomcat.class")) {
      container.setContainerInfo("TOMCAT", null);
    } else if (hasSystemResource("org/mortbay/jetty/Server.class")
      || hasSystemResource("org/mortbay/start/Main.class")) {
      container.setContainerInfo("JETTY", null);
    } else if (hasSystemResource("org/eclipse/jetty/server/Server.class")
      || hasSystemResource("org/eclipse/jetty/start/Main.class")) {
      container.setContainerInfo("JETTY", null);
    } else if (hasSystemResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class")) {
      container.setContainerInfo("WAS", null);

    } else if (hasSystemResource("com/ibm/ws/kernel/boot/EnvCheck.class")) {
      container.setContainerInfo("WLP", null);

    } else if (hasSystemResource("weblogic/Server.class")) {
      container.setContainerInfo("WEBLOGIC", null);
    } else if (hasSystemResource("com/caucho/loader/SystemClassLoader.class")) {
      container.setContainerInfo("RESIN", null);
    } else if (hasSystemResource("org/apache/nifi/nar/NarClassLoader.class")) {
      // Apache NiFi is handled as normal container in ContainerIdentifierPlugin.handleServerStart()
      container.setContainerInfo("NIFI", null);
    }
  }

  /**
   * Returns true and records the URL when the system class loader can see the resource; lookup
   * errors are logged and treated as absent.
   */
  private boolean hasSystemResource(String name) {
    try {
      URL url = ClassLoader.getSystemResource(name);
      if (url == null) {
        return false;
      }
      containerClassUrl = url;
      log.info("System class loader found a resource '" + name + "' from '" + url + "'.");
      return true;
    } catch (Throwable t) {
      log.error(t);
      return false;
    }
  }

  /**
   * Merges entries of the same type whose versions agree on their common prefix. The longer, more
   * specific version is kept in the earlier slot, so the order of first appearance is preserved.
   * Example with version arrays: [1] is added; [1,1] agrees with it and replaces it; [1,2] differs
   * from [1,1] at the second number and is added, giving [1,1] and [1,2].
   */
  private static List<ContainerInfo> removeDuplicates(List<ContainerInfo> containerInfos) {
    List<ContainerInfo> result = new ArrayList<ContainerInfo>();

    for (ContainerInfo unchecked : containerInfos) {
      boolean shouldAdd = true;

      int max = result.size();
      for (int i = 0; i < max; i++) {
        ContainerInfo checked = result.get(i);
        if (checked.getType() == unchecked.getType()) {
          ServerVersion checkedVer = checked.getVersion();
          ServerVersion uncheckedVer = unchecked.getVersion();

          if (isSameVersion(checkedVer, uncheckedVer)) {
            shouldAdd = false;

            if (checkedVer.getVersion().length < uncheckedVer.getVersion().length) {
              result.remove(i);
              result.add(i, unchecked);
            }
          }
        }
      }

      if (shouldAdd) {
        result.add(unchecked);
      }
    }
    return result;
  }

  /**
   * Compares only up to the shorter length, so [1] matches [1,1] and an empty array matches any
   * version.
   */
  private static boolean isSameVersion(ServerVersion version1, ServerVersion version2) {
    int[] arr1 = version1.getVersion();
    int[] arr2 = version2.getVersion();

    int minNum = Math.min(arr1.length, arr2.length);
    for (int i = 0; i < minNum; i++) {
      if (arr1[i] != arr2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Puts every remaining candidate's display name and version into one warning, with blank lines
   * between them.
   */
  private void logAmbiguousIdentification(List<ContainerInfo> containerInfos) {
    StringBuilder buff = new StringBuilder("The container was identified ambiguously as: ");
    for (ContainerInfo info : containerInfos) {
      buff.append("\n\n").append(info.toString());
    }
    log.warn(buff.toString());
  }

  /**
   * Runs removeDuplicates on sample Tomcat and Jetty entries and prints the result; the Jetty
   * entry stays separate even with a Tomcat entry of equal version, because only entries of the
   * same type merge.
   */
  public static void main(String[] args) {
    // test

    List<ContainerInfo> containers = new ArrayList<ContainerInfo>();
    containers.add(new ContainerInfo(ServerType.TOMCAT, new ServerVersion("1")));
    containers.add(new ContainerInfo(ServerType.TOMCAT));
    containers.add(new ContainerInfo(ServerType.TOMCAT, new ServerVersion("1.1")));
    containers.add(new ContainerInfo(ServerType.TOMCAT, new ServerVersion("1.2")));
    containers.add(new ContainerInfo(ServerType.JETTY, new ServerVersion("1.2")));

    System.out.println(removeDuplicates(containers));
  }

}
