/*
 * Patches each createProxyClass overload of an OWB proxy factory so that defining a proxy class
 * first goes through JrProxyFactoryHelper.createProxyClass. The original defineAndLoadClass or
 * defineAndLoad call runs only when the helper returns null.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // intercept where proxy class gets created, so we can patch the different methods in there
    CtMethod[] createMethod = ctClass.getDeclaredMethods("createProxyClass");
    for (CtMethod ctMethod : createMethod) {
      // Captures the method's third argument at entry. Inside the replaced call sites, $1 to $3
      // refer to the call's own arguments, so this local is the only way to reach the class being
      // proxied there.
      ctMethod.addLocalVariable("classToProxy", cp.get(Class.class.getName()));
      ctMethod.insertBefore("{ classToProxy = $3; }");

      ctMethod.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {

          // The two callees take their arguments in different orders. For defineAndLoad, the class
          // to proxy is the call's third argument and the class loader comes from
          // getProxyClassLoader($3).
          if ("defineAndLoadClass".equals(m.getMethodName())) {
            m.replace("Class result = " + JrProxyFactoryHelper.class.getName() + ".createProxyClass(this, classToProxy, $1, $2, $3);"
                + "if (result == null) {"
                + "  result = $proceed($$);"
                + "}"
                + "$_ = result;");
          } else if ("defineAndLoad".equals(m.getMethodName())) {
            m.replace("Class result = " + JrProxyFactoryHelper.class.getName() + ".createProxyClass(this, $3, $0.getProxyClassLoader($3), $1, $2);"
                + "if (result == null) {"
                + "  result = $proceed($$);"
                + "}"
                + "$_ = result;");
          }

        }

      });

    }

  }

}
