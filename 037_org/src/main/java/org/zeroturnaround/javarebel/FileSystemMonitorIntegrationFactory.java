package org.zeroturnaround.javarebel;

/**
 * Tells which file system monitor is running, if any.
 */
public class FileSystemMonitorIntegrationFactory {

  private static final FileSystemMonitorIntegrationFactory INSTANCE = new FileSystemMonitorIntegrationFactory();

  public static FileSystemMonitorIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** @return the monitor that is running, or null where none is (callers then poll): this agent runs none. */
  public FileSystemMonitor getActiveFileSystemMonitor() {
    return null;
  }
}
