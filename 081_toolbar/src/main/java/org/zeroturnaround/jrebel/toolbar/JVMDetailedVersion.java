package org.zeroturnaround.jrebel.toolbar;

/**
 * The system properties that tell the JVM and the system apart in a support report.
 */
public class JVMDetailedVersion {

  public static final String[] ALL_PROPERTIES = {
    "java.version", "java.vendor", "java.vm.name", "java.vm.version", "java.vm.vendor",
    "java.runtime.name", "java.runtime.version", "java.specification.version",
    "os.name", "os.version", "os.arch", "file.encoding"
  };
}
