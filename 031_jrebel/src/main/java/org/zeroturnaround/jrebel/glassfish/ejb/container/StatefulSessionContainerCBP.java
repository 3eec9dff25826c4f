/*
 * Adds re-injection support to the stateful session container at load time. Each context returned
 * by createBeanInstance is recorded as a key in the weak, synchronized __beanContexts map. The
 * generated jrReinject walks a copy of those keys and injects into each live bean inside a pushed
 * invocation. An empty jrReinitialize hook is added to the superclass and called at the start of
 * every createBeanInstance. Which jrReinject body is generated depends on whether the superclass
 * declares injectEjbInstance.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StatefulSessionContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("org.zeroturnaround.javarebel");

    // WeakHashMap keys let discarded contexts be garbage-collected. The values are always null, so
    // the map serves only as a set of contexts.
    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    ctClass.getSuperclass().addMethod(
        CtNewMethod.make("public void jrReinitialize() {}", ctClass.getSuperclass()));
    // The hook is added to the superclass with an empty body, so this call does nothing unless a
    // subclass overrides it.
    ctClass.getDeclaredMethod("createBeanInstance").insertBefore("{jrReinitialize();}");
    // $_ is the created context. insertAfter code runs on normal return, so a failed creation
    // records nothing.
    ctClass.getDeclaredMethod("createBeanInstance").insertAfter("{__beanContexts.put($_, null);}");
    // The argument-less lookup succeeds for an injectEjbInstance of any signature, and that
    // selects the Gf3 body; if there is none, the Gf2 body is used.
    try {
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(cp, ctClass);
    } catch (NotFoundException e) {
      processInjectionGf2(cp, ctClass);
    }
  }

  private void processInjectionGf2(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException, BadBytecode {
    // re-inject the beans and their interceptors
    StringBuilder sb = new StringBuilder();
    sb.append("public void jrReinject() {");
    sb.append("Collection beanContexts;");
    sb.append("synchronized(__beanContexts) {");
    // Keys are copied while holding the map's lock, because iterating a synchronizedMap requires
    // manual synchronization. Injection then runs on the copy without holding the lock.
    sb.append("beanContexts = new ArrayList(__beanContexts.keySet());");
    sb.append("}");
    sb.append("for (Iterator i = beanContexts.iterator(); i.hasNext();) {");
    sb.append("EJBContextImpl ec = (EJBContextImpl) i.next();");
    sb.append("if (ec.getEJB() != null) {");
    // Contexts whose EJB is null are skipped. For the rest, an invocation is pushed, then the bean
    // and each interceptor instance are injected with the false flag. postInvoke in finally pops
    // the invocation even if injection throws.
    sb.append("ComponentInvocation inv = new ComponentInvocation(ec.getEJB(), this);");
    sb.append("invocationManager.preInvoke(inv);");
    sb.append("try {");
    sb.append("injectionManager.injectInstance(ec.getEJB(), ejbDescriptor, false);");
    sb.append("Object[] interceptors = ec.getInterceptorInstances();");
    sb.append("for (int j = 0; j < interceptors.length; j++) {");
    sb.append("injectionManager.injectInstance(interceptors[j], ejbDescriptor, false);");
    sb.append("}");
    sb.append("}");
    sb.append("finally {");
    sb.append("invocationManager.postInvoke(inv);");
    sb.append("}");
    sb.append("}");
    sb.append("}");
    sb.append("}");

    CtMethod ctMethod = CtNewMethod.make(sb.toString(), ctClass);
    // Recomputes the maximum stack depth stored in the generated method's code attribute.
    ctMethod.getMethodInfo().getCodeAttribute().computeMaxStack();
    ctClass.addMethod(ctMethod);
  }

  private void processInjectionGf3(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String injectInstance = "injectEjbInstance(ec);";
    try {
      // Checks for injectEjbInstance(EJBContextImpl). If it is not declared, the two-argument form
      // injectEjbInstance(bean, context) is used instead.
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance", cp.get(new String[]{"com.sun.ejb.containers.EJBContextImpl"}));
    } catch (NotFoundException e) {
      injectInstance = "injectEjbInstance(ec.getEJB(), ec);";
    }

    // ejbInv starts as null, so the finally block calls postInvoke only after createEjbInvocation
    // has returned an invocation.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void jrReinject() {" +
            "  Collection beanContexts;" +
            "  synchronized(__beanContexts) {" +
            "    beanContexts = new ArrayList(__beanContexts.keySet());" +
            "  }" +
            "  for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
            "    EJBContextImpl ec = (EJBContextImpl) i.next();" +
            "    if (ec.getEJB() != null) {" +
            "      EjbInvocation ejbInv = null;" +
            "      try {" +
            "        ejbInv = super.createEjbInvocation(ec.getEJB(), ec);" +
            "        this.invocationManager.preInvoke(ejbInv);" +
            "        " + injectInstance +
            "      } finally {" +
            "        if (ejbInv != null)" +
            "          this.invocationManager.postInvoke(ejbInv);" +
            "      }" +
            "    }" +
            "  }" +
            "}",
            ctClass)
    );
  }
}
