/*
 * Makes postConstruct wait while MEJBServiceUtil.shouldSpin() returns true, then run the original
 * body, which is saved as _postConstruct.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.util.MEJBServiceUtil;

public class MEJBServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("postConstruct");

    // The copy is made before setBody, so the original logic is kept under the new name.
    ctClass.addMethod(CtNewMethod.copy(m, "_postConstruct", ctClass, null));
    // The loop busy-yields for at most 10*1000 ms = 10 seconds from its start. Once shouldSpin()
    // turns false or that time runs out, the original postConstruct runs either way.
    m.setBody("{"
      + "  if (" + MEJBServiceUtil.class.getName() + ".shouldSpin()) {"
      + "    long start = System.currentTimeMillis();"
      + "    while (" + MEJBServiceUtil.class.getName() + ".shouldSpin()"
      + " && (System.currentTimeMillis() - start) < 10*1000) {"
      + "      Thread.yield();"
      + "    }"
      + "  }"
      + "  _postConstruct($$);"
      + "}");
  }

}
