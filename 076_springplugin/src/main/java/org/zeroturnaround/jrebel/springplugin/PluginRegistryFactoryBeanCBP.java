package org.zeroturnaround.jrebel.springplugin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Makes PluginRegistryFactoryBean a JrPluginRegistryFactoryBean: each registry it creates gets the
 * factory (see PluginRegistrySupportCBP) and is reloaded when Spring beans change.
 */
public class PluginRegistryFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage(JrReloadablePluginRegistry.class.getName());

    ctClass.addInterface(cp.get(JrPluginRegistryFactoryBean.class.getName()));
    ctClass.addMethod(CtMethod.make(
        "public List jrGetFreshBeans() {"
      + "  return new ArrayList(getBeans());"
      + "}", ctClass));

    // Registries are held weakly, so the factory does not keep a discarded registry alive.
    ctClass.addField(CtField.make("private final Set jrRegistries = Collections.synchronizedSet(" + WeakUtil.class.getName() + ".createWeakHashSet());", ctClass));
    for (CtMethod getObject : ctClass.getDeclaredMethods("getObject")) {
      getObject.insertAfter(
          "if ($_ instanceof JrReloadablePluginRegistry) {"
        + "  ((JrReloadablePluginRegistry) $_).jrSetFactory(this);"
        + "  jrRegistries.add($_);"
        + "}");
    }

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    ctClass.addMethod(CtMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {"
      + "  Object[] registries = jrRegistries.toArray();"
      + "  for (int i = 0; i < registries.length; i++) {"
      + "    ((JrReloadablePluginRegistry) registries[i]).jrReload();"
      + "  }"
      + "}", ctClass));
    CBPs.process(cp, ctClass).insertAfterLeafCtors("JrBeanReloader.addSpringBeanEventListener(this);");
  }
}
