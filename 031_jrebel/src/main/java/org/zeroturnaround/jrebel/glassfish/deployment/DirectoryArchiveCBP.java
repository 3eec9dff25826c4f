/*
 * Filters what directory archive parsing selects: each isSelected call inside parse must now also
 * pass the path check of a checker captured when the archive object was created.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DirectoryArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.util");
    // The initializer runs once per instance, so each archive keeps the checker that was current
    // at its construction, even if a different one is current later.
    ctClass.addField(CtField.make("private final ArchiveUtil$Checker currentChecker = ArchiveUtil.getCurrentChecker();", ctClass));

    ctClass.getDeclaredMethod("parse").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("isSelected".equals(methodName)) {
          // The && short-circuits, so acceptPath is consulted only when the original isSelected
          // returned true; $1.name reads the name field of the call's first argument.
          m.replace("$_ = $proceed($$) && currentChecker.acceptPath($1.name);");
        }
      }

    });
  }

}
