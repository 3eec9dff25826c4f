/*
 * Makes the instrumented class resettable through JrResettable: jrMark snapshots its ejbRef and
 * ejbLocalRef collections and jrReset puts them back, so a later pass can start again from the
 * marked state.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebAppCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.jee");

    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    ctClass.addField(CtField.make("private transient boolean __marked;", ctClass));
    ctClass.addField(CtField.make("private transient KeyedCollection __ejbRef;", ctClass));
    ctClass.addField(CtField.make("private transient KeyedCollection __ejbLocalRef;", ctClass));
    // Null stays null; otherwise a new KeyedCollection is built from the given one, so the
    // snapshot and the live field never share an instance.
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
    // Does nothing unless jrMark ran first. The snapshot is copied again on each call, so repeated
    // resets each restore the same marked contents.
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {" +
      "  if (!__marked)" +
      "    return;" +
      "  ejbRef = copy(__ejbRef);" +
      "  ejbLocalRef = copy(__ejbLocalRef);" +
      "}", ctClass));
  }
}
