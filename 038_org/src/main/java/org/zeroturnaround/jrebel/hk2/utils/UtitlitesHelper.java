/*
 * Clears four static cache maps of HK2's Utilities class through reflection whenever run() is
 * invoked.
 */
package org.zeroturnaround.jrebel.hk2.utils;

import java.lang.reflect.Field;
import java.util.Map;

import org.jvnet.hk2.internal.Utilities;

public class UtitlitesHelper implements Runnable {

  @Override
  public void run() {
    resetField("fieldCache");
    resetField("methodKeyCache");
    resetField("postConstructCache");
    resetField("preDestroyCache");
  }

  @SuppressWarnings("unchecked")
  private void resetField(String fieldName) {
    try {
      Field f = Utilities.class.getDeclaredField(fieldName);
      f.setAccessible(true);
      // Passing null works because these fields are static; a missing field throws and stops run()
      // before later caches are reset.
      Map m = (Map) f.get(null);
      m.clear();
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
