package org.zeroturnaround.jrebel.openwebbeans.openejb;

/**
 * Added to OpenEJB's ScheduleData by ScheduleDataCBP: the schedule as a string, so schedules of
 * two deployments can be compared.
 */
public interface JrScheduleData {

  String toJrString();
}
