// Stand-in: Gradleware tooling-commons (Buildship 2.x's Gradle tooling client and model,
// com.gradleware.tooling), which no registry serves; the members BuildshipImpl (012) calls.
// Compile-time only; Eclipse brings the real one.
package com.gradleware.tooling.toolingclient;

public interface BuildLaunchRequest {
  BuildLaunchRequest arguments(String... arguments);
  BuildLaunchRequest standardOutput(java.io.OutputStream out);
  BuildLaunchRequest standardError(java.io.OutputStream err);
  BuildLaunchRequest projectDir(java.io.File projectDir);
  BuildLaunchRequest gradleUserHomeDir(java.io.File gradleUserHomeDir);
  BuildLaunchRequest gradleDistribution(GradleDistribution distribution);
  void executeAndWait();
}
