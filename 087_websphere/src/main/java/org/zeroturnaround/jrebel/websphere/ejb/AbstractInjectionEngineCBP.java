/*
 * Rewrites a WebSphere injection engine class with Javassist so that, during an EJB reload, only
 * the annotated classes that need it are processed again, and so that injection processors are
 * cached for each rebel module. The extra machinery is added only when InjectionProcessor declares
 * processAllAnnotations. It adds a set of processed classes and a weak processor cache, and
 * implements JrAbstractInjectionEngine. It also redirects processAnnotations calls in
 * processInjectionMetaData and wraps createInjectionProcessor calls in processorInitialization.
 * AbstractInjectionEngineHelper makes the reload-time selection and calls back through
 * isProcessed, onProcessed and processAnnotations.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelModule;

/**
 * Makes the injection engine reprocess annotations of changed classes on EJB reload
 * and caches injection processors per deployed rebel module.
 */
public class AbstractInjectionEngineCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source strings use short type names, so the pool must know these packages and
    // classes before any field or method is compiled.
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("com.ibm.ws.runtime.deploy.DeployedObject");
    cp.importPackage(AbstractInjectionEngineHelper.class.getName());
    cp.importPackage(RebelModule.class.getName());
    cp.importPackage(ResourceInjectionServiceHelper.class.getName());
    cp.importPackage(WebsphereUtil.class.getName());

    // The trace call injected into processorInitialization uses this logger.
    ctClass.addField(CtField.make("private final static Logger jrLog = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    CtClass injProcClass = cp.getCtClass("com.ibm.wsspi.injectionengine.InjectionProcessor");
    // If InjectionProcessor has no processAllAnnotations, only the logger is added and annotation
    // processing is left as it is.
    if (JavassistUtil.hasDeclaredMethod(injProcClass, "processAllAnnotations")) {
      addReprocessingOfAnnotations(cp, ctClass);
    }
  }

  private void addReprocessingOfAnnotations(ClassPool cp, CtClass ctClass) throws CannotCompileException,
      NotFoundException {

    // Keys are deployed objects held weakly. Each value is a HashMap from the target of a
    // createInjectionProcessor call to the last processor that call returned.
    ctClass.addField(CtField.make("private final Map processorCache = new WeakHashMap();", ctClass));
    // Holds the classes handled by a normal processAnnotations run or selected by the helper on
    // reload; isProcessed answers from it.
    ctClass.addField(CtField.make("private final Set seenClasses = new HashSet();", ctClass));
    
    ctClass.addInterface(cp.get(JrAbstractInjectionEngine.class.getName()));

    CtClass injProcContextClass = cp.getCtClass("com.ibm.wsspi.injectionengine.InjectionProcessorContextImpl");
    // Chooses between the static context-class form and the instance method on the processor,
    // depending on which one this runtime declares.
    if (JavassistUtil.hasDeclaredMethod(injProcContextClass, "processAllAnnotations")) {
      ctClass
          .addMethod(CtNewMethod
              .make(
                  "public void jrProcessAllAnnotations(InjectionProcessor ip, Class clazz) {"
                      + "  InjectionProcessorContextImpl.processAllAnnotations(ip, clazz);"
                      + "}", ctClass));
    } else {
      ctClass
          .addMethod(CtNewMethod
              .make(
                  "public void jrProcessAllAnnotations(InjectionProcessor ip, Class clazz) {"
                      + "  ip.processAllAnnotations(clazz);"
                      + "}", ctClass));
    }

    // The helper uses this to run every given class through one processor, one class at a time.
    ctClass.addMethod(CtMethod.make("public void processAnnotations(JrInjectionProcessor ip, Collection classes) { "
        + " for (Iterator it = classes.iterator(); it.hasNext(); ) {"
        + "   Class clazz = (Class) it.next();"
        + "   jrProcessAllAnnotations((InjectionProcessor)ip, clazz);"
        + " }"
        + "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public boolean isProcessed(Class clazz) { " +
        "  return seenClasses.contains(clazz);" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public void onProcessed(Class clazz) { "
        + " return seenClasses.add(clazz);" 
        + "}", ctClass));

    // A private bridge with the same argument list as the replaced processAnnotations call, so $$
    // can be forwarded to it unchanged; it passes this as the engine.
    ctClass.addMethod(CtMethod.make("private void reprocessAnnotations("
        + "InjectionProcessor[] processorArray,"
        + " List annotatedClasses) { "
        + "  AbstractInjectionEngineHelper" + ".reprocessAnnotations(processorArray, annotatedClasses, this);"
        + "}", ctClass));

    CtMethod process = ctClass.getDeclaredMethod("processInjectionMetaData",
        cp.get(new String[] { "com.ibm.wsspi.injectionengine.ComponentNameSpaceConfiguration", List.class.getName() }));
    process.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("processAnnotations".equals(m.getMethodName())) {
          // While EJBReloader reports a reload, the original call is skipped and its arguments go
          // to reprocessAnnotations. Otherwise the original runs and its second argument, the
          // class list, is added to seenClasses, so the next reload knows those classes were
          // handled.
          m.replace("{" +
          		"  if (EJBReloader.isReloading()) {" +
          		"    reprocessAnnotations($$);" +
          		"  }" +
          		"  else {" +
          		"    $proceed($$);" +
          		"    seenClasses.addAll($2);" +
          		"  }" +
          		"}");
        }
      }
    });

    CtMethod processorInitialization = ctClass.getDeclaredMethod("processorInitialization");

    // The locals are set at the start of the method and read inside the rewritten
    // createInjectionProcessor calls.
    processorInitialization.addLocalVariable("jrDeployedObject", cp.get("com.ibm.ws.runtime.deploy.DeployedObject"));
    processorInitialization.addLocalVariable("shouldCacheProcessors", cp.get(boolean.class.getName()));

    // Caching applies only when the current deployed object is a RebelModule whose isRebelModule
    // returns true; a null object disables it.
    processorInitialization.insertBefore("{" +
        "  jrDeployedObject = (DeployedObject) ResourceInjectionServiceHelper.getDeployedObject();" +
        "  shouldCacheProcessors = jrDeployedObject != null " +
        "    && jrDeployedObject instanceof RebelModule && ((RebelModule) jrDeployedObject).isRebelModule();" +
        "  if (shouldCacheProcessors) {" +
        "    jrLog.trace(\"Caching processors for {}\", jrDeployedObject);" +
        "  }" +
        "}");

    processorInitialization.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createInjectionProcessor".equals(m.getMethodName())) {
          // Example: if target T already produced processor P1 for this module, the new P2 gets
          // P1's bindings, with gaps filled from P1's own cached bindings, as its cached bindings;
          // then P2 replaces P1 under T. The first processor for T gets no cached bindings.
          m.replace(
              "{" +
                  "  $_ = $proceed($$);" +
                  "  if (shouldCacheProcessors) {" +
                  "    if (!processorCache.containsKey(jrDeployedObject)) {" +
                  "      processorCache.put(jrDeployedObject, new HashMap());" +
                  "    }" +
                  "    Map appProcessorCache = (Map) processorCache.get(jrDeployedObject);" +
                  "    if (appProcessorCache.containsKey($0)) {" +
                  "      JrInjectionProcessor cachedProcessor = (JrInjectionProcessor) appProcessorCache.get($0); " +
                  "      Map mergedBindings = AbstractInjectionEngineHelper.mergeCaches(cachedProcessor.getBindings(), cachedProcessor.getCachedBindings());" +
                  "      ((JrInjectionProcessor) $_).setCachedBindings(mergedBindings);" +
                  "    }" +
                  "    appProcessorCache.put($0, $_);" +
                  "  }" +
                  "}");
        }
      }
    });

  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Opts this processor out of the base class's caching.
    return CachingPolicy.NEVER;
  }
}
