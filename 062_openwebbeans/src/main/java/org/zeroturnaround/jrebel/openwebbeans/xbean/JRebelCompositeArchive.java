package org.zeroturnaround.jrebel.openwebbeans.xbean;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.xbean.finder.archive.Archive;
import org.apache.xbean.finder.archive.CompositeArchive;

/**
 * The archive of a class path entry that has rebel.xml directories: the JRebelArchive over those
 * directories first, then the original archive. Reload requests go to the parts that take them.
 */
public class JRebelCompositeArchive extends CompositeArchive implements JrLoaderArchive {

  private final List<Archive> archives;

  public JRebelCompositeArchive(Archive rebelArchive, Archive archive) {
    super(rebelArchive, archive);
    this.archives = Arrays.asList(rebelArchive, archive);
  }

  public void replacedClassloaders(Map<ClassLoader, ClassLoader> replacedClassloaders) {
    for (Archive a : archives) {
      if (a instanceof JrLoaderArchive) {
        ((JrLoaderArchive) a).replacedClassloaders(replacedClassloaders);
      }
    }
  }

  public boolean isDirty() {
    for (Archive a : archives) {
      if (a instanceof JrLoaderArchive && ((JrLoaderArchive) a).isDirty()) {
        return true;
      }
    }
    return false;
  }
}
