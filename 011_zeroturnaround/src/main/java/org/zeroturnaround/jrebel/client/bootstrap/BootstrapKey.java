package org.zeroturnaround.jrebel.client.bootstrap;

/**
 * What a bootstrap jar depends on: the agent's implementation version and the JVM (its java
 * executable) it was generated for.
 */
final class BootstrapKey {

  final String implementationVersion;
  final String pathToJava;

  BootstrapKey(String implementationVersion, String pathToJava) {
    this.implementationVersion = implementationVersion;
    this.pathToJava = pathToJava;
  }

  /** The key as stored in the cache file: version, a tab, the java path. */
  @Override
  public String toString() {
    return implementationVersion + "\t" + pathToJava;
  }
}
