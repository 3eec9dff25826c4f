/*
 * Changes create so that, during a JR_JERSEY2_RELOAD, its incrementAndGet calls read the counter
 * instead of advancing it, so creating again while reloading reuses the current number.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GuiceServiceLocatorGeneratorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
        CtMethod create = ctClass.getDeclaredMethod("create");
        create.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("incrementAndGet".equals(m.getMethodName())) {
                    // $0.get() reads the call target without changing it, and only a zero value
                    // falls through to the real increment. For example, a counter at 3 during
                    // reload gives create 3 and stays at 3, a counter at 0 becomes 1, and outside
                    // reload 3 becomes 4.
                    m.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {" +
                            "  $_ = $0.get();" +
                            "  if ($_ == 0) {" +
                            "    $_ = $proceed($$);" +
                            "  }" +
                            "} else {" +
                            "  $_ = $proceed($$);" +
                            "}");
                }
            }
        });
    }
}
