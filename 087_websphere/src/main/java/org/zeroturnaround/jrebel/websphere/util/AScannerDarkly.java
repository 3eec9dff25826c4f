/*
 * Collects the modified class files found under a set of URLs into one iterator. getChangedFiles
 * asks a ModifiedClassFileScanner to turn each URL into a Scannable, either a Dir walked
 * recursively or a Jar read entry by entry. It gathers the entries that pass the scanner's name
 * and timestamp checks as FileEntry or JarEntry objects. The Scannables are kept in a field so
 * that closeAll can release the open jar files afterwards. JarEntry streams read from those jars,
 * so they must be opened before closeAll.
 */
package org.zeroturnaround.jrebel.websphere.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Creates Iterators of changed *.class-es from selected URLs
 * 
 * Classes are identified by last modification date
 * 
 */
public class AScannerDarkly {

  private static final Logger jrLogger = LoggerFactory.getLogger("WebSphere-EJB");
  /**
   * Read once when the class loads; when set, every accepted entry is also logged one by one.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks"); 

  private Scannable[] scannables = null;

  public Iterator getChangedFiles(URL[] urls, ModifiedClassFileScanner filter) {
    List changedFiles;

    jrLogger.info("Scanning rebel.xml sources for modified class files.");
    changedFiles = new ArrayList();
    // Replaced on each call, so closeAll only closes the scannables from the latest scan; slots
    // stay null for URLs the scanner could not handle.
    scannables = new Scannable[urls.length];

    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      Scannable scannable = filter.createScannable(url);
      scannables[i] = scannable;
      if (scannable != null) {
        Collection classes = scannable.entries();
        jrLogger.info(new StringBuffer()
          .append("Scanned '").append(url)
          .append("' for modified class files, found: ")
          .append(classes.size()).toString());

        if (TEST_MODE) {
          for (Iterator iter = classes.iterator(); iter.hasNext();) {
            jrLogger.info("Scanner found: {}", iter.next());
          }
        }

        changedFiles.addAll(classes);
      } else {
        jrLogger.info(new StringBuffer().append("Could not create a scanner for url: ").append(url).toString());
      }
    }

    return changedFiles.iterator();
  }

  /**
   * Must follow getChangedFiles, since scannables stays null until the first scan.
   */
  public void closeAll() {
    for (int i = 0; i < scannables.length; i++) {
      Scannable scannable = scannables[i];
      if (scannable != null)
        scannable.close();
    }
  }

  /**
   * Base for a scan source; close and setFilter do nothing unless overridden, and only Jar
   * overrides close.
   */
  public abstract static class Scannable {
    public abstract Collection entries();
    public void setFilter(ScanFilter filter) {
    }
    public void close() {
    }
  }

  public interface ScanFilter {
    boolean accept(String resourceName);
    boolean accept(long lastModified);
  }

  public static class Dir extends Scannable {

    private ScanFilter filter;
    private File file;

    public Dir(File file, ScanFilter filter) {
      this.filter = filter;
      this.file = file;
    }

    public Collection entries() {
      List entries = new ArrayList();

      // listFiles gives null when the path is not a readable directory, which yields an empty
      // list.
      File[] files = file.listFiles();
      if (files == null)
        return entries;
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        // Subdirectories are walked with the same filter and are never filtered themselves, so a
        // class at any depth is found.
        if (f.isDirectory())
          entries.addAll(new Dir(f, filter).entries());
        else if (filter.accept(f.getAbsolutePath()) && filter.accept(f.lastModified()))
          entries.add(new FileEntry(f));
      }

      return entries;
    }
  }

  public static class Jar extends Scannable {

    private ScanFilter filter;
    private JarFile file;

    public Jar(JarFile file, ScanFilter filter) {
      this.filter = filter;
      this.file = file;
    }

    public Collection entries() {
      List entries = new ArrayList();

      Enumeration e = file.entries();
      while (e.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) e.nextElement();
        // Directory entries are skipped; getTime is the entry's stored modification time.
        if (!entry.isDirectory() && filter.accept(entry.getTime()) && filter.accept(entry.getName()))
          entries.add(new JarEntry(file, entry));
      }

      return entries;
    }

    public void close() {
      try {
        file.close();
      } catch (IOException e) {
        jrLogger.error(e);
      }
    }
  }

  public static interface ResourceEntry {
    public InputStream getInputStream() throws IOException;
  }

  public static class JarEntry implements ResourceEntry {

    private JarFile file;
    private ZipEntry entry;

    public JarEntry(JarFile file, ZipEntry entry) {
      this.file = file;
      this.entry = entry;
    }

    public InputStream getInputStream() throws IOException {
      return file.getInputStream(entry);
    }
    /**
     * Gives the jar path, then !/, then the entry name, matching the form logged in test mode.
     */
    public String toString() {
      return new StringBuffer().append(file.toString()).append("!/").append(entry.toString()).toString();
    }
  }

  public static class FileEntry implements ResourceEntry {

    private File file;

    public FileEntry(File file) {
      this.file = file;
    }

    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }

    public String toString() {
      return file.toString();
    }
  }
}
