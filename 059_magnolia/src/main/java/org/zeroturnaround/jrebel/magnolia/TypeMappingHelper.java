/*
 * Rewrites a Magnolia type-mapping class with Javassist so its cached type data is dropped when a
 * class is reloaded. implementClassEventListener adds the ClassEventListener interface and its two
 * methods. addReloadHooks registers each new instance as a weakly held reload listener. It also
 * makes both descriptor lookups call checkAndReload on their Class argument before running.
 */
package org.zeroturnaround.jrebel.magnolia;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;

public class TypeMappingHelper {

  public static void implementClassEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The injected source uses the target class's own members, so it compiles only if that class
    // has them. On a reload of com.Foo, the class is removed from types, and any propertyTypes
    // entry whose key starts with "com.Foo", such as "com.Foo.title", is removed too.
    CtMethod m1 = CtMethod.make("public void onClassEvent(int eventType, Class klass) { " +
      " if (eventType == EVENT_RELOADED) {" +
      "   types.remove(klass);" +
      "   Iterator properties = propertyTypes.entrySet().iterator();" +
      "   while (properties.hasNext()) {" +
      "     Map$Entry entry = (Map$Entry) properties.next();" +
      "     if (((String)entry.getKey()).startsWith(klass.getName())) {" +
      "       properties.remove();" +
      "     }" +
      "   }" +
      " }" +
    "}", ctClass);
    ctClass.addMethod(m1);

    CtMethod m2 = CtMethod.make("public int priority() {" +
      " return PRIORITY_DEFAULT;" +
      "}", ctClass);
    ctClass.addMethod(m2);
  }

  public static void addReloadHooks(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Add listener
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so each object registers only once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
      }
    }
    // Add reload hooks
    getPropertyTypeDescriptor(cp, ctClass).insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    getTypeDescriptor(cp, ctClass).insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
  }

  /**
   * Throws NotFoundException if the class does not declare getTypeDescriptor(Class).
   */
  private static CtMethod getTypeDescriptor(ClassPool cp, CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredMethod("getTypeDescriptor", new CtClass[] {cp.get(Class.class.getName())});
  }

  /**
   * Throws NotFoundException if getPropertyTypeDescriptor(Class, String) is not declared.
   */
  private static CtMethod getPropertyTypeDescriptor(ClassPool cp, CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredMethod("getPropertyTypeDescriptor", new CtClass[] {cp.get(Class.class.getName()), cp.get(String.class.getName())});
  }
}
