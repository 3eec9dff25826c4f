/*
 * Adds re-injection support to WebSphere session bean objects. If the EJB orchestrator is absent,
 * the class is left unchanged. Otherwise, each constructor that calls super computes canReload and
 * registers the bean object as a reload listener for its bean class and interceptor classes. A
 * reload event only sets dirty. The added jrReinject reloads those classes if they changed, then
 * injects into bean and interceptor fields that are still null. If dirty is set, it also reruns
 * the PostConstruct interceptors and then clears the flag. shouldInject is the static test that
 * the injected code calls for each injection member.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.ejb.JrBeanO;
import org.zeroturnaround.jrebel.websphere855.WebsphereUtil;

public class SessionBeanOCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("WebSphere855-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // Without the orchestrator there is nothing to hook, so the class bytes are returned untouched
    // and none of the members below are added.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }

    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // added
    cc.addField(CtField.make(
                  "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", cc));

    // JrBeanO is added as an interface so the generated jrReinject can be reached through that
    // type.
    cc.addInterface(cp.get(JrBeanO.class.getName()));

    final String fieldName = "ivBeanInjectionTargets";

    // These two strings are spliced into the jrReinject source. They read the bean injection
    // targets from the local bmd variable and call the PostConstruct lifecycle interceptors at
    // index 0.
    String getIvBeanInjectionTargets = "bmd." + fieldName;
    String callPostConstructInterceptors = "this.callLifecycleInterceptors(proxies, 0)";

    // add a jrReinjectInterceptors method
    addReinjectInterceptorsMethod(cc);

    //mark the bean for the reinjection
    cc.addField(CtField.make("private boolean dirty = false;", cc));
    // canReload is final and has no initializer. Each constructor that calls super assigns it once
    // in the code inserted at its end, through either the if branch or the else branch.
    cc.addField(CtField.make("private final boolean canReload;", cc));

    implementClassEventListener(cc, cp);

    StringBuffer newLine = new StringBuffer();
    // jrReinject stops early when reloading is disabled or the home or its metadata is missing.
    // Otherwise it asks the reloader to check the bean class and each interceptor class for
    // changes before injecting, so injection works against the current class versions.
    newLine.append("public void jrReinject() {")
      // if the class is not reloadable then return
      .append("  if (!canReload || this.home == null || this.home.beanMetaData == null) return;")
      .append("  com.ibm.ejs.container.BeanMetaData bmd = this.home.beanMetaData;")

      .append("  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();")

      .append("  jrLogger.info(\"reinject for '{}'\", MiscUtil.identityToString(bmd.enterpriseBeanClass));")

      //marks the bean class for reload
      .append("  org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(bmd.enterpriseBeanClass);");

    // marks the interceptors for reload
    newLine.append("  if (bmd.ivInterceptorMetaData != null && bmd.ivInterceptorMetaData.ivInterceptorClasses != null) {")
      .append("    for (int i = 0; i < bmd.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {")
      .append("      org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(bmd.ivInterceptorMetaData.ivInterceptorClasses[i]);")
      .append("    }")
      .append("  }");
    // if condition for reinjecting the bean
    newLine.append("  if (bmd." + fieldName + " != null) {")
      // begin reinjecion for bean objects
      .append("    try {")
      .append("      InjectionEngine injectionEngine = InjectionEngineAccessor.getInstance();");

    // Injection runs on every jrReinject call, whether or not dirty is set. It touches only
    // members that shouldInject accepts, so fields that already hold a value are left alone.
    newLine.append("      InjectionTarget[] targets = " + getIvBeanInjectionTargets + ";")
      .append("      if (targets != null) {")
      .append("        for (int i = 0; i < targets.length; i++) {")
      .append("          InjectionTarget injectionTarget = (InjectionTarget) targets[i];")
      // Inject only if field is NULL
      .append("          if (org.zeroturnaround.jrebel.websphere855.ejb.SessionBeanOCBP.shouldInject(this.ivEjbInstance, injectionTarget.getMember())) {")
      .append("            injectionEngine.inject(this.ivEjbInstance, injectionTarget, this);")
      .append("            jrLogger.log(\"Injected Bean member: \" + injectionTarget.getMember());")
      .append("          }")
      .append("        }")
      .append("      }");

    // Interceptor injection runs inside the same try block. Any Throwable from bean or interceptor
    // injection is rethrown as an EJBException with the message "Injection failure".
    newLine.append("jrReinjectInterceptors(injectionEngine, bmd);");
    // end of reinjecting the injection target

    // end the injection target if condition
    newLine.append("    } catch (Throwable t) {").append("      throw com.ibm.ejs.container.util.ExceptionUtil.EJBException(\"Injection failure\", t);").append("    }")
      .append("  }");

    //if you have changes  and an interceptor exists
    newLine.append("  if (dirty && bmd.ivInterceptorMetaData != null) {")
      // call any PostConstruct on interceptor
      .append("    com.ibm.ejs.container.interceptors.InterceptorMetaData imd = bmd.ivInterceptorMetaData;")

      // if there are any PostConstruct interceptors
      // then call it
      .append("    com.ibm.ejs.container.interceptors.InterceptorProxy[] proxies = imd.ivPostConstructInterceptors;")

      .append("    if (proxies != null" +
              " && !org.zeroturnaround.javarebel.ConfigurationFactory.getInstance().getBoolean(\"rebel.websphere855_plugin.skip.postConstruct\"))" +
              " { ")

      .append("      if (this instanceof com.ibm.ejs.container.StatelessBeanO " +
              "         || this.ivCallbackKind == com.ibm.ws.ejbcontainer.CallbackKind.InvocationContext)")

      .append(callPostConstructInterceptors + ";")

      .append("    }")
      .append("  }");

    // now set dirty flag back to false
    newLine.append("  dirty = false;").append("}");

    // The generated method reruns the PostConstruct interceptors only when a reload event set
    // dirty and interceptor metadata exists. They also must not be switched off through the
    // rebel.websphere855_plugin.skip.postConstruct setting. The bean object must be a
    // StatelessBeanO or use the InvocationContext callback kind. dirty is cleared at the end in
    // every path that gets past the first check.
    cc.addMethod(CtNewMethod.make(newLine.toString(), cc));
  }

  /**
   * For each interceptor instance, this finds its class in ivInterceptorClasses by exact equality
   * of classes. It then injects the target list stored at the same index, skipping classes whose
   * list is null. Only members accepted by shouldInject are injected.
   */
  private void addReinjectInterceptorsMethod(CtClass cc) throws CannotCompileException {
    StringBuffer newLine = new StringBuffer();
    newLine.append("public void jrReinjectInterceptors(InjectionEngine injectionEngine, com.ibm.ejs.container.BeanMetaData bmd) {")
      // getting into the interceptor
      .append("  if (this.ivInterceptors != null) {")
      .append("    for (int j = 0; j < this.ivInterceptors.length; j++) {")
      .append("      Object interceptor = this.ivInterceptors[j];")
      .append("      for (int i = 0; i < bmd.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {")
      .append("        if (interceptor.getClass().equals(bmd.ivInterceptorMetaData.ivInterceptorClasses[i])) {")
      .append("          InjectionTarget[] targets = bmd.ivInterceptorMetaData.ivInterceptorInjectionTargets[i];")
      .append("          if (targets == null) {")
      .append("            continue;")
      .append("          }")
      .append("          for (int i = 0; i < targets.length; i++) {")
      .append("            InjectionTarget injectionTarget = targets[i];")
      .append("            if (org.zeroturnaround.jrebel.websphere855.ejb.SessionBeanOCBP.shouldInject(interceptor, injectionTarget.getMember())) {")
      .append("              injectionEngine.inject(interceptor, injectionTarget, this);")
      .append("              jrLogger.log(\"Injected Interceptor member: \" + injectionTarget.getMember());")
      .append("            }")
      .append("          }")
      .append("        }")
      .append("      }")
      .append("    }")
      .append("  }")
      .append("}");

    cc.addMethod(CtNewMethod.make(newLine.toString(), cc));

  }

  /**
   * The listener priority is 2. onClassEvent sets dirty for any event, without checking which
   * class it is about, because the bean object is registered only for its own bean class and
   * interceptor classes.
   */
  private void implementClassEventListener(CtClass cc, ClassPool cp) throws Exception {
    cc.addInterface(cp.get(ClassEventListener.class.getName()));
    cc.addMethod(CtNewMethod.make("public int priority() { " +
                                  "  return 2;" +
                                  "}", cc));
    cc.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                  "  dirty = true;" +
                                  "}", cc));
    // add the jrEvent when class object change
    CtConstructor[] constructors = cc.getConstructors();

    for (int x = 0; x < constructors.length; x++) {
      CtConstructor instructor = constructors[x];

      // canReload is true only when the module version is at least 30 and the reloader treats the
      // bean class as reloadable. In that case, a single WeakUtil.weakCEL wrapper around this
      // instance is registered for the bean class and for each interceptor class. A missing home
      // or metadata leaves canReload false and registers nothing.
      if (instructor.callsSuper()) {
        instructor
        .insertAfter("{" +
                     "  if (this.home != null && this.home.beanMetaData != null) {" +
                     "    Reloader reloader = ReloaderFactory.getInstance();" +
                     "    com.ibm.ejs.container.BeanMetaData bmd = this.home.beanMetaData;" +
                     "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();" +
                     "    canReload = mmd.ivModuleVersion >= 30 && reloader.isReloadableClass(bmd.enterpriseBeanClass);" +
                     "    if (canReload) {" +
                     "      ClassEventListener cel = WeakUtil.weakCEL($0);" +
                     "      reloader.addClassReloadListener(bmd.enterpriseBeanClass, cel);" +
                     "      if (bmd.ivInterceptorMetaData != null && bmd.ivInterceptorMetaData.ivInterceptorClasses != null) {" +
                     "        for (int i = 0; i < bmd.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {" +
                     "          reloader.addClassReloadListener(bmd.ivInterceptorMetaData.ivInterceptorClasses[i], cel);" +
                     "        }" +
                     "      }" +
                     "    }" +
                     "  } else {" +
                     "    canReload = false;" +
                     "  }" +
                     "}");
      }
    }
  }

  /**
   * Reads a field reflectively and returns true only if it currently holds null. For example, a
   * field that still holds a reference returns false, while a field added by a reload returns
   * true. Method members, other member kinds and any exception during the read all return false.
   */
  public static boolean shouldInject(Object object, Member member) {
    try {
      if (member instanceof Field) {
        return (((Field)member).get(object) == null);
      } else if (member instanceof Method) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }

    return false;
  }

}
