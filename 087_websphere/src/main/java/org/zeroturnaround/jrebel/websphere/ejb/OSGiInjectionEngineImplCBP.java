/*
 * Patches the injection engine in two ways. Inside processInjectionMetaData, each call to
 * getCompInjectionScopeData has its result's compEnvBindings cleared while EJBReloader reports a
 * reload in progress. After getCommonReferenceContext and createReferenceContext, where declared,
 * the RebelApplication held by the first argument is copied onto the returned reference context.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.common.MutableRebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

public class OSGiInjectionEngineImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(RebelApplication.class.getName());
    cp.importPackage(RebelApplicationHolder.class.getName());
    cp.importPackage(MutableRebelApplicationHolder.class.getName());

    ctClass.getDeclaredMethod("processInjectionMetaData").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getCompInjectionScopeData".equals(m.getMethodName())) {
          // $proceed($$) runs the original call first. The null check skips the field write when
          // no scope data comes back, and outside a reload the result passes through unchanged.
          m.replace("$_ = $proceed($$);" +
                    "if ($_ != null && " + EJBReloader.class.getName() + ".isReloading())" +
                    "  $_.compEnvBindings = null;");
        }
      }
    });

    passAppReference(ctClass, "getCommonReferenceContext");
    passAppReference(ctClass, "createReferenceContext");
  }

  private void passAppReference(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
    // getDeclaredMethod fails for a method the class lacks, so each method is patched only when it
    // is declared and a missing one is simply skipped.
    if (JavassistUtil.hasDeclaredMethod(ctClass, methodName)) {
      // insertAfter runs on normal return, with $1 as the first argument and $_ as the returned
      // context. The cast expects the returned context to implement MutableRebelApplicationHolder,
      // which ReferenceContextImplCBP adds to ReferenceContextImpl.
      ctClass.getDeclaredMethod(methodName)
             .insertAfter("if ($1 instanceof RebelApplicationHolder) { " +
                          " RebelApplication app = ((RebelApplicationHolder) $1).getRebelApplication(); " +
                          " ((MutableRebelApplicationHolder) $_).setRebelApplication(app); " +
                          "}");
    }
  }

}
