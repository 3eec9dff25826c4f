package org.zeroturnaround.javarebel.remoting;

import java.io.InputStream;

/**
 * One file of an upload: where it goes (path and resource type), what it becomes (operation type,
 * hash) and, for an add or change, its content.
 */
public class RebelFile {

  public final String hash;
  public final String path;
  public final String resType;
  public final String opType;
  public final InputStream content;

  public RebelFile(String hash, String path, String resType, String opType, InputStream content) {
    this.hash = hash;
    this.path = path;
    this.resType = resType;
    this.opType = opType;
    this.content = content;
  }
}
