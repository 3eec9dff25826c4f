package org.zeroturnaround.javarebel.util;

/**
 * Asks the detectors in turn; the first version found wins.
 */
public class FirstFoundVersionDetector implements FrameworkVersionDetector {

  private final FrameworkVersionDetector[] detectors;

  public FirstFoundVersionDetector(FrameworkVersionDetector[] detectors) {
    this.detectors = detectors;
  }

  public String detectVersion() {
    for (FrameworkVersionDetector detector : detectors) {
      try {
        String version = detector.detectVersion();
        if (version != null)
          return version;
      }
      catch (RuntimeException e) {
        // try the next
      }
    }
    return null;
  }
}
