/*
 * Collects class files changed since a given time from a set of URLs, each of which is a directory
 * or a jar. getChangedFiles has the filter build one Scannable per URL, merges their accepted
 * entries into one list and keeps the Scannables so closeAll can release the jar handles. closeAll
 * must come after getChangedFiles, and jar entries should be read before it, since they open
 * streams from the still-open JarFile. Entries are ResourceEntry objects that open their streams
 * only on demand.
 */
package org.zeroturnaround.jrebel.websphere855.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Scanner class. Scans rebel.xml sources for modified class files.
 *  
 */
public class AScannerDarkly {
  
  private static final Logger jrLogger = LoggerFactory.getLogger("WebSphere855-EJB");
  
  /**
   * Read once when the class loads; when true, every found entry is also logged one by one.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean( "rebel.enable_test_hacks" );
  
  /**
   * One slot per URL from the latest getChangedFiles call, null where no Scannable could be built.
   */
  private Scannable[] scannables = null;

  public Iterator getChangedFiles(URL[] urls, ModifiedClassFileScanner filter) {
    jrLogger.info("Scanning rebel.xml sources for modified class files.");

    // Each call replaces the array, so closeAll reaches only the Scannables of the most recent
    // call.
    scannables = new Scannable[urls.length];
    ArrayList changedFiles = new ArrayList();

    for (int i = 0; i < urls.length; i++) {
      final URL url = urls[i];
      // Null comes back for non-file URLs and for files that cannot be opened as jars; these URLs
      // are logged and skipped.
      final Scannable scannable = filter.createScannable(url);
      scannables[i] = scannable;
      if (scannable != null) {
        final Collection entries = scannable.entries();
        jrLogger.info("Scanned '" + url + "' for modified class files, found: " + entries.size());
        if(TEST_MODE) {
          for (Iterator e = entries.iterator(); e.hasNext();) {
            final Object resourceEntry = e.next();
            jrLogger.info("Scanner found: {}", resourceEntry);
          }
        }
        changedFiles.addAll(entries);
      } else {
        jrLogger.info("Could not create a scanner for url: " + url);
      }
    }
    // Empty when urls is empty or nothing passed the filter.
    return changedFiles.iterator();
  }

  /**
   * Calling this before getChangedFiles throws NullPointerException because scannables is still
   * null.
   */
  public void closeAll() {
    for (int i = 0; i < scannables.length; i++) {
      final Scannable scannable = scannables[i];
      if (scannable != null) {
        scannable.close();
      }
    }
  }

  /**
   * Abstracts the real filesystem 
   */
  static public abstract class Scannable {
    /**
     * Should return ResourceEntry objects that passed the filter; setFilter and close do nothing
     * by default, and only Jar overrides close.
     */
    abstract public Collection entries();
    
    public void setFilter(final ScanFilter filter) {
      
    }
    
    public void close() {
      
    }
  }

  /**
   * Represents a directory in the filesystem
   */
  static public class Dir extends Scannable {
    private ScanFilter filter;
    private File file;

    public Dir(final File file, final ScanFilter filter) {
      this.filter = filter;
      this.file = file;
    }

    public Collection entries() {
      final ArrayList entries = new ArrayList();
      // listFiles gives null if the path is not a directory or cannot be read, and that case
      // yields an empty result.
      final File[] files = file.listFiles();
      if(files == null) {
        return entries;
      }
      for(int i=0; i<files.length; i++) {
        final File f = files[i];
        // Recurses with the same filter, so nested packages are flattened into one list.
        if(f.isDirectory()) {
          entries.addAll(new Dir(f, filter).entries());
        } else if(filter.accept(f.getAbsolutePath()) && ( filter.accept(f.lastModified()) ) )  {
          entries.add(new FileEntry(f));
        }
      }
      return entries;
    }
  }

  /**
   * Represents a jar file
   */
  static public class Jar extends Scannable {
    private ScanFilter filter;
    private JarFile file;

    public Jar(final JarFile file, final ScanFilter filter) {
      this.filter = filter;
      this.file = file;
    }

    public Collection entries() {
      final ArrayList entries = new ArrayList();
      final Enumeration zipEntriesEnum = file.entries();
      while(zipEntriesEnum.hasMoreElements()) {
        final ZipEntry zipEntry = (ZipEntry) zipEntriesEnum.nextElement();
        // Directory entries are skipped; for files the time is checked before the name.
        if(zipEntry.isDirectory()) {
        } else if(filter.accept(zipEntry.getTime()) && filter.accept(zipEntry.getName()))  {
          entries.add(new JarEntry(file, zipEntry));
        }
      }
      return entries;
    }
    
    /**
     * Closing the jar also ends the use of the JarEntry objects created from it.
     */
    public void close() {
      try {
        file.close();
      } catch (IOException ioException) {
        // The failure is only logged, so closeAll goes on to the remaining Scannables.
        jrLogger.error(ioException);
      }
    }
  }


  /**
   * Abstracts the real jar contents
   */
  public static class JarEntry implements ResourceEntry {
    
    private JarFile file;
    private ZipEntry entry;

    public JarEntry(final JarFile file, final ZipEntry entry) {
      this.file = file;
      this.entry = entry;
    }
    
    public InputStream getInputStream() throws IOException {
      return file.getInputStream(entry);
    }

    public String toString() {
      // Prints the jar path, then "!/", then the entry name.
      return file.toString() + "!/" + entry.toString();
    }
  }

  /**
   * Abstracts the real filesystem leaf
   */
  public static class FileEntry implements ResourceEntry {
    
    private File file;

    public FileEntry(final File file) {
      this.file = file;
    }
    
    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }

    public String toString() {
      return file.toString();
    }
  }
  
  /**
   * Accepts resources by name and modification time
   */
  public interface ScanFilter {
    public boolean accept(final String file);
    
    public boolean accept(final long modifiedTime);
  }
  
  public interface ResourceEntry {
    public InputStream getInputStream() throws IOException;
  }

}
