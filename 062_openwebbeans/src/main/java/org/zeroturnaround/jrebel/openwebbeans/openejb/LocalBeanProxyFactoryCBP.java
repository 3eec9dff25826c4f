/*
 * Rewrites a proxy factory class at load time with Javassist so that proxy creation and field
 * injection go through helpers. In createProxy(Class, ClassLoader, String, Class[]), each call to
 * a method named defineClass, or to any method on the factory's nested Unsafe class, is replaced
 * by a call to the helper's createProxyClass. When that helper returns null, the original call
 * runs. In constructProxy, every call with a (Field, Object, Object) void signature is redirected
 * to setValue. When createProxy is absent, the class is left untouched.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class LocalBeanProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    final CtMethod m;
    try {
      // The lookup uses exact parameter types, so only that overload matches; NotFoundException
      // means nothing is rewritten, constructProxy included.
      m = ctClass.getDeclaredMethod("createProxy", cp.get(new String[]{Class.class.getName(), ClassLoader.class.getName(), String.class.getName(), Class[].class.getName()}));
    } catch (NotFoundException e) {
      return;
    }
    // These imports let the replacement sources use LocalBeanProxyFactoryCBP.setValue and
    // LoggerFactory without package names.
    cp.importPackage(LocalBeanProxyFactoryCBP.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    m.instrument(new ExprEditor() {
                   public void edit(MethodCall m) throws CannotCompileException {
                     if ("defineClass".equals(m.getMethodName()) || "org.apache.openejb.util.proxy.LocalBeanProxyFactory$Unsafe".equals(m.getClassName())) {
                       // Trims the signature after the byte array parameter and counts what
                       // remains, giving the position of the byte array argument. For example,
                       // (Ljava/lang/String;[BII)Ljava/lang/Class; becomes
                       // (Ljava/lang/String;[B)Ljava/lang/Class; with two parameters, so bytesArg
                       // is $2.
                       String bytesArg = "$" + Descriptor.numOfParameters(m.getSignature().replaceFirst("\\[B.*\\)", "[B)"));
                       m.replace("Class result = " + JrLocalBeanProxyFactoryHelper.class.getName() + ".createProxyClass("
                           + "    classToProxy, cl, proxyName, interfaces, " + bytesArg + ");"
                           + "LoggerFactory.getLogger(\"OpenWebBeans\").info(\"Created proxy for {}\", classToProxy);"
                           +"if (result == null) "
                           + " result = $proceed($$);"
                           + "$_ = result;");
                     }
                   }
                 }
    );
    ctClass.getDeclaredMethod("constructProxy").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("(Ljava/lang/reflect/Field;Ljava/lang/Object;Ljava/lang/Object;)V".equals(m.getSignature())) {
          m.replace("LocalBeanProxyFactoryCBP.setValue($$);");
        }
      }
    });
  }

  /**
   * Makes the field accessible before setting it, so private fields can be written. Any failure is
   * logged with the field name and the instance's identity string instead of being thrown, so
   * proxy construction continues.
   */
  public static void setValue(Field field, Object instance, Object fieldValue) {
    try {
      field.setAccessible(true);
      field.set(instance, fieldValue);
    } catch (Exception ex) {
      LoggerFactory.getLogger("OpenWebBeans").error("Something went wrong while setting field '" + field.getName() + "' value in '" + MiscUtil.identityToString(instance) + "'", ex);
    }
  }
}
