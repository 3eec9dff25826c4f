/*
 * Keeps the original findThreadPool logic in a copied method named _findThreadPool and turns
 * findThreadPool into a wrapper that delegates to the copy.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

// retries findThreadPool when it fails with a ConcurrentModificationException
public class DuckCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("findThreadPool");

    // The copy has to be made before setBody, because it is the only place the original body
    // survives. $$ forwards all parameters unchanged.
    ctClass.addMethod(CtNewMethod.copy(m, "_findThreadPool", ctClass, null));
    // The catch calls findThreadPool itself, so the retry repeats until some call finishes without
    // the exception, with no limit on attempts.
    m.setBody("{"
      + "  try {"
      + "    return _findThreadPool($$);"
      + "  } catch (java.util.ConcurrentModificationException cme) {"
      + "    return findThreadPool($$);"
      + "  }"
      + "}");
  }

}
