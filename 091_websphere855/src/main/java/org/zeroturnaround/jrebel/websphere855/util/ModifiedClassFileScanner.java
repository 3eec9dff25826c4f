package org.zeroturnaround.jrebel.websphere855.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Specialized scanner class. Creates a Scanner based on url and accepts class files modified since the last scan
 *  
 */
public class ModifiedClassFileScanner implements AScannerDarkly.ScanFilter {
  
  private static final Logger jrLogger = LoggerFactory.getLogger("WebSphere855-EJB");
  
  private long lastScanTime;

  public ModifiedClassFileScanner(long lastScanTime) {
    this.lastScanTime = lastScanTime;
  }
  
  /**
   * Is it a potentially JavaRebel-able class?
   */
  public boolean accept(final String resourceName) {
    return 
        resourceName.endsWith(".class");
  }

  /**
   * Was it modified after the last scan?
   */
  public boolean accept(final long modifiedTime) {
    // Strictly greater. A file whose time equals lastScanTime counts as unchanged.
    return modifiedTime > lastScanTime;
  }
  
  public AScannerDarkly.Scannable createScannable(final URL testURL) {
    final String to_compare = testURL.toExternalForm();
    AScannerDarkly.Scannable scannable = null;
    // Non-file URLs return null. getChangedFiles logs these and skips them.
    if(to_compare.startsWith("file:")) {
      // Only %20 is decoded. Other percent escapes stay in the path.
      File f = new File(testURL.getPath().replaceAll("%20", " "));
      if(f.isDirectory()) {
        scannable = new AScannerDarkly.Dir(f, this);
      } else {
        JarFile jf;
        try {
          // Any path that is not a directory is opened as a jar. If that fails, the error is
          // logged and null is returned.
          jf = new JarFile(f);
          scannable = new AScannerDarkly.Jar(jf, this);

        } catch (IOException e_jarOpenFailed) {
          //Cannot open and probably not a jar
          jrLogger.error(e_jarOpenFailed);
        }
      }
    }
    return scannable;
  }
}
