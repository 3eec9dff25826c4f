/*
 * Makes the contextual lifecycle hand each proxy it creates back to the proxy factory. Every
 * constructor stores its third argument in an added weak reference. create then passes a non-null
 * result, together with targetClass, to that object's jrRegisterInstance when it implements
 * JrDeltaSpikeProxyFactory.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.deltaspike.JrDeltaSpikeProxyFactory;

public class DeltaSpikeProxyContextualLifecycleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.ref");
    cp.importPackage(JrDeltaSpikeProxyFactory.class.getName());

    ctClass.addField(CtField.make("private final WeakReference jrProxyFactory;", ctClass));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      c.insertAfter("jrProxyFactory = new WeakReference($3);");
    }

    // The instanceof check skips registration when the referent has been collected or the factory
    // was not instrumented, as happens when it lacks resolveAlreadyDefinedProxyClass.
    ctClass.getDeclaredMethod("create").insertAfter("if ($_ != null && jrProxyFactory.get() instanceof JrDeltaSpikeProxyFactory) {"
      + "  ((JrDeltaSpikeProxyFactory)jrProxyFactory.get()).jrRegisterInstance(targetClass, $_);"
      + "}");
  }
}
