/*
 * Wraps a local file as a sync source and fixes its absolute path at construction time.
 * getInputStream returns null instead of a stream when the path is not a regular file, such as a
 * missing file or a directory. Equality and hashCode combine both the path and the File.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * File from file system.
 */
public class FileSource extends Source {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileSource.class);

  private final File file;
  private final String path;

  public FileSource(File file) {
    log.debug("Create FileSource for {}", file);
    // getAbsolutePath resolves a relative File against the working directory at this moment, and
    // the result is kept for the object's lifetime.
    this.path = file.getAbsolutePath();
    this.file = file;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return file.isFile() ? new FileInputStream(file) : null;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (o == this) {
      return true;
    } else if (getClass() == o.getClass()) {
      FileSource other = (FileSource)o;
      return this.path.equals(other.path) && this.file.equals(other.file);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return path.hashCode() ^ file.hashCode();
  }

  public File getFile() {
    return file;
  }

  @NotNull
  public String getPath() {
    return path;
  }

  public String toString() {
    // Includes getHash from the base class alongside the path.
    return "FileSource{ path=[" + path + "], hash=[" + getHash() + "] }";
  }
}
