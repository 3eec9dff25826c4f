/*
 * Finds or builds a bootstrap jar for a given agent jar and java executable. A BootstrapCache
 * keyed by implementation version and java path is checked first; a stored path is reused only
 * while its file still exists, and otherwise a new jar is generated and the cache entry is
 * replaced. Generation makes sure the bootstrap cache directory exists, then runs inside the
 * monitor's long-running subtask and picks one of two generators by flavour. The griffin generator
 * starts a child JVM told to write straight to a unique path; the other runs the core command and
 * then renames its fixed-name output to a unique name. Both log the child's output and throw the
 * adapter's exception on failure.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelBootstrapUtil {

  /**
   * Generated names look like "_jrebel_bootstrap_<millis>.jar", built by getUniqueFilename.
   */
  public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

  /**
   * Fixed name of the core command's output inside the cache dir; generateJRebelBootstrap renames
   * it right after each run.
   */
  private static final String JREBEL_BOOTSTRAP_JAR = "jrebel-bootstrap.jar";

  public static String getBootstrapPath(final JRebel jrebel, final String pathToJava, ProgressMonitor monitor) throws Exception {
    monitor.subTask("Looking up JRebel bootstrap jar");

    BootstrapCache cache = new BootstrapCache(jrebel);
    BootstrapKey key = new BootstrapKey(jrebel.getImplementationVersion(), pathToJava);
    // A hit whose file has been deleted is regenerated, and the new path overwrites the entry
    // under the same key.
    if (cache.containsKey(key)) {
      String bootstrapPath = cache.get(key);
      if (!new File(bootstrapPath).exists()) {
        bootstrapPath = generateBootstrap(jrebel, pathToJava, monitor);
        JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapPath);
        cache.put(key, bootstrapPath);
      }
      return bootstrapPath;
    }

    // Cache miss: generate, then record the path so later calls with the same key reuse it.
    String bootstrapJarPath = generateBootstrap(jrebel, pathToJava, monitor);
    JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapJarPath);
    cache.put(key, bootstrapJarPath);
    return bootstrapJarPath;
  }

  private static String generateBootstrap(final JRebel jrebel, final String pathToJava, ProgressMonitor monitor) throws Exception {
    // Both generators write into this directory, so it is created first.
    File bootstrapDir = jrebel.getBootstrapCacheDir();
    if (!bootstrapDir.exists()) {
      bootstrapDir.mkdirs();
    }

    return monitor.syncExecLongRunningSubTask("Generating new JRebel bootstrap jar", new ProgressMonitor.Task<String, Exception>() {
      public String run(ProgressMonitor monitor) throws Exception {
        // Flavour decides the generator: griffin writes the jar itself, while the other path uses
        // the core command plus a rename.
        return jrebel.isGriffin() ? generateGriffinBootstrap(jrebel, pathToJava) : generateJRebelBootstrap(jrebel, pathToJava);
      }
    });
  }

  private static String generateGriffinBootstrap(JRebel jrebel, String pathToJava) throws Exception {
    String bootstrapDir = jrebel.getBootstrapCacheDir().getAbsolutePath();
    String uniqueFilename = getUniqueFilename();
    // The unique path is chosen before the run and passed to the child, so no rename step is
    // needed here.
    String bootstrapPath = bootstrapDir + File.separator + uniqueFilename;

    // Run JRebel command
    SafeExec.ExecResult result = new SafeExec("UTF-8").exec(
        pathToJava,
        // Tell griffin to run the bootstrap generator
        "-Drebel.griffin.bootstrap_run=true",
        // Tell griffin where to generate the bootstrap jar
        "-Drebel.griffin.bootstrap_path=" + bootstrapPath,
        "-javaagent:" + jrebel.getJarFile().getAbsolutePath(),
        // Main class
        "com.talnolio.Dummy"
    );

    // Only a zero exit code counts as success; a nonzero code logs both streams and leads to the
    // throw below.
    boolean generationSucceeded = false;
    if (result.exitCode != 0) {
      JRebelClientAdapter.getInstance().error("Bootstrap generator exited with error code " + result.exitCode
          + ", output from command was:\n"
          + result.output
          + "\n\n"
          + "Error stream output was:\n"
          + result.errorOutput);
    } else {
      JRebelClientAdapter.getInstance().info("Bootstrap generator output was:\n"
          + result.output
          + "\n\n"
          + "Error stream output was:\n"
          + result.errorOutput);

      generationSucceeded = true;
    }
    if (!generationSucceeded) {
      // newException only builds the exception; it is thrown here.
      throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
    }
    return bootstrapPath;
  }

  private static String generateJRebelBootstrap(JRebel jrebel, String pathToJava) throws Exception {
    // Run JRebel command
    boolean generationSucceeded = false;
    try {
      // The metadata path points the core command at the cache dir, which is where the rename
      // below looks for its output jar.
      String[] vmArgs = new String[] {
          "-Drebel.metadata.path=" + jrebel.getBootstrapCacheDir()
      };

      // The core interface runs with this java path and the agent jar's absolute path.
      SafeExec.ExecResult result = jrebel.getCoreInterface(pathToJava).executeCoreCommand(vmArgs);

      if (result.exitCode != 0) {
        JRebelClientAdapter.getInstance().error("Bootstrap generator exited with error code " + result.exitCode
            + ", output from command was:\n"
            + result.output
            + "\n\n"
            + "Error stream output was:\n"
            + result.errorOutput);
      } else {
        JRebelClientAdapter.getInstance().info("Bootstrap generator output was:\n"
            + result.output
            + "\n\n"
            + "Error stream output was:\n"
            + result.errorOutput);

        generationSucceeded = true;
      }
    } catch (Exception e) {
      // Exceptions are logged, not rethrown; generationSucceeded stays false, so the method still
      // throws further down.
      JRebelClientAdapter.getInstance().error(e);
    }
    // Find JRebel output file and move it to a unique name

    String bootstrapDir = jrebel.getBootstrapCacheDir().getAbsolutePath();
    String uniqueFilename = getUniqueFilename();
    String originalFilePath = bootstrapDir + File.separator + JREBEL_BOOTSTRAP_JAR;
    String newFilePath = bootstrapDir + File.separator + uniqueFilename;

    File originalFile = new File(originalFilePath);
    File destinationFile = new File(newFilePath);
    // The rename is tried even after a failed run; renameTo returns false when the source file is
    // missing.
    boolean renameSucceeded = originalFile.renameTo(destinationFile);

    // A failed rename is logged only when the run itself succeeded.
    if (generationSucceeded && !renameSucceeded) {
      JRebelClientAdapter.getInstance().error("[bootstrap generator] Failed to rename '" + originalFilePath + "' to '" + newFilePath + "'");
    }

    // Both must hold: e.g. exit code 0 with no output file still ends in the exception.
    if (generationSucceeded && renameSucceeded) {
      return newFilePath;
    } else {
      throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
    }
  }

  /**
   * Prefix plus current milliseconds plus ".jar".
   */
  private static String getUniqueFilename() {
    StringBuilder sb = new StringBuilder();
    sb.append(JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX);
    sb.append(System.currentTimeMillis());
    sb.append(".jar");
    return sb.toString();
  }
}
