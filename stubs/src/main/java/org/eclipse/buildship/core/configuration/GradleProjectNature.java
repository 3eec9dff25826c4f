// Stand-in: Eclipse Buildship 2.x's Gradle project nature, which no registry serves.
// Compile-time only; Eclipse brings the real one.
package org.eclipse.buildship.core.configuration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public final class GradleProjectNature {
  public static final String ID = "org.eclipse.buildship.core.gradleprojectnature";

  public static boolean isPresentOn(IProject project) {
    try {
      return project.isAccessible() && project.hasNature(ID);
    } catch (CoreException e) {
      return false;
    }
  }
}
