// Stand-in: Gradleware tooling-commons (Buildship 2.x's Gradle tooling client), which no registry
// serves; the members BuildshipImpl (012) calls. Compile-time only; Eclipse brings the real one.
package com.gradleware.tooling.toolingclient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LaunchableConfig {
  private final List<String> tasks;

  private LaunchableConfig(List<String> tasks) {
    this.tasks = tasks;
  }

  public static LaunchableConfig forTasks(String... tasks) {
    return new LaunchableConfig(Collections.unmodifiableList(Arrays.asList(tasks)));
  }

  public List<String> getTasks() {
    return tasks;
  }
}
