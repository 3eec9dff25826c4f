/*
 * Tracks which classes an instrumented AnnotationFinder knows, so that after files change it can
 * tell which bean classes are new, which gained annotations and which lost them. A snapshot of
 * class name to annotation names is taken from the finder's classInfos, either by clearState,
 * which also empties the finder's maps, or lazily by rescan. rescan re-reads class definitions
 * only from archives reporting dirty, diffs the refilled classInfos against the snapshot, links
 * the finder and takes a fresh snapshot. The three result sets stay in place until reset, and null
 * means nothing was found.
 */
package org.zeroturnaround.jrebel.openwebbeans.xbean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.xbean.finder.AnnotationFinder;
import org.apache.xbean.finder.archive.Archive;
import org.apache.xbean.finder.archive.CompositeArchive;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class AnnotationFinderHelper {

  private static final Logger log = LoggerFactory.getLogger("OpenWebBeans");

  /**
   * These are the archives walked while the finder was constructed, set by the instrumented
   * constructor. While this is null, getDirtyArchives reports none, so rescan does nothing.
   */
  private Set<JrLoaderArchive> archivesCreated = null;
  private Set<String> newBeans = null;
  /**
   * These are the class names known before the first clearState. getAnnotatedClassNames appends
   * them when there are no new beans.
   */
  private final Set<String> originalInfoNames = new HashSet<String>();
  /**
   * The snapshot maps class name to annotation names and is the baseline for every diff in rescan.
   */
  private Map<String, Set<String>> existingClassAnnotations = null;
  private Set<String> newBeansOfExistingClasses = null;
  private Set<String> removedAnnotationBeanClasses = null;
  private final JrAnnotationFinder jrAnnotationFinder;

  public AnnotationFinderHelper(JrAnnotationFinder jrAnnotationFinder) {
    this.jrAnnotationFinder = jrAnnotationFinder;
  }

  public Set<String> newClasses() {
    return newBeans;
  }

  /**
   * Archives are first pointed at their replacement class loaders so that bytecode is read through
   * the new loaders.
   */
  public void rescan(Map<ClassLoader, ClassLoader> replacedClassLoaders) {
    JRebelArchive.replacedClassloaders(archivesCreated, replacedClassLoaders);
    rescan();
  }

  /**
   * Only the diff results are cleared here. The snapshot and originalInfoNames are kept.
   */
  public void reset() {
    newBeans = null;
    newBeansOfExistingClasses = null;
    removedAnnotationBeanClasses = null;
  }

  public Set<String> getNewBeansOfExistingClasses() {
    return newBeansOfExistingClasses;
  }

  /**
   * When no archive is dirty, nothing is scanned and the return value reflects the results of an
   * earlier rescan, unless reset was called in between.
   */
  public boolean rescan() {
    Set<JrLoaderArchive> dirtyArchives = JRebelArchive.getDirtyArchives(archivesCreated);
    if (!dirtyArchives.isEmpty()) {
      // The snapshot is taken here if clearState has not done it already.
      if (existingClassAnnotations == null) {
        existingClassAnnotations = getAnnotationNames(jrAnnotationFinder.jrGetClassInfos());
      }
      StopWatch sw = log.createStopWatch("rescan");
      try {
        MonitorUtil.enter("xbean-AnnotationFinder-rescan");

        // readClassDef adds an entry to the finder's classInfos for each class read from the dirty
        // archives.
        for (Archive.Entry ae : getCompositeArchive(dirtyArchives)) {
          scanArchiveEntry(ae);
        }

        // walk the finder's whole archive so its listing is refreshed
        for (Iterator<Archive.Entry> i = jrAnnotationFinder.jrGetArchive().iterator(); i.hasNext(); ) {
          i.next();
        }
        // New beans are the classes present now but absent from the snapshot. For example,
        // snapshot {A, B} and classInfos {A, B, C} give {C}.
        newBeans = new HashSet<String>(jrAnnotationFinder.jrGetClassInfos().keySet());
        newBeans.removeAll(existingClassAnnotations.keySet());

        newBeansOfExistingClasses = new HashSet<String>(getClassNamesWithAddedAnnotations(jrAnnotationFinder.jrGetClassInfos()));
        removedAnnotationBeanClasses = new HashSet<String>(getClassNamesWithRemovedAnnotations(jrAnnotationFinder.jrGetClassInfos()));
        // Empty results become null so that callers and the return test treat null as "none".
        if (newBeans.size() == 0) {
          newBeans = null;
        }
        if (newBeansOfExistingClasses.size() == 0) {
          newBeansOfExistingClasses = null;
        }
        if (removedAnnotationBeanClasses.size() == 0) {
          removedAnnotationBeanClasses = null;
        }
        // The finder is linked after the diff, and the snapshot is then retaken so the next rescan
        // compares against this state.
        jrAnnotationFinder.jrLink();
        existingClassAnnotations = getAnnotationNames(jrAnnotationFinder.jrGetClassInfos());
      }
      finally {
        // Exiting the monitor and stopping the watch happen in finally, so they run even if
        // linking or diffing throws.
        MonitorUtil.exit("xbean-AnnotationFinder-rescan");
        sw.stop();
      }
    }
    return newBeans != null || newBeansOfExistingClasses != null || removedAnnotationBeanClasses != null;
  }

  private static CompositeArchive getCompositeArchive(Set<JrLoaderArchive> archives) {
    return new CompositeArchive(archives.toArray(new Archive[archives.size()]));
  }

  /**
   * A failure on one entry is logged and skipped so the remaining entries still get scanned.
   */
  private void scanArchiveEntry(Archive.Entry entry) {
    String className = entry.getName();

    try {
      jrAnnotationFinder.jrReadClassDef(className, entry.getBytecode());
    }
    catch (Throwable e) {
      log.warn("Problem with scanning: '" + className + "'", e);
    }
  }

  /**
   * A class is reported when any snapshot annotation is missing from its current annotations. For
   * example, A with {X, Y} becoming {X} reports A. Classes not in the snapshot are skipped.
   */
  private Set<String> getClassNamesWithRemovedAnnotations(Map<String, AnnotationFinder.ClassInfo> newClassInfos) {
    Set<String> result = new HashSet<String>();
    for (Map.Entry<String, AnnotationFinder.ClassInfo> newClassEntry : newClassInfos.entrySet()) {
      String className = newClassEntry.getKey();
      Set<String> annotations = existingClassAnnotations.get(className);
      if (annotations == null) {
        continue;
      }
      for (String existingAnnotation : annotations) {
        boolean found = false;
        for (AnnotationFinder.AnnotationInfo newAnnotation : newClassEntry.getValue().getAnnotations()) {
          if (newAnnotation.getName().equals(existingAnnotation)) {
            found = true;
            break;
          }
        }
        if (!found) {
          result.add(className);
        }
      }
    }
    return result;
  }

  /**
   * Only the first call captures the snapshot and originalInfoNames, and later calls only empty
   * the finder's three maps.
   */
  public void clearState() {
    if (existingClassAnnotations == null) {
      existingClassAnnotations = getAnnotationNames(jrAnnotationFinder.jrGetClassInfos());
      originalInfoNames.addAll(existingClassAnnotations.keySet());
    }

    jrAnnotationFinder.jrGetClassInfos().clear();
    jrAnnotationFinder.jrGetOriginalInfos().clear();
    jrAnnotationFinder.jrGetAnnotated().clear();
  }

  /**
   * A class is reported when it is in both the snapshot and the current infos and has an
   * annotation the snapshot lacks. For example, A with {X} becoming {X, Z} reports A.
   */
  private Set<String> getClassNamesWithAddedAnnotations(Map<String, AnnotationFinder.ClassInfo> newClassInfos) {
    Set<String> result = new HashSet<String>();
    for (Map.Entry<String, Set<String>> existingClassEntry : existingClassAnnotations.entrySet()) {
      String existingClass = existingClassEntry.getKey();
      Set<String> existingAnnotations = existingClassEntry.getValue();
      AnnotationFinder.ClassInfo classInfo = newClassInfos.get(existingClass);
      if (classInfo == null) {
        continue;
      }
      for (AnnotationFinder.AnnotationInfo newClassAnnotation : classInfo.getAnnotations()) {
        boolean found = existingAnnotations.contains(newClassAnnotation.getName());
        if (!found) {
          result.add(existingClass);
        }
      }
    }
    return result;
  }

  private static Set<String> getAnnotationNames(AnnotationFinder.ClassInfo classInfo) {
    Set<String> result = new HashSet<String>(1);
    for (AnnotationFinder.AnnotationInfo ai : classInfo.getAnnotations()) {
      result.add(ai.getName());
    }
    return result;
  }

  /**
   * Classes whose ClassInfo is null are left out of the snapshot map.
   */
  private static Map<String, Set<String>> getAnnotationNames(Map<String, AnnotationFinder.ClassInfo> map) {
    Map<String, Set<String>> result = new HashMap<String, Set<String>>();
    for (Map.Entry<String, AnnotationFinder.ClassInfo> entry : map.entrySet()) {
      String className = entry.getKey();
      AnnotationFinder.ClassInfo classInfo = entry.getValue();
      if (classInfo == null) {
        continue;
      }
      Set<String> annotations = getAnnotationNames(classInfo);
      result.put(className, annotations);
    }
    return result;
  }

  public Set<String> getNewBeans() {
    return newBeans;
  }

  public Set<String> getOriginalInfoNames() {
    return originalInfoNames;
  }

  public void setArchivesCreated(Set<JrLoaderArchive> archivesCreated) {
    this.archivesCreated = archivesCreated;
  }

  public Set<String>  getRemovedAnnotationBeanClasses() {
    return removedAnnotationBeanClasses;
  }
}
