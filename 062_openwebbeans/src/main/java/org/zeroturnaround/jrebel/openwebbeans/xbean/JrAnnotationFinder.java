/*
 * Declares what a wrapped annotation finder exposes: its class-info and annotation maps, reading
 * one class definition from a stream, linking, its archive, rescanning, resetting state and
 * reporting new class names.
 */
package org.zeroturnaround.jrebel.openwebbeans.xbean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.xbean.finder.AnnotationFinder;
import org.apache.xbean.finder.archive.Archive;

public interface JrAnnotationFinder {
  AnnotationFinderHelper getAnnotationFinderHelper();
  Map<String, AnnotationFinder.ClassInfo> jrGetClassInfos();
  Map<String, ?> jrGetAnnotated();
  Map<String, ?> jrGetOriginalInfos();
  void jrReadClassDef(String className, InputStream in) throws IOException;
  AnnotationFinder jrLink();
  Archive jrGetArchive();
  boolean rescan();
  /**
   * Unlike the no-argument rescan, this overload returns nothing.
   */
  void rescan(Map<ClassLoader, ClassLoader> replacedClassloaders);
  void reset();
  void clearState();
  Set<String> newClasses();
}
