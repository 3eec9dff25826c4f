/*
 * Makes the instrumented class resettable: jrMark records the current webservices value, and
 * jrReset assigns it back, doing nothing if jrMark never ran.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.jee");

    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    ctClass.addField(CtField.make("private transient boolean __marked;", ctClass));
    ctClass.addField(CtField.make("private transient Webservices __webservices;", ctClass));
    // The reference itself is kept rather than a copy, so a reset undoes a reassignment of
    // webservices but not changes made inside the Webservices object.
    ctClass.addMethod(CtNewMethod.make("public void jrMark() {" +
      "  __marked = true;" +
      "  __webservices = webservices;" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {" +
      "  if (!__marked)" +
      "    return;" +
      "  webservices = __webservices;" +
      "}", ctClass));
  }
}
