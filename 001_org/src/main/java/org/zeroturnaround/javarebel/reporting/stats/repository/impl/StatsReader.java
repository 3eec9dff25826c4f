/*
 * Parses the binary statistics file into a StatsHolder. read loads the whole channel into one
 * buffer, then parse checks the header ints and reads the string table, properties table, common
 * data and days table in fixed order. Any remaining bytes are kept as tail. Every failed check
 * goes through expect, which throws IOException with the buffer position.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;

class StatsReader {

  public StatsHolder read(FileChannel channel) throws IOException, RuntimeException {
    // Files over 512 KiB are rejected before a buffer of the file's size is allocated.
    if (channel.size() > 524288L) {
      throw new IllegalStateException("File too large");
    }
    ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
    // One read may fill only part of the buffer, so it repeats until read returns 0 or -1.
    while (channel.read(buffer) > 0) {
      /* no op */
    }
    buffer.position(0);
    return parse(buffer);
  }

  private void expect(boolean condition, String failMessage, ByteBuffer buf) throws IOException {
    if (!condition) {
      throw new IOException("Parsing error at " + buf.position() + ": "
          + failMessage);
    }
  }

  private StatsHolder parse(ByteBuffer buf) throws IOException {
    StatsHolder stats = new StatsHolder();
    // Each header int must match exactly; the first mismatch aborts parsing.
    expect(buf.getInt() == -1897535268, "Not a statistics file", buf);
    expect(buf.getInt() == 1, "Unknown version", buf);
    expect(buf.getInt() == 4097, "STRING_TABLE_TAG expected", buf);
    parseStringTable(stats, buf);
    expect(buf.getInt() == 4098, "PROPERTIES_TABLE_TAG expected", buf);
    parsePropertiesTag(stats, buf);
    expect(buf.getInt() == 4099, "COMMON_DATA_TAG expected", buf);
    parseCommonData(stats, buf);
    expect(buf.getInt() == 4100, "DAYS_TABLE_TAG expected", buf);
    parseDaysTable(stats, buf);
    if (buf.limit() > buf.position()) {
      stats.tail = new byte[buf.limit() - buf.position()];
      buf.get(stats.tail);
    }
    return stats;
  }

  private void parseCommonData(StatsHolder stats, ByteBuffer buf) {
    // n is a byte count. At most one long per CommonFieldId is read. Example: with six fields, n = 56
    // reads six longs and keeps 8 bytes as unknown data.
    int n = buf.getInt();
    stats.commonData = new long[CommonFieldId.values().length];
    int fieldsToRead = Math.min(n / 8, stats.commonData.length);
    // The long view starts at the current position but does not move buf, hence the explicit
    // advance on the next line.
    buf.asLongBuffer().get(stats.commonData, 0, fieldsToRead);
    buf.position(buf.position() + fieldsToRead * 8);
    if (n > fieldsToRead * 8) {
      stats.unknownCommonData = new byte[n - fieldsToRead * 8];
      buf.get(stats.unknownCommonData);
    }
  }

  private void parseDaysTable(StatsHolder stats, ByteBuffer buf) throws IOException {
    stats.dayTable = new HashMap<Integer, DayHolder>();
    int n = buf.getInt();
    for (int i = 0; i < n; i++) {
      int len = buf.getInt();
      // len covers dayId, propertiesId and 11 longs, so the minimum is 96; e.g. len 104 leaves 8
      // extra bytes kept as unknown data.
      expect(len >= 96, "day entry too short", buf);
      int dayId = buf.getInt();
      expect(!stats.dayTable.containsKey(dayId), "duplicate day", buf);
      int propertiesId = buf.getInt();
      // Checked against the properties table, which must already be parsed.
      expect(0 <= propertiesId && propertiesId <= stats.propertiesTable.length, "invalid properties id", buf);
      long[] fieldData = new long[11];
      buf.asLongBuffer().get(fieldData);
      buf.position(buf.position() + fieldData.length * 8);
      byte[] unknowData = null;
      if (len > fieldData.length * 8 + 8) {
        unknowData = new byte[len - fieldData.length * 8 - 8];
        buf.get(unknowData);
      }
      DayHolder holder = new DayHolder(dayId);
      holder.fieldData = fieldData;
      holder.propertiesId = propertiesId;
      holder.unknownData = unknowData;
      stats.dayTable.put(dayId, holder);
    }
  }

  private void parsePropertiesTag(StatsHolder stats, ByteBuffer buf) throws IOException {
    int m = buf.getInt();
    stats.propertiesTable = new int[m][];
    for (int i = 0; i < m; i++) {
      int n = buf.getInt();
      // Each map holds n int pairs, stored flat with pair j at 2j and 2j+1.
      int[] map = new int[n * 2];
      for (int j = 0; j < n; j++) {
        map[2 * j] = buf.getInt();
        map[2 * j + 1] = buf.getInt();
      }
      stats.propertiesTable[i] = map;
    }
  }

  private void parseStringTable(StatsHolder stats, ByteBuffer buf) throws IOException {
    int n = buf.getInt();
    stats.stringTable = new String[n];
    for (int i = 0; i < n; i++) {
      // Each string is a length in bytes followed by UTF-8 bytes.
      int len = buf.getInt();
      byte[] chars = new byte[len];
      buf.get(chars);
      stats.stringTable[i] = new String(chars, 0, len, "UTF-8");
    }
  }
}
