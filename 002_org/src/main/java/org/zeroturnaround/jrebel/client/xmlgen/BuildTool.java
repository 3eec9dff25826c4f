package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * The build tool a module's rebel.xml was generated for; its name is what the IDE stores.
 */
public enum BuildTool {
  MAVEN("maven"),
  GRADLE("gradle"),
  ANT("ant"),
  IDE("ide");

  private final String name;

  BuildTool(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** @return the build tool of that name, or null for null or an unknown name */
  public static BuildTool find(String name) {
    for (BuildTool tool : values()) {
      if (tool.name.equals(name)) {
        return tool;
      }
    }
    return null;
  }
}
