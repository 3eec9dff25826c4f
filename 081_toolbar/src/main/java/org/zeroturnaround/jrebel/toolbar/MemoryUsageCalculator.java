/*
 * Estimates how much memory an object and everything it references takes, and returns the total as
 * a decimal byte string. The static sizeOf(Object) first checks a time-stamped cache, then creates
 * a calculator and calls calculate(). calculate() starts the worker thread and waits up to one
 * second; on timeout it sets the shared volatile skip flag, which makes the recursive walk stop
 * descending, and waits half a second more. The walk adds header, primitive and reference sizes,
 * follows references once per distinct identity hash through a UniqueCheker, and remembers each
 * class's field layout in per-run maps. Results that took over 50 ms are cached for half an hour.
 */
package org.zeroturnaround.jrebel.toolbar;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Collects memory usage for object and its references.
 * Uses some heuristics to limit collecting time in worst cases.
 * Caches results of sizing in application WeakHashMap.
 */
public class MemoryUsageCalculator extends Thread {

  protected static final Logger logger = LoggerFactory.getLogger("Toolbar");

  /**
   * The static block below replaces this and HEADER_SIZE based on the VM name.
   */
  private static int REFERENCE_SIZE = 4;

  private static int HEADER_SIZE = 8;

  private static final int LONG_SIZE = 8;

  private static final int INT_SIZE = 4;

  private static final int BYTE_SIZE = 1;

  private static final int BOOLEAN_SIZE = 1;

  private static final int CHAR_SIZE = 2;

  private static final int SHORT_SIZE = 2;

  private static final int FLOAT_SIZE = 4;

  private static final int DOUBLE_SIZE = 8;

  /**
   * Every object or array total is rounded up to a multiple of this.
   */
  private static final int ALIGNMENT = 8;

  /**
   * Placeholder result. calculate() compares against it to tell whether the worker has finished,
   * and it is also what callers get when sizing throws or runs too long.
   */
  private static final String DEFAULT = "?";

  static {
    // Any VM name containing "64" is treated as a 64-bit VM, with 8-byte references and 16-byte
    // headers; any other name gets 4 and 8.
    if (System.getProperties().get("java.vm.name").toString().contains("64")) {
      REFERENCE_SIZE = 8;
      HEADER_SIZE = 16;
    } else {
      REFERENCE_SIZE = 4;
      HEADER_SIZE = 8;
    }
  }

  /**
   * Holder class for big time consuming objects.
   */
  private static class Entry {

    /**
     * Already formatted, possibly with the "+" partial marker, so a cache hit returns it directly.
     */
    final String size;

    /**
     * Wall-clock milliseconds when the entry was stored; sizeOf(Object) compares it against
     * OBJECT_CACHE_TIME.
     */
    final long time;

    Entry(String size, long time) {
      this.size = size;
      this.time = time;
    }

  }

  /**
   * Cache for objects where calculating take more than
   * {@link #MIN_OBJECT_TIME_TO_BE_CACHED} milliseconds.
   */
  private static final Map<Object, Entry> bigObjectsCache = Collections.<Object, Entry>synchronizedMap(new WeakHashMap<Object, Entry>());

  /**
   * calculate() waits this long, then half as long again after setting skip, so one call blocks
   * for roughly 1.5 seconds at most.
   */
  private static final long MAX_OBJECT_CALCULATING_TIME = 1000L;

  /**
   * Threshold after which big objects are stored in {@link #bigObjectsCache}.
   */
  private static final long MIN_OBJECT_TIME_TO_BE_CACHED = 50L;

  /**
   * Cache expire time.
   */
  private static final long OBJECT_CACHE_TIME = 1800000L; // half an hour

  private final Object target;

  /**
   * Set by calculate() on timeout or by sizeOf on stack overflow. Once it is set, every further
   * recursive sizeOf call returns 0, and the result gets a "+" suffix to mark it as a lower bound.
   */
  private volatile boolean skip = false;

  /**
   * Volatile so the calling thread sees the string written by the worker thread.
   */
  private volatile String result = DEFAULT;

  /**
   * Reachable only through the static sizeOf(Object); each instance is a single-use thread.
   */
  private MemoryUsageCalculator(Object target) {
    this.target = target;
  }

