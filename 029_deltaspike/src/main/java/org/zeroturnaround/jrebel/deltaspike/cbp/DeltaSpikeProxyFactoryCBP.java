/*
 * Turns DeltaSpike's proxy factory into a JrDeltaSpikeProxyFactory backed by its own
 * DeltaSpikeProxyFactoryReloader. After each createProxyClass call, the target class is registered
 * for reload events. jrCreateProxyClass calls createProxyClass again with the stored arguments.
 * During such a reload, resolveAlreadyDefinedProxyClass returns null, so the previously defined
 * proxy class is not handed back.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.deltaspike.DeltaSpikeProxyFactoryReloader;
import org.zeroturnaround.jrebel.deltaspike.JrDeltaSpikeProxyFactory;

public class DeltaSpikeProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Factories without resolveAlreadyDefinedProxyClass are left untouched, so they gain neither a
    // reloader nor the interface.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "resolveAlreadyDefinedProxyClass")) {
      return;
    }

    cp.importPackage(DeltaSpikeProxyFactoryReloader.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("createProxyClass"));

    ctClass.addField(CtField.make("private final DeltaSpikeProxyFactoryReloader jrReloader = new DeltaSpikeProxyFactoryReloader(this);",
      ctClass));

    ctClass.addInterface(cp.get(JrDeltaSpikeProxyFactory.class.getName()));

    CtMethod method = ctClass.getDeclaredMethod("createProxyClass");
    // With four parameters the fourth is the invocation handler class; with three, null is
    // recorded and jrCreateProxyClass leaves out the handler argument.
    boolean has4Params = method.getParameterTypes().length == 4;
    // $3 is the target class and $1 the bean manager, matching the argument order of
    // jrRegisterListener.
    method.insertAfter("jrReloader.jrRegisterListener($3, $1, " + (has4Params ? "$4" : "null") + ");");

    ctClass.addMethod(CtNewMethod.make("public Class jrCreateProxyClass(Object beanManager, Class targetClass, Class handlerClass) {"
      + "  return createProxyClass((BeanManager)beanManager, targetClass.getClassLoader(), targetClass"
      + (has4Params ? ", handlerClass" : "") + ");"
      + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrRegisterInstance(Class targetClass, Object instance) {"
      + "  jrReloader.jrRegisterInstance(targetClass, instance);"
      + "}", ctClass));

    ctClass.getDeclaredMethod("resolveAlreadyDefinedProxyClass")
      .insertBefore("if (MonitorUtil.isActive(\"" + DeltaSpikeProxyFactoryReloader.RELOAD_KEY + "\")) {"
      + "  return null; }");
  }
}
