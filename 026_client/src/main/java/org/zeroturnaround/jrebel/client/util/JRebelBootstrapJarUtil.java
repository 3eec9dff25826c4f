/*
 * Caches JRebel bootstrap jars on disk, keyed by the JRebel core version plus the java executable
 * path. getBootstrapJarPath loads the map file from the metadata directory and returns a recorded
 * jar if the file still exists. Otherwise it runs the core generator command, renames its
 * fixed-name output to a timestamped name, and rewrites the whole map file. Each map line is
 * "version=javaPath=jarPath", written through BootstrapKey.toString and parsed back by
 * getBootstrapJarMap, so the two formats must stay in step.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelBootstrapJarUtil {

	/**
	 * Generated jar names are this prefix, the millisecond clock value and ".jar".
	 */
	public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

	/**
	 * Fixed name the generator leaves in the metadata directory; generateBootstrapJar moves it to
	 * a unique name straight after each run.
	 */
	private static final String JREBEL_BOOTSTRAP_JAR = "jrebel-bootstrap.jar";
	private static final String BOOTSTRAP_MAP_FILE = "jrebel-bootstrap-cache.map";

	/**
	 * Gets path to an available bootstrap jar
	 * that matches current JRebel core version and
	 * the given path to java.
	 * 
	 * If none exists, will call bootstrap generator.
	 * 
	 * 
	 * @param jrebel The JRebel instance
	 * @param pathToJava The path to java
	 * 
	 * @throws Exception if failed to generate a working
	 *                   bootstrap jar file
	 * 
	 * @return the absolute path to bootstrap jar
	 */
	@SuppressWarnings("resource")
	public static String getBootstrapJarPath(JRebel jrebel, String pathToJava) throws Exception {

		// The map is read from disk again on every call; no copy is kept in memory between calls.
		Map<BootstrapKey, String> bootstrapMap = getBootstrapJarMap(jrebel);

		BootstrapKey key = new BootstrapKey(jrebel.getVersion(), pathToJava);

		if (bootstrapMap.containsKey(key)) {
			String bootstrapJarPath = bootstrapMap.get(key);
			// A recorded path whose file was removed counts as a miss, so the jar is regenerated
			// under the same key.
			if (new File(bootstrapJarPath).isFile()) {
				return bootstrapJarPath;
			} else {
				// The existing bootstrap jar doesn't exist any more. Generate a new one.
				bootstrapJarPath = generateBootstrapJar(jrebel, pathToJava);
				JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapJarPath);
				// put replaces the stale path for this key before the full map is written back.
				bootstrapMap.put(key, bootstrapJarPath);
				saveBootstrapJarMap(jrebel, bootstrapMap);
				return bootstrapJarPath;
			}
		} else {
			String bootstrapJarPath = generateBootstrapJar(jrebel, pathToJava);
			JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapJarPath);
			bootstrapMap.put(key, bootstrapJarPath);
			saveBootstrapJarMap(jrebel, bootstrapMap);
			return bootstrapJarPath;
		}
	}

	@SuppressWarnings("resource")
	private static String generateBootstrapJar(JRebel jrebel, String pathToJava) throws Exception {

		boolean generationSucceeded = false;

		try {
			// Only an embedded JRebel passes the metadata directory to the generator as a system
			// property.
			String[] vmArgs = new String[0];
			if (jrebel.isEmbedded()) {
				vmArgs = new String[] { "-Drebel.metadata.path=" + jrebel.getMetadataDir() };
			}
			SafeExec.ExecResult result = jrebel.getCoreInterface(pathToJava).executeCoreCommand(vmArgs);

			// A non-zero exit logs both output streams but does not throw here; the rename step
			// below still runs.
			if (result.exitCode != 0) {
				JRebelClientAdapter.getInstance().error("Bootstrap generator exited with error code "
						+ result.exitCode + ", output from command was:\n" + result.output + "\n\nError stream output was:\n"
						+ result.errorOutput);
			} else {
				JRebelClientAdapter.getInstance().info("Bootstrap generator output was:\n" + result.output
						+ "\n\nError stream output was:\n"
						+ result.errorOutput);
				generationSucceeded = true;
			}
		} catch (Exception e) {
			// Errors from starting or running the command are logged, leaving generationSucceeded
			// false.
			JRebelClientAdapter.getInstance().error(e);
		}

		// Now rename the jar.

		String bootstrapDir = jrebel.getMetadataDir().getAbsolutePath();

		String uniqueFilename = getUniqueFilename();

		String originalFilePath = bootstrapDir + File.separator + JREBEL_BOOTSTRAP_JAR;
		String newFilePath = bootstrapDir + File.separator + uniqueFilename;

		File originalFile = new File(originalFilePath);
		File destinationFile = new File(newFilePath);
		// The rename is attempted even after a failed generation, so any leftover
		// jrebel-bootstrap.jar is moved aside while the method still throws.
		boolean renameSucceeded = originalFile.renameTo(destinationFile);

		if (generationSucceeded && !renameSucceeded) {
			JRebelClientAdapter.getInstance().error("[bootstrap generator] Failed to rename '" + originalFilePath + "' to '"
					+ newFilePath + "'");
		}

		// Both steps must succeed; a successful rename after a failed generation still ends in the
		// exception.
		if (generationSucceeded && renameSucceeded) {
			return newFilePath;
		} else {
			throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
		}

	}

	private static String getUniqueFilename() {
		StringBuilder sb = new StringBuilder();
		sb.append(JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX);
		// For example, a clock value of 12345 gives "_jrebel_bootstrap_12345.jar".
		sb.append(System.currentTimeMillis()).append(".jar");
		return sb.toString();
	}

	private static Map<BootstrapKey, String> getBootstrapJarMap(JRebel jrebel) {
		File metadataDir = jrebel.getMetadataDir();
		File bootstrapMapFile = new File(metadataDir, BOOTSTRAP_MAP_FILE);
		Map<BootstrapKey, String> bootstrapMap = new HashMap<BootstrapKey, String>();

		if (bootstrapMapFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(bootstrapMapFile)));
				String line = reader.readLine();
				while (line != null) {
					// Fields are version, java path and jar path, matching what saveBootstrapJarMap
					// writes. The jar path starts with the metadata directory, which marks where it begins.
					int versionEnd = line.indexOf('=');
					String jrebelVersion = line.substring(0, versionEnd);
					// Example: with metadata dir /m, the line
					// "6.0=/opt/j=dk=/m/_jrebel_bootstrap_5.jar" yields pathEnd at "=/m/", so the
					// java path "/opt/j=dk" keeps its own '='.
					int pathEnd = line.lastIndexOf("=" + metadataDir.getAbsolutePath() + File.separator);
					// lastIndexOf returns -1 when the jar path is not under the metadata dir, so
					// the code falls back to the last '=' in the line.
					if (pathEnd <= versionEnd) {
						pathEnd = line.lastIndexOf('=');
					}
					String pathToJava = line.substring(versionEnd + 1, pathEnd);
					String bootstrapPath = line.substring(pathEnd + 1);
					BootstrapKey bootstrapKey = new BootstrapKey(new Version(jrebelVersion), pathToJava);
					bootstrapMap.put(bootstrapKey, bootstrapPath);
					line = reader.readLine();
				}
			} catch (Exception e) {
				// A line without '=' makes substring throw, which ends the loop but keeps the
				// entries already read.
				JRebelClientAdapter.getInstance().error(e);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
		return bootstrapMap;
	}

	private static void saveBootstrapJarMap(JRebel jrebel, Map<BootstrapKey, String> bootstrapMap) {
		File metadataDir = jrebel.getMetadataDir();
		File bootstrapMapFile = new File(metadataDir, BOOTSTRAP_MAP_FILE);
		PrintWriter writer = null;
		try {
			// PrintWriter on a File truncates it, so every save rewrites all entries rather than
			// appending.
			writer = new PrintWriter(bootstrapMapFile);

			for (Map.Entry<BootstrapKey, String> entry : bootstrapMap.entrySet()) {
				// The key prints as "version=javaPath", which gives the three '='-separated fields
				// the reader expects.
				writer.println(entry.getKey() + "=" + entry.getValue());
			}
		} catch (Exception e) {
			JRebelClientAdapter.getInstance().error(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// Ignore.
				}
			}
		}
	}

	/**
	 * Map key whose equality and hash both use version and java path, allowing null in either
	 * field.
	 */
	public static final class BootstrapKey {

		private final Version version;
		private final String pathToJava;

		public BootstrapKey(Version version, String pathToJava) {
			this.version = version;
			this.pathToJava = pathToJava;
		}

		@Override
		public String toString() {
			// Must stay in the format that getBootstrapJarMap parses.
			return version + "=" + pathToJava;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Combines both fields with the usual factor of 31, consistent with equals.
			result = prime * result + ((pathToJava == null) ? 0 : pathToJava.hashCode());
			result = prime * result + ((version == null) ? 0 : version.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BootstrapKey other = (BootstrapKey) obj;
			if (pathToJava == null) {
				if (other.pathToJava != null)
					return false;
			} else if (!pathToJava.equals(other.pathToJava))
				return false;
			if (version == null) {
				if (other.version != null)
					return false;
			} else if (!version.equals(other.version))
				return false;
			return true;
		}

	}

}
