/*
 * Supplies the shared class-source helper with plain ZipFile and ZipEntry types, creating a
 * ZipEntry for each name added from RebelSource directories.
 */
package org.zeroturnaround.jrebel.websphere.scanning.was;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassSourceDirectZipImplHelper extends ClassSourceHelper<ZipFile, ZipEntry> {

  public ClassSourceDirectZipImplHelper(File rawJarFile) {
    super(rawJarFile);
  }

  @Override
  protected ZipEntry newEntry(String name) {
    return new ZipEntry(name);
  }
}
