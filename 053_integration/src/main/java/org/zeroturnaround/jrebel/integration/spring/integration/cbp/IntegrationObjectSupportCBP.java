/*
 * Instruments the processed class so that constructors report a spring-integration VersionStats
 * entry, detected from the class itself. It also makes the class a NamedBean.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.integration.spring.integration.NamedBean;
import org.zeroturnaround.jrebel.integration.spring.integration.VersionDetector;

public class IntegrationObjectSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // ctClass.getName() embeds the processed class as a literal, so the VersionDetector inspects
    // exactly that class.
    CBPs.process(cp, ctClass)
      .importClass(VersionStats.class)
      .importClass(VersionDetector.class)
      .insertAfterLeafCtors("{" +
        " new VersionStats(" +
          "\"spring-integration\", " +
          "new VersionDetector(" + ctClass.getName() + ".class)).report();" +
        " }");

    ctClass.addInterface(cp.get(NamedBean.class.getName()));

    // getBeanName is added only when it is not already declared, which avoids a duplicate method.
    // The generated body reads an existing beanName field.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getBeanName")) {
      ctClass.addMethod(CtMethod.make("public String getBeanName() {" +
                                      "  return beanName;" +
                                      "}", ctClass));
    }
  }
}
