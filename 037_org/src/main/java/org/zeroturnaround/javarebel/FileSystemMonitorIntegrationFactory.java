package org.zeroturnaround.javarebel;

/**
 * Holds the file system monitor that is running, if any.
 */
public class FileSystemMonitorIntegrationFactory {

  private static final FileSystemMonitorIntegrationFactory INSTANCE = new FileSystemMonitorIntegrationFactory();

  private volatile FileSystemMonitor activeMonitor;

  public static FileSystemMonitorIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** @return the monitor that is running, or null where none is (callers then poll). */
  public FileSystemMonitor getActiveFileSystemMonitor() {
    return activeMonitor;
  }
}
