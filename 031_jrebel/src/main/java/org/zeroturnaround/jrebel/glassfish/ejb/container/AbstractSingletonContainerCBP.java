/*
 * Instruments a singleton EJB container class so it records every bean context returned by
 * createSingletonEJB and can inject into those contexts again through an added jrReinject method.
 * Contexts are kept as weak keys of a synchronized map, so a context that is no longer referenced
 * elsewhere drops out without explicit removal.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Tracks created singleton bean contexts and adds jrReinject method to re-inject them.
 */
public class AbstractSingletonContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");

    // The map serves only as a weak set: every value stored is null and only the keys are ever
    // read.
    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // $_ is the value createSingletonEJB returns, so a context is recorded only after the method
    // completes normally.
    ctClass.getDeclaredMethod("createSingletonEJB").insertAfter("{__beanContexts.put($_, null);}");

    String injectInstance = "injectEjbInstance(ec);";
    // Probes the superclass for an injectEjbInstance(EJBContextImpl) overload; when it is missing,
    // the generated code calls the two-argument form with the bean instance and its context.
    try {
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance",
              cp.get(new String[]{"com.sun.ejb.containers.EJBContextImpl"})
      );
    } catch (NotFoundException e) {
      injectInstance = "injectEjbInstance(ec.getEJB(), ec);";
    }

    // The key set is copied while holding the map's lock, and injection then runs on the copy
    // without the lock; contexts whose getEJB() is null are skipped.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinject() {"
                    + "Collection beanContexts;"
                    + "synchronized(__beanContexts) {"
                    + "beanContexts = new ArrayList(__beanContexts.keySet());"
                    + "}"
                    + "for (Iterator i = beanContexts.iterator(); i.hasNext();) {"
                    + "EJBContextImpl ec = (EJBContextImpl) i.next();"
                    + "if (ec.getEJB() != null) {"
                    + injectInstance
                    + "}"

                    + "}"

                    + "}",
            ctClass
    ));
  }
}
