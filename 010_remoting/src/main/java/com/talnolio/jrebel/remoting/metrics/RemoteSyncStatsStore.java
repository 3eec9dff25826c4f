/*
 * Records sync times in an append-only file, one line per time in the form prefix, colon, value.
 * storeSyncTime appends a line, getSyncTimes reads back every parsable value, and cleanStats
 * deletes the file. All three are synchronized on the singleton, so a read never interleaves with
 * a write or a delete.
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

/**
 * This class saves and loads remote sync times from a file in home folder.
 */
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

  synchronized void storeSyncTime(long time) {
    FileWriter writer = null;
    try {
      // Opened in append mode, which creates the file if it is missing and otherwise keeps earlier
      // entries.
      writer = new FileWriter(storageFile, true);
      writer.write(SYNC_TIME_PREFIX + SEPARATOR + time + "\n");
    } catch (IOException ex) {
      log.error(ex);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  @NotNull
  synchronized List<Integer> getSyncTimes() {
    if (!storageFile.exists()) {
      // A missing file, for example right after cleanStats, yields an empty immutable list.
      return Collections.emptyList();
    }
    final List<Integer> result = new ArrayList<Integer>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(storageFile));
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines without the prefix are ignored.
        if (line.startsWith(SYNC_TIME_PREFIX)) {
          Integer time = readSyncTime(line);
          if (time != null) {
            result.add(time);
          }
        }
      }
    } catch (IOException ex) {
      log.error(ex);
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return result;
  }

  @Nullable
  private Integer readSyncTime(@NotNull String line) {
    int value;
    // Example: "synctime:1500" splits into two parts and yields 1500, while "synctime:1:2" has
    // three parts and yields null.
    String[] splitted = line.split(SEPARATOR);
    if (splitted.length != 2) {
      log.warn("Failed to read sync time from {} because of unexpected format", line);
      return null;
    }
    String timeStr = splitted[1];
    try {
      // A time is written as a long but parsed as an int here, so any value outside the int range
      // throws and is logged and skipped.
      value = Integer.valueOf(timeStr);
    } catch (NumberFormatException ex) {
      log.error("Failed to parse sync time from " + line + ", time as string: " + timeStr, ex);
      return null;
    }
    return value;
  }

  synchronized void cleanStats() {
    if (!storageFile.exists()) {
      return;
    }
    // A failed delete is only logged, and later reads still return the old entries.
    if (!storageFile.delete()) {
      log.error("Failed to delete stats store file {}", storageFile.getAbsolutePath());
    }
  }
}
