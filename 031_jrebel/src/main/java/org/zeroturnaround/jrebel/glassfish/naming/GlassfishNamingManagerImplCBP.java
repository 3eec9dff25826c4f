/*
 * Patches the naming manager so that its publishing and binding methods act differently while
 * GlassFishReloader reports a reload. Each inserted check runs at call time, so outside a reload
 * the methods behave as before. During a reload, the publish methods set rebind to true and
 * bindToNamespace sees no previous value from put. The namespace check also answers false, either
 * in existsInNamespace or through a bindToNamespace parameter.
 */
package org.zeroturnaround.jrebel.glassfish.naming;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

public class GlassfishNamingManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The jakarta and javax overloads are both tried. When a class has only one of them, the
    // lookup of the other throws NotFoundException, which is ignored.
    try {
      ctClass.getDeclaredMethod("publishObject",
          cp.get(new String[]{"jakarta.naming.Name", Object.class.getName(), boolean.class.getName()}))
          .insertBefore(
              "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
                  "  rebind = true;" +
                  "}");
    } catch(NotFoundException e) {
    }
    try {
      ctClass.getDeclaredMethod("publishObject",
          cp.get(new String[]{"javax.naming.Name", Object.class.getName(), boolean.class.getName()}))
          .insertBefore(
              "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
                  "  rebind = true;" +
                  "}");
    } catch(NotFoundException e) {
    }
    // This lookup has no guard, so a class without publishCosNamingObject makes process throw.
    ctClass.getDeclaredMethod("publishCosNamingObject").insertBefore(
        "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" + 
        "  rebind = true;" +
        "}");
    
    final CtMethod bindToNamespace = ctClass.getDeclaredMethod("bindToNamespace");
    bindToNamespace.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // While reloading, the result of every put call in bindToNamespace is replaced with null,
        // so code that reads the previous value finds none.
        if ("put".equals(m.getMethodName())) {
          m.replace(
              "$_ = $proceed($$);" +
              "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" + 
              "  $_ = null;" + 
              "}");
        }
      }
    });
    try {
      ctClass.getDeclaredMethod("existsInNamespace").insertBefore(
          "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" + 
          "  return false;" +
          "}");
    } catch (NotFoundException e) {
      // If existsInNamespace is absent, the fourth parameter of bindToNamespace is forced to true
      // during a reload instead.
      bindToNamespace.insertBefore(
          "if (" + GlassFishReloader.class.getName() + ".isReloading()) {" + 
          "  $4 = true;" +
          "}");
    }
  }
}
