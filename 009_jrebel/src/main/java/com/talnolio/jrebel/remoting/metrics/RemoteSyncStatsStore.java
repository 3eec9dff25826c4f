/*
 * Stores sync times as lines of the form synctime:<value>, appended to a stats file in the user
 * home directory. It reads them back as integers and deletes the file to reset them. The write,
 * read and delete methods are synchronized on the single instance, so within this process they
 * never overlap. I/O errors are logged, not thrown, so a write can be lost and a read returns only
 * what was parsed before the failure.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemoteSyncStatsStore {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteSyncStatsStore.class);
  private static final RemoteSyncStatsStore instance = new RemoteSyncStatsStore();
  private static final String STORAGE_FILE_NAME = "jrebel-remote.stats";
  private static final String SYNC_TIME_PREFIX = "synctime";
  private static final String SEPARATOR = ":";

  private final File storageFile = new File(JRebelCommon.getUserHomeDir(), STORAGE_FILE_NAME);

  private RemoteSyncStatsStore() {}

  static RemoteSyncStatsStore getInstance() {
    return instance;
  }

  /**
   * The time is written as a long but read back as an Integer, so a value above Integer.MAX_VALUE
   * fails to parse in readSyncTime and is skipped.
   */
  synchronized void storeSyncTime(long time) {
    createDirs(storageFile.getParentFile());

    FileWriter writer = null;
    try {
      // Append mode, so each call adds exactly one line after the existing ones.
      writer = new FileWriter(storageFile, true);
      writer.write(SYNC_TIME_PREFIX + SEPARATOR + time + "\n");
    }
    catch (IOException e) {
      log.error(e);
    }
    finally {
      IOUtils.closeQuietly(writer);
    }
  }

  private static void createDirs(File folder) {
    if (!folder.exists() && !folder.mkdirs()) {
      log.warn("Failed to create directory {}", folder);
    }
  }

  @NotNull
  synchronized List<Integer> getSyncTimes() {
    if (!storageFile.exists()) {
      return Collections.emptyList();
    }

    List<Integer> timeList = new ArrayList<>();

    BufferedReader bufferedReader = null;
    String line;

    try {
      bufferedReader = new BufferedReader(new FileReader(storageFile));

      while ((line = bufferedReader.readLine()) != null) {
        if (line.startsWith(SYNC_TIME_PREFIX)) {
          Integer time = readSyncTime(line);
          if (time != null) {
            timeList.add(time);
          }
        }
      }
    }
    catch (IOException e) {
      log.error(e);
    }
    finally {
      IOUtils.closeQuietly(bufferedReader);
    }
    return timeList;
  }

  @Nullable
  private Integer readSyncTime(@NotNull String line) {
    // For example, "synctime:1500" splits into two parts and gives 1500. "synctime:1:2" has three
    // parts and gives null.
    String[] split = line.split(SEPARATOR);

    if (split.length != 2) {
      log.warn("Failed to read sync time from {} because of unexpected format", line);
      return null;
    }

    String lineWithLong = split[1];
    try {
      return Integer.valueOf(lineWithLong);
    } catch (NumberFormatException e) {
      log.error("Failed to parse sync time from " + line + ", time as string: " + lineWithLong, e);
      return null;
    }
  }

  synchronized void cleanStats() {
    // A missing file counts as already clean, so repeated calls only log when a delete of an
    // existing file fails.
    if (storageFile.exists()) {
      if (!storageFile.delete()) {
        log.error("Failed to delete stats store file {}", storageFile.getAbsolutePath());
      }
    }
  }
}
