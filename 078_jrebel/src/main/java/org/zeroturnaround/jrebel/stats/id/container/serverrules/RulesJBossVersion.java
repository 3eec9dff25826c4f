/*
 * Identifies JBoss AS/EAP and WildFly installs across several directory layouts, each detector
 * reading manifest attributes from the jar a given layout ships. Every detector passes its result
 * through checkThatVersionRight, so a missing or implausible version yields null rather than a
 * partial answer. The type-only check tests for marker jars of the non-module layouts and reports
 * JBOSS, never WildFly.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesJBossVersion extends ServerRuleSet {
  /**
   * The detectors that look under modules/system/layers/base come first, followed by the
   * bin/client, bundles and lib/ layouts.
   */
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
    (ContainerDetector)this::detectJbossEap8,
    (ContainerDetector)this::detectJbossEap61,
    (ContainerDetector)this::detectWildfly9,
    (ContainerDetector)this::detectServerRoot_7_1_1,
    (ContainerDetector)this::detectServerRoot_7_0_0,
    (ContainerDetector)this::detectJBoss_5_1_and_6_1,
    (ContainerDetector)this::detectJBoss5,
    (ContainerDetector)this::detectJboss4,
    (ContainerDetector)this::detectJBoss_4_2_1
  );

  /**
   * Accepts a result only when it has a version whose first number exceeds 1: "7.1.1" passes,
   * while "1.0" or an empty number array fails. A null info or a null version also fails.
   */
  private static boolean checkThatVersionRight(ContainerInfo info) {
    if (info == null) {
      return false;
    }
    final ServerVersion version = info.getVersion();
    if (version == null) {
      return false;
    }
    int[] versionNumbers = version.getVersion();
    return versionNumbers.length >= 1 && versionNumbers[0] > 1;
  }

  private ContainerInfo detectJbossEap61() {
    return detectFromProductModule("modules", "system", "layers", "base", "org", "jboss", "as", "product", "eap", "dir");
  }

  private ContainerInfo detectWildfly9() {
    return detectFromProductModule("modules", "system", "layers", "base", "org", "jboss", "as", "product", "wildfly-*", "dir");
  }

  /**
   * Shared by the EAP 6.1 and WildFly 9 detectors, which differ only in the product directory
   * ("eap" or the wildfly-* pattern). The release name decides the type: one starting with
   * "WildFly" gives WILDFLY, and anything else gives JBOSS.
   */
  private ContainerInfo detectFromProductModule(String... path) {
    String container = getContext().getManifestProperty("JBoss-Product-Release-Name", path);
    String version = getContext().getManifestProperty("JBoss-Product-Release-Version", path);
    ServerType st = container.startsWith("WildFly") ? ServerType.WILDFLY : ServerType.JBOSS;
    ContainerInfo containerInfo = new ContainerInfo(st, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectJbossEap8() {
    String[] path = {"modules", "system", "layers", "base", "org", "jboss", "as", "product", "main", "wildfly-*-feature-pack-*.jar"};
    String container = getContext().getManifestProperty("Implementation-Title", path);
    String version = getContext().getManifestProperty("JBossAS-Release-Version", path);
    // Here the test runs the other way: an Implementation-Title beginning "WildFly: EE " maps to
    // JBOSS, and any other title maps to WILDFLY.
    ServerType st = container.startsWith("WildFly: EE ") ? ServerType.JBOSS : ServerType.WILDFLY;
    ContainerInfo containerInfo = new ContainerInfo(st, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectServerRoot_7_1_1() {
    String container = getContext().getManifestProperty("Implementation-Title", "bin", "client", "jboss-client.jar");
    String version = getContext().getManifestProperty("JBossAS-Release-Version", "bin", "client", "jboss-client.jar");
    // Any title containing "WildFly:" counts as WildFly; both attributes come from
    // bin/client/jboss-client.jar.
    ServerType st = container.contains("WildFly:") ? ServerType.WILDFLY : ServerType.JBOSS;
    ContainerInfo containerInfo = new ContainerInfo(st, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectServerRoot_7_0_0() {
    // No product name is read here, so this layout is reported as JBOSS.
    String version = getContext().getManifestProperty("Bundle-Version", "bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar");
    ContainerInfo containerInfo = new ContainerInfo(ServerType.JBOSS, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectJBoss_5_1_and_6_1() {
    // This detector and the three lib/ detectors below follow the same pattern, differing only in
    // the jar whose Specification-Version they read.
    String version = getContext().getManifestProperty("Specification-Version", "lib", "jboss-main.jar");
    ContainerInfo containerInfo = new ContainerInfo(ServerType.JBOSS, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectJboss4() {
    String version = getContext().getManifestProperty("Specification-Version", "lib", "jboss-common.jar");
    ContainerInfo containerInfo = new ContainerInfo(ServerType.JBOSS, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectJBoss_4_2_1() {
    String version = getContext().getManifestProperty("Specification-Version", "lib", "jboss-system.jar");
    ContainerInfo containerInfo = new ContainerInfo(ServerType.JBOSS, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  private ContainerInfo detectJBoss5() {
    String version = getContext().getManifestProperty("Specification-Version", "lib", "jboss-bootstrap.jar");
    ContainerInfo containerInfo = new ContainerInfo(ServerType.JBOSS, ServerVersion.extractVersionWithDottedPostfix(version));
    return checkThatVersionRight(containerInfo) ? containerInfo : null;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // The markers are the jars the non-module detectors read. The module-based layouts (EAP 6.1,
    // WildFly 9, EAP 8) have no marker here, so for them this check returns null.
    if (context.exists("bin", "client", "jboss-client.jar")) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    if (context.exists("bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar")) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    if (context.exists("lib", "jboss-main.jar")) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    if (context.exists("lib", "jboss-common.jar")) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    if (context.exists("lib", "jboss-system.jar")) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    if (context.exists("lib", "jboss-bootstrap.jar")) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    return null;
  }
}
