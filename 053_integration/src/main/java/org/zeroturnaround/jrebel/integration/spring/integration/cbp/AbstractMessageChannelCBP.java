/*
 * Rewrites AbstractMessageChannel so that each channel registers itself for bean change events.
 * When an event names the channel's own bean, the channel reapplies that definition's property
 * values to the live instance and then notifies every ChannelReloadListener registered through the
 * added ReloadableChannel interface. The injected code calls getBeanFactory and getBeanName from
 * the channel's class hierarchy, and the processor also marks IntegrationObjectSupport in the pool
 * as NamedBean.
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
import org.zeroturnaround.jrebel.integration.spring.integration.ChannelReloadListener;
import org.zeroturnaround.jrebel.integration.spring.integration.NamedBean;
import org.zeroturnaround.jrebel.integration.spring.integration.ReloadableChannel;
import org.zeroturnaround.jrebel.integration.spring.integration.SpringIntegrationPlugin;

//channel.AbstractMessageChannel
public class AbstractMessageChannelCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the injected source strings against these imports so that simple names
    // such as Set, Logger, BeanChangeEvent and ChannelReloadListener resolve; its compiler has no
    // generics, hence the raw types and casts below.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config.ConfigurableListableBeanFactory");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage(ChannelReloadListener.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"" + SpringIntegrationPlugin.PRODUCT_PREFIX + "\");", ctClass));

    makeBeanNameVisible(cp);

    // ReloadableChannel impl
    ctClass.addInterface(cp.get(ReloadableChannel.class.getName()));
    // The synchronized LinkedHashSet keeps listeners in registration order and ignores a listener
    // that is added twice.
    ctClass.addField(CtField.make("private final Set reloadListeners = Collections.synchronizedSet(new LinkedHashSet());", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public void registerReloadListener(ChannelReloadListener listener) {" +
        "  reloadListeners.add(listener);" +
        "}", ctClass));

    // JrBeanEventListener impl
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // Returns early unless there is a bean factory, a bean name, a definition for that name, and
    // the event lists that name; for example, a change to some other bean leaves this channel
    // untouched. Listeners are notified from an ArrayList snapshot, so a listener registered
    // during notification does not disturb the loop.
    ctClass.addMethod(CtMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  ConfigurableListableBeanFactory bf = (ConfigurableListableBeanFactory) getBeanFactory();" +
        "  if (bf == null || getBeanName() == null) return;" +
        "  if (!bf.containsBeanDefinition(getBeanName()) ||" +
        "      !event.beanNames.contains(getBeanName())) return;" +
        "  jrlog.info(\"Reconfiguring channel \" + this);" +
        "  bf.applyBeanPropertyValues(this, getBeanName());" +
        "  for (Iterator it = new ArrayList(reloadListeners).iterator(); it.hasNext(); ) {" +
        "    ((ChannelReloadListener) it.next()).onChannelReload(getBeanName(), this);" +
        "  }" +
        "}", ctClass));

    // Each newly constructed channel adds itself to JrBeanReloader, which is how it is offered
    // bean change events.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("JrBeanReloader.addSpringBeanEventListener(this);");
  }

  private void makeBeanNameVisible(ClassPool cp) throws NotFoundException {
    // Changes the IntegrationObjectSupport class held in the pool rather than ctClass itself.
    CtClass integrationObjectSupport = cp.get("org.springframework.integration.context.IntegrationObjectSupport");
    integrationObjectSupport.addInterface(cp.get(NamedBean.class.getName()));
  }

}
