package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.util.Map;

/**
 * Stores the usage statistics: common fields, and per day (days since the epoch) fields and
 * properties. Changes are kept until commit() writes them.
 */
public interface StatisticsRepository {

  long getCommonField(CommonFieldId fieldId);

  void setCommonField(CommonFieldId fieldId, long value);

  void incrementCommonField(CommonFieldId fieldId, long value);

  long getDailyField(long daysSinceEpoch, DailyFieldId fieldId);

  long getDailyField(long daysSinceEpoch, DailyFieldId fieldId, long defaultValue);

  void setDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value);

  void incrementDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value);

  Map<String, String> getDailyProperties(long daysSinceEpoch);

  void setDailyProperties(long daysSinceEpoch, Map<String, String> properties);

  boolean isDailyInfoExists(long dayId);

  boolean commit();

  long getLoadTimeInMillis();
}
