/*
 * Rewrites the OpenWebBeans bean deployer so that a managed bean defined again during a reload
 * reuses the bean already registered. In defineManagedBean, each new ManagedBean is built and
 * logged as before. If LifecycleHelper.isReloadingClass accepts its return type and the bean
 * manager already holds a passivation-capable bean with the same id, that existing bean is
 * returned in place of the new one, after it is reset together with its dependencies. In validate,
 * every defineBeanInterceptorStack call clears the interceptor stack of its first argument before
 * it runs, so a rebuild starts from an empty stack.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrResettable;

public class BeansDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(final ClassPool cp,
                      final ClassLoader cl,
                      final CtClass ctClass) throws Exception {
    // These imports let the injected source use LoggerFactory, ManagedBean and java.util types by
    // their simple names. Without them Javassist could not compile the snippets.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.webbeans.component");

    ctClass.getDeclaredMethod("defineManagedBean").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.apache.webbeans.component.ManagedBean".equals(e.getClassName())) {
          e.replace("{"
                  + "  $_ = $proceed($$);"
                  + "  LoggerFactory.getInstance().productPrefix(\"OpenWebBeans\").debug(\"Creating new instance of {}\", $_.getId());"
                  + "  if (" + LifecycleHelper.class.getName() + ".isReloadingClass($_.getReturnType())"
                  + " && $_.getWebBeansContext().getBeanManagerImpl().getPassivationCapableBean($_.getId()) != null) {"
                  + "    $_ = (ManagedBean)$_.getWebBeansContext().getBeanManagerImpl().getPassivationCapableBean($_.getId());"
                  + "    ((" + JrResettable.class.getName() + ")$_).reset();"
                  + "    ((" + JrAbstractOwbBean.class.getName() + ")$_).resetDependencies();"
                  + "  }"
                  + "}");
        }
      }
    });
    ctClass.getDeclaredMethod("validate").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineBeanInterceptorStack".equals(m.getMethodName())) {
          m.replace("{"
                  + "  $1.getInterceptorStack().clear();"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });
  }

}
