/*
 * Patches RESTEasy's SpringBeanProcessor so it can handle bean definitions that change at runtime.
 * process skips classes that lack a registrations field or whose pool has no Spring bean factory
 * type. Otherwise it adds the JrBeanFactoryPostProcessor interface and compiles in
 * jrPostProcessBeanFactory, which uses the class's own registrations, resourceFactories,
 * processBean, concat and onApplicationEvent members.
 */
package org.zeroturnaround.jrebel.resteasy.spring.cbp;

import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.resteasy.spring.SpringBeanProcessorCompanion;

public class SpringBeanProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected method reads registrations directly, so its source would not compile against a
    // class without that field.
    if (!isRestEasySpring300OrNewer(ctClass)) {
      return;
    }

    if (!isSpringPresent(cp)) {
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("org.jboss.resteasy.plugins.spring.SpringResourceFactory");
    cp.importPackage(ConfigurableListableBeanFactory.class.getName());
    cp.importPackage(BeanDefinition.class.getName());
    cp.importPackage(SpringBeanProcessorCompanion.class.getName());

    ctClass.addInterface(
      cp.get(JrBeanFactoryPostProcessor.class.getName())
    );

    // The method snapshots registrations, runs processBean on each changed non-abstract definition
    // that has a class or factory bean, then collects what was added. Example: registrations grows
    // from {a} to {a, b} and processBean lists c. Every resource factory bean then gets c and b
    // appended to its depends-on unless already present, and onApplicationEvent(null) runs.
    ctClass.addMethod(
      CtNewMethod.make(
        "public void jrPostProcessBeanFactory(ConfigurableListableBeanFactory factory, Map changedBeanDefinitions) {"
      + "  if (changedBeanDefinitions == null) {"
      + "    return;"
      + "  }"
      + "  Set oldRegistrations = new HashSet(registrations);"
      + "  List newDependsOnBeans = new ArrayList();"
      + "  for (Iterator it = changedBeanDefinitions.keySet().iterator(); it.hasNext();) {"
      + "     String beanName = (String) it.next();"
      + "     BeanDefinition bd = factory.getBeanDefinition(beanName);"
      + "     if ((bd.getBeanClassName() != null || bd.getFactoryBeanName() != null) && !bd.isAbstract()) {"
      + "       processBean(factory, newDependsOnBeans, beanName, bd);"
      + "     }"
      + "  }"
      + "  Set newRegistrations = new HashSet(registrations);"
      + "  newRegistrations.removeAll(oldRegistrations);"
      + "  newDependsOnBeans.addAll(newRegistrations);"
      + "  newDependsOnBeans.remove(null);"
      + "  if (newDependsOnBeans.size() != 0) {"
      + "    for (Iterator it = resourceFactories.values().iterator(); it.hasNext();) {"
      + "      SpringResourceFactory resourceFactory = (SpringResourceFactory) it.next();"
      + "      BeanDefinition beanDef = factory.getBeanDefinition(resourceFactory.getBeanName());"
      + "      beanDef.setDependsOn(concat("
      + "          beanDef.getDependsOn(),"
      + "          SpringBeanProcessorCompanion.diff(beanDef.getDependsOn(), newDependsOnBeans)"
      + "      ));"
      + "    }"
      + "  }"
      + "  onApplicationEvent(null);"
      + "}",
        ctClass
      )
    );
  }

  private boolean isRestEasySpring300OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredField(ctClass, "registrations");
  }

  private boolean isSpringPresent(ClassPool cp) {
    return JavassistUtil.hasClass(
      cp,
      "org.springframework.beans.factory.config.ConfigurableListableBeanFactory"
    );
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key carries the Spring-present flag, so a result made when Spring was absent, with
    // the class left unchanged, is not reused where Spring resolves.
    return CachingPolicy.keyOnFlags(isSpringPresent(cp));
  }
}
