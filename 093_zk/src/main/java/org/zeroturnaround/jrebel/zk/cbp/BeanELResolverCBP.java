/*
 * Patches ZK's EL bean resolver so that property lookups see reloaded bean classes and its
 * property cache is thrown away on class events. The property method first asks the reloader to
 * check the bean's class. The class is made a ClassEventListener, and its onClassEvent swaps in a
 * new, empty cache. Each instance registers itself as a reload listener, through a weak wrapper,
 * when it is built.
 */
package org.zeroturnaround.jrebel.zk.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanELResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zkoss.zel");

    // reload the bean's class before its properties are resolved
    CtMethod property = ctClass.getDeclaredMethod("property");
    // $2 is the second parameter of property; its runtime class is checked and reloaded before any
    // lookup uses it.
    property.insertBefore("ReloaderFactory.getInstance().checkAndReload($2.getClass());");

    // make the cache field reassignable so it can be reset on class events
    CtField f = ctClass.getField("cache");
    // Clearing FINAL lets onClassEvent assign a new cache, and VOLATILE makes that new reference
    // visible to other threads reading the field.
    f.setModifiers(f.getModifiers() & (~Modifier.FINAL) | Modifier.VOLATILE);
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "   return ClassEventListener.PRIORITY_WEB;" +
    "}", ctClass));

    String cacheClassName = null;
    // The cache class differs between ZK versions: the nested class is used when the pool has it,
    // otherwise the one in impl.util, and both are built with CACHE_SIZE.
    if (cp.getOrNull("org.zkoss.zel.BeanELResolver$ConcurrentCache") != null) {
      cacheClassName = "org.zkoss.zel.BeanELResolver$ConcurrentCache";
    } else {
      cacheClassName = "org.zkoss.zel.impl.util.ConcurrentCache";
    }
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
      "   cache = new " + cacheClassName + "(CACHE_SIZE);" +
    "}", ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super register, so a constructor that delegates through
      // this(...) does not register the same instance twice.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }

  }

}
