package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

/**
 * The content of a statistics file: the string table, the properties table (key and value ids,
 * interleaved), the common fields, the days, and any bytes the reader didn't know.
 */
class StatsHolder {

  String[] stringTable;
  int[][] propertiesTable;
  long[] commonData;
  byte[] unknownCommonData;
  Map<Integer, DayHolder> dayTable;
  byte[] tail;
}
