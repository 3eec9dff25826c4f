/*
 * After getSingletonContext returns null while WebAppNameHolder reports a name, the result is
 * replaced by the SingletonContext stored under that name in currentSingletonContexts, but only if
 * it is active. A missing or inactive context leaves null.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LibertyContextsServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    cp.importPackage(WebAppNameHolder.class.getName());
    cp.importPackage("org.apache.webbeans.context.SingletonContext");

    CtMethod getSingletonContext = clazz.getDeclaredMethod("getSingletonContext");

    // Non-null results from the original method are returned unchanged.
    getSingletonContext.insertAfter(""
        + "{"
        + "  if ($_ == null && WebAppNameHolder.getWebAppName() != null) {"
        + "    SingletonContext storedContext = (SingletonContext) currentSingletonContexts.get(WebAppNameHolder.getWebAppName());"
        + "    if (storedContext != null && storedContext.isActive()) {"
        + "      $_ = storedContext; "
        + "    } "
        + "  } "
        + "}");
  }

}
