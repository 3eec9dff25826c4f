// Stand-in: Eclipse Buildship 2.x's model provider, which no registry serves.
// Compile-time only; Eclipse brings the real one.
package org.eclipse.buildship.core.workspace;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.gradleware.tooling.toolingmodel.OmniEclipseProject;
import com.gradleware.tooling.toolingmodel.repository.FetchStrategy;

public interface ModelProvider {
  Set<OmniEclipseProject> fetchEclipseGradleProjects(FetchStrategy fetchStrategy, Object cancellationToken, IProgressMonitor monitor);
}
