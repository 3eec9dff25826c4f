/*
 * Makes OWB's application-scoped interceptor handler re-inject a dirty bean before returning its
 * contextual instance. It also makes the handler resettable: its reset() drops cachedInstance.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ApplicationScopedBeanInterceptorHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.apache.webbeans.component");

    /*
     * Re-inject a dirty bean before its contextual instance is returned.
     */
    ctClass.getDeclaredMethod("getContextualInstance").insertBefore(""
        + "if ((bean instanceof " + JrAbstractOwbBean.class.getName() + ") "
        + "&& ((" + JrAbstractOwbBean.class.getName() + ")bean).isDirty()) {\n"
        + "  ((" + JrAbstractOwbBean.class.getName() + ")bean).reinjectInjectionPoints();\n"
        + "}");

    // Implementing JrResettable exposes reset(), which logs the dropped instance at info level on
    // every call and then sets cachedInstance to null.
    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    ctClass.addMethod(CtNewMethod.make(""
        + "public void reset() {\n"
        + "  LoggerFactory.getLogger(\"OpenWebBeans\")\n"
        + "     .info(\"Reset ApplicationScopedBeanInterceptorHandler with cachedInstance \" + cachedInstance);\n"
        + "  cachedInstance = null;\n"
        + "}", ctClass));

  }

}
