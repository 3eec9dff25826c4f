// Stand-in: Eclipse Buildship 2.x's core plug-in (org.eclipse.buildship.core), which no registry
// serves; the members BuildshipImpl (012) calls. Compile-time only; Eclipse brings the real one.
package org.eclipse.buildship.core;

import org.eclipse.buildship.core.workspace.GradleWorkspaceManager;

import com.gradleware.tooling.toolingclient.ToolingClient;

public abstract class CorePlugin {
  public static GradleWorkspaceManager gradleWorkspaceManager() {
    throw new UnsupportedOperationException("stand-in: runs only inside Eclipse with Buildship 2");
  }

  public static ToolingClient toolingClient() {
    throw new UnsupportedOperationException("stand-in: runs only inside Eclipse with Buildship 2");
  }
}
