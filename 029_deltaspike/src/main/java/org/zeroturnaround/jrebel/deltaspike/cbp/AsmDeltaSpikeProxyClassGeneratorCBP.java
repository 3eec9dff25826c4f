/*
 * Rewrites the proxy generator's generateProxyClass so that, when its second argument is a
 * reloadable class, its loadClass and defineClass calls go through the reloading integration. A
 * proxy class that already exists is redefined using the call's third argument; otherwise a
 * reloadable class is defined. For non-reloadable classes the original call runs unchanged.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AsmDeltaSpikeProxyClassGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("generateProxyClass");
    // The flag is computed once on method entry so every replaced call inside the method can test
    // it.
    m.addLocalVariable("jrReloadableClass", cp.get(boolean.class.getName()));

    m.insertBefore("jrReloadableClass = ReloaderFactory.getInstance().isReloadableClass($2);");

    m.instrument(new ExprEditor() {

      public void edit (MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName()) || "defineClass".equals(m.getMethodName())) {
          m.replace("if (jrReloadableClass) {"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  $_ = integration.findReloadableClass($1, $2);"
            + "  if ($_ != null) {"
            + "    integration.redefineReloadableClass($_, $3);"
            + "  } else {"
            + "    $_ = integration.defineReloadableClass("
            + ("loadClass".equals(m.getMethodName()) ? "$$" : "$1, $2, $3, $5")
            + ");"
            + "  }"
            + "} else {"
            + "  $_ = $proceed($$);"
            + "}");
        }
      }
    });
  }
}
