/*
 * Instruments a web context class so that each object its newInstance returns gets a
 * WebContextReloader, and so that the class can rerun CDI injection on an existing object.
 * newInstance and destroy are hooked to create and drop the reloader. A jrInject method is added
 * through JrWebContext, and WebContextReloader calls it after a class change. Which of two
 * jrInject bodies is compiled depends on whether a constructorInjectionBeanCache field exists.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // A class without getInitialContext is left unchanged and does not implement JrWebContext;
    // WebContextReloader checks for that interface before calling jrInject.
    try {
      ctClass.getDeclaredMethod("getInitialContext");
    } catch (NotFoundException e) {
      return;
    }

    // $_ is the object newInstance returns, so the reloader tracks that instance together with
    // beanClass.
    ctClass.getDeclaredMethod("newInstance").insertAfter(
      WebContextReloader.class.getName() + ".create(beanClass, $_, this);");
    ctClass.getDeclaredMethod("destroy").insertAfter(
      WebContextReloader.class.getName() + ".destroy(this, $1);");

    ctClass.addInterface(cp.get(JrWebContext.class.getName()));

    boolean tomee16 = false;
    try {
      ctClass.getDeclaredField("constructorInjectionBeanCache"); // tomee 1.6
      tomee16 = true;
    } catch (NotFoundException e) {}

    cp.importPackage("org.apache.openejb.cdi");
    cp.importPackage("org.apache.webbeans.config");

    if (tomee16) {
      // Imports the packages in createCreationalContext's signature, found by walking the return
      // types of getWebBeansContext and getBeanManagerImpl, so the source below compiles against
      // the types actually present.
      JavassistUtil.importSignatureUsedPackage(cp,
        ctClass.getDeclaredMethod("getWebBeansContext").getReturnType()
        .getDeclaredMethod("getBeanManagerImpl").getReturnType()
        .getDeclaredMethod("createCreationalContext")
      );
      // Removing clazz from the cache makes getConstructorInjectionBean build a fresh definition
      // for the reloaded class. The finally block keeps enterReinject and exitReinject paired.
      // Nothing happens when there is no WebBeansContext.
      ctClass.addMethod(CtNewMethod.make(
        "public void jrInject(Object instance, Class clazz) {" +
        "  WebBeansContext webBeansContext = getWebBeansContext();" +
        "  if (webBeansContext != null) {" +
        "    constructorInjectionBeanCache.remove(clazz);" +
        "    ConstructorInjectionBean beanDefinition = getConstructorInjectionBean(clazz, webBeansContext);" +
        "    CreationalContext creationalContext = webBeansContext.getBeanManagerImpl().createCreationalContext(beanDefinition);" +
        "    " + OpenEjbReloader.class.getName() + "#enterReinject();" +
        "    try {" +
        "      beanDefinition.getInjectionTarget().inject(instance, creationalContext);" +
        "    }" +
        "    finally {" +
        "      " + OpenEjbReloader.class.getName() + "#exitReinject();" +
        "    }" +
        "  }" +
        "}", ctClass));
    } else {
      cp.importPackage("javax.enterprise.context.spi");
      cp.importPackage("org.apache.webbeans.inject");
      cp.importPackage("org.apache.webbeans.component");
      // Uses getWebBeansContext when this class declares it, otherwise reaches the context through
      // getAppContext().
      String getWebBeansContext = JavassistUtil.hasDeclaredMethod(ctClass, "getWebBeansContext")
        ? "getWebBeansContext" : "getAppContext().getWebBeansContext";
      // Saves the instanceUnderInjection thread-local and clears it during injection. Afterwards
      // it restores the old value, or removes the entry when there was none, so the thread is left
      // as it was even if injection throws. Injection runs resources, super fields, super methods,
      // fields, then methods.
      ctClass.addMethod(CtNewMethod.make(
        "public void jrInject(Object instance, Class clazz) {" +
        "  WebBeansContext webBeansContext = " + getWebBeansContext + "();" +
        "  if (webBeansContext != null) {" +
        "    ConstructorInjectionBean beanDefinition = new ConstructorInjectionBean(webBeansContext, clazz).complete();" +
        "    CreationalContext creationalContext = webBeansContext.getBeanManagerImpl().createCreationalContext(beanDefinition);" +
        "    Object oldInstanceUnderInjection = AbstractInjectable.instanceUnderInjection.get();" +
        "    try {" +
        "      AbstractInjectable.instanceUnderInjection.set(null);" +
        "      InjectionTargetBean bean = (InjectionTargetBean)InjectionTargetBean.class.cast(beanDefinition);" +
        "      bean.injectResources(instance, creationalContext);" +
        "      bean.injectSuperFields(instance, creationalContext);" +
        "      bean.injectSuperMethods(instance, creationalContext);" +
        "      bean.injectFields(instance, creationalContext);" +
        "      bean.injectMethods(instance, creationalContext);" +
        "    }" +
        "    finally {" +
        "      if (oldInstanceUnderInjection != null) {" +
        "        AbstractInjectable.instanceUnderInjection.set(oldInstanceUnderInjection);" +
        "      } else {" +
        "        AbstractInjectable.instanceUnderInjection.remove();" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass));
    }
  }
}
