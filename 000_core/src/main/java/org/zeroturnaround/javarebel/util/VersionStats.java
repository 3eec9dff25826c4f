package org.zeroturnaround.javarebel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Notes which version of each framework the application uses; each framework is logged once.
 */
public class VersionStats {

  private static final Map<String, String> versions = new ConcurrentHashMap<String, String>();

  private final String framework;
  private final FrameworkVersionDetector detector;

  public VersionStats(String framework, FrameworkVersionDetector detector) {
    this.framework = framework;
    this.detector = detector;
  }

  /** Detects the version, where this framework wasn't noted yet, and notes it. */
  public void report() {
    if (versions.containsKey(framework))
      return;
    String version;
    try {
      version = detector.detectVersion();
    }
    catch (RuntimeException e) {
      version = null;
    }
    if (version == null)
      version = "unknown";
    if (versions.putIfAbsent(framework, version) == null)
      LoggerFactory.getInstance().info("Framework {} version {}", framework, version);
  }

  /** Notes the Implementation-Version of the class's package. */
  public static void reportPackageImplVersion(String framework, Class<?> klass) {
    new VersionStats(framework, FrameworkVersionDetectors.byPackageImpl(klass)).report();
  }

  /** Notes the Bundle-Version (OSGi) in the manifest of the class's jar. */
  public static void reportBundleVersion(String framework, final Class<?> klass) {
    new VersionStats(framework, new FrameworkVersionDetector() {
      public String detectVersion() {
        try {
          return FrameworkVersionDetectors.manifest(klass).getMainAttributes().getValue("Bundle-Version");
        }
        catch (Exception e) {
          return null;
        }
      }
    }).report();
  }

  /** Notes the version that the class's package or manifest gives. */
  public static void reportAnyManifestVersion(String framework, Class<?> klass) {
    new VersionStats(framework, new FirstFoundVersionDetector(new FrameworkVersionDetector[] {
        FrameworkVersionDetectors.byPackageImpl(klass),
        FrameworkVersionDetectors.byManifestAttributes(klass) })).report();
  }
}
