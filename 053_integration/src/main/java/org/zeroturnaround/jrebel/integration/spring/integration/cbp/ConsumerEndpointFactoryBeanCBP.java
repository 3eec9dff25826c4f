/*
 * Rewrites a consumer endpoint factory class with Javassist so that its endpoint restarts when its
 * bean definition, its handler bean or the handler's backing class changes. process adds a logger
 * and tracking fields, and makes the handler field volatile. It hooks setHandler to clear the old
 * handler during bean-definition reloads and to record the new handler's backing class and bean
 * name. It also adds a bean-change callback that restarts the endpoint. implementCEL adds a
 * class-event callback that only sets the dirty flag; the next bean-change callback consumes it.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.jrebel.integration.spring.integration.ClassBackedComponent;
import org.zeroturnaround.jrebel.integration.spring.integration.NamedBean;

public class ConsumerEndpointFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names, so they must come before any
    // CtField.make or CtMethod.make call that compiles such strings.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config.ConfigurableListableBeanFactory");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage(ClassBackedComponent.class.getName());
    cp.importPackage(NamedBean.class.getName());

    // shared logger
    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"SpringInt\");", ctClass));

    // make the handler field volatile so it can be reset on reload
    CtField handlerField = ctClass.getDeclaredField("handler");
    // OR-ing in VOLATILE keeps the field's existing modifiers.
    handlerField.setModifiers(handlerField.getModifiers() | Modifier.VOLATILE);

    // handler tracking fields
    ctClass.addField(CtField.make("private volatile Class backingClass = null;", ctClass));
    // handlerName is compared against changed bean names, so a change to the handler bean alone
    // also restarts this endpoint.
    ctClass.addField(CtField.make("private volatile String handlerName = null;", ctClass));
    // Set by onClassEvent and cleared by beansMayHaveChanged, so one class reload forces exactly
    // one restart on the next bean event.
    ctClass.addField(CtField.make("private volatile boolean dirty = false;", ctClass));

    // implement the ClassEventListener stuff
    implementCEL(cp, ctClass);

    // allow the handler to be changed on reload
    CtMethod setHandler = ctClass.getDeclaredMethod("setHandler");
    // Runs before the original setter body, and only during a bean-definition reload: handler is
    // nulled under handlerMonitor so the original body starts with no previous handler; $1 is the
    // incoming handler.
    setHandler.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
      "  synchronized (this.handlerMonitor) {" +
      "    LoggerFactory.getLogger(\"Spring\").info(\"Resetting handler on reload in '\" + beanName + \"' from \" + MiscUtil.identityToString(this.handler) + \" to \" + MiscUtil.identityToString($1));" +
      "    this.handler = null;" +
      "  }" +
      "}");
    // remember the handler's backing class and bean name to detect changes later
    setHandler.insertAfter("if (handler instanceof ClassBackedComponent) {" +
      "  this.backingClass = ((ClassBackedComponent) handler).getBackingClass();" +
      "}" +
      "if (handler instanceof NamedBean) {" +
      "  handlerName = ((NamedBean) handler).getBeanName();" +
      "}" +
      "jrlog.info(\"Set handler to \" + handler + \" in \" + this);");

    // implement the JrBeanEventListener stuff
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // Restarts only if this bean still has a definition and the event names this bean, names its
    // handler, or dirty is set. For example, with beanName "b", handlerName "a" and event names
    // ["a"], it restarts. initialized is reset under initializationMonitor so afterPropertiesSet
    // runs its setup again before start.
    ctClass.addMethod(CtMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
      "  ConfigurableListableBeanFactory bf = (ConfigurableListableBeanFactory) beanFactory;" +
      "  if (!bf.containsBeanDefinition(this.beanName))" +
      "    return;" +
      "  if (!event.beanNames.contains(this.beanName) && !event.beanNames.contains(handlerName) && !dirty)" +
      "    return;" +
      "  dirty = false;" +
      "  jrlog.info(\"Restarting endpoint \" + MiscUtil.identityToString(this) + " +
      "\" endpoint: \" + MiscUtil.identityToString(endpoint) + \" inputChannelName: \" + inputChannelName);" +
      "  stop();" +
      "  bf.applyBeanPropertyValues(this, this.beanName);" +
      "  synchronized (this.initializationMonitor) {" +
      "    this.initialized = false;" +
      "  }" +
      "  afterPropertiesSet();" +
      "  start();" +
      "  jrlog.info(\"Endpoint ready: \" + MiscUtil.identityToString(this) + " +
      "\" endpoint: \" + MiscUtil.identityToString(endpoint) + \" inputChannelName: \" + inputChannelName);" +
      "}", ctClass));


    // register as a Spring bean event listener
    CBPs.process(cp, ctClass).insertAfterLeafCtors("JrBeanReloader.addSpringBeanEventListener(this);");
  }

  private void implementCEL(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // The comparison is by identity, and eventType is ignored, so any event for the exact backing
    // class marks the endpoint dirty.
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  if (backingClass == klass) {" +
      "    dirty = true;" +
      "  }" +
      "}", ctClass));
    ctClass.addMethod(CtMethod.make("public int priority() {" +
      "  return 0;" +
      "}", ctClass));
    // Each instance registers itself for class reload events through WeakUtil.weak after its leaf
    // constructors finish.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));");
  }
}
