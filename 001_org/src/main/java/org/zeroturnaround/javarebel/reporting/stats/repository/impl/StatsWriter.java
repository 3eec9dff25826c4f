package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a statistics file in the layout StatsReader reads. The string and properties tables are
 * built anew from the days' properties.
 */
class StatsWriter {

  public void write(FileChannel channel, StatsHolder stats) throws IOException {
    List<String> strings = new ArrayList<String>();
    Map<String, Integer> stringIds = new HashMap<String, Integer>();
    List<int[]> propertiesTable = new ArrayList<int[]>();
    for (DayHolder day : stats.dayTable.values()) {
      day.initProperties(stats);
    }
    for (DayHolder day : stats.dayTable.values()) {
      if (day.properties.isEmpty()) {
        day.propertiesId = 0;
        continue;
      }
      int[] map = new int[day.properties.size() * 2];
      int j = 0;
      for (Map.Entry<String, String> e : day.properties.entrySet()) {
        map[j++] = stringId(e.getKey(), strings, stringIds);
        map[j++] = stringId(e.getValue(), strings, stringIds);
      }
      propertiesTable.add(map);
      day.propertiesId = propertiesTable.size();
    }
    stats.stringTable = strings.toArray(new String[0]);
    stats.propertiesTable = propertiesTable.toArray(new int[0][]);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(-1897535268);
    out.writeInt(1);
    out.writeInt(4097);
    out.writeInt(stats.stringTable.length);
    for (String s : stats.stringTable) {
      byte[] b = s.getBytes("UTF-8");
      out.writeInt(b.length);
      out.write(b);
    }
    out.writeInt(4098);
    out.writeInt(stats.propertiesTable.length);
    for (int[] map : stats.propertiesTable) {
      out.writeInt(map.length / 2);
      for (int id : map) {
        out.writeInt(id);
      }
    }
    out.writeInt(4099);
    byte[] unknownCommon = stats.unknownCommonData == null ? new byte[0] : stats.unknownCommonData;
    out.writeInt(stats.commonData.length * 8 + unknownCommon.length);
    for (long v : stats.commonData) {
      out.writeLong(v);
    }
    out.write(unknownCommon);
    out.writeInt(4100);
    out.writeInt(stats.dayTable.size());
    for (DayHolder day : stats.dayTable.values()) {
      byte[] unknown = day.unknownData == null ? new byte[0] : day.unknownData;
      out.writeInt(8 + day.fieldData.length * 8 + unknown.length);
      out.writeInt(day.id);
      out.writeInt(day.propertiesId);
      for (long v : day.fieldData) {
        out.writeLong(v);
      }
      out.write(unknown);
    }
    if (stats.tail != null) {
      out.write(stats.tail);
    }
    out.flush();
    ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  private int stringId(String s, List<String> strings, Map<String, Integer> ids) {
    Integer id = ids.get(s);
    if (id == null) {
      id = strings.size();
      strings.add(s);
      ids.put(s, id);
    }
    return id;
  }
}
