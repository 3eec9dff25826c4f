/*
 * Reports the Spring Integration version for the given class as a major.minor string. The package
 * manifest is asked first; when it yields nothing, the class loader of target is probed for marker
 * class files, each tied to one release, from the newest release down to the oldest. Returns null
 * when no marker is found.
 */
package org.zeroturnaround.jrebel.integration.spring.integration;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;

public class VersionDetector implements FrameworkVersionDetector {

  private final Class<?> target;
  
  public VersionDetector(Class<?> target) {
    this.target = target;
  }

  /**
   * Checks run newest first, so a class path holding both Graph.class and Statistics.class yields
   * "4.3.x"; one holding only MessageHandler.class falls through seven misses to "2.0.x".
   */
  public String detectVersion() {
    String manifestVersion = new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byPackageImpl(target)).detectVersion();
    if (manifestVersion != null) {
      return manifestVersion;
    }
    else if (hasResource("org/springframework/integration/support/management/graph/Graph.class")) {
      return "4.3.x";
    }
    else if (hasResource("org/springframework/integration/support/management/Statistics.class")) {
      return "4.2.x";
    }
    else if (hasResource("org/springframework/integration/util/MessagingAnnotationUtils.class")) {
      return "4.1.x";
    }
    else if (hasResource("org/springframework/integration/config/EnablePublisher.class")) {
      return "4.0.x";
    }
    else if (hasResource("org/springframework/integration/support/json/JsonObjectMapper.class")) {
      return "3.0.x";
    }
    else if (hasResource("org/springframework/integration/handler/advice/RetryStateGenerator.class")) {
      return "2.2.x";
    }
    else if (hasResource("org/springframework/integration/config/xml/EnricherParser.class")) {
      return "2.1.x";
    }
    else if (hasResource("org/springframework/integration/core/MessageHandler.class")) {
      return "2.0.x";
    }

    return null;  // no luck
  }

  private boolean hasResource(String resource) {
    // Looks up class files as resources through target's own loader, so the probed classes are not
    // loaded and the search sees the same class path as the framework.
    return target.getClassLoader().getResource(resource) != null;
  }
}
