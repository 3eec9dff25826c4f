package org.zeroturnaround.javarebel.integration.servlet.util;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Runs the static initializer of the named classes again each time one of them is reloaded. Names
 * are given before the classes are defined (from a class processor), so the listener matches by
 * name.
 */
public class ReinitClassReloadListener implements ClassEventListener {

  private static final Set<String> classNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  private static final ReinitClassReloadListener INSTANCE = new ReinitClassReloadListener();

  static {
    ReloaderFactory.getInstance().addClassReloadListener(INSTANCE);
  }

  public static void addClass(String className) {
    classNames.add(className);
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    if (eventType == EVENT_RELOADED && classNames.contains(klass.getName()))
      ReloaderFactory.getInstance().reinitClass(klass);
  }

  public int priority() {
    return PRIORITY_CORE;
  }
}
