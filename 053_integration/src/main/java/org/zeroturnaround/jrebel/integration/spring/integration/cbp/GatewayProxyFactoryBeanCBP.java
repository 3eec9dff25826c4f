/*
 * Makes GatewayProxyFactoryBean restart its gateways when its bean definition or its service
 * interface class changes. Each instance registers for bean change events after construction. On a
 * relevant event it stops, reapplies the definition's property values, resets initialized and
 * clears gatewayMap under initializationMonitor, then calls afterPropertiesSet and starts again,
 * so the new state is built before it is started.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.jrebel.integration.spring.integration.NamedBean;
import org.zeroturnaround.jrebel.integration.spring.integration.SpringIntegrationPlugin;

// gateway.GatewayProxyFactoryBean
public class GatewayProxyFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config.ConfigurableListableBeanFactory");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"" + SpringIntegrationPlugin.PRODUCT_PREFIX + "\");", ctClass));

    makeBeanNameVisible(cp);

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // Because && binds tighter than ||, it returns when there is no definition for this bean, or
    // when the event lists neither the bean name nor serviceInterface; for example, an event
    // naming only the changed service interface class still restarts the gateway.
    ctClass.addMethod(CtMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  ConfigurableListableBeanFactory bf = (ConfigurableListableBeanFactory) getBeanFactory();" +
        "  if (!bf.containsBeanDefinition(getBeanName()) ||" +
        "      !event.beanNames.contains(getBeanName()) && !event.classes.contains(serviceInterface)) return;" +
        "  jrlog.info(\"Restarting gateway \" + this);" +
        "  stop();" +
        "  bf.applyBeanPropertyValues(this, getBeanName());" +
        "  synchronized (this.initializationMonitor) {" +
        "    this.initialized = false;" +
        "    this.gatewayMap.clear();" +
        "  }" +
        "  afterPropertiesSet();" +
        "  start();" +
        "}", ctClass));

    CBPs.process(cp, ctClass).insertAfterLeafCtors("JrBeanReloader.addSpringBeanEventListener(this);");
  }

  private void makeBeanNameVisible(ClassPool cp) throws NotFoundException {
    // Repeats the channel processor's change to the IntegrationObjectSupport class held in the
    // pool.
    CtClass integrationObjectSupport = cp.get("org.springframework.integration.context.IntegrationObjectSupport");
    integrationObjectSupport.addInterface(cp.get(NamedBean.class.getName()));
  }
}
