// Stand-in: Gradleware tooling-commons (Buildship 2.x's Gradle tooling client and model,
// com.gradleware.tooling), which no registry serves; the members BuildshipImpl (012) calls.
// Compile-time only; Eclipse brings the real one.
package com.gradleware.tooling.toolingclient;

public interface ToolingClient {
  BuildLaunchRequest newBuildLaunchRequest(LaunchableConfig config);
}
