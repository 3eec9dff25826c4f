package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

/**
 * A folder or file of the developer's project that the application's classes or resources come
 * from, with the paths of it that count.
 */
public interface RebelSource {

  /** @return the folder, or null where the source is a single file. */
  File getDir();

  /** @return the file or folder of the source. */
  File getFile();

  boolean isDir();

  /** @return whether the path, relative to the source, belongs to it. */
  boolean acceptPath(String path);

  /** @return the paths, relative to the source, of all that belongs to it. */
  Set<String> getAllPaths();

  /** @return whether include or exclude patterns leave paths of the folder out of the source. */
  boolean hasPatterns();
}
