package org.zeroturnaround.javarebel.agent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.FieldInfo;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.agent.AgentClassFiles.ClassFileState;

/**
 * The agent's {@link Reloader}. A class is reloadable when its class file is a file on disk. A
 * check compares the file with the bytes last seen; where it changed, the class is redefined
 * through the JVM's instrumentation (when the agent runs with one) and the listeners are told.
 */
public class AgentReloader implements Reloader {

  private static final Logger log = LoggerFactory.getInstance();

  private static volatile Instrumentation instrumentation;

  /** The premain hands over the JVM's instrumentation, so changed classes are redefined. */
  public static void setInstrumentation(Instrumentation inst) {
    instrumentation = inst;
  }

  /** @return the JVM's instrumentation, or null where the agent was started without one. */
  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  private final AgentClassFiles files = new AgentClassFiles();
  private final List<Registration> listeners = new CopyOnWriteArrayList<Registration>();
  private final Map<Class<?>, List<ReloadCheckListener>> checkListeners = Collections.synchronizedMap(new WeakHashMap<Class<?>, List<ReloadCheckListener>>());
  private final List<Runnable> beforeChecks = new CopyOnWriteArrayList<Runnable>();
  private final Set<Class<?>> reinitOnReload = WeakUtil.createWeakHashSet();
  private final Set<Class<?>> reloading = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
  private final ThreadLocal<int[]> blockedBelow = new ThreadLocal<int[]>();

  /** A class is reloadable where its class file is on disk, or where an include-managed filter matches it. */
  public boolean isReloadableClass(Class<?> klass) {
    return klass != null && (files.state(klass) != null
        || org.zeroturnaround.javarebel.ConfigurationFactory.getInstance().isManagedClass(klass.getClassLoader(), klass.getName()));
  }

  public boolean isReloadingClass(Class<?> klass) {
    return reloading.contains(klass);
  }

  public boolean checkAndReload(Class<?> klass) {
    return checkAndReload(klass, true);
  }

  /**
   * @param runBeforeChecks whether the checks added with addBeforeReloadCheck run where the class
   *          changed (a full check runs them once, before it starts).
   */
  private synchronized boolean checkAndReload(Class<?> klass, boolean runBeforeChecks) {
    if (klass == null)
      return false;
    List<ReloadCheckListener> checks = checkListeners.get(klass);
    if (checks != null) {
      for (ReloadCheckListener check : checks)
        check.beforeCheck(klass.getClassLoader(), klass.getName());
    }
    ClassFileState state = files.state(klass);
    if (state == null)
      return false;
    byte[] newBytes = state.changedBytes();
    if (newBytes == null)
      return false;
    if (runBeforeChecks) {
      for (Runnable check : beforeChecks)
        check.run();
    }
    Collection<ClassEventListener.ChangeType> changeTypes = changeTypes(state.bytes, newBytes);
    state.bytes = newBytes;
    if (!redefine(klass, newBytes))
      return false;
    if (reinitOnReload.contains(klass))
      reinitClass(klass);
    fire(klass, changeTypes);
    StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
    return true;
  }

  /**
   * Redefines the class with the bytes through the JVM's instrumentation, where the agent runs with
   * one, and says so.
   *
   * @return false where the JVM refused the new bytes.
   */
  static boolean redefine(Class<?> klass, byte[] bytes) {
    Instrumentation inst = instrumentation;
    if (inst != null) {
      try {
        inst.redefineClasses(new ClassDefinition(klass, bytes));
      }
      catch (Throwable e) {
        log.warnEcho("Could not reload class {}: {}", klass.getName(), e.toString());
        return false;
      }
    }
    log.infoEcho("Reloading class '{}'", klass.getName());
    return true;
  }

  public void triggerClassReload() {
    for (Runnable check : beforeChecks)
      check.run();
    for (Class<?> klass : files.trackedClasses())
      checkAndReload(klass, false);
  }

  /**
   * Runs the static initializer in a copy of the class, defined under another name beside it, and
   * copies the static fields that aren't final from the copy to the class.
   */
  public void reinitClass(Class<?> klass) {
    try {
      ClassPool cp = new ClassPool(true);
      if (klass.getClassLoader() != null)
        cp.appendClassPath(new LoaderClassPath(klass.getClassLoader()));
      CtClass copy = cp.get(klass.getName());
      String copyName = klass.getName() + "$$ReinitCopy" + System.nanoTime();
      copy.replaceClassName(klass.getName(), copyName);
      final byte[] bytes = copy.toBytecode();
      Class<?> copied = new ClassLoader(klass.getClassLoader()) {
        Class<?> define(String name) {
          return defineClass(name, bytes, 0, bytes.length);
        }
      }.define(copyName);
      Class.forName(copyName, true, copied.getClassLoader());
      for (Field f : klass.getDeclaredFields()) {
        int mod = f.getModifiers();
        if (!Modifier.isStatic(mod) || Modifier.isFinal(mod))
          continue;
        Field from = copied.getDeclaredField(f.getName());
        from.setAccessible(true);
        f.setAccessible(true);
        Object value = from.get(null);
        if (value == null || f.getType().isPrimitive() || f.getType().isInstance(value))
          f.set(null, value);
      }
      log.info("Re-initialized static state of {}", klass.getName());
    }
    catch (Throwable e) {
      log.warn("Could not re-initialize class {}", klass.getName(), e);
    }
  }

