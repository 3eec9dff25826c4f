/*
 * Rewrites the bytecode of an OpenWebBeans bean class that declares an annotatedType field so that
 * its injection target can be rebuilt after the bean class is reloaded. process adds fields that
 * record the injection target factory's class, and when present the OpenEJB bean context, in each
 * constructor that calls super. It then adds initProducer, which rebuilds annotatedType and the
 * injection target through a new factory of that recorded class, and resetProducer, which keeps
 * the previous target and clears both fields before calling initProducer. The generated source
 * depends on which OpenEJB classes the pool holds and on the factory interface, and these same
 * facts form the caching key.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class InjectionTargetBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Classes without a declared annotatedType field are left unchanged, because the generated
    // code reads and assigns that field.
    if (!isOwb12(ctClass)) {
      return;
    }
    // These imports let the generated source below use short names such as BeanAttributesBuilder,
    // DecoratorInjectionTargetFactory, CdiEjbBean and ReloaderFactory.
    cp.importPackage("java.util.concurrent.TimeUnit");
    cp.importPackage("org.apache.openejb.cdi.CdiEjbBean");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("org.apache.webbeans.component.creation");
    cp.importPackage("org.apache.webbeans.container");
    cp.importPackage("org.zeroturnaround.javarebel");

    boolean hasOpenEJB = hasOpenEJB(cp);
    // Without OpenEJB the beanContext check is skipped, so no __ejbBeanContext field, capture code
    // or extra constructor argument is generated.
    boolean ejbITFHasBeanContext = hasOpenEJB && targetFactoryHasBeanContext(cp);
    // __factoryType is set once per construction and read by initProducer to build a factory of
    // the same class.
    ctClass.addField(CtField.make("private Class __factoryType;", ctClass));
    ctClass.addField(CtField.make("private Object __oldInjectionTarget;", ctClass));
    if (ejbITFHasBeanContext) {
      ctClass.addField(CtField.make("private Object __ejbBeanContext;", ctClass));
    }
    ctClass.addInterface(cp.get(JrInjectionTargetBean.class.getName()));

    for (CtConstructor constructor : ctClass.getConstructors()) {
      // Only constructors that call super get the capture, so a constructor delegating through
      // this(...) does not run it twice; the inserted code reads a name factory that must resolve
      // in the patched class.
      if (constructor.callsSuper()) {
        constructor.insertAfter("{" +
            "  __factoryType = ((Object) factory).getClass();" +
            (ejbITFHasBeanContext ?
                "if (__factoryType.equals(org.apache.openejb.cdi.CdiEjbBean.EjbInjectionTargetFactory.class)) {" +
                "  __ejbBeanContext = " + ReflectionUtil.class.getName() + "#getFieldValue(factory, \"beanContext\");" +
                "}" : "")
            +
            "}"
        );
      }
    }

    // This becomes the declared type of the local factory variable in the generated initProducer.
    String factoryInterfaceType = getFactoryType(cp);

    // initProducer is synchronized and works only while injectionTarget or annotatedType is null.
    // It recreates the annotated type from the bean class and, for JrBeanAttributesImpl beans,
    // rebuilds and resets the attributes. It picks the factory whose class equals __factoryType,
    // falling back to InjectionTargetFactoryImpl, creates the target and, with OpenEJB, links an
    // EJB target to this CdiEjbBean before marking the bean dirty.
    ctClass.addMethod(CtNewMethod.make(
        "public synchronized void initProducer() {" +
        "  if (injectionTarget == null || annotatedType == null) {" +
        "    annotatedType = getWebBeansContext().getAnnotatedElementFactory().newAnnotatedType(getBeanClass());" +
        "    if($0 instanceof " + JrBeanAttributesImpl.class.getName() + ") {" +
        "      BeanAttributesBuilder$BeanAttributesBuilderFactory factory = BeanAttributesBuilder.forContext(getWebBeansContext());" +
        "      BeanAttributesBuilder builder = factory.newBeanAttibutes(annotatedType);" +
        "      BeanAttributesImpl attrs = builder.build();" +
        "      LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\").debug(\"Resetting attributes for \" + getBeanClass());" +
        "      ((" + JrBeanAttributesImpl.class.getName() + ")$0).resetAttributes((" + JrBeanAttributesImpl.class.getName() + ")attrs);" +
        "    }" +
        "    " + factoryInterfaceType + " factory = null;" +
        "    if(__factoryType.equals(DecoratorInjectionTargetFactory.class)) {" +
        "      factory = new DecoratorInjectionTargetFactory(annotatedType, getWebBeansContext());" +
        "    } else if(__factoryType.equals(InterceptorInjectionTargetFactory.class)) {" +
        "      factory = new InterceptorInjectionTargetFactory(annotatedType, getWebBeansContext());" +
        "    } " +
            (hasOpenEJB ?
        "    else if(__factoryType.equals(org.apache.openejb.cdi.CdiEjbBean.EjbInjectionTargetFactory.class)) {" +
        "      factory = new org.apache.openejb.cdi.CdiEjbBean.EjbInjectionTargetFactory(" +
                        (ejbITFHasBeanContext ? "(org.apache.openejb.BeanContext) __ejbBeanContext," : "") + "          annotatedType, getWebBeansContext());" +
        "    } "
                       : "") +
        "    else {" +
        "      factory = new InjectionTargetFactoryImpl(annotatedType, getWebBeansContext());" +
        "    }"+
        "    injectionTarget = factory.createInjectionTarget(this);" +
            (hasOpenEJB ?
        "    if (injectionTarget instanceof org.apache.openejb.cdi.CdiEjbBean.EjbInjectionTargetImpl && this instanceof CdiEjbBean) {" +
        "      ((org.apache.openejb.cdi.CdiEjbBean.EjbInjectionTargetImpl) injectionTarget).setCdiEjbBean((CdiEjbBean) this);" +
        "    }"
                       : "") +
        "    if ($0 instanceof " + JrAbstractOwbBean.class.getName() + ") { " +
        "       ((" + JrAbstractOwbBean.class.getName() + ")$0).markAsDirty(); " +
        "    }" +
        "   }" +
        "}", ctClass));

    // Runs only for reloadable bean classes; clearing both fields makes initProducer's null check
    // pass so it rebuilds, and the previous target stays readable. The cast requires the patched
    // class to implement JrAbstractOwbBean.
    ctClass.addMethod(CtNewMethod.make(
        "public void resetProducer() {" +
                "  if(ReloaderFactory.getInstance().isReloadableClass(((" + JrAbstractOwbBean.class.getName() + ")this).jrGetBeanClass())) {" +
                "    __oldInjectionTarget = injectionTarget;" +
                "    injectionTarget = null;" +
                "    annotatedType = null;" +
                "    initProducer();" +
                "  }" +
                "}", ctClass));
    // Returns null until resetProducer has run once.
    ctClass.addMethod(CtNewMethod.make(
        "public Object getOldInjectionTarget() {" +
                "  return __oldInjectionTarget;" +
                "}", ctClass));

  }

  /**
   * Uses the single interface of InjectionTargetFactoryImpl when its name contains
   * InjectionTargetFactory; for example, two interfaces, an unrelated name or a missing class all
   * yield the spi name.
   */
  private String getFactoryType(ClassPool cp) {
    try {
      CtClass factoryInterfaces[] = cp.get("org.apache.webbeans.container.InjectionTargetFactoryImpl").getInterfaces();
      if (factoryInterfaces.length != 1 || !factoryInterfaces[0].getName().contains("InjectionTargetFactory")) {
        return "org.apache.webbeans.component.spi.InjectionTargetFactory";
      }
      return factoryInterfaces[0].getName();
    } catch (NotFoundException e) {
      return "org.apache.webbeans.component.spi.InjectionTargetFactory";
    }
  }

  private boolean targetFactoryHasBeanContext(ClassPool cp) {
    // A missing class gives null here, so the result is false rather than an exception.
    CtClass factory = cp.getOrNull("org.apache.openejb.cdi.CdiEjbBean$EjbInjectionTargetFactory");
    return factory != null && JavassistUtil.hasDeclaredField(factory, "beanContext");
  }

  /**
   * Both nested classes must resolve; if either is missing the result is false and no OpenEJB
   * branches are generated.
   */
  private boolean hasOpenEJB(ClassPool cp) {
    try {
      cp.get("org.apache.openejb.cdi.CdiEjbBean$EjbInjectionTargetFactory");
      cp.get("org.apache.openejb.cdi.CdiEjbBean$EjbInjectionTargetImpl");
      return true;
    } catch (NotFoundException ignored) {}
    return false;
  }

  private boolean isOwb12(CtClass ctClass) {
    return JavassistUtil.hasDeclaredField(ctClass, "annotatedType");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The key joins the three environment facts, for example
    // true;false;f=org.apache.webbeans.component.spi.InjectionTargetFactory, so output cached for
    // one setup is not reused for another.
    return CachingPolicy.withKey(hasOpenEJB(cp) + ";" + targetFactoryHasBeanContext(cp) + ";f=" + getFactoryType(cp));
  }
}
