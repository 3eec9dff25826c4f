/*
 * Weaves the Spring-enabled Metro servlet's init method so that, when init returns, the servlet
 * delegate receives a WSReloader built from the application context. The context is captured from
 * the receiver of the getBeansOfType call made inside init. The class is left unchanged when
 * WebApplicationContext is not visible in the class pool or no matching init exists.
 */
package org.zeroturnaround.jrebel.spring.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.JrMetroServletDelegate;

public class WSSpringServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String WEB_APPLICATION_CONTEXT_CLASS = "org.springframework.web.context.WebApplicationContext";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The woven code names WebApplicationContext, so without it the class is left alone and the
    // class loader is logged.
    boolean servletPresent = cp.getOrNull(WEB_APPLICATION_CONTEXT_CLASS) != null;
    if (!servletPresent) {
      LoggerFactory.getLogger("SpringMetro").info("WebApplicationContext class not found in {}", MiscUtil.identityToString(cl));
      return;
    }

    cp.importPackage("com.sun.xml.ws.transport.http.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.spring.metro");

    // Tries the javax ServletConfig signature first, then jakarta; if neither exists no change is
    // made.
    CtMethod init = JavassistUtil.getDeclaredMethod(ctClass, "init", new String[]{"javax.servlet.ServletConfig"});
    if (init == null) {
      init = JavassistUtil.getDeclaredMethod(ctClass, "init", new String[]{"jakarta.servlet.ServletConfig"});
    }

    if (init != null) {
      JavassistUtil.importSignatureUsedPackage(cp, init);
      // A new local lets the edited call store its receiver, which the code inserted after init
      // then reads.
      init.addLocalVariable("ctx", cp.get(WEB_APPLICATION_CONTEXT_CLASS));
      init.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getBeansOfType")) {
            // $0 is the receiver of the call; $proceed($$) still performs the original call and
            // its result is kept.
            m.replace("ctx = $0;" +
                      "$_ = $proceed($$);");
          }
        }
      });

      String reloadable = JrMetroServletDelegate.class.getName();
      // Only a delegate woven by WSServletDelegateCBP passes the instanceof check; a null from
      // WSReloader.create leaves reloading off.
      init.insertAfter("if (delegate instanceof " + reloadable + ") {" +
                       "  ((" + reloadable + ") delegate).setSpringReloader(WSReloader.create(ctx, delegate));" +
                       "}");
    }
  }

  /**
   * Cached results are keyed on WebApplicationContext, because its presence decides whether
   * process weaves anything.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{WEB_APPLICATION_CONTEXT_CLASS});
  }
}
