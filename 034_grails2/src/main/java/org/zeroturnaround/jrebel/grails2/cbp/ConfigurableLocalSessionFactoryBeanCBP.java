package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Builds the reloadable session factory proxy whether or not Grails itself has reloading on (a
 * war has no reload location), so the session factory can be rebuilt when a domain class changes.
 * The bean's own proxyIfReloadEnabled switch still applies.
 */
public class ConfigurableLocalSessionFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("buildSessionFactoryProxy").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isReloadEnabled".equals(m.getMethodName()) && "grails.util.Environment".equals(m.getClassName())) {
            m.replace("{ $_ = true; }");
          }
        }
      });
    } catch (NotFoundException e) {
      // no proxy in this version, nothing to patch
    }
  }
}
