package org.zeroturnaround.javarebel.reporting.model;

/**
 * What sends the reports: the product, its version, and where known its build and edition.
 */
public class JRebelMetadata {

  private final String product;
  private final String version;
  private final String build;
  private final String edition;

  public JRebelMetadata(String product, String version, String build, String edition) {
    this.product = product;
    this.version = version;
    this.build = build;
    this.edition = edition;
  }

  public String getProduct() {
    return product;
  }

  public String getVersion() {
    return version;
  }

  public String getBuild() {
    return build;
  }

  public String getEdition() {
    return edition;
  }
}
