package org.zeroturnaround.javarebel;

/**
 * Holds the {@link ContainerIntegration}; the main class or jar comes from the JVM's command line
 * (sun.java.command).
 */
public class ContainerIntegrationFactory {

  private static final ContainerIntegration instance = new ContainerIntegration() {
    private String name;
    private String version;

    private String main() {
      String command = System.getProperty("sun.java.command");
      return command == null || command.trim().length() == 0 ? null : command.trim().split("\\s+")[0];
    }

    public String getMainJar() {
      String main = main();
      return main != null && main.endsWith(".jar") ? main : null;
    }

    public String getMainClass() {
      String main = main();
      return main != null && !main.endsWith(".jar") ? main : null;
    }

    public synchronized void setContainerInfo(String name, String version) {
      this.name = name;
      this.version = version;
    }

    public synchronized String getName() {
      return name;
    }

    public synchronized String getVersion() {
      return version;
    }
  };

  public static ContainerIntegration getInstance() {
    return instance;
  }
}
