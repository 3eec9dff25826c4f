/*
 * Adapts the Buildship 2.x Gradle integration to the Buildship interface. The version check
 * accepts only the 2.x range. A project's workspace Gradle build is wrapped, and through that
 * wrapper callers either find the Gradle model project whose directory matches an Eclipse project
 * or run a task and collect its output. Callers see only the BuildWrapper and ProjectWrapper
 * interfaces, and a null from either lookup means no build or no matching project.
 */
package org.zeroturnaround.eclipse.gradle.buildship2;

import com.gradleware.tooling.toolingclient.BuildLaunchRequest;
import com.gradleware.tooling.toolingclient.GradleDistribution;
import com.gradleware.tooling.toolingclient.LaunchableConfig;
import com.gradleware.tooling.toolingmodel.OmniEclipseProject;
import com.gradleware.tooling.toolingmodel.OmniEclipseSourceDirectory;
import com.gradleware.tooling.toolingmodel.OmniProjectTask;
import com.gradleware.tooling.toolingmodel.repository.FetchStrategy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.eclipse.buildship.core.CorePlugin;
import org.eclipse.buildship.core.configuration.GradleProjectNature;
import org.eclipse.buildship.core.workspace.GradleBuild;
import org.eclipse.core.resources.IProject;
import org.osgi.framework.Version;
import org.zeroturnaround.eclipse.gradle.ext.Buildship;

public class BuildshipImpl implements Buildship {
	@Override
	public boolean isSupported(Version version) {
		// Half-open range: 2.0 and 2.9.9 pass, while 1.x and 3.0 fail.
		return version.compareTo(new Version("2.0")) >= 0 && version.compareTo(new Version("3.0")) < 0;
	}
	
	@Override
	public boolean hasGradleNature(IProject project) {
		return GradleProjectNature.isPresentOn(project);
	}
	
	@Override
	public BuildWrapper getGradleBuild(IProject project) {
		// orNull turns an absent build into null, which selects the null branch below.
		GradleBuild build = (GradleBuild) CorePlugin.gradleWorkspaceManager().getGradleBuild(project).orNull();
		if (build != null) {
			return new GradleBuildWrapper(build);
		} else {
			return null;
		}
	}
	
	private static class GradleBuildWrapper implements BuildWrapper {
		private final GradleBuild build;

		private GradleBuildWrapper(GradleBuild build) {
			this.build = build;
		}

		@Override
		public ProjectWrapper findGradleProject(IProject project) {
			// Made absolute so it can be compared with the model's project directory; File.equals
			// compares path strings, so differently spelled paths to the same folder will not
			// match.
			File projectFolder = project.getLocation().toFile().getAbsoluteFile();
			// Reuses a cached Eclipse model when one exists and otherwise loads it from Gradle,
			// which may be slow.
			Set<OmniEclipseProject> gradleProjects = build.getModelProvider().fetchEclipseGradleProjects(FetchStrategy.LOAD_IF_NOT_CACHED, null, null);
			for (OmniEclipseProject gradleProject : gradleProjects) {
				if (gradleProject.getProjectDirectory().equals(projectFolder)) {
					return new OmniEclipseProjectWrapper(gradleProject);
				}
			}
			// Reached when no Gradle project in this build lives at the Eclipse project's folder.
			return null;
		}
		
		@Override
		public String runTask(String task, List<String> constructGradleParameters) throws Exception {
			// Standard output and error share this one buffer, so the returned text interleaves
			// both streams.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BuildLaunchRequest modelRequest = CorePlugin.toolingClient().newBuildLaunchRequest(LaunchableConfig.forTasks(task))
					.arguments(constructGradleParameters.toArray(new String[0]))
					.standardOutput(out)
					.standardError(out);
			addGradleSettings(build, modelRequest);
			// Blocks until the build finishes; a failed build surfaces as an exception, and the
			// captured output is then not returned.
			modelRequest.executeAndWait();
			// Decodes with the platform default charset.
			return new String(out.toByteArray());
		}
		
		/**
		 * Applies the build's Gradle settings to the request; falls back to reading the
		 * build configuration reflectively when getRequestAttributes is not available.
		 */
		private void addGradleSettings(GradleBuild build, BuildLaunchRequest modelRequest) throws Exception {
			try {
				// The second argument forces access to non-public methods; when present, the
				// returned settings object copies itself onto the request through apply.
				Object settings = MethodUtils.invokeMethod(build, true, "getRequestAttributes");
				MethodUtils.invokeMethod(settings, true, "apply", new Object[] {modelRequest});
			} catch (NoSuchMethodException e) {
				// The fallback copies root directory, Gradle user home and distribution onto the
				// request one by one.
				Object settings = MethodUtils.invokeMethod(build, true, "getBuildConfig");
				modelRequest.projectDir((File) MethodUtils.invokeMethod(settings, true, "getRootProjectDirectory"));
				modelRequest.gradleUserHomeDir((File) MethodUtils.invokeMethod(settings, true, "getGradleUserHome"));
				modelRequest.gradleDistribution((GradleDistribution) MethodUtils.invokeMethod(settings, true, "getGradleDistribution"));
			}
		}
	}
	
	private static class OmniEclipseProjectWrapper implements ProjectWrapper {
		private final OmniEclipseProject project;

		private OmniEclipseProjectWrapper(OmniEclipseProject project) {
			this.project = project;
		}

		@Override
		public String getProjectPath() {
			return project.getProjectIdentifier().getProjectPath();
		}

		@Override
		public Set<String> getTaskNames() {
			// A set drops duplicate task names, and its iteration order is unspecified.
			Set<String> r = new HashSet<String>();
			for (OmniProjectTask task : project.getGradleProject().getProjectTasks())
				r.add(task.getName());
			return r;
		}

		@Override
		public Set<String> getSourceDirectoryPaths() {
			Set<String> r = new HashSet<String>();
			for (OmniEclipseSourceDirectory dir : project.getSourceDirectories())
				r.add(dir.getPath());
			return r;
		}
	}
}
