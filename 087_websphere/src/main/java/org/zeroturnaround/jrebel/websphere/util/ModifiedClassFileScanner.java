/*
 * Decides which resources count as changed classes and builds the matching Scannable for a URL. A
 * resource passes when its name ends in .class and its timestamp is strictly later than the scan
 * time given to the constructor; for example, with 1000 a time of 1500 passes and 1000 does not.
 */
package org.zeroturnaround.jrebel.websphere.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.Dir;
import org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.Jar;
import org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.ScanFilter;
import org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.Scannable;

public class ModifiedClassFileScanner implements ScanFilter {

  private static final Logger jrLogger = LoggerFactory.getLogger("WebSphere-EJB");
  private long lastScanTime;

  public ModifiedClassFileScanner(long lastScanTime) {
    this.lastScanTime = lastScanTime;
  }

  public boolean accept(String resourceName) {
    return resourceName.endsWith(".class");
  }

  public boolean accept(long lastModified) {
    return lastModified > lastScanTime;
  }

  /**
   * Non-file URLs, and paths that are neither directories nor openable as jars, give null, after
   * any IOException is logged.
   */
  public Scannable createScannable(URL url) {
    if (url.toExternalForm().startsWith("file:")) {
      // Only encoded spaces are unescaped; getPath leaves out query and fragment parts
      File f = new File(url.getPath().replaceAll("%20", " "));
      if (f.isDirectory())
        return new Dir(f, this);

      try {
        return new Jar(new JarFile(f), this);
      } catch (IOException e) {
        jrLogger.error(e);
      }
    }

    return null;
  }
}
