/*
 * Rewrites a session bean instance class with Javassist so each instance can refill its bean and
 * interceptor injection targets after a reload. The constructor hook sets canReload, registers the
 * instance with the application's reloader and records the bean class and interceptor classes in
 * watchedClasses; onEjbReload then marks the instance dirty when a reloaded class is in that set.
 * jrReinject injects only targets whose fields are still null, delegates interceptors to
 * jrReinjectInterceptors, and when dirty reruns post-construct interceptors before clearing the
 * flag. hasBeanInjectionTargets picks the metadata layout the generated code reads, and the cache
 * key follows the same flag.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.Member;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

/**
 * Adds re-injection of bean and interceptor members to session bean
 * instances once their classes have been reloaded.
 */
public class SessionBeanOCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the source strings below use short names such as Set, Logger,
    // InjectionTarget and MiscUtil, so they must come before the CtField.make and CtNewMethod.make
    // calls that compile those strings.
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    // The set is wrapped with Collections.synchronizedSet, so adds from the constructor hook and
    // lookups from markDirty both go through the set's lock.
    ctClass.addField(CtField.make("private final Set watchedClasses = Collections.synchronizedSet(new HashSet());",
        ctClass));
    ctClass.addInterface(cp.get(JrBeanO.class.getName()));

    // The flag comes from the class pool, not from the class being processed, so it matches the
    // value getCachingPolicy keys on.
    boolean was8 = hasBeanInjectionTargets(cp);

    String injectionTargetsFieldName;
    String getIvBeanInjectionTargets;
    String callPostConstructInterceptors;

    // When the array field exists, the generated code reads it directly and runs post-construct
    // interceptors through callLifecycleInterceptors with proxies and 0.
    if (was8) {
      injectionTargetsFieldName = "ivBeanInjectionTargets";
      getIvBeanInjectionTargets = "bmd." + injectionTargetsFieldName;
      callPostConstructInterceptors = "this.callLifecycleInterceptors(proxies, 0)";
    }
    else {
      LoggerFactory.getLogger("WebSphere")
          .info("Field 'ivBeanInjectionTargets' not found in BeanMetaData. Looks like it is WAS 7 or earlier.");
      // Otherwise ivInjectionTargets is read as a map keyed by the bean instance's class, and the
      // lookup needs a cast to InjectionTarget[] because the generated source is compiled without
      // generics.
      injectionTargetsFieldName = "ivInjectionTargets";
      getIvBeanInjectionTargets = "(InjectionTarget[]) bmd."+injectionTargetsFieldName+".get(this.ivEjbInstance.getClass())";
      callPostConstructInterceptors = "this.callPostConstructInterceptors(proxies)";
    }
    // This must be added before jrReinject, because Javassist resolves jrReinject's call to
    // jrReinjectInterceptors when it compiles that body.
    addReinjectInterceptorsMethod(ctClass, was8);

    // Only markDirty sets dirty, so post-construct interceptors rerun only after a watched class
    // is reported as reloaded.
    ctClass.addField(CtField.make("private boolean dirty = false;", ctClass));
    // The field is final, but the constructor hook assigns it on both of its branches, so every
    // constructor that calls super gives it a value.
    ctClass.addField(CtField.make("private final boolean canReload;", ctClass));
    // This runs after dirty and canReload exist, because markDirty and the constructor hook refer
    // to them.
    implementReloadListener(ctClass, cp);

    // jrReinject returns early when reloading is off or the metadata is missing. Otherwise it
    // injects only targets whose field is still null, so values set during normal creation are
    // kept. For example, with targets for field a (null) and field b (set), only a is injected.
    // Any Throwable from injection is rethrown as an EJBException.
    String methodBody =
        "public void jrReinject() {"
            + "  if (!canReload || this.home == null || this.home.beanMetaData == null)"
            + "     return;"
            + "  com.ibm.ejs.container.BeanMetaData bmd = this.home.beanMetaData;"
            + "  jrLogger.info(\"reinject for '{}'\", MiscUtil.identityToString(bmd.enterpriseBeanClass));" 
            + "  if (bmd."
            + injectionTargetsFieldName
            + " != null) {"
            + "    try {"
            + "      InjectionEngine injectionEngine = InjectionEngineAccessor.getInstance();"
            + "      InjectionTarget[] targets = "
            + getIvBeanInjectionTargets
            + ";"
            + "      if (targets != null) {"
            + "        for (int i = 0; i < targets.length; i++) {"
            + "          InjectionTarget injectionTarget = (InjectionTarget) targets[i];"
            + "          if (org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP.shouldInject(this.ivEjbInstance, injectionTarget.getMember())) {"
            + "            injectionEngine.inject(this.ivEjbInstance, injectionTarget, this);"
            + "            jrLogger.info(\"Injected Bean member: \" + injectionTarget.getMember());" + "          }"
            + "        }" + "      }";
    // The call is appended inside the try, so interceptor injection reuses injectionEngine and
    // gets the same EJBException wrapping. It runs only when the bean's injection targets field is
    // non-null.
    methodBody += "jrReinjectInterceptors(injectionEngine, bmd);";
    // Post-construct interceptors rerun only when dirty, and only for stateless beans or
    // InvocationContext callbacks. dirty is cleared even when there are no proxies, so later calls
    // skip the interceptors until markDirty runs again.
    methodBody +=
        "    } catch (Throwable t) {"
            + "      throw com.ibm.ejs.container.util.ExceptionUtil.EJBException(\"Injection failure\", t);" + "    }"
            + "  }" + "  if (dirty && bmd.ivInterceptorMetaData != null) {"
            + "    com.ibm.ejs.container.interceptors.InterceptorMetaData imd = bmd.ivInterceptorMetaData;"
            + "    com.ibm.ejs.container.interceptors.InterceptorProxy[] proxies = imd.ivPostConstructInterceptors;"
            + "    if (proxies != null) {" + "      if (this instanceof com.ibm.ejs.container.StatelessBeanO "
            + "         || this.ivCallbackKind == com.ibm.ws.ejbcontainer.CallbackKind.InvocationContext)"
            + "        "+callPostConstructInterceptors+";" + "    }" + "  }" + "  dirty = false;" + "}";

    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));
  }

  /**
   * getOrNull returns null instead of throwing when BeanMetaData is not in the pool, so the result
   * is true only when the class exists and declares ivBeanInjectionTargets.
   */
  private boolean hasBeanInjectionTargets(ClassPool pool) {
    CtClass bmdClass = pool.getOrNull("com.ibm.ejs.container.BeanMetaData");
    return bmdClass != null && JavassistUtil.hasDeclaredField(bmdClass, "ivBeanInjectionTargets");
  }

  private void addReinjectInterceptorsMethod(CtClass ctClass, boolean was8) throws CannotCompileException {

    String methodBody;
    if (was8) {
      // Each interceptor instance is matched by class against ivInterceptorClasses, and the row of
      // ivInterceptorInjectionTargets at the same index is used. For example, an interceptor whose
      // class sits at index 2 uses ivInterceptorInjectionTargets[2].
      methodBody = ("public void jrReinjectInterceptors(InjectionEngine injectionEngine, com.ibm.ejs.container.BeanMetaData bmd) {"
          + "  if (this.ivInterceptors != null) {                      "
          + "    if (bmd.ivInterceptorMetaData == null "
          + "      || bmd.ivInterceptorMetaData.ivInterceptorClasses == null"
          + "      || bmd.ivInterceptorMetaData.ivInterceptorInjectionTargets == null) {"
          + "      jrLogger.info(\"Interceptor targets missing on \" + bmd.ivInterceptorMetaData);"
          + "      return;"
          + "    }"
          + "    for (int j = 0; j < this.ivInterceptors.length; j++) {"
          + "      Object interceptor = this.ivInterceptors[j];"
          + "      if (interceptor == null) {"
          + "        jrLogger.info(\"No interceptor at \" + j + \" of \" + this.ivInterceptors.length);"
          + "        continue;"
          + "      }"
          + "      for (int i = 0; i < bmd.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {"
          + "        if (interceptor.getClass().equals(bmd.ivInterceptorMetaData.ivInterceptorClasses[i])) {"
          + "          InjectionTarget[] targets = bmd.ivInterceptorMetaData.ivInterceptorInjectionTargets[i];"
          + "          if (targets == null) {"
          + "             continue;"
          + "          }"
          + "          for (int i = 0; i < targets.length; i++) {"
          + "            InjectionTarget injectionTarget = targets[i];"
          + "            if (injectionTarget == null) {"
          + "              jrLogger.info(\"No injectionTarget at \" + i + \" of \" + targets.length + \" for \" + interceptor);"
          + "              continue;"
          + "            }"
          + "            if (org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP.shouldInject(interceptor, injectionTarget.getMember())) {"
          + "              injectionEngine.inject(interceptor, injectionTarget, this);"
          + "              jrLogger.info(\"Injected Interceptor member: \" + injectionTarget.getMember());" 
          + "            }" + "          }" + "        }" + "      }" 
          + "    }" 
          + "  }"
          + "}");

    }
    else {
      // Here the targets come from the ivInjectionTargets map keyed by the interceptor's runtime
      // class; a class with no entry is skipped.
      methodBody = ("public void jrReinjectInterceptors(InjectionEngine injectionEngine, com.ibm.ejs.container.BeanMetaData bmd) {"
          + "  if (this.ivInterceptors != null) {                      "
          + "    if (bmd.ivInjectionTargets == null) {"
          + "      jrLogger.info(\"Interceptor targets missing on \" + MiscUtil.identityToString(bmd));"
          + "      return;"
          + "    }"
          + "    for (int j = 0; j < this.ivInterceptors.length; j++) {"
          + "      Object interceptor = this.ivInterceptors[j];"
          + "      if (interceptor == null) {"
          + "        jrLogger.info(\"No interceptor at \" + j + \" of \" + this.ivInterceptors.length);"
          + "        continue;"
          + "      }"
          + "      InjectionTarget[] targets = (InjectionTarget[]) bmd.ivInjectionTargets.get(interceptor.getClass());"
          + "      if (targets == null) {"
          + "        continue;"
          + "      }"
          + "      for (int i = 0; i < targets.length; i++) {"
          + "        InjectionTarget injectionTarget = targets[i];"
          + "        if (injectionTarget == null) {"
          + "          jrLogger.info(\"No injectionTarget at \" + i + \" of \" + targets.length + \" for \" + interceptor);"
          + "          continue;"
          + "        }"
          + "        if (org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP.shouldInject(interceptor, injectionTarget.getMember())) {"
          + "          injectionEngine.inject(interceptor, injectionTarget, this);"
          + "          jrLogger.info(\"Injected Interceptor member: \" + injectionTarget.getMember());" 
          + "        }" + "      }"  
          + "    }" 
          + "  }"
          + "}");

    }

    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));
  }

  private void implementReloadListener(CtClass ctClass, ClassPool cp) throws Exception {
    ctClass.addInterface(cp.get(WasReloadListener.class.getName()));

    // Class equality is identity, so only the exact Class objects recorded by the constructor hook
    // mark the instance dirty.
    String markDirtyMethod = "private void markDirty(Class klass) {"
        + "  if (watchedClasses.contains(klass))"
        + "    dirty = true;"
        + "}";
    ctClass.addMethod(CtNewMethod.make(markDirtyMethod, ctClass));
    // Each element of reloadedClasses is cast to Class, so a non-Class element makes onEjbReload
    // throw ClassCastException.
    ctClass.addMethod(CtMethod.make("public void onEjbReload(Set reloadedClasses) throws Exception {"
        + "  for (Iterator it = reloadedClasses.iterator(); it.hasNext(); ) {" + "    markDirty((Class) it.next());"
        + "  }" + "}", ctClass));

    // Only constructors that call super get the hook, so a constructor that delegates through
    // this(...) runs the hook once, through the constructor it calls, rather than twice.
    for (CtConstructor constructor : ctClass.getConstructors()) {
      if (constructor.callsSuper()) {
        // The code is inserted at the end of the constructor, so it sees home as the body left it.
        // Reloading needs a module version of at least 30 and a bean class the reloader accepts.
        // If home or its metadata is null, canReload is false and the instance neither registers
        // nor watches any class.
        constructor
            .insertAfter("{"
                + "  if (this.home != null && this.home.beanMetaData != null) {"
                + "    RebelApplication app = (("+RebelApplicationHolder.class.getName()+") this.home.beanMetaData).getRebelApplication();"
                + "    com.ibm.ejs.container.BeanMetaData bmd = this.home.beanMetaData;"
                + "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();"
                + "    canReload = mmd.ivModuleVersion >= 30 &&"
                + "               ReloaderFactory.getInstance().isReloadableClass(bmd.enterpriseBeanClass);"
                + "    if (canReload) {" + "      app.getReloader().registerSessionBeanO(this);"
                + "      watchedClasses.add(bmd.enterpriseBeanClass);"
                + "      if (bmd.ivInterceptorMetaData != null && bmd.ivInterceptorMetaData.ivInterceptorClasses != null) {"
                + "        for (int i = 0; i < bmd.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {"
                + "          Class interceptor = bmd.ivInterceptorMetaData.ivInterceptorClasses[i];"
                + "          watchedClasses.add(interceptor);" + "        }" + "      }" + "    }"
                + "  } else {" + "    canReload = false;" + "  }" + "}");
      }
    }
  }

  /**
   * Returns true only for a Field whose current value on object is null. Other members and any
   * reflective failure, such as an inaccessible field, return false, so injection is skipped
   * instead of failing. A primitive field never reads as null, so it is never reinjected.
   */
  public static boolean shouldInject(Object object, Member member) {
    try {
      if (!(member instanceof Field)) {
        return false;
      }
      return ((Field) member).get(object) == null;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Cached bytecode is keyed on the same flag that chose the generated code, so output built for
   * one metadata layout is never reused for the other.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasBeanInjectionTargets(cp));
  }

}
