/*
 * Lists the server kinds that identification can report, each with a display name and a flag for
 * domain-based servers; fromString maps text back to a constant.
 */
package org.zeroturnaround.jrebel.stats.id.container;

public enum ServerType {
  GAE(false, "Google AppEngine"),
  GERONIMO(false, "Geronimo"),
  GLASSFISH(true, "GlassFish"),
  PAYARA(true, "Payara"),
  JBOSS(false, "JBoss"),
  WILDFLY(false, "WildFly"),
  JETTY(false, "Jetty"),
  RESIN(false, "Resin"),
  TCSERVER(false, "tcServer"),
  TOMCAT(false, "Tomcat"),
  TOMEE(false, "TomEE"),
  VIRGO(false, "Virgo"),
  WAS(true, "WebSphere"),
  WLP(true, "WLP"),
  WEBLOGIC(true, "WebLogic"),
  SPRINGBOOT(false, "SpringBoot"),
  NIFI(false, "Apache NiFi"),
  UNKNOWN(false, "Unknown");

  private final boolean domainBased;
  private final String displayName;

  ServerType(boolean domainBased, String displayName) {
    this.domainBased = domainBased;
    this.displayName = displayName;
  }

  public String displayName() {
    return displayName;
  }

  /**
   * Is application server server of a domain containing multiple hosts
   * and thus there is no single-app host.
   */
  public boolean isDomainBased() {
    return domainBased;
  }

  /**
   * Trims the input and matches it, ignoring case, against both the constant name and the display
   * name. For example, ' websphere ' gives WAS and 'tcserver' gives TCSERVER. Null or empty input
   * returns null, and so does text that matches nothing, including text that is only whitespace.
   */
  public static ServerType fromString(String serverName) {
    if (serverName == null || serverName.length() == 0) {
      return null;
    }
    String normalizedName = serverName.trim();
    ServerType result = null;
    for (ServerType serverType : ServerType.values()) {
      if(serverType.name().equalsIgnoreCase(normalizedName) || serverType.displayName.equalsIgnoreCase(normalizedName)) {
        result = serverType;
      }
    }
    return result;
  }

}
