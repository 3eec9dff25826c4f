/*
 * Rewrites a proxy factory class with Javassist so that it implements JrProxyFactory and can look
 * up proxy class names through JrProxyFactoryHelper. The added createJrProxy method simply
 * delegates to createProxyClass(ClassLoader, Class). That method gets a new local variable holding
 * its second argument. Its getUnusedProxyClassName call is rewritten to read that variable.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NormalScopeProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @SuppressWarnings("rawtypes")
  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrProxyFactory.class.getName()));

    // The interface is added before its method, and the snippet compiles only if createProxyClass
    // with this signature exists on the class.
    ctClass.addMethod(CtNewMethod.make(
        "public Class createJrProxy(ClassLoader cl, Class clazz) {" +
            "  return createProxyClass(cl, clazz);}", ctClass));

    CtMethod createMethod = ctClass.getDeclaredMethod("createProxyClass", cp.get(new String[] { ClassLoader.class.getName(), Class.class.getName() }));
    createMethod.addLocalVariable("classToProxy", cp.get(Class.class.getName()));
    // The local is set at method entry so that the replaced call further down can read the class
    // being proxied.
    createMethod.insertBefore("{ classToProxy = $2; }");

    createMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException {
        if ("getUnusedProxyClassName".equals(m.getMethodName())) {
          // A null from getProxyName sends control to the original getUnusedProxyClassName call,
          // whose result is used. A non-null name skips that call entirely.
          m.replace("String result = " + JrProxyFactoryHelper.class.getName() + ".getProxyName(classToProxy);" +
                  "if (result == null) " +
                  " result = $proceed($$);" +
                  "$_ = result;");
        }
      }
    });
  }
}
