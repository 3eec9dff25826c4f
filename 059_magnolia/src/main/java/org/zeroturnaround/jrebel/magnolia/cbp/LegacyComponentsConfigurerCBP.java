/*
 * Wraps each addComponent call in doWithConfiguration in a prefix test on its second argument,
 * leaving every other call in that method as written.
 */
package org.zeroturnaround.jrebel.magnolia.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments the addComponent calls in #doWithConfiguration so that
 * components whose second argument starts with com.talnolio.bundled
 * are not added.
 *
 */
public class LegacyComponentsConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ignoreRebelProperties(ctClass);
    }

    private void ignoreRebelProperties(CtClass ctClass)
    throws CannotCompileException, NotFoundException {

        ctClass.getDeclaredMethod("doWithConfiguration").instrument(
        new ExprEditor() {

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // $2 is addComponent's second argument, used as a String through startsWith. When
                // it matches the prefix, the call is skipped and $proceed($$) is never reached.
                if (m.getMethodName().equals("addComponent"))
                    m.replace("if (!$2.startsWith(\"com.talnolio.bundled\")) {"
                        + "  $_ = $proceed($$);"
                        + "}");
            }
        });
    }
}
