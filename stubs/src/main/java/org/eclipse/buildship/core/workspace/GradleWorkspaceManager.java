// Stand-in: Eclipse Buildship 2.x's workspace manager, which no registry serves.
// Compile-time only; Eclipse brings the real one.
package org.eclipse.buildship.core.workspace;

import org.eclipse.core.resources.IProject;

import com.google.common.base.Optional;

public interface GradleWorkspaceManager {
  Optional<GradleBuild> getGradleBuild(IProject project);
}
