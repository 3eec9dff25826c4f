/*
 * Replaces, in a set of deployment paths, each directory that ends in target/classes and holds a
 * rebel.xml with a temporary jar built from that directory's contents. packageRebelModules picks
 * paths with isRebelModule and builds each jar with packageAsJar, which walks the tree writing one
 * entry per subdirectory and file. deleteOnShutdown registers removal of every temp jar at JVM
 * exit. If packaging a path fails, the error is logged and that path stays in the set as it was.
 */
package org.zeroturnaround.jrebel.thorntail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class RuntimeDeployerUtil {

  private static final Logger log = LoggerFactory.getLogger("Thorntail");

  private static final Path targetClasses = Paths.get("target", "classes");

  /**
   * Mutates and returns the same set instance, and a null set is returned as null.
   */
  public static Set<String> packageRebelModules(Set<String> paths) {
    if (paths == null) {
      return null;
    }

    // Iterates over a copy because removing from and adding to the set while iterating over it
    // directly would break the iteration.
    for (String path : new ArrayList<String>(paths)) {
      if (isRebelModule(path)) {
        try {
          String jarPath = packageAsJar(path);
          paths.remove(path);
          paths.add(jarPath);
          log.info("packaged " + path + " into " + jarPath);
        } catch (Exception e) {
          log.error("packaging failed: " + path, e);
        }
      }
    }

    return paths;
  }

  /**
   * Entry names are relative to root and use '/' separators, so a file at root/a/B.class becomes
   * entry "a/B.class" under directory entry "a/".
   */
  private static String packageAsJar(String path) throws IOException {
    final Path root = Paths.get(path);
    final Path jarName = Files.createTempFile("jrebel-thorntail-", ".jar");

    // The shutdown hook is registered before writing, so a partly written jar left by a failed
    // walk is still deleted.
    deleteOnShutdown(jarName);

    final JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jarName));
    try {
      // Level 0 turns compression off while the DEFLATED method stays, so sizes and CRCs need not
      // be known before each entry is written.
      jar.setLevel(JarOutputStream.STORED);

      Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // The root is skipped because relativizing it to itself gives an empty name, which would
          // produce an entry called "/".
          if (dir.equals(root)) {
            return FileVisitResult.CONTINUE;
          }

          // Platform separators such as '\' are turned into '/', as zip entry names require.
          ZipEntry entry = new ZipEntry(root.relativize(dir).toString().replace(root.getFileSystem().getSeparator(), "/") + "/");
          jar.putNextEntry(entry);

          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          InputStream is = Files.newInputStream(file);
          try {
            ZipEntry entry = new ZipEntry(root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), "/"));
            jar.putNextEntry(entry);
            IoUtil.copy(is, jar);
          } finally {
            is.close();
          }
          return FileVisitResult.CONTINUE;
        }
      });
    } finally {
      // Closing the stream writes the jar's central directory, and the finally block runs this
      // even when the walk throws.
      jar.close();
    }

    return jarName.toString();
  }

  private static void deleteOnShutdown(Path jarName) {
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Files.delete(jarName);
        } catch (IOException ignored) {}
      }
    }));
  }

  private static boolean isRebelModule(String path) {
    // Path.endsWith compares whole name elements, so ".../module/target/classes" matches but
    // ".../target/classes2" does not.
    if (path == null || !Paths.get(path).endsWith(targetClasses)) {
      return false;
    }
    return Files.exists(Paths.get(path, "rebel.xml"));
  }
}
