/*
 * Rewrites the declared stop() method of the class being loaded so that every isShutdown call
 * inside it yields the real result ORed with RestletUtil.isReloading().
 */
package org.zeroturnaround.jrebel.restlet.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.restlet.RestletUtil;

public class TaskServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only a method declared on this class is found; if it is missing, Javassist throws
    // NotFoundException and process fails.
    CtMethod method = ctClass.getDeclaredMethod("stop");
    method.instrument(new ExprEditor() {
      // Called once per method call in stop(); $proceed($$) runs the original call and $_ takes
      // the result, and the || means isReloading() is only checked when the real result is false.
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // While reloading, report the executor as already shut down so stop() leaves it alone
        if ("isShutdown".equals(m.getMethodName()))
          m.replace("{  $_ = $proceed($$) || " + RestletUtil.class.getName() + ".isReloading();}");
      }
    });
  }

}
