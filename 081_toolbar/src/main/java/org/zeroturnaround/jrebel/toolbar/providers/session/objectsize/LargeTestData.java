package org.zeroturnaround.jrebel.toolbar.providers.session.objectsize;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * Map of 1000 arrays of increasing length filled with BigInteger values.
 */
public class LargeTestData {
  final HashMap<String, Object> map = new HashMap<String, Object>();
  public LargeTestData() {
    // Lengths run 0 to 999, so the map holds 0 + 1 + ... + 999 = 499,500 BigInteger elements.
    for (int i = 0; i < 1000; i++) {
      Object array[] = new Object[i];
      for (int j = 0; j < i; j++) {
        array[j] = BigInteger.valueOf(j);
      }
      map.put("array" + i, array);
    }
  }
}
