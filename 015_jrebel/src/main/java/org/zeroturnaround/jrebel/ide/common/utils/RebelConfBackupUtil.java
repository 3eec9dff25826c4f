/*
 * Copies the two configuration files named in Xml to hidden backup copies inside a project and
 * copies them back on request. backup and restore both locate the backup folder through
 * getBackupDir, so a restore looks first where a backup would be written now. A restore finds
 * something only after a backup has created the file; if no backup exists, it reports false rather
 * than failing.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Backup and restore rebel.xml and rebel-remote.xml. Tries to find a preferred
 * backup location, currently defaults to .settings folder. If preferred backup
 * location doesn't exist, defaults to project root.
 */
public class RebelConfBackupUtil {

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * Checked in order, and the first entry that exists under the project root wins; if none exists,
   * the project root itself holds the backups.
   */
  private static final String[] backupFolders = new String[] { ".settings" };

  /**
   * Returns false without copying when the file or the project root is missing, or when the file
   * name is not one of the Xml originals. The copy replaces any earlier backup of the same type,
   * and true means the copy finished.
   */
  public static boolean backup(@NotNull final File projectRoot, @NotNull final File file) {
    log.debug("Trying to backup " + file + " to project root " + projectRoot);
    if (!file.exists()) {
      return false;
    }
    if (!projectRoot.exists()) {
      return false;
    }
    // Only the bare file name is compared, case-sensitively, so "rebel.xml" from any directory
    // maps to REBEL_XML, while "Rebel.xml" is rejected.
    final Xml conf = findConfType(file);
    if (conf == null) {
      return false;
    }

    try {
      FileUtils.copyFile(file, new File(getBackupDir(projectRoot), conf.backupName));
      return true;
    } catch (final IOException e) {
      log.error("Failed to back up " + file);
      log.error(e);
      return false;
    }
  }

  @Nullable
  private static Xml findConfType(@NotNull final File file) {
    for (final Xml xml : Xml.values()) {
      if (xml.originalName.equals(file.getName())) {
        return xml;
      }
    }
    return null;
  }

  @NotNull
  private static File getBackupDir(@NotNull final File projectRoot) {
    File targetFile = projectRoot;
    for (final String folder : backupFolders) {
      final File f = new File(projectRoot, folder);
      if (f.exists()) {
        targetFile = f;
        break;
      }
    }
    return targetFile;
  }

  /**
   * The restored file is always written as targetDir plus the original name. With overwrite false,
   * an existing target makes this return false before any backup is looked up.
   */
  public static boolean restore(@NotNull final File projectRoot, @NotNull final File targetDir, @NotNull final Xml file, final boolean overwrite) {
    log.debug("Trying to restore " + file.originalName + " from project root " + projectRoot + " to " + targetDir + " can overwrite: " + overwrite);
    final File targetFile = new File(targetDir, file.originalName);
    if (!overwrite && targetFile.exists()) {
      log.debug(targetFile + "already exists, can't overwrite");
      return false;
    }

    final File xmlBackup = findBackup(projectRoot, file);
    if (xmlBackup == null) {
      log.debug("Did not find backed up " + file.originalName);
      return false;
    }

    try {
      FileUtils.copyFile(xmlBackup, targetFile);
      return true;
    } catch (final IOException e) {
      log.error(e);
      return false;
    }
  }

  /**
   * Looks in the current preferred folder first and then in the project root, so a backup made
   * before the preferred folder existed is still found after that folder is created.
   */
  @Nullable
  private static File findBackup(@NotNull final File projectRoot, @NotNull final Xml file) {
    File backupFile;
    final File preferredBackupDir = getBackupDir(projectRoot);

    if ((backupFile = new File(preferredBackupDir, file.backupName)).exists()) {
      return backupFile;
    }
    if ((backupFile = new File(projectRoot, file.backupName)).exists()) {
      return backupFile;
    }
    return null;
  }

  public static enum Xml {
    REBEL_XML("rebel.xml"), REBEL_REMOTE_XML("rebel-remote.xml");

    private final String originalName, backupName;

    Xml(final String name) {
      originalName = name;
      backupName = generateBackupName(name);
    }

    /**
     * For example, "rebel.xml" becomes ".rebel.xml.bak", a dot-prefixed name that sits beside
     * other project files.
     */
    private static String generateBackupName(final String name) {
      return String.format(".%s.bak", name);
    }
  }
}
