/*
 * Patches the scanner's process method in two ways. First, only the first remove call made during
 * one invocation takes effect. Second, a null result from getClassLoader drops the current
 * iterator entry and ends the method early, instead of letting later code dereference null. A
 * boolean local shared by the injected snippets tracks the remove calls and is reset on every
 * entry.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CdiScannerCBP extends CacheAwareJavassistClassBytecodeProcessor{

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod process = ctClass.getDeclaredMethod("process");

      // The local is declared for the whole method so that every replaced call site can see it. It
      // must be assigned at entry because locals have no default value.
      process.addLocalVariable("removed", cp.get("boolean"));
      process.insertBefore("removed = false;");
      process.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // For example, with two remove calls in one run, the first proceeds and sets removed,
          // and the second is skipped.
          if(m.getMethodName().equals("remove")) {
            m.replace("if (!removed) {"
                    + "  $proceed($$);"
                    + "  removed = true;"
                    + "}");
          }
          else {
            patchNullPointerClassLoader(m);
          }
        }});
    } catch(NotFoundException e){
      // Only a missing process method is caught; it is logged and the class is left untouched.
      // Compile errors in the snippets still propagate.
      LoggerFactory.getLogger("OpenWebBeans").info("CdiScanner skipped, older owb or TomEE 7+.");
    }
  }

  /**
   * The replacement relies on locals named clazz and it existing in process. Its return statement
   * exits process itself, right after the current entry is removed from the iterator.
   */
  private void patchNullPointerClassLoader(MethodCall m) throws CannotCompileException {
    if(m.getMethodName().equals("getClassLoader")) {
      m.replace(
              "  $_ = $proceed($$);"
              + "  if ($_ == null) {"
              + "    LoggerFactory.getLogger(\"OpenWebBeans\").info(\"prevent NPE for class \" + clazz);"
              + "    it.remove();"
              + "    return;"
              + "  }");
    }
  }

}
