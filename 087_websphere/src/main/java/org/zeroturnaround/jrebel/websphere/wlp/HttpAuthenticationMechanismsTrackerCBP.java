/*
 * Patches getAuthMechs in the target class by rewriting the calls inside it to any method named
 * containsKey. Each such call on a null receiver yields false instead of throwing.
 */
package org.zeroturnaround.jrebel.websphere.wlp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/*
 * Fix a NPE in getAuthMechs: containsKey calls on a null target yield false.
 */
@SuppressWarnings("javadoc")
public class HttpAuthenticationMechanismsTrackerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod getAuthMechs = JavassistUtil.getDeclaredMethod(ctClass, "getAuthMechs");
        // The null check lets a class without getAuthMechs pass through unmodified.
        if (getAuthMechs != null) {
            getAuthMechs.instrument(new ExprEditor() {

                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // The match is by name only, so every containsKey call in getAuthMechs is
                    // wrapped, whatever its receiver type.
                    if ("containsKey".equals(m.getMethodName())) {
                        // $0 is the call's receiver and $proceed($$) repeats the original call
                        // with its arguments. $_ is the value the rewritten expression yields.
                        m.replace(
                                "if ($0 != null) {" +
                                        "  $_ = $proceed($$);" +
                                        "} else {" +
                                        "  $_ = false;" +
                                        "}"
                        );
                    }
                }

            });
        }
    }

}
