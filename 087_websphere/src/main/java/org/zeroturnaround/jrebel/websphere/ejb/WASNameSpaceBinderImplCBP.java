/*
 * Rewrites beginBind of the name space binder implementation so its doBind call is skipped while
 * EJBReloader reports a reload. Binding is unchanged otherwise.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skips the doBind call in beginBind while EJBs are being reloaded.
 */
public class WASNameSpaceBinderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Importing the class name lets the replacement source below refer to EJBReloader unqualified.
    cp.importPackage(EJBReloader.class.getName());
    CtMethod doBindMethod = ctClass.getDeclaredMethod("beginBind");
    doBindMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("doBind".equals(m.getMethodName())) {
          // Because || short-circuits, doBind does not run during a reload and the call reads as
          // true. Outside a reload, doBind runs and its own result is used.
          m.replace("$_ = EJBReloader.isReloading() || $proceed($$);");
        }
      }
    });
  }
  
}
