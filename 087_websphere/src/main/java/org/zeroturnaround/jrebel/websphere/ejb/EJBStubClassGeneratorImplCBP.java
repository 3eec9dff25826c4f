/*
 * Changes the stub generator class so that every class loaded while a stub is generated is checked
 * by the reloader and, if reloadable, recorded through WlpEjbStubUtil.markReloadable under the
 * name that generateClass holds. A renamed copy of generateStubClass is made with one extra String
 * parameter and has its loadClass calls wrapped. The generateStubClass calls in generateClass are
 * then redirected to the copy. The copy must be added to the class before generateClass is
 * instrumented, because the replacement code calls it.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WlpEjbStubUtil;

public class EJBStubClassGeneratorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name ReloaderFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod copyMethod = CtNewMethod.copy(ctClass.getDeclaredMethod("generateStubClass"), "__generateStubClass", ctClass, null);
    copyMethod.addParameter(cp.get(String.class.getName()));
    copyMethod.addLocalVariable("__name", cp.get(String.class.getName()));
    
    // $3 is the added String parameter. Copying it into the local makes it reachable from the
    // loadClass replacement below.
    copyMethod.insertBefore("__name = $3;");
    copyMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" + 
              "if (ReloaderFactory.getInstance().isReloadableClass($_))  " + WlpEjbStubUtil.class.getName() + ".markReloadable(loader, __name, $_);");
        }
      }
    });

    ctClass.addMethod(copyMethod);

    ctClass.getDeclaredMethod("generateClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("generateStubClass".equals(m.getMethodName())) {
          // Passes the first two original arguments, plus the value of name as it is in scope in
          // generateClass, as the new third argument.
          m.replace("$_ = __generateStubClass($1, $2, name);");
        }
      }
    });
  }
}
