/*
 * Rewrites getHolder(String, Class) so that its containsKey check on unknownTypesStorage becomes a
 * get whose value is kept. A remove that follows and returns null then falls back to that kept
 * value. If the class has no such method, the NotFoundException is swallowed and the class is left
 * unchanged.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypesCtrCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source use types from that package without qualifying them.
    cp.importPackage("org.glassfish.hk2.classmodel.reflect.impl");

    try {
      CtClass[] params = {cp.get(String.class.getName()), cp.get(Class.class.getName())};
      CtMethod method = ctClass.getDeclaredMethod("getHolder", params);

      // tmp carries the value fetched by the replaced containsKey call over to the replaced remove
      // call later in the same method.
      method.addLocalVariable("tmp", cp.get("java.lang.Object"));
      method.instrument(new ExprEditor() {
        private boolean hasContainsKey = false;

        // Javassist visits calls in bytecode order, so a remove is rewritten only after a
        // containsKey has been seen. An earlier remove stays as it is.
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("containsKey")) {
            hasContainsKey = true;
            // The check is now true only for a non-null value, so a key mapped to null counts as
            // absent.
            m.replace("tmp = unknownTypesStorage.get(name); $_ = tmp != null;");
          }
          else if (m.getMethodName().equals("remove") && hasContainsKey) {
            // Example: if the entry is already gone when remove runs, remove returns null and the
            // method still returns the value read earlier into tmp.
            m.replace("$_ = $proceed($$);if ($_ == null) { \n  $_ = tmp; \n}");
          }
        }
      });
    } catch (NotFoundException e) {
      // ignore
    }
  }
}
