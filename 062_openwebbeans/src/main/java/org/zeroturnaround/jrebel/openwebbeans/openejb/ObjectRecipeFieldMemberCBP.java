/*
 * Makes setValue return without writing while OpenEjbReloader reports reinjecting and the field
 * already holds a non-null value on the instance, so reinjection only fills fields that are still
 * null.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ObjectRecipeFieldMemberCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("setValue").insertBefore("if (" + OpenEjbReloader.class.getName() + ".isReinjecting() && this.field.get(instance) != null) {"
        + "  return;"
        + "}");
  }
}
