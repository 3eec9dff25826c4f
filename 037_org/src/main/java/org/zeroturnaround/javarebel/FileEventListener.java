package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Told by a {@link FileSystemMonitor} of changes under a file or directory it registered for.
 */
public interface FileEventListener {

  /** @return whether changes in subdirectories are reported too. */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  /** Something under the file changed, but the monitor can't tell what. */
  void onFileDirty(File file);

  /** The monitor stopped working; changes may have been missed. */
  void onFailure();
}
