/*
 * Adds reloader support to the Grails application class it is given by rewriting its bytecode with
 * Javassist. It adds a `_reloader` field, makes the class implement `JrGrailsApplication`, and
 * adds `getReloader` and `setReloader`; it also appends a statistics call to the end of each
 * constructor. `setReloader` hands the reloader the instance, its `loadedClasses` and its
 * class-loader field, then calls `populateAllClasses`. The package imports must be registered
 * before any source string is compiled.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Plugin;
import org.zeroturnaround.jrebel.grails2.JrGrailsApplication;

/**
 * Adds reloader support to DefaultGrailsApplication.
 */
public class DefaultGrailsApplicationCBP extends JavassistClassBytecodeProcessor {

  /**
   * The imported packages let the source strings below use short names such as `Grails2Reloader`
   * and `StatisticsCollectorFactory`, so these imports must come before the `make` calls or
   * compilation fails.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // import user classes
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.grails2");
    
    // field
    ctClass.addField(CtField.make("private Grails2Reloader _reloader = null;", ctClass));
    
    // interface
    ctClass.addInterface(cp.get(JrGrailsApplication.class.getName()));

    // getter and setter for reloader
    ctClass.addMethod(CtNewMethod.make("public Grails2Reloader getReloader() {" +
        "  return _reloader;" +
        "}", ctClass));
    // The class-loader field name is chosen now, at instrumentation time, and spliced into the
    // body. The target class must also declare `loadedClasses` and `populateAllClasses`, or `make`
    // throws `CannotCompileException`.
    ctClass.addMethod(CtNewMethod.make("public void setReloader(Grails2Reloader reloader) {" +
        "  _reloader = reloader;" +
        "  _reloader.addRebeSourceClasses(this, loadedClasses, " + getClassLoaderFieldName(ctClass) + ");" +
        "  populateAllClasses();" +
        "}", ctClass));
    
    // Statistics code is injected after the new members exist, into the same class.
    injectStatsCollection(ctClass);
  }
  
  /**
   * The class loader field name differs between Grails versions.
   */
  private String getClassLoaderFieldName(CtClass ctClass) {
    // Probes `classloader` first, then `classLoader`, and falls back to `cl` without checking that
    // it exists; whichever name is returned becomes source text in `setReloader`.
    try {
      ctClass.getField("classloader");
      return "classloader";
    } catch (NotFoundException e) {
    }
    try {
      ctClass.getField("classLoader");
      return "classLoader";
    } catch (NotFoundException e) {
      return "cl";
    }
  }
  
  void injectStatsCollection(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // `insertAfter` runs on normal return from every constructor, so one statistics item is
      // recorded per instance. The body reads `applicationMeta`, which the target class must have.
      constructors[i].insertAfter(
          "{" +
                  "  StatisticsCollectorFactory.getInstance().addFrameworkStatisticsItem(" +
                  "    \"grails\", " +
                  "     applicationMeta.getGrailsVersion(),     " + 
                 Grails2Plugin.class.getName() + ".VERSION_COMPARATOR" +
                  "  );" +
                  "}");
    }
  }
}
