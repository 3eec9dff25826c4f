/*
 * Keeps one roundtrip sample per line in a file in the user home directory, appending on every
 * store so samples survive restarts until cleanStats deletes the file. getProps reads all samples
 * back and reduces them to a rounded mean and a maximum. File access is synchronized on the
 * instance, so reads, appends and deletion through one store do not interleave.
 */
package org.zeroturnaround.jrebel.ide.debugger.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * <p>Stores debugger request roundtrip times in a file</p>
 */
public class DebuggerStatsStore {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(DebuggerStatsStore.class);
  private static final String STORAGE_FILE_NAME = "jrebel-debugger.stats";
  private static final String ROUNDTRIP_PREFIX = "dbgrt";
  private static final String SEPARATOR = ":";

  /**
   * The parent is the user home directory, which is created on the first write if it is missing.
   */
  private final File storageFile = new File(JRebelConfiguration.getUserHomeDir(), STORAGE_FILE_NAME);

  private static final String METRICS_KEY_REQUEST_ROUNDTRIP_MEAN = "debugger.request-roundtrip.mean";
  private static final String METRICS_KEY_REQUEST_ROUNDTRIP_MAX = "debugger.request-roundtrip.max";

  public synchronized void storeRequestRoundtripTime(long totalTimeInMs) {
    // If the directory cannot be made, only a warning is logged; the FileWriter below then fails,
    // that failure is logged, and the sample is lost.
    createDirs(storageFile.getParentFile());
    try (FileWriter fw = new FileWriter(storageFile, true)) {
      // Each line is prefix, colon, value: dbgrt:120 records 120 ms.
      fw.write(ROUNDTRIP_PREFIX + SEPARATOR + totalTimeInMs + "\n");
    }
    catch (IOException e) {
      log.error(e);
    }
  }

  private static void createDirs(File dir) {
    if (!dir.exists() && !dir.mkdirs()) {
      log.warn("Failed to create directory {}", dir);
    }
  }

  @NotNull
  synchronized List<Integer> getRequestRoundtripTimes() {
    // No file means no samples since the last clean, so an empty list is returned.
    if (!storageFile.exists()) {
      return Collections.emptyList();
    }
    List<Integer> result = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(storageFile))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines without the prefix are skipped silently.
        if (line.startsWith(ROUNDTRIP_PREFIX)) {
          Integer parsedTime = readRequestRoundtripTime(line);
          if (parsedTime != null) {
            result.add(parsedTime);
          }
        }
      }
    }
    catch (IOException e) {
      // On a read error, the samples parsed before it are still returned.
      log.error(e);
    }
    return result;
  }

  @Nullable
  private Integer readRequestRoundtripTime(@NotNull String line) {
    String[] parts = line.split(SEPARATOR);
    // Any line without exactly one colon is rejected, for example dbgrt:1:2.
    if (parts.length != 2) {
      log.warn("Failed to read sync time from {} because of unexpected format", line);
      return null;
    }
    String timeAsString = parts[1];
    try {
      // The value is written as a long but read as an Integer, so times beyond the int range fail
      // here, are logged and are dropped.
      return Integer.valueOf(timeAsString);
    }
    catch (NumberFormatException e) {
      log.error("Failed to parse sync time from " + line + ", time as string: " + timeAsString, e);
      return null;
    }
  }

  public synchronized void cleanStats() {
    if (storageFile.exists()) {
      if (!storageFile.delete()) {
        log.error("Failed to delete stats store file {}", storageFile.getAbsolutePath());
      }
    }
  }

  public Map<String, Object> getProps() {
    Map<String, Object> result = new HashMap<>();

    List<Integer> times = getRequestRoundtripTimes();
    // With no samples the map stays empty, so the mean and max keys are absent from the report
    // rather than zero.
    if (times.isEmpty()) {
      log.info("No debug session since last stats, skipping sending debug request roundtrip stats");
      return result;
    }

    // getAsDouble cannot throw here because the list is non-empty; samples 100 and 151 average
    // 125.5, which rounds to 126, and the max is 151.
    double average = times.stream().mapToInt(i -> i).average().getAsDouble();
    int roundedAverage = (int) Math.round(average);
    result.put(METRICS_KEY_REQUEST_ROUNDTRIP_MEAN, (int) Math.round(average));

    int max = times.stream().mapToInt(i -> i).max().getAsInt();
    result.put(METRICS_KEY_REQUEST_ROUNDTRIP_MAX, max);

    log.trace("Sending mean {} ({}), max {}", roundedAverage, average, max);
    return result;
  }
}
