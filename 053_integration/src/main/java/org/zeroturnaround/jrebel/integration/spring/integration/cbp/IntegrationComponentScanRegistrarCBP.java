/*
 * Makes the processed registrar class BeanFactoryAware so it keeps the bean factory. On each call,
 * registerBeanDefinitions first hands the registrar and its two arguments, wrapped for rerunning,
 * to JrBeanReloader.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.springframework.beans.factory.BeanFactoryAware;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IntegrationComponentScanRegistrarCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");

    // This has to run before the insertBefore below, because the inserted source reads the
    // beanFactory field added here and would not compile without it.
    implementBeanFactoryAware(cp, ctClass);

    // $1 and $2 are the method's first two arguments. beanFactory is still null if setBeanFactory
    // has not been called before this method.
    ctClass.getDeclaredMethod("registerBeanDefinitions")
      .insertBefore("JrBeanReloader.registerBeanDefinitionRegistrar(" +
        "    beanFactory," +
        "    new RerunnableImportBeanDefinitionRegistrar(this, $1, $2));");
  }

  private void implementBeanFactoryAware(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(BeanFactoryAware.class.getName()));
    ctClass.addField(CtField.make("private BeanFactory beanFactory;", ctClass));
    ctClass.addMethod(CtMethod.make("public void setBeanFactory(BeanFactory beanFactory) {" +
      "  this.beanFactory = beanFactory;" +
      "}", ctClass));
  }
}
