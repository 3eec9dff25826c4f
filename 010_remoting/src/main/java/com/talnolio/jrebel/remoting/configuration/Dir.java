package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.ResType;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * One local directory of rebel.xml (a classpath dir, or a dir of a web link) and where its files go
 * on the server: under the link's target for web dirs, at the top for classpath dirs. Files whose
 * remote path matches one of the exclude globs (e.g. "**.java") are not synchronised.
 */
public class Dir {

  private final File dirFile;
  private final ResType resType;
  private final String target;
  private final String[] excludes;

  public Dir(File dirFile, ResType resType, String target, String... excludes) {
    this.dirFile = dirFile;
    this.resType = resType;
    String path = target == null ? "" : target.replaceAll("^/+|/+$", "");
    this.target = path.length() == 0 ? "" : path + "/";
    this.excludes = excludes;
  }

  public File getDirFile() {
    return dirFile;
  }

  public String getAbsolutePath() {
    return dirFile.getAbsolutePath();
  }

  public ResType getResType() {
    return resType;
  }

  /**
   * @return the target prefix with the file's path below this directory, '/'-separated
   */
  public String calculateRemotePath(File file) {
    String relative = dirFile.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
    return target + relative.replace(File.separatorChar, '/');
  }

  /**
   * @return whether a remote path is under this directory's target and matches no exclude
   */
  public boolean matchesPattern(String remotePath) {
    if (!remotePath.startsWith(target)) {
      return false;
    }
    for (String exclude : excludes) {
      PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + exclude);
      if (matcher.matches(Paths.get(remotePath))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Dir)) {
      return false;
    }
    Dir other = (Dir) o;
    return dirFile.equals(other.dirFile) && resType == other.resType && target.equals(other.target)
        && Arrays.equals(excludes, other.excludes);
  }

  @Override
  public int hashCode() {
    return dirFile.hashCode();
  }

  @Override
  public String toString() {
    return "Dir{ " + resType + " " + dirFile + " -> '" + target + "', excludes=" + Arrays.toString(excludes) + " }";
  }
}