  @Override
  public void run() {
    try {
      long time = System.currentTimeMillis();
      logger.debug("Sizing {}", MiscUtil.identityToString(target));

      final UniqueCheker uc = new UniqueCheker();
      // Both class maps are local to this run, so field layouts are computed again for each new
      // calculator.
      final long size = sizeOf(target, uc, new HashMap<Class<?>, Integer>(), new HashMap<Class<?>, List<Field>>());

      logger.debug("Sizing done {}", MiscUtil.identityToString(target));
      logger.trace("Sizing data size in bytes: " + size + ", different elements: " + uc.size() + ", duplicate references hit: " + uc.dup()
          + ", data collection time " + (System.currentTimeMillis() - time) + ", all collected " + (!skip));
      // If skip was set during the walk, the string carries a trailing "+".
      result = humanReadableByteCount(size, false);
    } catch (Exception e) {
      // On failure result stays "?", which calculate() then returns.
      logger.error("Sizing of " + MiscUtil.identityToString(target) + " failed", e);
    }
  }

  /**
   * The si flag is ignored. With 1032 bytes the result is "1032", or "1032+" if the walk was cut
   * short.
   */
  private String humanReadableByteCount(long bytes, boolean si) {
    if (skip) {
      return "" + bytes + "+";
    }

    return "" + bytes;
  }

  /**
   * join can return early on interrupt. The loop recomputes the remaining time from the start
   * time, so the total wait stays about maxWait, and it ends as soon as the thread dies.
   */
  private void waitQuietly(long maxWait) {
    final long startTime = System.currentTimeMillis();
    long remainingTime = maxWait;
    while (isAlive() && remainingTime > 0) {
      try {
        join(remainingTime);
      } catch (InterruptedException ignore) {
      }
      remainingTime = maxWait - System.currentTimeMillis() + startTime;
    }
  }

  /**
   * Starts the thread, so it can run only once per instance; a second start() on the same Thread
   * throws.
   */
  public String calculate() {
    start();
    waitQuietly(MAX_OBJECT_CALCULATING_TIME);
    if (DEFAULT.equals(result)) {
      // After skip is set, pending recursive calls return 0 and the worker unwinds. If it still
      // has not finished in the extra half second, "?" is returned while the thread keeps running.
      skip = true;
      waitQuietly(MAX_OBJECT_CALCULATING_TIME / 2);
    }
    return result;
  }

