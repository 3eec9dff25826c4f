/*
 * When the class declares internalMap, rewrites every call named find inside it so that a null
 * first argument makes internalMap return early instead of making the call. Classes without
 * internalMap are left unchanged.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This check avoids the NotFoundException that getDeclaredMethod throws when a class lacks the
    // method.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "internalMap")) {
      CtMethod ctMethod = ctClass.getDeclaredMethod("internalMap");
      ctMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("find".equals(m.getMethodName())) {
            // The bare return leaves internalMap itself and skips the rest of its body. When $1 is
            // not null, $_ receives the original find result as before.
            m.replace("{"
                + "  if ($1 == null) {"
                + "    return;"
                + "  }"
                + "  $_ = $proceed($$);"
                + "}");
          }
        }
      });
    }
  }
}
