package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.bundled.javassist.ClassPool;

/**
 * A javassist processor whose output is kept: the same class bytes, processed again (say in
 * another class loader), get the kept result without running javassist. A subclass whose output
 * depends on more than the input bytes says so through {@link #getCachingPolicy}.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** Whether, and under which extra key, a result may be kept. */
  public static class CachingPolicy {
    public static final CachingPolicy ALWAYS = new CachingPolicy("");
    public static final CachingPolicy NEVER = new CachingPolicy(null);

    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** Keeps results apart for each combination of the given flags. */
    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /** Keeps results apart for each value of the given key. */
    public static CachingPolicy withKey(String key) {
      return new CachingPolicy(key);
    }

    /** Keeps results apart for each combination of the named classes found or not in the pool. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      boolean[] found = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++)
        found[i] = cp.getOrNull(classNames[i]) != null;
      return keyOnFlags(found);
    }
  }

  private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.ALWAYS;
  }

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    ClassPool cp = createClassPool(cl);
    CachingPolicy policy = getCachingPolicy(cp, cl);
    if (policy.key == null)
      return process(cp, cl, classname, bytecode);
    String key = classname + "|" + Arrays.hashCode(bytecode) + "|" + bytecode.length + "|" + policy.key;
    byte[] result = cache.get(key);
    if (result == null) {
      result = process(cp, cl, classname, bytecode);
      cache.put(key, result);
    }
    return result;
  }
}
