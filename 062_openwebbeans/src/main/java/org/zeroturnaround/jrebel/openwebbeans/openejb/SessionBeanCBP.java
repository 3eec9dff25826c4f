package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes a session bean descriptor resettable the way WebAppCBP does for the web app: the EJB
 * references found by the first configuration are kept, and put back before a reload configures
 * the application again, so references of removed annotations don't stay.
 */
public class SessionBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.jee");

    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    ctClass.addField(CtField.make("private transient boolean __marked;", ctClass));
    ctClass.addField(CtField.make("private transient KeyedCollection __ejbRef;", ctClass));
    ctClass.addField(CtField.make("private transient KeyedCollection __ejbLocalRef;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "private static KeyedCollection copy(KeyedCollection c) {" +
      "  if (c == null)" +
      "    return null;" +
      "  return new KeyedCollection(c);" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrMark() {" +
      "  __marked = true;" +
      "  __ejbRef = copy(ejbRef);" +
      "  __ejbLocalRef = copy(ejbLocalRef);" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {" +
      "  if (!__marked)" +
      "    return;" +
      "  ejbRef = copy(__ejbRef);" +
      "  ejbLocalRef = copy(__ejbLocalRef);" +
      "}", ctClass));
  }
}
