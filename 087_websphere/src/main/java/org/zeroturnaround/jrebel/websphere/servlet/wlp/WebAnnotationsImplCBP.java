package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Liberty's annotations adapter hands out the module's annotation targets. Targets marked dirty on
 * reload (see RebelAnnotationTargets.setDirty) are rescanned over the adapter's class source
 * before they are handed out.
 */
public class WebAnnotationsImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getAnnotationTargets"))
      return;
    CtMethod getAnnotationTargets = ctClass.getDeclaredMethod("getAnnotationTargets");
    getAnnotationTargets.insertAfter(
        "if ($_ instanceof " + RebelAnnotationTargets.class.getName() + ") {" +
        "  ((" + RebelAnnotationTargets.class.getName() + ") $_).rescan(getClassSource());" +
        "}");
  }
}
