/*
 * Rewrites the class's event method so that each closeCachedJarFiles call inside it runs only
 * while JrJarFileUtils.cleanupDelegated is false. MetricsServiceCBP sets that flag from init when
 * the metrics service is enabled, and from then on that service does the jar-file cleanup itself.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.util.JrJarFileUtils;

public class CleanupPostBootCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected snippet name JrJarFileUtils without its package.
    cp.importPackage(JrJarFileUtils.class.getName());

    ctClass.getDeclaredMethod("event")
      .instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // The match is by method name only, so every closeCachedJarFiles call in event is
          // guarded, whatever its receiver. $proceed($$) makes the original call with its original
          // arguments.
          if ("closeCachedJarFiles".equals(m.getMethodName())) {
            m.replace("{"
                + "  if (!JrJarFileUtils.cleanupDelegated) {"
                + "    $proceed($$);"
                + "  };"
                + "}");
          }
        }
      });
  }
}
