// Stand-in: Gradleware tooling-commons (Buildship 2.x's Gradle tooling client), which no registry
// serves; the members BuildshipImpl (012) calls. Compile-time only; Eclipse brings the real one.
package com.gradleware.tooling.toolingclient;

public final class LaunchableConfig {

  private LaunchableConfig() {
  }

  /** The real one keeps the tasks for the launch request; this stand-in's client never launches. */
  public static LaunchableConfig forTasks(String... tasks) {
    return new LaunchableConfig();
  }
}
