/*
 * Queues changed file paths per root directory and hands them out once. pushChanges merges
 * relative paths into the set for a root. getChangedFiles turns the given root paths into
 * directories, combining the roots themselves with their classpath source dirs. It then returns
 * the queued paths resolved against those directories and empties each drained set. Every public
 * method is synchronized on the tracker.
 */
package org.zeroturnaround.jrebel.websphere.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class EJBClassesTracker {

  /**
   * Changed file paths per root that have not yet been collected by get*ChangedFiles().
   */
  private final Map<File, Set<String>> pendingChanges = new HashMap<File, Set<String>>();

  /**
   * Example: with "a/B.class" queued for /app/classes and nativeRoots ["/app/classes"], the result
   * is {/app/classes/a/B.class}, and a second call returns an empty set.
   */
  public synchronized Set<File> getChangedFiles(List<String> nativeRoots) {
    Set<File> changes = new HashSet<File>();

    for (Iterator it = mapToRebelSources(nativeRoots).iterator(); it.hasNext(); ) {
      File root = (File) it.next();
      collectChanges(changes, root);
    }

    return changes;
  }

  /**
   * Non-file URLs are skipped; the remaining roots go through the same path-based lookup.
   */
  public synchronized Set<File> getChangedFiles2(Collection<URL> roots) {
    List<String> paths = new ArrayList<String>();
    for (Iterator it = roots.iterator(); it.hasNext(); ) {
      URL url = (URL) it.next();
      if (ResourceUtils.isFileURL(url)) {
        File root = ResourceUtils.getFile(url);
        paths.add(root.getAbsolutePath());
      }
    }

    return getChangedFiles(paths);
  }

  /**
   * Roots are HashMap keys compared with File.equals, so a root only matches later lookups if it
   * has the same absolute form.
   */
  public synchronized void pushChanges(File root, Set<String> changedFiles) {
    Set<String> pending = (Set<String>) pendingChanges.get(root);
    if (pending == null) {
      pending = new HashSet<String>();
      pendingChanges.put(root, pending);
    }

    pending.addAll(changedFiles);
  }

  private void collectChanges(Set<File> changes, File root) {
    Set<String> changedFiles = (Set<String>) pendingChanges.get(root);
    if (changedFiles != null) {
      for (Iterator files = changedFiles.iterator(); files.hasNext(); ) {
        changes.add(new File(root, (String)files.next()));
      }
      // The set is emptied but stays in the map, so later pushes for this root reuse it.
      changedFiles.clear();
    }
  }

  /**
   * A path is kept only if it is a directory, but its classpath sources are looked up either way.
   * A source whose directory cannot be read is logged and skipped rather than failing the whole
   * lookup.
   */
  private List<File> mapToRebelSources(List<String> paths) {
    List<File> urlsList = new ArrayList<File>();
    for (int i = 0; i < paths.size(); i++) {
      File dir = new File(paths.get(i));
      if (dir.isDirectory()) {
        urlsList.add(dir.getAbsoluteFile());
      }
      
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(dir);
      if (sources != null) {
        for (int j = 0; j < sources.length; j++) {
          try {
            urlsList.add(sources[j].getDir().getAbsoluteFile());
          } catch (Exception e) {
            LoggerFactory.getInstance().log("Error getting URL from: "+sources[j].getFile());
          }
        }
      }
    }

    return urlsList;
  }

}
