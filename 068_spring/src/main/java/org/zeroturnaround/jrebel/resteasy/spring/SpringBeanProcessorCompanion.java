package org.zeroturnaround.jrebel.resteasy.spring;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpringBeanProcessorCompanion {
  /**
   * Returns the names from newNames that are not already in existingNameArray.
   */
  public static String[] diff(String[] existingNameArray, List<String> newNames) {
    // The set drops duplicates and order, so existing {a} with new [a, b, b] gives {b}. A null
    // existing array removes nothing.
    final Set<String> diff = new HashSet<String>(newNames);
    if (existingNameArray != null) {
      for (String s : existingNameArray) {
        diff.remove(s);
      }
    }
    return diff.toArray(new String[diff.size()]);
  }
}
