/*
 * Adds dirty tracking and refresh to an OpenWebBeans context class. jrSetDirty records a bean's
 * current instance bag in jrDirty, and also adds the bean to jrExtraDirty when its flag is set. A
 * later jrRefreshAndGet consumes that record and, when a refresh is due, drops the cached instance
 * and builds a new one. Whether a refresh is due comes from shouldRefreshState, whose body depends
 * on the OpenWebBeans version check; the stub methods it calls are added to other OpenWebBeans
 * classes.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloaderUtil;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansVersionUtil;

public class AbstractContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Short names in the source strings below, such as Map, Contextual, InjectionTargetBean and
    // Constructor, resolve through these imports.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.webbeans.context.creational");
    cp.importPackage("org.apache.webbeans.proxy");
    cp.importPackage(OpenWebBeansReloaderUtil.class.getName());
    cp.importPackage("java.util");
    cp.importPackage("org.apache.webbeans.portable");
    cp.importPackage("org.apache.webbeans.component");
    cp.importPackage("java.lang.reflect");
    // Also imports the packages of the types in get's signature so the generated code can name
    // them; this throws if the class declares no get method.
    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("get"));
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"OpenWebBeans\");", ctClass));
    
    ctClass.addInterface(cp.get(JrAbstractContext.class.getName()));
    // Maps each bean passed to jrSetDirty to the bag it had then, which may be null; both
    // collections are synchronized wrappers.
    ctClass.addField(CtField.make("Map jrDirty = Collections.synchronizedMap(new HashMap());", ctClass));
    // Beans whose refresh was forced by jrSetDirty's flag; jrRefreshAndGet removes the entry, so
    // each forcing applies to a single refresh.
    ctClass.addField(CtField.make("Set jrExtraDirty = Collections.synchronizedSet(new HashSet());", ctClass));

    // The result picks which stubs and which shouldRefreshState body are generated, and whether
    // interceptor proxies also trigger a refresh.
    boolean owb12orLater = OpenWebBeansVersionUtil.isOwb12orLater(cp);

    if (owb12orLater) {
      CtClass injectionTargetBeanClass = cp.get("org.apache.webbeans.component.InjectionTargetBean");
      // Null-returning stubs let the 1.2 shouldRefreshState compile; while they return null, it
      // returns false for these beans.
      injectionTargetBeanClass.addMethod(CtMethod.make("public Object getOldInjectionTarget () {  return null;}", injectionTargetBeanClass));
      
      CtClass injectionTargetImplClass = cp.get("org.apache.webbeans.portable.InjectionTargetImpl");
      injectionTargetImplClass.addMethod(CtMethod.make("public Constructor __getConstructor() {  return null;}", injectionTargetImplClass));
      
      // For 1.2 or later, a refresh is due only for an InjectionTargetBean whose old and new
      // injection targets both exist and have different constructors.
      ctClass.addMethod(CtNewMethod.make(
              "private boolean shouldRefreshState(Contextual component) {"
            + "  if (!(component instanceof InjectionTargetBean)) return false;"
            + "  "
            + "  InjectionTargetImpl oldInjectionTarget = (InjectionTargetImpl) ((InjectionTargetBean) component).getOldInjectionTarget();"
            + "  InjectionTargetImpl newInjectionTarget = (InjectionTargetImpl) ((InjectionTargetBean) component).getInjectionTarget();"
            + "  if (oldInjectionTarget == null || newInjectionTarget == null) return false;"
            + "  boolean areConstructorsEqual = oldInjectionTarget.__getConstructor().equals(newInjectionTarget.__getConstructor());"
            + "  jrLogger.info(\"Has {} constructor changed: \" + areConstructorsEqual, component.toString());"
            + "  return !areConstructorsEqual;"
            + "}", ctClass));
    } else {
      CtClass injectionTargetImplClass = cp.get("org.apache.webbeans.component.ManagedBean");
      injectionTargetImplClass.addMethod(CtMethod.make("public Constructor getOldConstructorReference() {  return null;}", injectionTargetImplClass));

      // Here producer method beans always refresh, other ManagedBeans refresh only when old and
      // new constructors both exist and differ, and all other beans never do.
      ctClass.addMethod(CtNewMethod.make(
              "private boolean shouldRefreshState(Contextual component) {"
            + "  if (component instanceof org.apache.webbeans.component.ProducerMethodBean) return true;"
            + "  if (!(component instanceof org.apache.webbeans.component.ManagedBean)) return false;"
            + "  "
            + "  Constructor oldConstructor = ((org.apache.webbeans.component.ManagedBean) component).getOldConstructorReference();"
            + "  Constructor newConstructor = ((org.apache.webbeans.component.ManagedBean) component).getConstructor();"
            + "  if (oldConstructor == null || newConstructor == null) return false;"
            + "  boolean areConstructorsEqual = oldConstructor.equals(newConstructor);"
            + "  jrLogger.info(\"Has {} constructor changed: \" + areConstructorsEqual, component.toString());"
            + "  return !areConstructorsEqual;"
            + "}", ctClass));
    }

    // The jrDirty entry is removed first, and a refresh runs only if it held a non-null bag; the
    // || short-circuit skips shouldRefreshState when the bean was in jrExtraDirty. If the stored
    // bag was null, a jrExtraDirty entry stays for a later call. A refresh removes the cached bag
    // and creates the instance with a creational context obtained reflectively from beanManager.
    // When nothing was cached or no refresh is due, plain get is used.
    ctClass.addMethod(CtNewMethod.make(
              "public Object jrRefreshAndGet(Object bean, Object beanManager) {"
            + "  Contextual component = (Contextual) bean;"
            + "  BeanInstanceBag dirty = (BeanInstanceBag)jrDirty.remove(component);"
            + "  if (dirty != null && (jrExtraDirty.remove(component) || shouldRefreshState(component)" + (owb12orLater ? " || OwbInterceptorProxy.class.isInstance(dirty.getBeanInstance())" : "") + ")) {"
            + "    CreationalContext cc = (CreationalContext)" + ReflectionUtil.class.getName() + ".invoke(beanManager, \"createCreationalContext\", component);"
            + "    BeanInstanceBag oldBag = (BeanInstanceBag)componentInstanceMap.remove(component);"
            + "    if(oldBag == null) {"
            + "      return get(component);"
            + "    }"
            + "    Object oldInstance = oldBag.getBeanInstance();"
            + "    jrLogger.info(\"jrRefreshAndGet removed {} from {}\", oldInstance, this);"
            + "    Object newInstance = get(component, cc);"
            + (owb12orLater ? "    if (OwbInterceptorProxy.class.isInstance(dirty.getBeanInstance())) {"
                + "      OpenWebBeansReloaderUtil.migrateUnderlyingBeanInstanceForOwbInterceptorProxy(oldInstance, newInstance);"
                + "    }" : "")
            + "    return newInstance;"
            + "  }"
            + "  return get(component);"
            + "}", ctClass));
    // Leaves componentInstanceMap unchanged and returns the current bag; with a null map nothing
    // is recorded and null is returned.
    ctClass.addMethod(CtNewMethod.make(
              "public Object jrSetDirty(Object bean, boolean itReallyIs) {"
            + "  if (componentInstanceMap != null) {"
            + "    Object removed = componentInstanceMap.get(bean);"
            + "    jrLogger.info(\"prepare to remove {} will refresh: \" + itReallyIs +" 
            + " \" from AbstractContext.componentInstanceMap {}\",removed, this);"
            + "    jrDirty.put(bean, removed);"
            + "    if (itReallyIs) {"
            + "      jrExtraDirty.add(bean);"
            + "    }"
            + "    return removed;"
            + "  }"
            + "  return null;"
            + "}", ctClass));
  }
}
