/*
 * Removes sleep and compileIfSource calls from the onNew and onChange methods of a project watcher
 * inner class. Each call is replaced with an empty block, so these handlers neither pause nor
 * compile. No fields or methods are added, and the imports only serve name resolution for the
 * replacement source.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GrailsProjectWatcherInnerClassCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.codehaus.groovy.grails.compiler");
      cp.importPackage("java.util");
      cp.importPackage("java.io");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.jrebel.grails2");

      // onNew is instrumented first, so a class lacking onNew also leaves onChange unpatched,
      // while a missing onChange keeps the onNew changes.
      try {
         // Wrap into try catch statement as depending on project watcher versions this class can 
         // include different subset of the methods
         ExprEditor editor = new ExprEditor() {
            public void edit (MethodCall m) throws CannotCompileException {
               // Matching is by method name only, so any call named sleep or compileIfSource
               // inside these methods is removed, whatever its receiver.
               if ("sleep".equals(m.getMethodName()) || 
             	  "compileIfSource".equals(m.getMethodName())) {
                  m.replace("{}");
               }
            }
         }; 
         ctClass.getDeclaredMethod("onNew").instrument(editor);
         ctClass.getDeclaredMethod("onChange").instrument(editor);
         
      } catch (NotFoundException e) {}
   }
}
