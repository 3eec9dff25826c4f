/*
 * Rewrites Runner.createClassLoader so that a URLClassLoader built there with a null parent is
 * created as ThorntailURLClassLoader instead, with the same arguments. A call with a non-null
 * parent proceeds unchanged.
 */
package org.zeroturnaround.jrebel.thorntail.cbp;

import java.net.URLClassLoader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.thorntail.ThorntailURLClassLoader;

public class RunnerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass
      .getDeclaredMethod("createClassLoader")
      .instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {

          // Only constructions of exactly URLClassLoader match; subclasses created in the method
          // are not touched.
          if (URLClassLoader.class.getName().equals(e.getClassName())) {
            // $2 is the second constructor argument, which is taken to be the parent in the
            // (URL[], ClassLoader) form; $$ passes all arguments on, and $_ receives the created
            // loader.
            e.replace(
              "{" +
              "  if ($2 != null) {" +
              "    $_ = $proceed($$);" +
              "  } else {" +
              "    $_ = new " + ThorntailURLClassLoader.class.getName() + "($$);" +
              "  }" +
              "}"
            );
          }

        }
      });

  }
}
