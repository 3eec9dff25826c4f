/*
 * Rewrites an OpenWebBeans lifecycle class with Javassist so it can redeploy classes and restart
 * itself before requests. process adds empty clearing hooks to InterceptorsManager and
 * DecoratorsManager, then makes the class implement JrDeploy and JrAbstractLifeCycleHelper, with
 * helper fields and accessors. It then calls addRequestListener, which registers the instance as a
 * request listener after startApplication and unregisters it at the start of stopApplication.
 * beforeRequest hands restarts to the AbstractLifeCycleHelper field. isWas picks how the manager
 * accessors reach their objects and also keys the cached result.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.JrDeploy;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeansDeployer;

public class AbstractLifeCycleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the source strings below against these imports, so types such as Set,
    // LoggerFactory and JrBeansDeployer appear by simple name; dropping a package makes a later
    // make or insert call fail.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.service");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.openejb.cdi");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.openejb");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.was");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.cbp");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.util");
    cp.importPackage("org.apache.webbeans.container.BeanManagerImpl");
    cp.importPackage("org.apache.webbeans.util");
    cp.importPackage("org.apache.webbeans.inject");
    cp.importPackage("org.apache.webbeans.portable");
    cp.importPackage("org.apache.webbeans.decorator");
    cp.importPackage("org.apache.webbeans.intercept");
    cp.importPackage("org.apache.webbeans.spi");
    cp.importPackage("org.apache.webbeans.config");

    // Empty clearing hooks on the interceptors and decorators managers
    {
      // The hook lands on the pool's InterceptorsManager, not on ctClass, and matches
      // JrInterceptorsManager's signature; its body is empty.
      CtClass interceptorsManagerClazz = cp.get("org.apache.webbeans.intercept.InterceptorsManager");
      CtMethod m = CtMethod.make("public void jrClearInterceptorsFor(JrAbstractOwbBean changedBean) {}", interceptorsManagerClazz);
      interceptorsManagerClazz.addMethod(m);
    }
    {
      // Same empty hook on DecoratorsManager, matching JrDecoratorsManager.
      CtClass interceptorsManagerClazz = cp.get("org.apache.webbeans.decorator.DecoratorsManager");
      CtMethod m = CtMethod.make("public void jrClearDecoratorsFor(JrAbstractOwbBean changedBean) {}", interceptorsManagerClazz);
      interceptorsManagerClazz.addMethod(m);
    }

    // JrDeploy implementation

    ctClass.addInterface(cp.get(JrDeploy.class.getName()));

    // Field initializers run inside every constructor that calls super, before its remaining body,
    // so __helper already exists when the constructor hook below uses it.
    ctClass.addField(CtField.make("private final LifecycleHelper __helper = new LifecycleHelper(this);", ctClass));

    ctClass.addInterface(cp.get(JrAbstractLifeCycleHelper.class.getName()));
    // beforeRequest, startApplication and stopApplication all act through this field, which holds
    // the rewritten instance.
    ctClass.addField(CtField.make("private final AbstractLifeCycleHelper __abstractLifeCycleHelper = " +
        "new AbstractLifeCycleHelper(this);", ctClass));

    // Only constructors that call super are hooked, so one delegating through this(...) does not
    // register twice; only a JrBeansDeployer receives the WeakUtil.weakCEL wrapper around
    // __helper.
    for (CtConstructor ctConstructor: ctClass.getConstructors()) {
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("if (deployer instanceof JrBeansDeployer) { " +
            " ((" + JrBeansDeployer.class.getName() + ")deployer).__jrSetClassListener(WeakUtil.weakCEL(__helper));}");
      }
    }

    // The log shows the set itself up to 10 entries and a count beyond that, e.g. 25 entries log
    // "25 classes". The cast then needs the JrBeansDeployer type the constructor hook tested for,
    // else ClassCastException.
    ctClass.addMethod(CtNewMethod.make("public void jrDeploy(Set classes, boolean includeStartup) { " +
        " String message = classes.size() > 10 ? classes.size() + \" classes\" : classes.toString(); "  +
        " LoggerFactory.getLogger(\"OpenWebBeans\").trace(\"(re)deploying classes: \" + message); " +
        " ((JrBeansDeployer)deployer).__jrDeployMultipleTypes(scannerService, classes);}", ctClass));

    // getScannerService and getDeployer belong to JrAbstractLifeCycleHelper: an existing
    // declaration is made public to implement it, with setModifiers replacing all its modifiers by
    // PUBLIC alone; otherwise a getter returning the field is added.
    CtMethod existingMethod = JavassistUtil.getDeclaredMethod(ctClass, "getScannerService");
    if (existingMethod == null) {
      ctClass.addMethod(CtNewMethod.make("public ScannerService getScannerService() { " +
          " return scannerService;}", ctClass));
    } else {
      existingMethod.setModifiers(Modifier.PUBLIC);
    }

    existingMethod = JavassistUtil.getDeclaredMethod(ctClass, "getDeployer");
    if (existingMethod == null) {
      ctClass.addMethod(CtNewMethod.make("public BeansDeployer getDeployer() { " +
          " return deployer;}", ctClass));
    } else {
      existingMethod.setModifiers(Modifier.PUBLIC);
    }

    ctClass.addMethod(CtNewMethod.make("public LifecycleHelper getLifecycleHelper() { "
        + " return this.__helper;}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public BeanManagerImpl getBeanManagerImpl() { " +
            " return this.beanManager;}", ctClass));

    // With isWas the managers and element factory are static getInstance singletons; otherwise
    // they come from the webBeansContext field. The manager processors in this package add
    // JrManager to those manager classes.
    if (isWas(cp)) {
      ctClass.addMethod(CtNewMethod.make("public JrManager getAlternativesManager() { " +
          " return AlternativesManager.getInstance();}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public JrManager getDecoratorsManager() { " +
          " return DecoratorsManager.getInstance();}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public JrManager getInterceptorsManager() { " +
          " return InterceptorsManager.getInstance();}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public JrAnnotatedElementFactory getAnnotatedElementFactory() { " +
          " return AnnotatedElementFactory.getInstance();}", ctClass));

    } else {
      ctClass.addMethod(CtNewMethod.make("public JrManager getAlternativesManager() { " +
          " return webBeansContext.getAlternativesManager();}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public JrManager getDecoratorsManager() { " +
          " return webBeansContext.getDecoratorsManager();}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public JrManager getInterceptorsManager() { " +
          " return webBeansContext.getInterceptorsManager();}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public JrAnnotatedElementFactory getAnnotatedElementFactory() { " +
          " return webBeansContext.getAnnotatedElementFactory();}", ctClass));
    }

    // Runs last because its inserted code names __abstractLifeCycleHelper, which Javassist must
    // find when compiling.
    addRequestListener(cp, cl, ctClass);
  }


  public void addRequestListener(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(RequestListener.class.getName()));
    ctClass.addField(CtField.make("private final ReRunThrottler throttler = new ReRunThrottler();", ctClass));
    ctClass.addField(CtField.make("private RequestListener __rl = null;", ctClass));
    ctClass.addField(CtField.make("private ServiceRequestListener __srl = null;", ctClass));
    ctClass.addField(CtField.make("private Object jrStartupObject = null;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) { " +
        "  return false;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void requestFinally() {}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
        " return -2;" +
        "}", ctClass));

    // A throttled call returns before any stop watch exists; otherwise finally stops the watch
    // even when restartApplication throws, and the exception still leaves beforeRequest.
    ctClass.addMethod(CtNewMethod.make("public void beforeRequest() { " +
        " if (throttler.shouldThrottle()) return;" +
        "  StopWatch sw = LoggerFactory.getLogger(\"OpenWebBeans\").createStopWatch(\"AbstractLifeCycle#restart\");" +
        "  try {" +
        "    __abstractLifeCycleHelper.restartApplication();" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}", ctClass));


    // The startup object reaches the helper before the original body runs; stopApplication resets
    // it to null.
    ctClass.getDeclaredMethod("startApplication").insertBefore(
            "__abstractLifeCycleHelper.setJrStartupObject(startupObject);"
    );

    // Unregistering precedes the original stop body, and nulling both fields lets a later start
    // register fresh listeners; a stop with no prior registration passes null to both remove
    // calls.
    ctClass.getDeclaredMethod("stopApplication").insertBefore(
            "RequestIntegrationFactory.getInstance().removeRequestListener(__rl);" +
            "ServiceRequestIntegrationFactory.getInstance().removeRequestListener(__srl);" +
            "__rl = null;" +
            "__srl = null;" +
            "__abstractLifeCycleHelper.setJrStartupObject(null);"
    );

    // insertAfter code runs only on a normal return, so a start that throws registers nothing.
    // Both deployer and scannerService must be the rewritten types. The service factory gets
    // ServiceRequestUtil.weak(__srl) while the field keeps __srl itself.
    ctClass.getDeclaredMethod("startApplication").insertAfter(
        "if (deployer instanceof JrBeansDeployer && scannerService instanceof JrScannerService) { " +
           " __rl = RequestListenerUtil.bindContextClassLoader(this); " +
           " __srl = ServiceRequestUtil.fromRequestListener(__rl, ServiceRequestPriority.CDI); " +
           " RequestIntegrationFactory.getInstance().addRequestListener(__rl); " +
           " ServiceRequestIntegrationFactory.getInstance().addRequestListener(ServiceRequestUtil.weak(__srl));}"
    );
  }

  /**
   * getOrNull returns null instead of throwing, so a missing AlternativesManager yields false;
   * otherwise the answer is whether that class declares getInstance.
   */
  private boolean isWas(ClassPool cp) {
    CtClass clazz = cp.getOrNull("org.apache.webbeans.inject.AlternativesManager");
    if (clazz == null) {
      return false;
    }
    return JavassistUtil.hasDeclaredMethod(clazz, "getInstance");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The flag joins the cache key because the generated accessors differ between its two values,
    // so output built under one must not be reused under the other.
    return CachingPolicy.keyOnFlags(isWas(cp));
  }
}
