package org.zeroturnaround.eclipse.gradle.ext;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.osgi.framework.Version;

/**
 * The Eclipse plug-in's view of the Gradle integration (Buildship) installed in the IDE: one
 * implementation per Buildship line, chosen by {@link #isSupported}.
 */
public interface Buildship {

  boolean isSupported(Version version);

  boolean hasGradleNature(IProject project);

  /** @return the Gradle build the project belongs to, or null when there is none. */
  BuildWrapper getGradleBuild(IProject project);

  interface BuildWrapper {
    /** @return the Gradle project at the Eclipse project's location, or null. */
    ProjectWrapper findGradleProject(IProject project);

    /** Runs the task with the arguments and returns its output. */
    String runTask(String task, List<String> arguments) throws Exception;
  }

  interface ProjectWrapper {
    String getProjectPath();

    Set<String> getTaskNames();

    Set<String> getSourceDirectoryPaths();
  }
}
