/*
 * Lets a RebelScannerContext learn about each WebSphere annotation scanner and reach its
 * annotationTargets field. When the class has no annotationTargets field, process only logs and
 * returns. Otherwise it makes that field public and appends code to setModule that registers the
 * scanner with the module's scanner context, provided that context is a RebelScannerContext.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationScannerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "annotationTargets")) {
      LoggerFactory.getLogger("WebSphere").info("Skip AnnotationScannerImplCBP: annotationTargets not found in AnnotationScannerImpl");
      return;
    }

    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was.ecs.RebelScannerContext");

    makeAnnotationTargetsPublic(ctClass);

    // This code is appended, so it runs only after setModule returns normally; $1 is the module,
    // and contexts of any other type are left alone.
    ctClass.getDeclaredMethod("setModule").insertAfter(
          "Object sc = $1.getScannerContext();" +
          "if (sc instanceof RebelScannerContext) {" +
          "  ((RebelScannerContext) sc).registerAnnotationScanner(this);" +
          "}");
  }

  public static void makeAnnotationTargetsPublic(CtClass ctClass) throws NotFoundException {
    CtField annotationTargets = ctClass.getDeclaredField("annotationTargets");
    // Modifier.setPublic replaces a private or protected flag with public and keeps the other
    // modifiers, such as static or final.
    annotationTargets.setModifiers(Modifier.setPublic(annotationTargets.getModifiers()));
  }

}
