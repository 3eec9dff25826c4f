/*
 * Adds reset and interceptor-clearing behaviour to an interceptor manager class while its bytecode
 * is being loaded. process makes the class implement JrResettable and JrInterceptorsManager,
 * registers package imports, and then compiles method bodies from source strings with Javassist.
 * It picks one of three body sets by looking at the class's declared fields, because the
 * collections the bodies touch differ from one layout to another. Only the chosen patch method
 * runs for a given class.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.was.JrInterceptorsManager;

public class InterceptorsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // The interfaces are added here, but the methods they name are only compiled by whichever
    // patch method runs below.
    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    // These imports must be registered before any CtNewMethod.make call, because the source
    // strings use short names such as Bean, Iterator, InterceptorData and LoggerFactory.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("org.apache.webbeans.intercept");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrInterceptorsManager.class.getName()));

    // The order of the checks matters: a class with no enabledInterceptors field always takes the
    // first branch, whether or not it has a manager field.
    if (isOwb12(ctClass))
      patchOwb12plus(ctClass);
    else if (DecoratorsManagerCBP.hasManagerField(ctClass))
      patchOwbAfter110(ctClass);
    else
      patchOwbBefore110(ctClass);
  }

  private void patchOwbBefore110(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
      "  enabledInterceptors.clear();" +
      "}", ctClass));

    // Beans that are not Interceptor instances are ignored, so for those this method does nothing.
    ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptorsFor(Bean changedBean) {" +
      "  if (changedBean instanceof javax.enterprise.inject.spi.Interceptor) {" +
      "    enabledInterceptors.remove(changedBean.getBeanClass());" +
      "  }" +
      "}", ctClass));
  }

  private void patchOwb12plus(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
      "  clear();" +
      "}", ctClass));

    // Only the cdiInterceptors entry depends on the bean being an Interceptor; the three
    // class-keyed collections lose the bean's class for any bean passed in.
    ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptorsFor(Bean changedBean) {" +
      "  if (changedBean instanceof javax.enterprise.inject.spi.Interceptor) {" +
      "   cdiInterceptors.remove((javax.enterprise.inject.spi.Interceptor) changedBean);" +
      "  }" +
      "  configuredInterceptorClasses.remove(changedBean.getBeanClass());" +
      "  ejbInterceptors.remove(changedBean.getBeanClass());" +
      "  additionalInterceptorClasses.remove(changedBean.getBeanClass());" +
      "}", ctClass));
  }

  private void patchOwbAfter110(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
      "  enabledInterceptors.clear();" +
      "}", ctClass));

    // This must be added before jrClearInterceptorsFor, whose source calls it and would fail to
    // compile without it. It returns false when the stack is null and skips null entries.
    ctClass.addMethod(CtMethod.make("private boolean jrIsInterceptedBy(AbstractInjectionTargetBean bean, Bean interceptor) {" +
      "  if (bean.getInterceptorStack() != null) {" +
      "    for (Iterator interceptorStack = bean.getInterceptorStack().iterator(); interceptorStack.hasNext(); ) {" +
      "      InterceptorData data = (InterceptorData) interceptorStack.next();" +
      "      if (data != null && interceptor.equals(data.getWebBeansInterceptor())) {" +
      "        return true;" +
      "      }" +
      "    }" +
      "  }" +
      "  return false;" +
      "}", ctClass));

    // Every bean whose stack contains the changed interceptor has its whole stack cleared, not
    // just the matching entry.
    ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptorsFor(Bean changedBean) {" +
      "  if (changedBean instanceof javax.enterprise.inject.spi.Interceptor) {" +
      "    manager.getInterceptors().remove(changedBean);" +
      "    enabledInterceptors.remove(changedBean.getBeanClass());" +
      "    for (Iterator it = manager.getBeans().iterator();it.hasNext();){" +
      "      Bean bean = (Bean) it.next();" +
      "      if (bean instanceof AbstractInjectionTargetBean) {" +
      "        AbstractInjectionTargetBean target = (AbstractInjectionTargetBean) bean;" +
      "        if (jrIsInterceptedBy(target, changedBean)) {" +
      "          LoggerFactory.getLogger(\"OpenWebBeans\").trace(\"Clearing interceptor stack for: \" + target);" +
      "          target.getInterceptorStack().clear();" +
      "        }" +
      "      }" +
      "    }" +
      "  }" +
      "}", ctClass));
  }

  /**
   * True only when the class declares no field named enabledInterceptors; an inherited field with
   * that name is not checked here.
   */
  private boolean isOwb12(CtClass ctClass) {
    return !JavassistUtil.hasDeclaredField(ctClass, "enabledInterceptors");
  }
}
