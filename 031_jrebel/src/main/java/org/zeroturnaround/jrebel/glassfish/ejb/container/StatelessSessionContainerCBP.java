/*
 * Adds re-injection and local-view reset support to the stateless session container at load time.
 * Contexts produced by createStatelessEJB are tracked in a weak, synchronized __beanContexts map.
 * The generated jrReinject walks a copy of them and injects into each bean inside a pushed
 * invocation, choosing its body by whether the superclass declares injectEjbInstance. The class is
 * also made to implement JrStatelessSessionContainer, whose added method rebuilds the local
 * business object.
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
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrStatelessSessionContainer;

public class StatelessSessionContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise");

    // Contexts are weak keys with null values, so pooled beans that are discarded drop out of
    // re-injection without explicit removal.
    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // $_ is the context returned by createStatelessEJB; it is recorded only on a normal return.
    ctClass.getDeclaredMethod("createStatelessEJB").insertAfter("{__beanContexts.put($_, null);}");
    try {
      // Any declared injectEjbInstance, whatever its parameters, selects the Gf3 body;
      // NotFoundException falls back to Gf2.
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(cp, ctClass);
    } catch (NotFoundException e) {
      processInjectionGf2(cp, ctClass);
    }
    // The interface is added whichever jrReinject variant was generated.
    implementJrStatelessSessionContainerInterface(cp, cl, ctClass);
  }

  private void implementJrStatelessSessionContainerInterface(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrStatelessSessionContainer.class.getName()));
    // theEJBLocalBusinessObjectImpl is replaced only when both isLocal and hasLocalBusinessView
    // are true; otherwise the existing object is kept.
    CtMethod ctMethod = CtNewMethod.make(
        "public void jrReinitializeEJBLocalBusinessObjectImpl() {" +
            "  if(isLocal && hasLocalBusinessView ) {" +
            "    theEJBLocalBusinessObjectImpl = instantiateEJBLocalBusinessObjectImpl();" +
            "  }" +
            "}",
        ctClass);
    ctClass.addMethod(ctMethod);
  }

  private void processInjectionGf2(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException, BadBytecode {
    // re-inject the beans and their interceptors
    StringBuilder sb = new StringBuilder();
    sb.append("public void jrReinject() {");
    sb.append("Collection beanContexts;");
    sb.append("synchronized(__beanContexts) {");
    // The keys are snapshotted under the map lock so that concurrent bean creation cannot disturb
    // iteration while injection runs.
    sb.append("beanContexts = new ArrayList(__beanContexts.keySet());");
    sb.append("}");
    sb.append("for (Iterator i = beanContexts.iterator(); i.hasNext();) {");
    sb.append("EJBContextImpl ec = (EJBContextImpl) i.next();");
    sb.append("if (ec.getEJB() != null) {");
    // Beans that are no longer present (getEJB null) are skipped. Each remaining bean and its
    // interceptors are injected with the false flag between preInvoke and a finally postInvoke.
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
    // The generated code's stack depth is recomputed before the method is added.
    ctMethod.getMethodInfo().getCodeAttribute().computeMaxStack();
    ctClass.addMethod(ctMethod);
  }

  private void processInjectionGf3(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String injectInstance = "injectEjbInstance(ec);";
    try {
      // Prefers the single-argument injectEjbInstance(EJBContextImpl). If it is missing, the
      // generated body calls injectEjbInstance(ec.getEJB(), ec).
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance",
          cp.get(new String[]{"com.sun.ejb.containers.EJBContextImpl"}));
    } catch (NotFoundException e) {
      injectInstance = "injectEjbInstance(ec.getEJB(), ec);";
    }

    // postInvoke is guarded by the null check, so it runs only if createEjbInvocation returned and
    // the invocation exists.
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
