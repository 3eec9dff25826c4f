/*
 * Static helpers called from code injected into the injection engine. reprocessAnnotations picks
 * which annotated classes are processed again during a reload, records them through the engine,
 * and drives each processor. mergeCaches combines a processor's new bindings with older ones.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;

public class AbstractInjectionEngineHelper {

  private final static Logger log = LoggerFactory.getLogger("AbstractInjectionEngineHelper");

  @SuppressWarnings("unchecked")
  public static void reprocessAnnotations(
      Object[] processorArray,
      List<Class<?>> annotatedClasses,
      JrAbstractInjectionEngine engine) {
    // The stopwatch is stopped in finally, so it ends even if a processor throws.
    StopWatch sw = log.createStopWatch("AbstractInjectionEngine#reprocessAnnotations");
    try {      
      Set<Class<?>> changedClasses = ResourceInjectionServiceHelper.getChangedClasses();
      Set<Class<?>> toBeReprocessed = new HashSet<Class<?>>();
      
      // With no set of changed classes available, every annotated class is reprocessed.
      if (changedClasses != null) {    
        for (Class<?> clazz : annotatedClasses) {          
          // Example: A extends B and only B changed, so A is picked through its hierarchy. An
          // unchanged class that was seen before and is not RequestScoped is skipped.
          if (!engine.isProcessed(clazz) || isAssignableFromAny(clazz, changedClasses) || isRequestScoped(clazz)) {
            toBeReprocessed.add(clazz);
          }
        }
      } 
      else {
        toBeReprocessed.addAll(annotatedClasses);
      }

      for (Class<?> clazz : toBeReprocessed) {
        // Marking happens before processing, so these classes count as processed on the next
        // reload even if processing then fails.
        engine.onProcessed(clazz);
      }
      
      Set<Class<?>> annotatedClassesSet = new HashSet<Class<?>>(annotatedClasses);

      // Each element must be a JrInjectionProcessor or the cast throws.
      for (Object processor : processorArray) {
        JrInjectionProcessor ip = (JrInjectionProcessor) processor;
        // Processors holding cached bindings reprocess only the selected set and then restore
        // the bindings of annotated classes that were not reprocessed; others process all of them.
        if (ip.hasCachedBindings()) {
          engine.processAnnotations(ip, toBeReprocessed);
          ip.restoreBindingsForUnchangedClasses(toBeReprocessed, annotatedClassesSet);
        }
        else {
          engine.processAnnotations(ip, annotatedClassesSet);
        }        
      }
    }
    finally {
      sw.stop();
    }
  }

  private static boolean isAssignableFromAny(Class<?> c, Collection<Class<?>> classes) {
    if (classes.contains(c)) {
      return true;
    }

    // Intersects the class hierarchy with the changed set; any overlap means a supertype changed.
    Set<Class<?>> s = ClassReflectionUtil.getClassHierarchy(c);
    s.retainAll(classes);

    return !s.isEmpty();
  }

  private static boolean isRequestScoped(Class<?> clazz) {
    Annotation[] anns = clazz.getAnnotations();
    for (Annotation annotation : anns) {
      // The annotation is matched by name, so no CDI classes are needed at compile time.
      if (annotation.annotationType().getName().equals("javax.enterprise.context.RequestScoped"))
        return true;
    }
    return false;
  }
  
  /**
   * Entries already in newBindings win, and old entries fill only missing keys. Example: new
   * {a=1}, old {a=0,b=2} gives {a=1,b=2}. newBindings itself is changed and returned, and a null
   * oldBindings returns it untouched.
   */
  public static Map<Object, Object> mergeCaches(Map<Object, Object> newBindings, Map<Object, Object> oldBindings) {
    if (oldBindings != null) {

      Iterator<Map.Entry<Object, Object>> it = oldBindings.entrySet().iterator();
      while (it.hasNext()) {
        final Map.Entry<Object, Object> entry = it.next();
        if (!newBindings.containsKey(entry.getKey())) {
          newBindings.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return newBindings;
  }
  
}
