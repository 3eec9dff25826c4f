/*
 * Makes AbstractSimpleMessageHandlerFactoryBean rebuild its handler after the handler's backing
 * class is reloaded. After createHandlerInternal the backing class is recorded, and the added
 * onClassEvent marks the bean dirty when that class is reported. Because isSingleton now returns
 * false, the container asks getObject again each time, and the injected prologue clears the
 * handler and the initialized flag before the original body runs. Classes that lack BeanNameAware
 * also gain it, and the name is passed on to the handler.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.springframework.beans.factory.BeanNameAware;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.spring.integration.ClassBackedComponent;
import org.zeroturnaround.jrebel.integration.spring.integration.SpringIntegrationPlugin;

// config.AbstractSimpleMessageHandlerFactoryBean
public class AbstractSimpleMessageHandlerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ClassBackedComponent.class.getName());
    cp.importPackage(BeanNameAware.class.getName());

    ctClass.addField(CtField.make(
        "private static final Logger jrlog = LoggerFactory.getLogger(\"" + SpringIntegrationPlugin.PRODUCT_PREFIX + "\");", ctClass));
    // Volatile because it is written in createHandlerInternal and onClassEvent and read in
    // getObject without any shared lock.
    ctClass.addField(CtField.make("private volatile Class backingClass = null;", ctClass));
    ctClass.addField(CtField.make("private volatile boolean dirty = false;", ctClass));       // if underlying handler class changes

    implementCEL(cp, ctClass);

    // Stays null when the handler is not a ClassBackedComponent, so no reloaded class can match it
    // and the bean is not marked dirty that way.
    ctClass.getDeclaredMethod("createHandlerInternal").insertAfter(
        "if (handler instanceof ClassBackedComponent) {" +
        "  backingClass = ((ClassBackedComponent) handler).getBackingClass();" +
        "}"
    );

    // non-singleton, so getObject is asked again and can hand out a recreated handler
    ctClass.getDeclaredMethod("isSingleton").setBody("{ return false; }");

    // dirty is cleared before the monitor is taken, so a class event arriving during the reset
    // sets it again and causes one more reset on a later call. Example: the handler is backed by
    // class C; C is reloaded and dirty becomes true; the next getObject logs, sets handler to null
    // and initialized to false, and then the original body runs.
    ctClass.getDeclaredMethod("getObject").insertBefore(
        "if (dirty) {" +
        "  dirty = false;" +
        "  synchronized (this.initializationMonitor) {" +
        "    jrlog.info(\"Reinitializing message handler \" + this);" +
        "    this.initialized = false;" +
        "    this.handler = null;" +
        "  }" +
        "}"
    );

    backportBeanNameAware(cp, ctClass);
  }

  private void implementCEL(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // A match is by identity: only the exact Class object recorded from the handler sets dirty,
    // and the listener priority is fixed at 0.
    ctClass.addMethod(CtMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  if (backingClass == klass) {" +
        "    dirty = true;" +
        "  }" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public int priority() {" +
        "  return 0;" +
        "}", ctClass));

    // Each new factory bean registers itself as a class reload listener, wrapped by WeakUtil.weak.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));");
  }

  private void backportBeanNameAware(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Skipped when BeanNameAware is already implemented, since adding a second setBeanName with
    // the same signature would make Javassist reject the class.
    if (!JavassistUtil.implementsInterface(ctClass, BeanNameAware.class.getName())) {
      ctClass.addInterface(cp.get(BeanNameAware.class.getName()));
      ctClass.addField(CtField.make("private String beanName;", ctClass));
      ctClass.addMethod(CtMethod.make(
          "public void setBeanName(String name) {"+
          "  this.beanName = name;" +
          "}", ctClass));
      // Forwards the name only when the factory has received one and the handler accepts it.
      ctClass.getDeclaredMethod("createHandlerInternal").insertAfter(
          "if (handler instanceof BeanNameAware && this.beanName != null) {" +
          "  ((BeanNameAware) handler).setBeanName(beanName);" +
          "}");
    }
  }

}
