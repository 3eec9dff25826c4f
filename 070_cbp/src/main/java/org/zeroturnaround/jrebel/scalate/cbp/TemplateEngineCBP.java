/*
 * Rewrites a class's bytecode with Javassist as it loads. A version report runs after
 * construction, and each isStale call inside its declared load methods is wrapped. When that call
 * returns true and the compiler field holds a JRScalaCompiler, the wrapper resets it and asks
 * JRebel to reload classes.
 */
package org.zeroturnaround.jrebel.scalate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.scalate.JRScalaCompiler;

public class TemplateEngineCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Registers VersionStats' name so the inserted source can name it without its package.
    cp.importPackage(VersionStats.class.getName());
    // The snippet uses getClass(), so the runtime class of the constructed object is reported.
    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"scalate\", getClass());");
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (CtMethod m : methods) {
      // Only methods declared on this class are edited, and every overload named load is included.
      if ("load".equals(m.getName())) {
        m.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // $proceed($$) runs the original call with its arguments, and its boolean result,
            // stored in $_, is still returned unchanged.
            if("isStale".equals(m.getMethodName())) {
              // A stale template resets the JRebel compiler and triggers a class reload
              m.replace("{"
                      + "  $_ = $proceed($$);"
                      + "  if ($_ && compiler instanceof " + JRScalaCompiler.class.getName() + ") {"
                      + "    ((" + JRScalaCompiler.class.getName() + ")compiler).jrResetCompiler();"
                      + "    " + ReloaderFactory.class.getName() + ".getInstance().triggerClassReload();"
                      + "  }"
                      + "}");
            }
          }
        });
      }
    }
  }

}
