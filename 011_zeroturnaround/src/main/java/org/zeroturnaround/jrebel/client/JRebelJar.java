package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.util.JarUtil;

/**
 * The agent jar of an installation and what its manifest says about it.
 */
public class JRebelJar {

  private final File file;
  private File copiedFile;

  /**
   * @throws IllegalArgumentException if the file is no jar whose manifest names its implementation
   */
  public JRebelJar(File file) {
    if (file == null || !file.isFile() || JarUtil.getJarImplementationTitle(file) == null)
      throw new IllegalArgumentException("Not an agent jar: " + file);
    this.file = file;
  }

  File getFile() {
    return file;
  }

  String getImplementationTitle() {
    return JarUtil.getJarImplementationTitle(file);
  }

  String getImplementationVersionString() {
    return JarUtil.getJarImplementationVersionString(file);
  }

  /** @return the flavour of the agent (<code>JRebel-Implementation</code>), null for the classic one */
  String getJRebelImplementation() {
    return JarUtil.getJRebelImplementation(file);
  }

  /** @return the version (<code>Implementation-Version</code>), 0.0.0 where the manifest gives none */
  Version getVersion() {
    String version = getVersionString();
    return version != null && Version.isValidVersionFormat(version) ? new Version(version) : new Version(0, 0, 0, null);
  }

  String getVersionString() {
    return getImplementationVersionString();
  }

  /** @return title and version, e.g. "agent 1.0-SNAPSHOT" */
  String getFullVersionString() {
    return getImplementationTitle() + " " + getVersionString();
  }

  /**
   * Copies the jar into the folder (again when the jar is newer than the copy), so that licensing
   * runs from a copy that an update of the installation doesn't replace under it.
   */
  void copyTo(File dir) {
    File target = new File(dir, file.getName());
    try {
      if (!target.isFile() || target.lastModified() < file.lastModified()) {
        dir.mkdirs();
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      copiedFile = target;
    }
    catch (IOException e) {
      copiedFile = file;
    }
  }

  /** @return the copy made by {@link #copyTo(File)}, or the jar itself where copying failed */
  File getCopiedFile() {
    return copiedFile != null ? copiedFile : file;
  }
}
