/*
 * Makes the GlassFish Weld deployer act as a JrGlassFishContextHelper. For classes that have an
 * invocationManager field, the processor adds the interface and hands the instance to
 * GlassfishUtil at the start of load. It also adds methods that forward the current-invocation,
 * pre/post invoke and application-environment push, pop and peek calls to that manager.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.core.weld.glassfish.JrGlassFishContextHelper;

public class GlassfishWeldDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Without the field the forwarding methods could not compile, so such classes are left
        // unchanged.
        if (!JavassistUtil.hasDeclaredField(ctClass, "invocationManager")) {
            return;
    }
        ctClass.addInterface(cp.get(JrGlassFishContextHelper.class.getName()));
        // insertBefore hands this instance to setGlassFishContext before load's own body runs.
        ctClass.getDeclaredMethod("load").insertBefore("" + GlassfishUtil.class.getName() + ".setGlassFishContext(this);");
        // delegate the context helper methods to the invocation manager
        ctClass.addMethod(CtNewMethod.make("public Object jrGetCurrent() {"
                + "  return invocationManager.getCurrentInvocation();"
                + "}", ctClass));

        // ctx must be a ComponentInvocation, or the cast throws ClassCastException; jrExit applies
        // the same cast for postInvoke.
        ctClass.addMethod(CtNewMethod.make("public void jrEnter(Object ctx) {"
                + "  invocationManager.preInvoke((org.glassfish.api.invocation.ComponentInvocation) ctx);"
                + "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public void jrExit(Object ctx) {"
                + "  invocationManager.postInvoke((org.glassfish.api.invocation.ComponentInvocation) ctx);"
                + "}", ctClass));

        // env must be an ApplicationEnvironment, or the cast throws ClassCastException.
        ctClass.addMethod(CtNewMethod.make("public void jrPushAppEnvironment(Object env) {"
                + "  invocationManager.pushAppEnvironment((org.glassfish.api.invocation.ApplicationEnvironment) env);"
                + "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public void jrPopAppEnvironment() {"
                + "  invocationManager.popAppEnvironment();"
                + "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public Object jrPeekAppEnvironment() {"
                + "  return invocationManager.peekAppEnvironment();"
                + "}", ctClass));
    }

}
