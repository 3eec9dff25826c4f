package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Version detectors that read the jar a class comes from.
 */
public class FrameworkVersionDetectors {

  /** The Implementation-Version of the class's package. */
  public static FrameworkVersionDetector byPackageImpl(final Class<?> target) {
    return new FrameworkVersionDetector() {
      public String detectVersion() {
        Package p = target.getPackage();
        return p == null ? null : p.getImplementationVersion();
      }
    };
  }

  /** The version that the manifest of the class's jar gives, under any of the usual names. */
  public static FrameworkVersionDetector byManifestAttributes(final Class<?> target) {
    return new FrameworkVersionDetector() {
      public String detectVersion() {
        try {
          Attributes a = manifest(target).getMainAttributes();
          for (String name : new String[] { "Implementation-Version", "Bundle-Version", "Specification-Version" }) {
            String version = a.getValue(name);
            if (version != null)
              return version;
          }
        }
        catch (IOException e) {
          // no manifest
        }
        return null;
      }
    };
  }

  /** @return the manifest of the jar or folder that the class comes from. */
  public static Manifest manifest(Class<?> target) throws IOException {
    URL root = jarRoot(target);
    if (root == null)
      throw new IOException("No class file for " + target.getName());
    InputStream in = new URL(root, "META-INF/MANIFEST.MF").openStream();
    try {
      return new Manifest(in);
    }
    finally {
      in.close();
    }
  }

  /** @return the URL of the root of the jar or folder that the class comes from. */
  static URL jarRoot(Class<?> target) throws MalformedURLException {
    String path = target.getName().replace('.', '/') + ".class";
    ClassLoader cl = target.getClassLoader();
    URL url = cl == null ? ClassLoader.getSystemResource(path) : cl.getResource(path);
    if (url == null)
      return null;
    String s = url.toString();
    return new URL(s.substring(0, s.length() - path.length()));
  }
}
