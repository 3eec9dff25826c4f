// Stand-in: Eclipse Buildship 2.x's Gradle build of a workspace, which no registry serves.
// Compile-time only; Eclipse brings the real one.
package org.eclipse.buildship.core.workspace;

public interface GradleBuild {
  ModelProvider getModelProvider();
}
