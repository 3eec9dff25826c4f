/*
 * Patches Vaadin's dev-mode initializer so its servlet subclass check rejects JRebel's
 * FileServlet.
 */
package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Keeps JRebel's FileServlet from being treated as a VaadinServlet subclass
 */
public class DevModeInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Versions lacking isVaadinServletSubClass are left untouched; otherwise the inserted guard
    // returns false before the original check whenever the first argument equals the FileServlet
    // class name.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "isVaadinServletSubClass")) {
      ctClass.getDeclaredMethod("isVaadinServletSubClass")
          .insertBefore("if (\"org.zeroturnaround.javarebel.integration.fileservlet.FileServlet\".equals($1)) {"
              + "  return false;"
              + "}");
    }
  }
}
