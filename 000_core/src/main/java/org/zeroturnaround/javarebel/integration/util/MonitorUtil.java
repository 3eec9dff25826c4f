package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks, per thread, that code runs inside a named section, so a nested call can tell (say, to
 * return at once instead of recursing).
 */
public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> active = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Map<String, Integer> m = active.get();
    Integer n = m.get(key);
    m.put(key, n == null ? 1 : n + 1);
  }

  public static void exit(String key) {
    Map<String, Integer> m = active.get();
    Integer n = m.get(key);
    if (n == null || n <= 1)
      m.remove(key);
    else
      m.put(key, n - 1);
  }

  public static boolean isActive(String key) {
    return active.get().containsKey(key);
  }
}
