package com.talnolio.jrebel.remoting.io;

/**
 * A file's place on the server: its resource type and remote path. Two files with equal keys
 * overwrite each other there.
 */
public final class RemotePathKey {

  private final ResType resType;
  private final String remotePath;

  public RemotePathKey(ResType resType, String remotePath) {
    this.resType = resType;
    this.remotePath = remotePath;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RemotePathKey)) {
      return false;
    }
    RemotePathKey other = (RemotePathKey) o;
    return resType == other.resType && remotePath.equals(other.remotePath);
  }

  @Override
  public int hashCode() {
    return 31 * resType.hashCode() + remotePath.hashCode();
  }
}
