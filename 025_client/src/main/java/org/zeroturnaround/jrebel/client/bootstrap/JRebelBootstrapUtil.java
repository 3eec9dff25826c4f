/*
 * Finds or builds the JRebel bootstrap jar for a given JRebel release and JVM. The public
 * `getBootstrapPath` looks in a `BootstrapCache` keyed by JRebel implementation version and
 * detailed JVM version. On a miss, or when a cached file has vanished, it generates a new jar and
 * records it in the cache. Generation runs as a long-running monitor subtask that starts a child
 * `java` process on the JRebel jar and writes a timestamp-named jar into the cache directory. A
 * non-zero exit turns into an exception.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelBootstrapUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelBootstrapUtil.class);

  public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

  private static final String JREBEL_BOOTSTRAP_JAR = "jrebel-bootstrap.jar";

  @SuppressWarnings("deprecation")
public static String getBootstrapPath(final JRebel jrebel, final JavaVM jvm, ProgressMonitor monitor) throws Exception {
    monitor.subTask("Looking up JRebel bootstrap jar");
    BootstrapCache cache = new BootstrapCache(jrebel);

    String javaVersion = jvm.getDetailedVersion();

    // With no detailed JVM version no cache key can be formed, so a fresh jar is generated on
    // every such call and is never stored in the cache.
    if (javaVersion == null) {
      log.info("Can't recognize JVM version to use bootstrap cache");
      String bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
      log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
      return bootstrapPath;
    }

    BootstrapKey key = new BootstrapKey(jrebel.getImplementationVersion(), javaVersion);

    // A cache hit is only trusted if the file still exists. A missing file is regenerated and its
    // entry overwritten under the same key, so later calls get the new path.
    if (cache.containsKey(key)) {
      log.info("JVM bootstrap cache contains cached bootstrap version");
      String bootstrapPath = cache.get(key);
      File bootstrap = new File(bootstrapPath);
      if (!bootstrap.exists()) {
        bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
        log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
        cache.put(key, bootstrapPath);
      }
      return bootstrapPath;
    }
    else {
      log.info("Bootstrap couldn't be found in cache");
      String bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
      log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
      cache.put(key, bootstrapPath);
      return bootstrapPath;
    }
  }

  /**
   * Generates a new bootstrap jar in the bootstrap cache directory.
   * 
   * @param jrebel The JRebel instance.
   * 
   * @return The path to the new bootstrap jar
   */
  private static String generateBootstrap(final JRebel jrebel, final JavaVM jvm, ProgressMonitor monitor) throws Exception {
    // The directory is created before the child process is asked to write a jar into it.
    final File bootstrapDir = jrebel.getBootstrapCacheDir();
    if (!bootstrapDir.exists()) {
      log.info("Creating bootstrap cache : " + bootstrapDir.getAbsolutePath());
      bootstrapDir.mkdirs();
    }

    return monitor.syncExecLongRunningSubTask("Generating new JRebel bootstrap jar", new ProgressMonitor.Task<String, Exception>() {
      @Override
      public String run(ProgressMonitor monitor) throws Exception {
        // The three-argument call with a boolean resolves to the overload that actually launches
        // the generator, and the Griffin mode is read from the `JRebel` instance.
        return generateBootstrap(jrebel, jvm, jrebel.isGriffin());
      }
    });
  }

  /**
   * Private one-argument overload, separate from the public lookup. It only computes the target
   * path inside the bootstrap cache directory.
   */
  private static String getBootstrapPath(JRebel jrebel) throws Exception {
    String bootstrapDir = jrebel.getBootstrapCacheDir().getAbsolutePath();
    String uniqueFilename = getUniqueFilename();
    return bootstrapDir + File.separator + uniqueFilename;
  }

  private static String generateBootstrap(JRebel jrebel, JavaVM jvm, boolean isGriffin) throws Exception {
    log.info("Bootstrap generating [" + jrebel.getVersionString() + ", " + jvm.getJavaVersion() + ", griffin=" + isGriffin + ']');

    String bootstrapPath = getBootstrapPath(jrebel);

    List<String> args;

    // In Griffin mode the target path goes through two `rebel.griffin` properties and the JRebel
    // jar is also attached as `-javaagent`. Otherwise a single `rebel.bootstrap` property carries
    // the path.
    if (isGriffin) {
      args = Arrays.asList(
          jvm.pathToJavaExe(),
          "-Drebel.griffin.bootstrap_run=true",
          "-Drebel.griffin.bootstrap_path=" + bootstrapPath,
          "-javaagent:" + jrebel.getJarFile().getAbsolutePath(),
          "-jar", jrebel.getJarFile().getAbsolutePath()
      );
    }
    else {
      args = Arrays.asList(
          jvm.pathToJavaExe(),
          "-Drebel.bootstrap=" + bootstrapPath,
          "-jar", jrebel.getJarFile().getAbsolutePath()
      );
    }

    log.info("Bootstrap generation args: " + args);
    // The generator runs as a separate process with its output decoded as UTF-8. The returned
    // result exposes the exit code and both the standard and error streams.
    SafeExec.ExecResult result = new SafeExec("UTF-8").exec(args.toArray(new String[args.size()]));

    boolean generationSucceeded = false;
    // Only the exit code decides success. Exit 0 returns the computed path without checking that
    // the jar was written, while any other code logs both streams and then throws.
    if (result.exitCode != 0) {
      log.error("Bootstrap generator exited with error code " + result.exitCode + ", output from command was:\n" + result.output + "\n\nError stream output was:\n" + result.errorOutput);
    } else {
      log.info("Bootstrap generator output was:\n" + result.output + "\n\nError stream output was:\n" + result.errorOutput);
      generationSucceeded = true;
    }

    if (!generationSucceeded) {
      throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
    } else {
      return bootstrapPath;
    }
  }
  
  /** Creates a unique bootstrap filename of the format <code>_jrebel_bootstrap_12345678.jar</code>. */
  private static String getUniqueFilename() {
    // The name's uniqueness rests on the millisecond clock. For example, a reading of
    // 1234567890123 yields `_jrebel_bootstrap_1234567890123.jar`.
    StringBuilder sb = new StringBuilder();
    sb.append(JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX);
    sb.append(System.currentTimeMillis());
    sb.append(".jar");
    return sb.toString();
  }
}
