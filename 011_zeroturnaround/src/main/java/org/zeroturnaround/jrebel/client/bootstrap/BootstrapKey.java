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

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BootstrapKey))
      return false;
    BootstrapKey other = (BootstrapKey) obj;
    return String.valueOf(implementationVersion).equals(String.valueOf(other.implementationVersion))
        && String.valueOf(pathToJava).equals(String.valueOf(other.pathToJava));
  }

  @Override
  public int hashCode() {
    return String.valueOf(implementationVersion).hashCode() * 31 + String.valueOf(pathToJava).hashCode();
  }

  /** The key as stored in the cache file: version, a tab, the java path. */
  @Override
  public String toString() {
    return implementationVersion + "\t" + pathToJava;
  }
}
