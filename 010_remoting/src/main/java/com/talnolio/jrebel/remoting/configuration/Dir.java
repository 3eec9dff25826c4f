package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.ResType;

import java.io.File;

/**
 * One local directory of rebel.xml (a classpath dir, or a dir of a web link) and where its files go
 * on the server: under the link's target for web dirs, at the top for classpath dirs.
 */
public class Dir {

  private final File dirFile;
  private final ResType resType;
  private final String target;

  public Dir(File dirFile, ResType resType, String target) {
    this.dirFile = dirFile;
    this.resType = resType;
    String path = target == null ? "" : target.replaceAll("^/+|/+$", "");
    this.target = path.length() == 0 ? "" : path + "/";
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
   * @return whether a remote path is under this directory's target
   */
  public boolean matchesPattern(String remotePath) {
    return remotePath.startsWith(target);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Dir)) {
      return false;
    }
    Dir other = (Dir) o;
    return dirFile.equals(other.dirFile) && resType == other.resType && target.equals(other.target);
  }

  @Override
  public int hashCode() {
    return dirFile.hashCode();
  }

  @Override
  public String toString() {
    return "Dir{ " + resType + " " + dirFile + " -> '" + target + "' }";
  }
}
