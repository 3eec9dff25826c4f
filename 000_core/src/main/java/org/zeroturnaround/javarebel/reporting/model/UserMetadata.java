package org.zeroturnaround.javarebel.reporting.model;

/**
 * Who sends the reports: the user and the IDE (product, version, plug-in version) where known.
 */
public class UserMetadata {

  private final String user;
  private final String ideName;
  private final String ideProduct;
  private final String ideVersion;
  private final String idePluginVersion;

  public UserMetadata(String user, String ideName, String ideProduct, String ideVersion, String idePluginVersion) {
    this.user = user;
    this.ideName = ideName;
    this.ideProduct = ideProduct;
    this.ideVersion = ideVersion;
    this.idePluginVersion = idePluginVersion;
  }

  public String getUser() {
    return user;
  }

  public String getIdeName() {
    return ideName;
  }

  public String getIdeProduct() {
    return ideProduct;
  }

  public String getIdeVersion() {
    return ideVersion;
  }

  public String getIdePluginVersion() {
    return idePluginVersion;
  }
}
