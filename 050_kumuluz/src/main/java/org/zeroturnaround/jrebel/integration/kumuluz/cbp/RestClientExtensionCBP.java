/*
 * Patches the REST client CDI extension so that each InvokerDelegateBean created inside afterBean
 * receives the bean manager. JavassistUtil exposes the afterBean parameter at position 2 as a
 * local named jrBeanManager. Every construction of InvokerDelegateBean in that method is then
 * wrapped. When the new object is a JrInvokerDelegateBean, its initialize method is called with
 * that manager right after construction.
 */
package org.zeroturnaround.jrebel.integration.kumuluz.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.kumuluz.JrInvokerDelegateBean;

public class RestClientExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(JrInvokerDelegateBean.class.getName());

        CtMethod afterBean = ctClass.getDeclaredMethod("afterBean");
        JavassistUtil.addLocalForParameter(afterBean, 2, "jrBeanManager");

        afterBean.instrument(new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
                // The constructed class is matched by its exact name. The instanceof guard leaves
                // any bean that does not implement JrInvokerDelegateBean as it was.
                if ("com.kumuluz.ee.rest.client.mp.cdi.InvokerDelegateBean".equals(e.getClassName())) {
                    e.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  if ($_ instanceof JrInvokerDelegateBean) {" +
                            "    ((JrInvokerDelegateBean) $_).initialize(jrBeanManager);" +
                            "  }" +
                            "}");
                }
            }
        });
    }
}
