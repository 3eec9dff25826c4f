/*
 * Appends a call to the class's static initializer that passes declaredMethodsCache to
 * ReflectionUtilsCacheClearer.init. If compiling that call fails, which the catch attributes to
 * the field not existing, the class stays unchanged and an info message is logged.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.util.ReflectionUtilsCacheClearer;

public class ReflectionUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      try {
         // insertAfter puts the call after the existing static initialization, so
         // declaredMethodsCache is already assigned when it is passed.
         ctClass.getClassInitializer().insertAfter("" + ReflectionUtilsCacheClearer.class.getName() + ".init(declaredMethodsCache);");
      } catch (CannotCompileException e) {
         // declaredMethodsCache field is missing in this class
        LoggerFactory.getLogger("Spring").info("declaredMethodsCache does not exist");
      }
   }
}
