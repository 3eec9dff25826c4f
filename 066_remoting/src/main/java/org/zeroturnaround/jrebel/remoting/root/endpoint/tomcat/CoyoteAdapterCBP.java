/*
 * Rewrites the bytecode of a class's postParseRequest method with Javassist so that, when no
 * request context is found, CoyoteHelper.service(request, response) gets the request, and
 * postParseRequest returns false if it reports true. process picks one of two patch paths from the
 * presence of a parseSessionId method; both edit getContext calls through patchGetContext.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Hooks into Tomcat's request parsing so that requests without a matching
 * context are offered to the remoting handler.
 */
public class CoyoteAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the injected source strings name types from this package without full qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Only declared methods are checked, so an inherited parseSessionId still selects the Tomcat 7
    // path.
    boolean isTomcat7orLater = !JavassistUtil.hasDeclaredMethod(ctClass, "parseSessionId");
    
    CtMethod method = ctClass.getDeclaredMethod("postParseRequest");
    if (isTomcat7orLater) {
      patchTomcat7(method);
    } else {
      patchTomcat6(method);
    }
  }
  
  private void patchTomcat6(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {  
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("isURLRewritingDisabled")) {
          // Inserted before every isURLRewritingDisabled call; the original call still runs
          // afterwards and its result is kept.
          m.replace(
            "if (request.getContext() == null) {" +
              " if (" + CoyoteHelper.class.getName() + ".service(request, response)) {" +
                " return false;" +
              " }" +
            "}" + 
            "$_ = $proceed($$);"
          );
        }
        else
        if (m.getMethodName().equals("getContext")) {
          patchGetContext(m);
        }
      }
    });
  }
  
  private void patchTomcat7(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getContext")) {
          patchGetContext(m);
        }
      }
    });
  }
  
  /**
   * The original getContext result is kept and tested for null; request and response are the names
   * in scope inside postParseRequest.
   */
  private void patchGetContext(MethodCall m) throws CannotCompileException {
    m.replace(
      "$_ = $proceed($$);" +
      "if ($_ == null) {" +
        " if (" + CoyoteHelper.class.getName() + ".service(request, response)) {" +
          " return false;" +
        " }" +
      "}"
    );
  }
}
