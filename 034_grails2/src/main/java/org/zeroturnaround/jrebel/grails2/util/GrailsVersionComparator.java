/*
 * Orders dotted version strings by their numeric segments from left to right, recursing on the
 * text after the first dot; null or empty values sort after non-empty ones, so "2.1" comes before
 * "2".
 */
package org.zeroturnaround.jrebel.grails2.util;

import java.util.Comparator;

public class GrailsVersionComparator implements Comparator<String> {

  public int compare(final String v1, final String v2) {
    if (v1 == null && v2 == null)
      return 0;
    if (v2 == null)
      return -1;
    if (v1 == null)
      return 1;
    if (v1.length() == 0 && v2.length() == 0)
      return 0;
    if (v1.length() > 0 && v2.length() == 0)
      return -1;
    if (v1.length() == 0 && v2.length() > 0)
      return 1;
    int pos1 = v1.indexOf('.');
    int pos2 = v2.indexOf('.');
    Integer num1 = pos1 >= 0 ? getInteger(v1, pos1) : getInteger(v1, -1);
    Integer num2 = pos2 >= 0 ? getInteger(v2, pos2) : getInteger(v2, -1);
    // Segments compare as numbers, so "2.10" sorts after "2.9" because 10 > 9.
    if (!num1.equals(num2))
      return num1.compareTo(num2);

    String tail1 = pos1 > 0 ? v1.substring(pos1 + 1, v1.length()) : "";
    String tail2 = pos2 > 0 ? v2.substring(pos2 + 1, v2.length()) : "";
    return compare(tail1, tail2);
  }

  /**
   * A segment such as "0-RC1" falls back to its digits, giving 1; a segment with no digits yields
   * 0.
   */
  private Integer getInteger(final String v1, final int pos1) {
    String substring = pos1 == -1 ? v1 : v1.substring(0, pos1);
    try {
      return Integer.valueOf(substring);
    } catch (NumberFormatException e) {
      try {
        return Integer.valueOf(substring.replaceAll("[^\\d.]", ""));
      } catch (NumberFormatException e2) {
        return 0;
      }
    }
  }
}