  public void reinitOnReload(Class<?> klass) {
    files.state(klass);
    reinitOnReload.add(klass);
  }

  public void blockReloadListeners(int priority) {
    int[] blocked = blockedBelow.get();
    if (blocked != null && priority > blocked[0])
      blocked[0] = priority;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(new Registration(listener, null, null));
  }

  public void addClassReloadListener(WeakReference<? extends ClassEventListener> listener) {
    ClassEventListener l = listener.get();
    if (l != null)
      addClassReloadListener(WeakUtil.weak(l));
  }

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    addClassReloadListener(new Class<?>[] { klass }, listener);
  }

  public void addClassReloadListener(Class<?>[] klasses, ClassEventListener listener) {
    listeners.add(new Registration(listener, null, klasses));
  }

  public void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener) {
    listeners.add(new Registration(listener, null, ClassReflectionUtil.getClassHierarchy(klass).toArray(new Class<?>[0])));
  }

  public void addDependencyReloadListener(Class<?> klass, Class<?>[] dependencies, ClassEventListener listener) {
    Class<?>[] all = Arrays.copyOf(dependencies, dependencies.length + 1);
    all[dependencies.length] = klass;
    listeners.add(new Registration(listener, klass, all));
  }

  public void addReloadCheckListener(Class<?> klass, ReloadCheckListener listener) {
    files.state(klass);
    synchronized (checkListeners) {
      List<ReloadCheckListener> list = checkListeners.get(klass);
      if (list == null)
        checkListeners.put(klass, list = new CopyOnWriteArrayList<ReloadCheckListener>());
      list.add(listener);
    }
  }

  public void addBeforeReloadCheck(Runnable check) {
    beforeChecks.add(check);
  }

  /** Tells the listeners of the class, highest priority first. */
  private void fire(Class<?> klass, Collection<ClassEventListener.ChangeType> changeTypes) {
    List<Registration> matching = new ArrayList<Registration>();
    for (Registration r : listeners) {
      if (r.isCleared())
        listeners.remove(r);
      else if (r.matches(klass))
        matching.add(r);
    }
    Collections.sort(matching, (a, b) -> Integer.compare(b.listener.priority(), a.listener.priority()));
    int[] outer = blockedBelow.get();
    int[] blocked = { Integer.MIN_VALUE };
    blockedBelow.set(blocked);
    reloading.add(klass);
    try {
      for (Registration r : matching) {
        if (r.listener.priority() < blocked[0])
          continue;
        try {
          r.listener.onClassEvent(ClassEventListener.EVENT_RELOADED, r.reported != null ? r.reported.get() : klass, changeTypes);
        }
        catch (Throwable e) {
          log.error("Class reload listener {} failed on {}", r.listener, klass.getName(), e);
        }
      }
    }
    finally {
      reloading.remove(klass);
      blockedBelow.set(outer);
    }
  }

  /** Only method bodies changed, where the supertypes and all members stay the same. */
  static Collection<ClassEventListener.ChangeType> changeTypes(byte[] oldBytes, byte[] newBytes) {
    try {
      if (shape(oldBytes).equals(shape(newBytes)))
        return EnumSet.of(ClassEventListener.ChangeType.ONLY_BODY);
    }
    catch (Exception e) {
      log.debug("Could not compare class versions: {}", e);
    }
    return EnumSet.noneOf(ClassEventListener.ChangeType.class);
  }

  private static List<String> shape(byte[] bytes) throws Exception {
    ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    List<String> shape = new ArrayList<String>();
    shape.add(cf.getAccessFlags() + " " + cf.getSuperclass() + " " + Arrays.toString(cf.getInterfaces()));
    for (Object f : cf.getFields())
      shape.add("F" + ((FieldInfo) f).getAccessFlags() + ((FieldInfo) f).getName() + ((FieldInfo) f).getDescriptor());
    for (Object m : cf.getMethods())
      shape.add("M" + ((MethodInfo) m).getAccessFlags() + ((MethodInfo) m).getName() + ((MethodInfo) m).getDescriptor());
    Collections.sort(shape.subList(1, shape.size()));
    return shape;
  }

  private class Registration {
    final ClassEventListener listener;
    final WeakReference<Class<?>> reported;
    final List<WeakReference<Class<?>>> classes;

    Registration(ClassEventListener listener, Class<?> reported, Class<?>[] classes) {
      this.listener = listener;
      this.reported = reported == null ? null : new WeakReference<Class<?>>(reported);
      if (classes == null) {
        this.classes = null;
        return;
      }
      this.classes = new ArrayList<WeakReference<Class<?>>>();
      for (Class<?> c : classes) {
        if (c == null)
          continue;
        files.state(c);
        this.classes.add(new WeakReference<Class<?>>(c));
      }
    }

    boolean isCleared() {
      return listener instanceof WeakUtil.WeakClassEventListener && ((WeakUtil.WeakClassEventListener) listener).get() == null;
    }

    boolean matches(Class<?> klass) {
      if (classes == null)
        return true;
      for (WeakReference<Class<?>> c : classes) {
        if (c.get() == klass)
          return true;
      }
      return false;
    }
  }
}
