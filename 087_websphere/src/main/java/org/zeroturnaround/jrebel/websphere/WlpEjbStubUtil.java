package org.zeroturnaround.jrebel.websphere;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Tracks per-thread state of stub creation.
 */
public class WlpEjbStubUtil {

  /**
   * The map is per thread, so it needs no locking; nested creations of different stubs keep
   * separate entries.
   */
  private static final ThreadLocal<Map<Key, State>> context = new ThreadLocal<Map<Key, State>>();

  /**
   * Called when stub creation starts.
   */
  public static void enter(ClassLoader cl, String name) {
    Map<Key, State> m = context.get();
    if (m == null) {
      m = new HashMap<Key, State>();
      context.set(m);
    }
    Key k = new Key(cl, name);
    // A repeated enter for the same loader and name discards any earlier mark.
    m.put(k, new State());
  }

  /**
   * Tells that the stub will dispatch to a JRebel-managed interface.
   */
  public static void markReloadable(ClassLoader cl, String name, Class<?> c) {
    Map<Key, State> m = context.get();
    // Outside an enter/exit pair the mark is ignored.
    if (m == null) return;
    State s = m.get(new Key(cl, name));
    if (s != null) {
      s.setReloadable(c);
    }
  }

  /**
   * Returns the interface marked as reloadable for the stub.
   * @return non-null Class value if interface is reloadable
   * @see org.zeroturnaround.jrebel.websphere.WlpEjbStubUtil#markReloadable
   */
  public static Class<?> getReloadable(ClassLoader cl, String name) {
    Map<Key, State> m = context.get();
    if (m == null) return null;
    State s = m.get(new Key(cl, name));
    if (s != null) {
      return s.getReloadable();
    }
    return null;
  }

  /**
   * Called when stub creation ends.
   */
  public static void exit(ClassLoader cl, String name) {
    Map<Key, State> m = context.get();
    if (m == null) return;
    m.remove(new Key(cl, name));
    // The empty map is dropped so the thread holds nothing between stub creations.
    if (m.isEmpty()) context.set(null);
  }

  private static class Key {
    private final ClassLoader cl;
    private final String name;

    Key(ClassLoader cl, String name) {
      this.cl = cl;
      this.name = name;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Key k = (Key)o;
      return MiscUtil.objectEquals(cl, k.cl) && MiscUtil.objectEquals(name, k.name);
    }

    @Override
    public int hashCode() {
      // The name must be non-null or this throws NullPointerException; a null loader hashes as 0.
      return System.identityHashCode(cl) ^ name.hashCode();
    }
  }

  private static class State {

    Class<?> reloadable;

    Class<?> getReloadable() {
      return reloadable;
    }

    void setReloadable(Class<?> c) {
      reloadable = c;
    }
  }
}
