package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * A file on disk as a {@link Resource}.
 */
public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public byte[] getBytes() {
    try {
      return Files.readAllBytes(file.toPath());
    }
    catch (IOException e) {
      return null;
    }
  }

  /** @return the time of the file's last change, 0 where it doesn't exist. */
  public long lastModified() {
    return file.lastModified();
  }

  public URL toURL() {
    return ResourceUtil.makeURL(file);
  }

  public String toString() {
    return file.getPath();
  }
}
