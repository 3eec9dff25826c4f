/*
 * Makes ZK's CacheMap remove the entry keyed by a class whenever a class event for that class
 * arrives. It also checks Class keys for reload before get looks them up. Instances register as
 * weakly held reload listeners when built.
 */
package org.zeroturnaround.jrebel.zk.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CacheMapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
          "   return ClassEventListener.PRIORITY_WEB;" +
        "}", ctClass));

    // Only the entry whose key is the event's class is removed; entries under other keys stay.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
          "   remove(clazz);" +
        "}", ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Limited to constructors that call super, so a this(...) chain registers once.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }
    // reload class keys before they are looked up
    CtMethod get = ctClass.getDeclaredMethod("get");
    get.insertBefore("if ($1 instanceof Class) ReloaderFactory.getInstance().checkAndReload((Class)$1);");
  }

}
