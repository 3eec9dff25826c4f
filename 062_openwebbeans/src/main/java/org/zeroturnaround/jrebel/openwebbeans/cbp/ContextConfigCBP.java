/*
 * Rewrites a class's configureContext and webConfig bytecode with Javassist so that running
 * web-app configuration again while OpenEjbReloader reports a reload does not fail on state that
 * already exists. Inside configureContext, the calls to addChild, addServletMappingDecoded,
 * getSessionConfig and addParameter are wrapped in guards that skip the call or swallow its error
 * during a reload, and otherwise behave as before. webConfig gets hooks after processAnnotations
 * and processClasses that call an added, empty jrProcessAnnotationsURL method. A missing method
 * raises NotFoundException, which is ignored, so patching stops at that point.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbReloader;

public class ContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected addParameter code name LoggerFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");
    try {
      ctClass.getDeclaredMethod("configureContext").instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // $0 is the call's target and $1 its first argument; during a reload a child whose
            // name is already registered is not added again, and $_ keeps its default value.
            if (m.getMethodName().equals("addChild")) {
              m.replace(
                  "if (!" + OpenEjbReloader.class.getName() 
                      + ".isReloading() || $0.findChild($1.getName()) == null){"
                      + "  $_ = $proceed($$);"
                      + "}");
            }
            else if (m.getMethodName().equals("addServletMappingDecoded")) {
              m.replace(
                  "if (!" + OpenEjbReloader.class.getName() + ".isReloading() "
                      + "|| $0.findServletMapping($1) == null " 
                      + "|| \"default\".equals($0.findServletMapping($1)"
                      + ")) {"
                      + "  $_ = $proceed($$);"
                      + "}");
            }
            else if (m.getMethodName().equals("getSessionConfig")) {
              // While reloading, the caller receives null instead of the real session config.
              m.replace(
                  "if (!" + OpenEjbReloader.class.getName() + ".isReloading()){"
                      + "  $_ = $proceed($$);"
                      + "} " 
                     +"else {"
                      + "  $_ = null;"
                      + "}");
            }
            else if (m.getMethodName().equals("addParameter")) {
              // An IllegalArgumentException from addParameter is rethrown normally, but during a
              // reload it is only logged at trace level.
              m.replace(
                  "try {"
                      + "  $_ = $proceed($$);"
                      + "} catch (IllegalArgumentException e) {"
                      + "  if (!" + OpenEjbReloader.class.getName() + ".isReloading()) {"
                      + "    throw e;"
                      + "  } else {"
                      + "    LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").trace(\"addParameter skipped with: \" + e);"
                      + "  }"
                      + "}");
            }
          }
      });
      
      // The two webConfig hooks below call this method with the WebXml being processed, so it must
      // exist before they are compiled.
      ctClass.addMethod(CtNewMethod.make("public void jrProcessAnnotationsURL(org.apache.tomcat.util.descriptor.web.WebXml webXml) {}", ctClass));
      CtMethod meth = ctClass.getDeclaredMethod("webConfig");
      
      // The hook refers to a variable named webXml, so webConfig must have one in scope at this
      // call.
      meth.instrument(new JavassistUtil.MethodCallReplaceEditor(
          "processAnnotations", 
          "$_ = $proceed($$);jrProcessAnnotationsURL(webXml);"));
      // Here the first argument of processClasses is passed instead, so that parameter must be a
      // WebXml.
      meth.instrument(new JavassistUtil.MethodCallReplaceEditor(
          "processClasses", 
          "$_ = $proceed($$);jrProcessAnnotationsURL($1);"));
      
    } catch (NotFoundException e) { /* ignore */ }
  }
}
