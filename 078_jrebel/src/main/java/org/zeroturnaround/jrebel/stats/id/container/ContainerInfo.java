/*
 * Immutable pair of a server type and its version. The one-argument constructor supplies a default
 * ServerVersion, so getVersion is not null on that path, and toString joins the display name with
 * the version.
 */
package org.zeroturnaround.jrebel.stats.id.container;

public class ContainerInfo {
  private final ServerType type;
  private final ServerVersion version;

  public ContainerInfo(ServerType type) {
    this.type = type;
    this.version = new ServerVersion();
  }

  public ContainerInfo(ServerType type, ServerVersion version) {
    this.type = type;
    this.version = version;
  }

  public ServerVersion getVersion() {
    return version;
  }

  public ServerType getType() {
    return type;
  }

  @Override
  public String toString() {
    return type.displayName() + " " + version.toString();
  }

}
