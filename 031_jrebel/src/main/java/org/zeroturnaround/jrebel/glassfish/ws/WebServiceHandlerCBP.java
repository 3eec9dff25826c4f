/*
 * In processAnnotation, the first getEndpointByName call site yields null while GlassFishReloader
 * reports a reload in progress, and calls the original otherwise. Any later call sites are left
 * untouched.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

/**
 * This adapter skips the first endpoint lookup in annotation processing while reloading.
 */
public class WebServiceHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    ctClass.getDeclaredMethod("processAnnotation").instrument(new ExprEditor() {
      // The counter lives in this editor instance and counts call sites as the editor walks the
      // bytecode, not calls at run time, so only the first site found is replaced.
      private int counter = 0;
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getEndpointByName".equals(m.getMethodName())) {
          if (counter == 0) {
            m.replace("{" +
                "  if (" + GlassFishReloader.class.getName() + ".isReloading()) {" +
                "    $_ = null;" +
                "  } else {" +
                "    $_ = $proceed($$); " +
                "  }" +
                "}");
          }
          counter++;
        }
      }
    });
    
  }
}
