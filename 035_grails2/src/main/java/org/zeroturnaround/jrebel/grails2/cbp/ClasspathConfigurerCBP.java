/*
 * Patches the Grails ClasspathConfigurer so that each URLClassLoader built inside
 * configuredClassLoader is registered with JRebel, and a debug message is logged for it.
 * Registration uses a FindResourceClassResourceSource over the new loader. A logger field is added
 * to the class first, because the injected code refers to it.
 */
package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the class loaders created by ClasspathConfigurer with the IntegrationFactory.
 */
public class ClasspathConfigurerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the compiled source strings name Logger, Integration and
    // FindResourceClassResourceSource without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    // create logging
    ctClass.addField(CtField.make("private Logger log = LoggerFactory.getLogger" +
      "(\"Grails2-CLI\");", ctClass));

    CtMethod method = ctClass.getDeclaredMethod("configuredClassLoader");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr c) throws CannotCompileException {
        // try to intercept URLClassLoader
        if ("java.net.URLClassLoader".equals(c.getClassName())) {
          // $proceed($$) builds the loader with its original arguments before registering it. Any
          // other new expression, including a subclass of URLClassLoader, is left unchanged
          // because the class name must match exactly.
          c.replace(
            "{" +
              " log.debug(\"Augmenting Grails 2 class loader.\");" +
              " $_ = $proceed($$);" +
              " Integration integration = IntegrationFactory.getInstance();" +
              " integration.registerClassLoader($_, " +
              "   new FindResourceClassResourceSource($_));" +
            "}"
          );
        }
      }
    });
  }
}
