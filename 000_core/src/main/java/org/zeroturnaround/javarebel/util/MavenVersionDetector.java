package org.zeroturnaround.javarebel.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads the version from the Maven pom.properties that the jar of a class holds.
 */
public class MavenVersionDetector implements FrameworkVersionDetector {

  private final Class<?> target;
  private final String groupId;
  private final String artifactId;

  public MavenVersionDetector(Class<?> target, String groupId, String artifactId) {
    this.target = target;
    this.groupId = groupId;
    this.artifactId = artifactId;
  }

  public String detectVersion() {
    try {
      URL jar = FrameworkVersionDetectors.jarRoot(target);
      if (jar == null)
        return null;
      URL props = new URL(jar, "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties");
      InputStream in = props.openStream();
      try {
        Properties p = new Properties();
        p.load(in);
        return p.getProperty("version");
      }
      finally {
        in.close();
      }
    }
    catch (Exception e) {
      return null;
    }
  }
}
