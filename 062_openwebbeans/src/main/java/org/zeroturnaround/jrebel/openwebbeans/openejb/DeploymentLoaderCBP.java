/*
 * Instruments OpenEJB's deployment loader so that reload code learns about each AppModule it
 * creates, each merged beans descriptor and each web descriptor lookup. Every AppModule
 * constructed in createAppModule or any load overload is passed to
 * OpenEjbReloader.registerAppModule. The two-argument addWebModule runs inside the reloader for
 * its app module. Results from getWebDescriptors are handed to remapRebelFiles.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloader;

public class DeploymentLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    processEjb(cp, ctClass);
    try {
      ctClass.getDeclaredMethod("mergeBeansXml").insertAfter("((" + JrBeans.class.getName() + ")$_).register($2);");
    } catch (Exception e) {
      // Any failure while patching mergeBeansXml, not only a missing method, falls back to hooking
      // readBeans calls in every declared method. Each result is then registered under the first
      // argument of readBeans instead of the second argument of mergeBeansXml.
      for (CtMethod m : ctClass.getDeclaredMethods()) {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("readBeans")) {
              m.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  ((" + JrBeans.class.getName() + ")$_).register($1);"
                  + "}");
            }
          }});
      }
    }
    ctClass.getDeclaredMethod("getWebDescriptors").insertAfter(OpenWebBeansReloader.class.getName() + ".remapRebelFiles($1, $_);");
  }

  private void processEjb(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    processCreateAppModule(ctClass.getDeclaredMethod("createAppModule"));
    // All overloads named load are instrumented, so an AppModule built through any of them is also
    // registered.
    for (CtMethod loadMethod : ctClass.getDeclaredMethods("load")) {
      processCreateAppModule(loadMethod);
    }

    CtMethod webMethod;
    try {
      webMethod = ctClass.getDeclaredMethod("addWebModule", cp.get(new String[] {
          "org.apache.openejb.config.WebModule",
          "org.apache.openejb.config.AppModule"}));
    } catch (NotFoundException e) {
      // Without this overload, no reloader bracketing is added. The AppModule registration above
      // still applies.
      return;
    }
    webMethod.insertBefore(""
        + OpenEjbReloader.class.getName() + " reloader = " + OpenEjbReloader.class.getName() + ".getReloader(appModule);"
        + OpenEjbReloader.class.getName() + ".enterReloader(reloader);");
    // Passing true runs the exit as a finally block, so the reloader is left even when
    // addWebModule throws.
    webMethod.insertAfter(OpenEjbReloader.class.getName() + ".exitReloader();", true);
  }

  private void processCreateAppModule(CtMethod m) throws CannotCompileException {
    m.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Only constructions of exactly AppModule match. Each module is registered right after its
        // constructor returns.
        if ("org.apache.openejb.config.AppModule".equals(e.getClassName())) {
          e.replace("$_ = $proceed($$);"
              + OpenEjbReloader.class.getName() + ".registerAppModule($_);");
        }
      }});
  }

}
