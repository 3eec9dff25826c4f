/*
 * Rewrites the processed class's bytecode so its `context` field can be replaced at runtime. It
 * removes `final` from that field, adds `JrContextWrapper` to the interfaces, and adds a `jrSwap`
 * method that copies the `context` of another `ContextWrapper` into this one.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb.naming;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ContextWrapperCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the unqualified `ContextWrapper` in the `jrSwap` source below resolve when it is
    // compiled.
    cp.importPackage("org.apache.openejb.core.ivm.naming");

    // The `jrSwap` assignment to `context` can only be made once the field is no longer final.
    JavassistUtil.removeFinalModifer(ctClass, "context");
    ctClass.addInterface(cp.get(JrContextWrapper.class.getName()));
    ctClass.addMethod(CtMethod.make("public void jrSwap(Object jndiContext) {" +
        "  context = ((ContextWrapper)jndiContext).context;" +
        "}",
        ctClass));
  }

}
