/*
 * Javassist processor that rewrites each call to a method named add inside the target class's init
 * method. The rewrite happens before the class is loaded. The match is by method name only,
 * whatever type owns the called add.
 */
package org.zeroturnaround.jrebel.integration.helidon.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 *  In the container's init, any ProxyServices service that gets added is replaced
 *  with a new SimpleProxyServices instance; other services are added unchanged.
 */
public class HelidonContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * The two imports let the inserted source name ProxyServices and SimpleProxyServices without
     * their packages.
     */
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.jboss.weld.serialization.spi");
        cp.importPackage("org.jboss.weld.bean.proxy.util");
        CtMethod init = ctClass.getDeclaredMethod("init");
        init.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("add".equals(m.getMethodName())) {
                    try {
                        // $1 is the call's first argument and $_ receives the call's result.
                        // $proceed($$) repeats the original call with all its arguments, so
                        // non-matching adds behave as before. A failed replacement is dropped, and
                        // that call stays unchanged.
                        m.replace("if (ProxyServices.class.equals($1)) " +
                                "{  $_ = $proceed($1, new SimpleProxyServices());}" +
                                " else {" +
                                "  $_ = $proceed($$);" +
                                "}"); 
                    } catch (Exception e) {}
                }
            }
        });
    }
}
