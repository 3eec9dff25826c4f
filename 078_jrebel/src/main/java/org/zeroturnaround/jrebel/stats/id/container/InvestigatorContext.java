/*
 * Resolves glob-style path segments under a fixed root folder and reads text, properties and
 * manifest attributes from the single file or archive they name. Each segment is matched only
 * among the children of the directory reached so far, and a segment matching no entry or more than
 * one raises InvestigatorException, which exists turns into false. Every reading method first
 * calls fromRoot, then loads a plain file, a properties file, a properties entry inside a jar, or
 * a manifest from a jar or exploded directory. Found values are trimmed, and missing keys are
 * reported as InvestigatorException.
 */
package org.zeroturnaround.jrebel.stats.id.container;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class InvestigatorContext {

  /**
   * Base that every lookup starts from; it is set once and not checked here for null or existence.
   */
  private final File rootFolder;

  public InvestigatorContext(File rootFolder) {
    this.rootFolder = rootFolder;
  }

  /**
   * Root folder
   */
  public File getRoot() {
    return rootFolder;
  }

  /**
   * True if path relative to rootFolder exists.
   */
  public boolean exists(String... path) {
    // Resolution either succeeds or throws InvestigatorException, so existence is decided by
    // whether fromRoot completes; other runtime exceptions still propagate.
    try {
      fromRoot(path);
      return true;
    } catch (InvestigatorException e) {
      return false;
    }
  }

  /**
   * Each argument is a glob matched against the result of the previous one, e.g. ("lib",
   * "server-*.jar") finds lib and then the one jar in it whose name matches. A null or empty array
   * returns the root itself without checking that it exists.
   */
  public File fromRoot(String... path) {
    Path file = rootFolder.toPath();

    if (path != null) {
      for (String name : path) {
        file = wildcardChild(file, name);
      }
    }

    return file.toFile();
  }

  private Path wildcardChild(Path parent, String name) {
    // The glob filters by file name only; if parent is not a readable directory, the IOException
    // is rethrown as a not-found InvestigatorException.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(parent, name)) {
      Iterator<Path> matches = dirStream.iterator();

      if (!matches.hasNext()) {
        throw new InvestigatorException("not found: " + parent + "/" + name);
      }

      Path result = matches.next();

      // A glob matching two entries is rejected instead of picking one, since directory stream
      // order is not defined.
      if (matches.hasNext()) {
        throw new InvestigatorException("found too many of: " + parent + "/" + name);
      }

      return result;
    } catch (IOException e) {
      throw new InvestigatorException("not found: " + parent + "/" + name, e);
    }
  }

  public String read(String... path) {
    try {
      // The whole file is read into memory and decoded as UTF-8.
      byte[] bytes = Files.readAllBytes(fromRoot(path).toPath());

      return new String(bytes, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new InvestigatorException(e);
    }
  }

  /**
   * Read property "key" from properties file found from the archive.
   */
  public String getPropertyFromArchive(String entryName, String key, String... pathFromRoot) {
    File archive = fromRoot(pathFromRoot);

    try {
      String value = loadPropertiesFromArchive(archive, entryName).getProperty(key);

      if (value == null) {
        throw new InvestigatorException("property not found: " + key);
      }

      return value.trim();
    } catch (Exception e) {
      throw new InvestigatorException("reading property " + key + " from " + archive, e);
    }
  }

  /**
   * Load properties file from pathFromRoot and relative to rootFolder's filesystem.
   */
  public String getProperty(String key, String... pathFromRoot) {
    File file = fromRoot(pathFromRoot);

    try {
      String value = loadProperties(file).getProperty(key);

      if (value == null) {
        throw new InvestigatorException("property not found: " + key);
      }

      return value.trim();
    } catch (IOException e) {
      throw new InvestigatorException("reading property '" + key + "' from " + file, e);
    }
  }

  /**
   * Load properties file from pathFromRoot and relative to rootFolder's filesystem.
   */
  public Properties getProperties(String... pathFromRoot) {
    File file = fromRoot(pathFromRoot);

    try {
      return loadProperties(file);
    } catch (IOException e) {
      throw new InvestigatorException("reading property file from " + file, e);
    }
  }

  private Properties loadProperties(File file) throws IOException {
    // Properties.load on a byte stream decodes as ISO-8859-1, unlike read, which uses UTF-8; the
    // finally block closes the stream even when loading fails.
    InputStream is = new BufferedInputStream(new FileInputStream(file));

    try {
      Properties p = new Properties();
      p.load(is);
      return p;
    } finally {
      is.close();
    }
  }

  /**
   * Read property "key" from META-INF/MANIFEST.MF.
   */
  public String getManifestProperty(String key, String... pathFromRoot) {
    File archive = fromRoot(pathFromRoot);

    try {
      String value = loadManifest(archive).getMainAttributes().getValue(key);

      if (value == null) {
        throw new InvestigatorException("manifest property not found: " + key);
      }

      return value.trim();
    } catch (Exception e) {
      throw new InvestigatorException("reading property " + key + " from " + archive, e);
    }
  }

  private Properties loadPropertiesFromArchive(File archive, String entryName) throws Exception {
    try (JarFile jarFile = new JarFile(archive)) {
      // entryName is a full path inside the archive, and getEntry returns null when it is absent.
      ZipEntry entry = jarFile.getEntry(entryName);

      if (entry == null) {
        throw new InvestigatorException("entry " + entryName + " not found from " + archive);
      }

      try (InputStream is = jarFile.getInputStream(entry)) {
        Properties props = new Properties();
        props.load(is);
        return props;
      }
    }
  }

  private Manifest loadManifest(File file) throws Exception {
    // An exploded archive directory is read from its META-INF/MANIFEST.MF file directly, so a
    // missing file fails with FileNotFoundException rather than through the null check below.
    if (file.isDirectory()) {
      try (InputStream is = new FileInputStream(new File(file, "META-INF/MANIFEST.MF"))) {
        return new Manifest(is);
      }
    }

    try (JarFile jarFile = new JarFile(file)) {
      // getManifest returns null for a jar without a manifest.
      Manifest manifest = jarFile.getManifest();

      if (manifest == null) {
        throw new InvestigatorException("manifest not found from " + file);
      }

      return manifest;
    }
  }
}
