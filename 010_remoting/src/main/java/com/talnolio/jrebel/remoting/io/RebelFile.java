package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.configuration.Dir;

/**
 * A file as it is synchronised: its local source (null where it exists only on the server), its
 * path on the server ('/'-separated) and its resource type.
 */
public class RebelFile {

  private final Source source;
  private final String remotePath;
  private final ResType resType;
  private final Dir dir;

  public RebelFile(Source source, String remotePath, Dir dir) {
    this.source = source;
    this.remotePath = remotePath;
    this.resType = dir.getResType();
    this.dir = dir;
  }

  public RebelFile(Source source, String remotePath, ResType resType) {
    this.source = source;
    this.remotePath = remotePath;
    this.resType = resType;
    this.dir = null;
  }

  public Source getSource() {
    return source;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public ResType getResType() {
    return resType;
  }

  /**
   * @return the configured directory the file was found in, or null for a file only on the server
   */
  public Dir getDir() {
    return dir;
  }

  public RemotePathKey getRemotePathKey() {
    return new RemotePathKey(resType, remotePath);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RebelFile)) {
      return false;
    }
    RebelFile other = (RebelFile) o;
    return getRemotePathKey().equals(other.getRemotePathKey())
        && (source == null ? other.source == null : source.equals(other.source));
  }

  @Override
  public int hashCode() {
    return getRemotePathKey().hashCode();
  }

  @Override
  public String toString() {
    return "RebelFile{ " + resType + ":" + remotePath + ", source=" + (source == null ? null : source.getPath()) + " }";
  }
}
