package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Gives InterceptorHandler$MethodMap a clear() that empties the maps and collections it holds, so
 * the reset() of an interceptor handler (NormalScopedBeanInterceptorHandlerCBP) forgets the
 * interceptors resolved per method.
 */
public class InterceptorHandlerMethodMapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass map = cp.get("java.util.Map");
    CtClass collection = cp.get("java.util.Collection");
    // A MethodMap that is a Map itself has its clear() already.
    if (ctClass.subtypeOf(map)) {
      return;
    }
    StringBuilder body = new StringBuilder();
    for (CtField f : ctClass.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers())) {
        continue;
      }
      CtClass type = f.getType();
      if (type.subtypeOf(map) || type.subtypeOf(collection)) {
        body.append("if (").append(f.getName()).append(" != null) ").append(f.getName()).append(".clear();");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void clear() {" + body + "}", ctClass));
  }
}
