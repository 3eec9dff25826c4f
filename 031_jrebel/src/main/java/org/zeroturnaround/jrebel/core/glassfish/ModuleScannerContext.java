package org.zeroturnaround.jrebel.core.glassfish;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * The scan of one module's annotations. Created when the archivist first reads them, it is the
 * current context of the thread while that scan and every rescan run. It remembers the classes
 * the scanner found and which of them reloaded since, so a rescan during a reload processes only
 * new and changed classes.
 */
public class ModuleScannerContext implements ClassEventListener {

  private static final ThreadLocal<ModuleScannerContext> current = new ThreadLocal<ModuleScannerContext>();

  private final Set<String> known = new HashSet<String>();

  private final Set<String> changed = new HashSet<String>();

  private ModuleScannerContext previous;

  public static ModuleScannerContext create() {
    ModuleScannerContext context = new ModuleScannerContext();
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(context));
    return context;
  }

  public static ModuleScannerContext current() {
    return current.get();
  }

  public void enter() {
    previous = current.get();
    current.set(this);
  }

  public void exit() {
    if (previous == null)
      current.remove();
    else
      current.set(previous);
    previous = null;
  }

  /** Records the scanned classes; those not seen before count as changed. */
  public synchronized void addClasses(Set classes) {
    for (Iterator it = classes.iterator(); it.hasNext();) {
      String name = nameOf(it.next());
      if (known.add(name))
        changed.add(name);
    }
  }

  /** The given classes that are new or reloaded since the last call. */
  public synchronized Set getChangedClasses(Set classes) {
    Set result = new LinkedHashSet();
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Object c = it.next();
      if (changed.contains(nameOf(c)))
        result.add(c);
    }
    changed.clear();
    return result;
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

  public synchronized void onClassEvent(int eventType, Class klass) {
    if (known.contains(klass.getName()))
      changed.add(klass.getName());
  }

  private static String nameOf(Object c) {
    return c instanceof Class ? ((Class) c).getName() : String.valueOf(c);
  }
}
