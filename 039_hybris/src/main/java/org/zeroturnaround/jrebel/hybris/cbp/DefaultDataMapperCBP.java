/*
 * Rewrites the bytecode of DefaultDataMapper so that each instance listens for Spring bean
 * changes, request starts and class loader destruction. The constructor registers the instance for
 * all three. When a changed class is a FieldMapper, beansMayHaveChanged sets the jrMustReInit
 * flag. The next beforeRequest call then reruns init(), provided applicationContext is set, and
 * clears the flag. When the class loader is destroyed, onDestroy removes the request listener.
 */
package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Make {@code DefaultDataMapper} reinitialize itself after <code>FieldMapper</code> classes change.
 */
public class DefaultDataMapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the Java source strings below, which Javassist compiles, name Iterator,
    // FieldMapper, the logger types and the reloader types by simple name.
    cp.importPackage("java.util");
    cp.importPackage("de.hybris.platform.webservicescommons.mapping.config");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    // The added methods only take effect as callbacks because the class now implements these three
    // interfaces, which lets the constructor pass this to each register call.
    ctClass.addInterface(cp.get(RequestListener.class.getName()));
    ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hybris\");", ctClass));
    // The flag is volatile so that a write made in beansMayHaveChanged is seen by whichever thread
    // later runs beforeRequest.
    ctClass.addField(CtField.make("private volatile boolean jrMustReInit;", ctClass));
    // The wrapper is kept in a field so that onDestroy removes the very object the constructor
    // added, rather than a new wrapper around this.
    ctClass.addField(CtField.make("private final RequestListener requestListener = WeakUtil.weakRL(this);", ctClass));

    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (CtConstructor cons : c) {
      // Only constructors that call super get the registration, so a constructor delegating
      // through this(...) does not register the same instance twice.
      if (cons.callsSuper()) {
        cons.insertAfter(
            "{" +
            "  JrBeanReloader.addSpringBeanEventListener(this);" +
            "  RequestIntegrationFactory.getInstance().addRequestListener(requestListener);" +
            "  IntegrationFactory.getInstance().addClassLoaderDestructionListener(getClass().getClassLoader(), WeakUtil.weakCDL(this));" +
            "}"
        );
      }
    }
    // The loop stops at the first FieldMapper subtype, since one match is enough to mark the
    // instance. An event with no matching class leaves the flag unchanged.
    ctClass.addMethod(CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
          "  for (Iterator it = event.classes.iterator(); it.hasNext();) {" +
          "    Class c = (Class)it.next();" +
          "    if (FieldMapper.class.isAssignableFrom(c)) {" +
          "      jrLogger.info(\"mark {} to be reinitialized because of {}\", MiscUtil.identityToString(this), c.getName());" +
          "      jrMustReInit = true;" +
          "      break;" +
          "    }" +
          "  }" +
          "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public void onDestroy(ClassLoader cl) {" +
          "  RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);" +
          "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public boolean rawRequest(Object context, Object request, Object response) {" +
          "  return false;" +
          "}",
        ctClass
    ));

    // The flag is cleared in finally even if init() throws or applicationContext is null, so a
    // failed or skipped reinit is not retried on every request until the next FieldMapper change.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeRequest() {" +
          "  jrLogger.trace(\"beforeRequest {}\", MiscUtil.identityToString(this));" +
          "  if (jrMustReInit) {" +
          "    StopWatch sw = jrLogger.createStopWatch(\"DefaultDataMapper#init\");" +
          "    try {" +
          "      jrLogger.info(\"Reinitializing {}\", MiscUtil.identityToString(this));" +
          "      if (applicationContext != null) {" +
          "        init();" +
          "      }" +
          "    } finally {" +
          "      jrMustReInit = false;" +
          "      sw.stop();" +
          "    }" +
          "  }" +
          "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public void requestFinally() {" +
        "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return 997990;" +
        "}",
        ctClass
    ));
  }
}
