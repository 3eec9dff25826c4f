/*
 * Supplies the shared class-source helper with JarFile and JarEntry types, creating a JarEntry for
 * each name added from RebelSource directories.
 */
package org.zeroturnaround.jrebel.websphere.scanning.was;

import java.io.File;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassSourceMappedJarImplHelper extends ClassSourceHelper<JarFile, JarEntry> {

  public ClassSourceMappedJarImplHelper(File rawJarFile) {
    super(rawJarFile);
  }

  @Override
  protected JarEntry newEntry(String name) {
    return new JarEntry(name);
  }
}
