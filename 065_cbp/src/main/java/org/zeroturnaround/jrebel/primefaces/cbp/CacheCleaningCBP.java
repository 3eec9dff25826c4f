/*
 * Rewrites a class so that, once its static initializer has run, its static CACHE map is handed to
 * a CacheCleaner stored in an added private static final field.
 */
package org.zeroturnaround.jrebel.primefaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.primefaces.CacheCleaner;

abstract class CacheCleaningCBP extends JavassistClassBytecodeProcessor {

  /**
   * The field is added before the initializer is edited because the inserted code assigns it by
   * name; the target class must already have a static CACHE and a class initializer.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String fieldName = "__jr_cacheCleaner";
    ctClass.addField(CtField.make("private final static " + CacheCleaner.class.getName() + " " + fieldName + ";", ctClass));

    // Attach a cleaner to the static CACHE unless it is a plain HashMap
    CtConstructor initializer = ctClass.getClassInitializer();
    // On the HashMap path the early return leaves the field at its default null.
    initializer.insertAfter("if (CACHE instanceof java.util.HashMap) return;" + fieldName + " = new " + CacheCleaner.class.getName() + "((java.util.concurrent.ConcurrentHashMap) CACHE);");
  }
}
