package org.zeroturnaround.javarebel;

/**
 * What the agent knows of the program it runs in: the main class or jar it was started with and
 * the container that has been identified.
 */
public interface ContainerIntegration {

  /** @return the jar of the java -jar start, or null */
  String getMainJar();

  /** @return the main class the JVM was started with, or null */
  String getMainClass();

  void setContainerInfo(String name, String version);

  /** @return the identified container's name (a ServerType name), or null */
  String getName();

  String getVersion();
}
