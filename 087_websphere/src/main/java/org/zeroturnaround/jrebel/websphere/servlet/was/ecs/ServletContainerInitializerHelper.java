package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each initializer's interest classes keyed by the initializer's class, so a new instance of
 * the same initializer class finds the earlier entry.
 */
public class ServletContainerInitializerHelper {
  private Map<Class<?>, HashSet<Class<?>>> onStartupClassesMap;

  public ServletContainerInitializerHelper(HashMap<Object, HashSet<Class<?>>> initialOnStartupClassesMap) {
    this.onStartupClassesMap = new HashMap<Class<?>, HashSet<Class<?>>>();
    for (Map.Entry<Object, HashSet<Class<?>>> sciEntry : initialOnStartupClassesMap.entrySet()) {
      // The value sets are stored as given, so later updates change the caller's sets too.
      onStartupClassesMap.put(sciEntry.getKey().getClass(), sciEntry.getValue());
    }
  }

  /**
   * Replaces the re-scanned classes among the interest type classes of each
   * ServletContainerInitializer in our map.
   *
   * @param updatedOnStartupMap - a map with ServletContainerInitializers and their respective interest type classes
   * @param reScannedClasses - all re-scanned classes from the webModule
   */
  public void updateScannedClasses(HashMap<Object, Set<Class<?>>> updatedOnStartupMap, Set<Class<?>> reScannedClasses) {
    // Each initializer's class must have been in the constructor's map; otherwise get returns null
    // here.
    for (Object servletContainerInitializer : updatedOnStartupMap.keySet()) {
      Set<Class<?>> onStartupClasses = onStartupClassesMap.get(servletContainerInitializer.getClass());
      // Removing before adding drops rescanned classes that no longer match, while matching ones
      // come back from the updated set.
      onStartupClasses.removeAll(reScannedClasses);
      onStartupClasses.addAll(updatedOnStartupMap.get(servletContainerInitializer));
    }
  }

  /**
   * Adds the stored classes into the caller's sets, changing them in place.
   */
  public void fillOnStartupClassesMap(HashMap<Object, HashSet<Class<?>>> initialMap) {
    for (Map.Entry<Object, HashSet<Class<?>>> sciEntry : initialMap.entrySet()) {
      Set<Class<?>> onStartupClasses = onStartupClassesMap.get(sciEntry.getKey().getClass());
      sciEntry.getValue().addAll(onStartupClasses);
    }
  }
}
