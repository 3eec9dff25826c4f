/*
 * Uses Javassist to rewrite the bytecode of a class whose beforePhase method takes a lifecycle
 * phase argument. It first prepends code that logs "Initializing context" to the "ADF-Faces"
 * logger when the phase id matches INIT_CONTEXT_ID. It then rewrites each cast expression in that
 * same method.
 */
package org.zeroturnaround.jrebel.adf.faces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.Cast;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class UpdateBindingListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Package imports let the injected source refer to LoggerFactory without qualifying it.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");

    // Javassist throws NotFoundException here if the class declares no beforePhase, and that
    // exception propagates out of process.
    CtMethod method = ctClass.getDeclaredMethod("beforePhase");

    method.insertBefore("if ($1.getPhaseId() == oracle.adf.controller.v2.lifecycle.Lifecycle.INIT_CONTEXT_ID) { " +
        " LoggerFactory.getLogger(\"ADF-Faces\").info(\"Initializing context\");" +
        "}");

    CtMethod method1 = ctClass.getDeclaredMethod("beforePhase");

    // Replace every cast in beforePhase with the operand converted to the cast type
    method1.instrument(new ExprEditor() {
      @Override
      public void edit(Cast c) throws CannotCompileException {
        // $r is the cast's target type, $1 is its operand, and assigning $_ supplies the
        // expression's result.
        c.replace("$_ = ($r) $1;");
      }
    });
  }
}
