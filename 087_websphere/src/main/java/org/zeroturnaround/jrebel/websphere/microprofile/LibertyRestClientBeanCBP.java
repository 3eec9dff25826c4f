/*
 * Rewrites a bean class as it is loaded so that instances it creates can be rebuilt when the
 * client interface changes. Each constructor that calls super registers the weak listener `cel`
 * for class events on `this.clientInterface` and its hierarchy. `create` records its first result
 * per creational context in `_instances`. On a class event, `onClassEvent` calls `create` again
 * for each recorded context and copies the fresh proxy handler's declared fields onto the old
 * handler. Proxies already handed out therefore keep working with the new state.
 */
package org.zeroturnaround.jrebel.websphere.microprofile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LibertyRestClientBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Logger, Map, Proxy,
    // ReflectionUtil and CreationalContext.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("javax.enterprise.context.spi");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addField(CtField.make(
            "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");",
            ctClass));
    // Keyed by the CreationalContext passed to `create`. The synchronized wrapper guards the puts
    // done in `create` against the key copy taken in `onClassEvent`.
    ctClass.addField(CtField.make(
            "private final Map _instances = Collections.synchronizedMap(new WeakIdentityHashMap());",
            ctClass));
    ctClass.addField(CtField.make(
            "private final ClassEventListener cel = WeakUtil.weakCEL(this);",
            ctClass));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super are hooked, so a constructor that delegates through
      // this(...) does not register the listener a second time.
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(this.clientInterface, cel);");
      }
    }

    // `$1` is the creational context and `$_` is the created proxy. Only the first instance per
    // context is stored, so later `create` calls for the same context do not replace it.
    ctClass.getDeclaredMethod("create").insertAfter("if (_instances.get($1) == null) {"
            + "  _instances.put($1, $_);"
            + "}");
    // Iterates over a copy of the keys so that entries added meanwhile cannot disturb the loop.
    // Both old and new values must be java.lang.reflect.Proxy instances, otherwise
    // getInvocationHandler throws IllegalArgumentException.
    ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class klass) {"
            + "  jrLogger.info(\"New rest client for \" + _instances.size() + \" instances\");"
            + "  for (Iterator it = new ArrayList(_instances.keySet()).iterator(); it.hasNext();) {"
            + "    Object key = it.next();"
            + "    Object oldHandler = Proxy.getInvocationHandler(_instances.get(key));"
            + "    jrLogger.info(\"Old handler {}\", oldHandler);"
            + "    Object newInstance = create((CreationalContext) key);"
            + "    Object newHandler = Proxy.getInvocationHandler(newInstance);"
            + "    jrLogger.info(\"New handler {}\", newHandler);"
            + "    ReflectionUtil.copyDeclaredFields(newHandler.getClass().getSuperclass(), newHandler, oldHandler);"
            + "  }"
            + "}",
            ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {"
            + "  return 1;"
            + "}",
            ctClass));
  }
}
