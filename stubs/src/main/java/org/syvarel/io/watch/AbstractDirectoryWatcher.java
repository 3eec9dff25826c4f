// Stand-in: the base class of Grails' directory watchers as the Grails 4 part names it
// (org.syvarel.*), a package root that no registry serves. Compile-time only; the application
// brings the real one.
package org.syvarel.io.watch;

import java.io.File;
import java.util.Collection;
import java.util.List;

public abstract class AbstractDirectoryWatcher implements Runnable {

  protected volatile boolean active = true;
  protected long sleepTime = 3000;

  public abstract void addWatchFile(File fileToWatch);

  public abstract void addWatchDirectory(File dir, List<String> fileExtensions);

  /** The real one tells its listeners; this stand-in has none. */
  protected void fireOnChange(File file) {
  }

  /** The real one tells its listeners; this stand-in has none. */
  protected void fireOnNew(File file) {
  }

  protected boolean isValidDirectoryToMonitor(File file) {
    return file.isDirectory() && !file.isHidden() && !file.getName().startsWith(".");
  }

  protected boolean isValidFileToMonitor(File file, Collection<String> fileExtensions) {
    String name = file.getName();
    String extension = name.substring(name.lastIndexOf('.') + 1);
    return fileExtensions.contains("*") || fileExtensions.contains(extension);
  }
}
