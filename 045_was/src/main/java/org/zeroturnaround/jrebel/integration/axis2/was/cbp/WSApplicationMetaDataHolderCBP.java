/*
 * Rewrites two lookup methods of a metadata holder so that calls named remove inside them become
 * get calls, leaving the entries in place for later lookups. process finds each method by name and
 * hands it to replaceRemoveWithGet, which edits every method-call expression in that method's
 * body.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSApplicationMetaDataHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The getAndRemove methods would remove (lose) the metadata after first use,
   * so their remove calls are replaced with get.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (String name : Arrays.asList("getAndRemoveServerModuleMetaData", "getAndRemoveEJBJarNameFromRouterModule")) {
      // getDeclaredMethod throws NotFoundException if either method is absent, which stops process
      // before the second method is patched.
      replaceRemoveWithGet(ctClass.getDeclaredMethod(name));
    }
  }

  public void replaceRemoveWithGet(CtMethod method) throws CannotCompileException, NotFoundException {
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by name only, so every call named remove in the method is rewritten,
        // whatever its receiver.
        if ("remove".equals(m.getMethodName())) {
          // $0 is the call's target, $$ its original arguments and $_ the value the call yields,
          // so remove(key) becomes get(key) with the same result.
          m.replace("$_ = $0.get($$);");
        }
      }
    });
  }

}
