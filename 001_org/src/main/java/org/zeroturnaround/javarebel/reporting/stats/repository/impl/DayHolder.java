package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

/**
 * One day of statistics. propertiesId is 0 for a day without properties, else the properties
 * table's entry propertiesId - 1.
 */
class DayHolder {

  final int id;
  long[] fieldData = new long[DailyFieldId.values().length];
  int propertiesId;
  byte[] unknownData;
  Map<String, String> properties;

  DayHolder(int id) {
    this.id = id;
  }

  /**
   * Resolves propertiesId against the tables of the holder the day was read from, once.
   */
  void initProperties(StatsHolder holder) {
    if (properties != null) {
      return;
    }
    properties = new HashMap<String, String>();
    if (propertiesId > 0) {
      int[] map = holder.propertiesTable[propertiesId - 1];
      for (int i = 0; i + 1 < map.length; i += 2) {
        properties.put(holder.stringTable[map[i]], holder.stringTable[map[i + 1]]);
      }
    }
  }
}