  /**
   * Calculates full size of object iterating over its hierarchy graph.
   * @param obj object to calculate size of
   * @return object size in bytes
   * @throws IllegalAccessException if a field cannot be read
   */
  private final long sizeOf(Object obj, UniqueCheker visited, final Map<Class<?>, Integer> cacheSize, final Map<Class<?>, List<Field>> cacheFields) throws IllegalAccessException {
    // Checked at entry so a timeout stops the walk at the next object visited.
    if (skip) {
      return 0;
    }
    // Every object and array starts with one header.
    long size = HEADER_SIZE;
    final Class<?> clazz = obj.getClass();
    if (clazz.isArray()) {
      if (clazz == long[].class) {
        final long[] objs = (long[]) obj;
        size += objs.length * LONG_SIZE;
      } else if (clazz == int[].class) {
        final int[] objs = (int[]) obj;
        size += objs.length * INT_SIZE;
      } else if (clazz == byte[].class) {
        final byte[] objs = (byte[]) obj;
        size += objs.length * BYTE_SIZE;
      } else if (clazz == boolean[].class) {
        final boolean[] objs = (boolean[]) obj;
        size += objs.length * BOOLEAN_SIZE;
      } else if (clazz == char[].class) {
        final char[] objs = (char[]) obj;
        size += objs.length * CHAR_SIZE;
      } else if (clazz == short[].class) {
        final short[] objs = (short[]) obj;
        size += objs.length * SHORT_SIZE;
      } else if (clazz == float[].class) {
        final float[] objs = (float[]) obj;
        size += objs.length * FLOAT_SIZE;
      } else if (clazz == double[].class) {
        final double[] objs = (double[]) obj;
        size += objs.length * DOUBLE_SIZE;
      } else {
        // Any non-primitive array: one reference slot per element, plus the size of each non-null
        // element not visited before.
        final Object[] objs = (Object[]) obj;
        size += objs.length * REFERENCE_SIZE;
        for (int i = 0; i < objs.length; i++) {
          final Object newo = objs[i];
          if (newo != null && !visited.check(newo)) {
            size += sizeOf(newo, visited, cacheSize, cacheFields);
          }
        }
      }
      // Counts the array length field. Example on a 64-bit VM: an int[3] gives 16 + 3*4 + 4 = 32,
      // which is already aligned.
      size += 4;
    } else {
      // On the first visit to a class, the loop walks up to Object and sums instance field sizes.
      // Fields that are not primitive count as one reference and are kept, made accessible, so
      // that only they are followed on later visits.
      if (cacheSize.get(clazz) == null) {
        int staticSize = 0;
        final List<Field> list = new ArrayList<Field>();
        for (Class<?> klazz = clazz; Object.class != klazz; klazz = klazz.getSuperclass()) {
          final Field[] fields = klazz.getDeclaredFields();
          for (int i = 0; i < fields.length; i++) {
            final Field f = fields[i];
            if (!Modifier.isStatic(f.getModifiers())) {
              final Type t = f.getGenericType();
              if (t == long.class) {
                staticSize += LONG_SIZE;
              } else if (t == int.class) {
                staticSize += INT_SIZE;
              } else if (t == byte.class) {
                staticSize += BYTE_SIZE;
              } else if (t == boolean.class) {
                staticSize += BOOLEAN_SIZE;
              } else if (t == char.class) {
                staticSize += CHAR_SIZE;
              } else if (t == short.class) {
                staticSize += SHORT_SIZE;
              } else if (t == float.class) {
                staticSize += FLOAT_SIZE;
              } else if (t == double.class) {
                staticSize += DOUBLE_SIZE;
              } else {
                staticSize += REFERENCE_SIZE;
                f.setAccessible(true);
                list.add(f);
              }
            }
          }
        }
        cacheSize.put(clazz, staticSize);
        cacheFields.put(clazz, list);
      }
      final List<Field> list = cacheFields.get(clazz);
      size += cacheSize.get(clazz);
      for (final Field f : list) {
        final Object newo = f.get(obj);
        if (newo != null && !visited.check(newo)) {
          try {
            size += sizeOf(newo, visited, cacheSize, cacheFields);
          } catch (StackOverflowError e) {
            logger.info("Stack to deep with {}", MiscUtil.identityToString(newo));
            skip = true;
            return size;
          }
        }
      }
    }

    // memory usually is allocated in 8 bytes alignment
    if (size % ALIGNMENT != 0) {
      // Rounds up to the next multiple of 8, e.g. 13 becomes 8*(13/8)+8 = 16.
      size = ALIGNMENT * (size / ALIGNMENT) + ALIGNMENT;
    }

    return size;
  }

  /**
   * Calculate human readable size of object, uses {@link WeakHashMap} based cache to speed up repeated calls.
   * @param obj object to estimate
   * @return Human readable string
   */
  public static String sizeOf(Object obj) {
    // Looks up through a synchronized WeakHashMap, so an entry disappears once its key object is
    // garbage collected. Lookup uses the key's equals and hashCode.
    Entry entry = bigObjectsCache.get(obj);
    final long startTime = System.currentTimeMillis();
    if (entry != null) {
      // An entry counts as fresh for 30 minutes after it was stored; a stale one is removed and
      // recomputed.
      if (entry.time + OBJECT_CACHE_TIME >= startTime) {
        return entry.size;
      } else {
        bigObjectsCache.remove(obj);
      }
    }

    String result = new MemoryUsageCalculator(obj).calculate();

    final long delta = System.currentTimeMillis() - startTime;
    // Only slow calls are cached, and the measured time includes the thread waits. A result cut
    // short by the timeout is cached too.
    if (delta > MIN_OBJECT_TIME_TO_BE_CACHED) {
      bigObjectsCache.put(obj, new Entry(result, System.currentTimeMillis()));
    }

    return result;
  }

}
