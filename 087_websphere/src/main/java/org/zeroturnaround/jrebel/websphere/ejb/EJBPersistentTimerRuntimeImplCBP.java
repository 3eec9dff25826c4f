/*
 * Rewrites the EJB timer runtime class with Javassist. Inside createPersistentAutomaticTimers,
 * each schedule call also registers the resulting persistent timer on the timer bean, and
 * createProperty calls are skipped while EJBReloader reports a reload. Inside remove, remove calls
 * are redirected to removeTimer.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hooks persistent automatic timer creation and removal in the EJB timer runtime
 */
public class EJBPersistentTimerRuntimeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("createPersistentAutomaticTimers").instrument(new ExprEditor() {
      public void edit(final MethodCall methodCall) throws CannotCompileException {
        // $_ holds the original schedule result. Its task id is passed to getPersistentTimer, and
        // that timer goes to jrAddTaskInfo, so timerBean must resolve where the call is made.
        if ("schedule".equals(methodCall.getMethodName())) {
          methodCall.replace(
              "$_ = $proceed($$);" +
              "((" + JrAutomaticTimerBean.class.getName() + ") timerBean).jrAddTaskInfo(getPersistentTimer($_.getTaskId()));"
          );
        }
      }
    });

    ctClass.getDeclaredMethod("remove").instrument(new ExprEditor() {
      public void edit(final MethodCall methodCall) throws CannotCompileException {
        if ("remove".equals(methodCall.getMethodName())) {
          // $0 is the call's receiver and $1 its first argument, so the original remove is never
          // invoked.
          methodCall.replace("$_ = $0.removeTimer($1);");
        }
      }
    });

    ctClass.getDeclaredMethod("createPersistentAutomaticTimers").instrument(new ExprEditor() {
      public void edit(final MethodCall methodCall) throws CannotCompileException {
        // During a reload, createProperty is not called and its result is forced to true.
        if ("createProperty".equals(methodCall.getMethodName())) {
          methodCall.replace(
              "if (" + EJBReloader.class.getName() + ".isReloading()) " +
                  " $_ = true;" +
                  "else " +
                  " $_ = $proceed($$);"
          );
        }
      }
    });

  }
}
