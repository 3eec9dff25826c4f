/*
 * Patches a GlassFish class generator so that the classes it defines can go through reloadable
 * definers. The four-argument defineClass returns whatever JrClassDefinerHolder.jrDefineClass
 * yields when it is non-null, and otherwise runs its original body. The five-argument defineClass,
 * only while the "corba" monitor is active, defines through defineReloadableClass with the loader,
 * the second string, the bytes and the Class argument's protection domain.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import java.security.ProtectionDomain;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String MONITOR_ID = "corba";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.util");

    JavassistUtil.getDeclaredMethod(ctClass, "defineClass", new Class[] {ClassLoader.class, String.class, byte[].class, ProtectionDomain.class}).insertBefore(
      "{"
      + "  Class jrClass = JrClassDefinerHolder.jrDefineClass($$);"
      + "  if (jrClass != null) {"
      + "    return jrClass;"
      + "  }"
      + "}"
    );

    //Enforces enhanced class definer if EJBs reloading is expected
    JavassistUtil.getDeclaredMethod(ctClass, "defineClass", new Class[] {ClassLoader.class, Class.class, String.class, String.class, byte[].class}).insertBefore(
      "{" +
      "  if (MonitorUtil.isActive(\"" + MONITOR_ID + "\")) {" +
      "    return IntegrationFactory.getInstance().defineReloadableClass($1, $4, $5, $2.getProtectionDomain(), false);" +
      "  }" +
      "}"
    );
  }
}
