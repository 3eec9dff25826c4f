/*
 * Adds to the base processor a hook on `setMethodDescriptors`, which comes in two signatures, and
 * the `onClassEvent` and `priority` methods. The original `setMethodDescriptors` is copied to
 * `__setMethodDescriptors`, and a wrapper takes its place. The wrapper stores the home object and
 * the suffix or view descriptor per bean class, registers the instance as a reload-check listener
 * for that class, then calls the copy. On a class event for a registered class, the copy is re-run
 * with the stored arguments and the policies are redeployed. Any other class goes to
 * `__updateInterface`.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

/**
 * Re-registers EJB method descriptors when bean classes are reloaded.
 */
public class ClientDrivenBeanInfoImplCBP extends BaseClientDrivenBeanInfoImplCBP {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This must run first, because the injected strings below reference `jrLogger`,
    // `__updateInterface` and the imported packages, which only exist once the base processor has
    // added them.
    super.process(cp, cl, ctClass);

    boolean isWL12c = false;
    try {
      // This probes for the three-argument signature. If it is found, `patchPre12c` is applied;
      // otherwise `patch12c` handles the two-argument form that takes a ClientViewDescriptor.
      ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[]{"weblogic.ejb.container.interfaces.BaseEJBHomeIntf", "java.lang.Class", "java.lang.String"}));
      isWL12c = true;
    } catch (NotFoundException e) {
      /* not present in 12c */
    }

    if (isWL12c) {
      patchPre12c(cp, cl, ctClass);
    } else {
      // Weblogic 12c
      patch12c(cp, cl, ctClass);
    }
  }

  public void patchPre12c(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Both maps are keyed by the bean Class, and since they are WeakHashMaps, the entries do not
    // hold those classes strongly.
    ctClass.addField(CtField.make("private Map __beanInfos = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map __suffixes = new WeakHashMap();", ctClass));

    CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[]{"weblogic.ejb.container.interfaces.BaseEJBHomeIntf", "java.lang.Class", "java.lang.String"}));
    // The copy must be made before `setBody`, or the original logic would be lost to the wrapper
    // that calls it.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
    ctClass.addMethod(copyMethod);

    // Here `$1` is the home, `$2` the bean class and `$3` the suffix, and `$$` forwards all three.
    // Registration errors are logged, and the original still always runs.
    origMethod.setBody(
        "{" +
            "try {" +
            "if (jrLogger.isEnabled())" +
            "jrLogger.log(\"Registering EJB class '\" + $2.getName() + \"' (\" + $1 + \", \" + $3 + \")\");" +
            "__beanInfos.put($2, $1);" +
            "__suffixes.put($2, $3);" +
            "ReloaderFactory.getInstance().addReloadCheckListener($2, $0);" +
            "} catch (Throwable t) {" +
            "jrLogger.errorEcho(t);" +
            "}" +
            "__setMethodDescriptors($$);" +
            "}");

    ctClass.addMethod(CtNewMethod.make("public int priority() {return 0;}", ctClass));
    // The event type is ignored. The re-run relies on the arguments recorded by the wrapper, and
    // classes without a stored suffix fall through to `__updateInterface`, which in turn ignores
    // classes that are not recorded interfaces.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "String suffix = (String) __suffixes.get(klass);" +
            "if (suffix != null) {" +
            "if (jrLogger.isEnabled())" +
            "jrLogger.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
            "try {" +
            "Object object = __beanInfos.get(klass);" +
            "weblogic.ejb.container.interfaces.BaseEJBHomeIntf info = (weblogic.ejb.container.interfaces.BaseEJBHomeIntf) object;" +
            "__setMethodDescriptors(info, klass, suffix);" +
            "runtimeHelper.deployAllPolicies();" +
            "} catch (Throwable t) {" +
            "jrLogger.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
            "jrLogger.errorEcho(t);" +
            "}" +
            "} else __updateInterface(klass);" +
            "}", ctClass));
  }

  public void patch12c(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Same bookkeeping as `patchPre12c`, but the maps are keyed by the descriptor's view class,
    // and `__suffixes` stores the descriptor itself.
    ctClass.addField(CtField.make("private Map __beanInfos = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map __suffixes = new WeakHashMap();", ctClass));

    CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[]{"weblogic.ejb.container.interfaces.BaseEJBHomeIntf", "weblogic.ejb.container.internal.ClientViewDescriptor"}));
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
    ctClass.addMethod(copyMethod);

    // `$2` is the ClientViewDescriptor, so `getViewClass()` supplies the key that `onClassEvent`
    // later receives as `klass`.
    origMethod.setBody(
        "{" +
            "try {" +
            "if (jrLogger.isEnabled())" +
            "jrLogger.log(\"Registering EJB class '\" + $2.getViewClass().getName() + \"' (\" + $1 + \", \" + $2 + \")\");" +
            "__beanInfos.put($2.getViewClass(), $1);" +
            "__suffixes.put($2.getViewClass(), $2);" +
            "ReloaderFactory.getInstance().addReloadCheckListener($2.getViewClass(), $0);" +
            "} catch (Throwable t) {" +
            "jrLogger.errorEcho(t);" +
            "}" +
            "__setMethodDescriptors($$);" +
            "}");

    ctClass.addMethod(CtNewMethod.make("public int priority() {return 0;}", ctClass));
    // This import lets the `onClassEvent` source below name ClientViewDescriptor without its
    // package.
    cp.importPackage("weblogic.ejb.container.internal");
    // This mirrors the `patchPre12c` listener but replays the two-argument call with the stored
    // descriptor.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "ClientViewDescriptor suffix = (ClientViewDescriptor) __suffixes.get(klass);" +
            "if (suffix != null) {" +
            "if (jrLogger.isEnabled())" +
            "jrLogger.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
            "try {" +
            "Object object = __beanInfos.get(klass);" +
            "weblogic.ejb.container.interfaces.BaseEJBHomeIntf info = (weblogic.ejb.container.interfaces.BaseEJBHomeIntf) object;" +
            "__setMethodDescriptors(info, suffix);" +
            "runtimeHelper.deployAllPolicies();" +
            "} catch (Throwable t) {" +
            "jrLogger.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
            "jrLogger.errorEcho(t);" +
            "}" +
            "} else __updateInterface(klass);" +
            "}", ctClass));
  }
}
