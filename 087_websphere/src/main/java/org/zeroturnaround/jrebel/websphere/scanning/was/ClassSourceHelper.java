/*
 * Merges an archive's entries with the files in the RebelSource directories mapped to that
 * archive, and serves those files ahead of archive content. The constructor looks up the sources
 * once. The first `getRebelJarEntries` call snapshots the archive's entries, and each call then
 * returns a copy of that snapshot plus one new entry for every source path whose name is not
 * already present. `getRebelInputStream` returns a stream from the first source directory that
 * holds an accepted file, or null so that the caller reads the archive instead. Subclasses only
 * decide which entry type `newEntry` creates.
 */
package org.zeroturnaround.jrebel.websphere.scanning.was;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.util.IteratorEnumeration;
import org.zeroturnaround.jrebel.websphere.ejb.EJBReloader;

public abstract class ClassSourceHelper<TFile extends ZipFile, TEntry extends ZipEntry> {

  /**
   * Null when no sources are mapped to the archive. In that case entries are returned unchanged
   * and no streams are served.
   */
  private final RebelSource[] sources;
  private Set<TEntry> originalEntries;
  private Set<String> originalEntryNames;
  /**
   * Once set, later calls reuse the snapshot and never re-read the archive passed to them.
   */
  private boolean entriesInitialized;

  private final Logger log = LoggerFactory.getLogger("WebSphere");

  public ClassSourceHelper(File rawJarFile) {
    this.sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rawJarFile);
  }

  protected abstract TEntry newEntry(String name);

  private void initOriginalEntries(Enumeration<TEntry> entries) {
    // Names are kept in a separate set because duplicates are detected by name, not by entry
    // object.
    originalEntries = new HashSet<TEntry>(Collections.list(entries));
    originalEntryNames = getEntryNames(originalEntries);
    entriesInitialized = true;
  }

  @SuppressWarnings("unchecked")
  public Enumeration<TEntry> getRebelJarEntries(TFile jar) {
    // The stopwatch is stopped in finally, so the call is timed even when it throws.
    StopWatch sw = log.createStopWatch(
            "ClassSourceMappedJarImplHelper#getRebelJarEntries");
    try {
      return doGetRebelJarEntries(jar);
    } finally {
      sw.stop();
    }
  }

  @SuppressWarnings("unchecked")
  private Enumeration<TEntry> doGetRebelJarEntries(
          TFile jar) {
    if (!entriesInitialized) {
      // During an EJB reload the snapshot is empty, and because it is cached, every later call
      // also returns no original entries.
      initOriginalEntries(
              EJBReloader.isReloading() ?
                      Collections.enumeration(Collections.<TEntry>emptyList()) :
                      (Enumeration<TEntry>) jar.entries());
    }
    if (sources == null) {
      return new IteratorEnumeration(originalEntries.iterator());
    }

    // Copies are used so that repeated calls do not accumulate added entries in the snapshot.
    Set<TEntry> entries = new HashSet<TEntry>(originalEntries);
    Set<String> entryNames = new HashSet<String>(originalEntryNames);

    for (RebelSource source : sources) {
      for (String entryName : source.getAllPaths()) {
        // `add` returns false for names already in the archive or in an earlier source, so the
        // first occurrence wins. For example, if "com/a/B.class" is in both the archive and a
        // source, only the archive entry is listed.
        if (entryNames.add(entryName)) {
          entries.add(newEntry(entryName));
        }
      }
    }
    return new IteratorEnumeration(entries.iterator());
  }

  public InputStream getRebelInputStream(String resourceName) {
    StopWatch sw = log.createStopWatch(
            "ClassSourceMappedJarImplHelper#getRebelInputStream");
    try {
      return doGetInputStream(resourceName);
    } finally {
      sw.stop();
    }
  }

  private InputStream doGetInputStream(String resourceName) {
    if (sources == null) {
      return null;
    }
    for (RebelSource source : sources) {
      File rebelFile;
      // The file must exist and also pass `acceptPath`, and sources are tried in array order.
      if ((rebelFile = new File(source.getDir(), resourceName)).exists() && source.acceptPath(resourceName)) {
        try {
          return new FileInputStream(rebelFile);
        } catch (FileNotFoundException e) {
          log.error("Could not create InputStream from RebelSource location for " + rebelFile, e);
        }
      }
    }
    return null;
  }

  private Set<String> getEntryNames(Set<TEntry> originalEntries) {
    Set<String> entryNames = new HashSet<String>();

    for (TEntry entry : originalEntries) {
      entryNames.add(entry.getName());
    }
    return entryNames;
  }


}
