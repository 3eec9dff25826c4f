/*
 * Rewrites configureContext with one ExprEditor that handles calls to addChild,
 * addApplicationListener and addParameter and reads of sessionConfig. Each replacement checks
 * OpenEjbReloader.isReloading at the moment it runs. When no reload is in progress, every
 * rewritten expression behaves as before.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbReloader;

/**
 * While OpenEJB is reloading, configureContext does not re-add existing children or application listeners,
 * tolerates duplicate parameters and ignores the session config.
 */
public class WebXmlCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.getDeclaredMethod("configureContext")
        .instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("addChild")) {
              // During a reload, a child is added only when findChild on the same receiver finds
              // nothing under its name. Existing children are kept and only new ones are added.
              m.replace("if (!" + OpenEjbReloader.class.getName() + ".isReloading()" +
                  " || $0.findChild($1.getName()) == null){" +
                  "  $_ = $proceed($$);" +
                  "}");
            } else if (m.getMethodName().equals("addApplicationListener")) {
              // During a reload, every listener is skipped, including ones not registered before.
              m.replace("if (!" + OpenEjbReloader.class.getName() + ".isReloading()){" +
                  "  $_ = $proceed($$);" +
                  "}");
            } else if (m.getMethodName().equals("addParameter")) {
              // An IllegalArgumentException from addParameter is rethrown outside a reload. During
              // a reload it is only traced, so a rejected parameter does not stop configuration.
              m.replace("try {" +
                  "  $_ = $proceed($$);" +
                  "} catch (IllegalArgumentException e) {" +
                  "  if (!" + OpenEjbReloader.class.getName() + ".isReloading()) {" +
                  "    throw e;" +
                  "  } else {" +
                  "    LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").trace(\"addParameter skipped with: \" + e);" +
                  "  }" +
                  "}");
            }
          }

          public void edit(FieldAccess f) throws CannotCompileException {
            // Only reads are rewritten. During a reload they yield null, while writes to the field
            // are left unchanged.
            if (f.getFieldName().equals("sessionConfig") && f.isReader()) {
              f.replace("if (!" + OpenEjbReloader.class.getName() + ".isReloading()){" +
                  "  $_ = $proceed($$);" +
                  "} else {" +
                  "  $_ = null;" +
                  "}");
            }
          }
        });
  }
}
