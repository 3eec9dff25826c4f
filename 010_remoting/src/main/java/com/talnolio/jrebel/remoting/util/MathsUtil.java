package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Summaries of measured values (e.g. sync times in ms). The lists must not be empty.
 */
public class MathsUtil {

  public static double getMean(List<? extends Number> values) {
    double sum = 0;
    for (Number value : values) {
      sum += value.doubleValue();
    }
    return sum / values.size();
  }

  /**
   * @return the middle value, or the mean of the two middle values of an even count
   */
  public static double getMedian(List<? extends Number> values) {
    List<Double> sorted = new ArrayList<Double>();
    for (Number value : values) {
      sorted.add(value.doubleValue());
    }
    Collections.sort(sorted);
    int middle = sorted.size() / 2;
    return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
  }

  /**
   * @return the population standard deviation
   */
  public static double getStdDev(List<? extends Number> values) {
    double mean = getMean(values);
    double sum = 0;
    for (Number value : values) {
      sum += (value.doubleValue() - mean) * (value.doubleValue() - mean);
    }
    return Math.sqrt(sum / values.size());
  }

  /**
   * @return the value rounded to the nearest 100, e.g. 1249 to 1200
   */
  public static double roundTo100(double value) {
    return Math.round(value / 100) * 100.0;
  }
}
