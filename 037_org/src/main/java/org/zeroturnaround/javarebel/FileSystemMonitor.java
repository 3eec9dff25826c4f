package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Watches files and directories for changes through the operating system.
 */
public interface FileSystemMonitor {

  void register(File file, FileEventListener listener);
}
