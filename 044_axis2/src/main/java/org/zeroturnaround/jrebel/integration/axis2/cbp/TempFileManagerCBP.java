/*
 * Patches TempFileManager.recursiveDelete so that a null result from any listFiles call inside it
 * raises an IOException naming rootDir instead of being used further.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TempFileManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("recursiveDelete");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // File.listFiles returns null when the path is not a directory or cannot be read; a
        // non-null array is kept in $_ and returned as before.
        if (m.getMethodName().equals("listFiles")) {
          m.replace(""
              + "$_ = $proceed($$);"
              + "if ($_ == null) {"
              + "  throw new java.io.IOException(\"Could not delete: \" + rootDir.getAbsolutePath());"
              + "} ");
        }
      }
    });
  }
}
