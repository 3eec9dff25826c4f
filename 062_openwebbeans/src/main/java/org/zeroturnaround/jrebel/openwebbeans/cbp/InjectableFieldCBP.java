/*
 * Patches doInjection so that a field is not injected again when the bean resolved for it is the
 * same object as at its last injection. A static map keyed by the target instance records, for
 * each field's generic string, the bean that was injected last time. Around each inject call, the
 * patched code resolves the bean through a resolver expression chosen to fit the class and the
 * library on the pool, then compares it with the recorded bean. It either keeps the current field
 * value or records the bean and proceeds. Caching of the transformed class is turned off.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectableFieldCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.webbeans.container");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Keyed by injected instance through WeakIdentityHashMap, with values mapping
    // field.toGenericString() to the bean injected there; the synchronized wrapper covers only the
    // outer map, not the per-instance HashMaps.
    ctClass.addField(CtField.make("private static final Map __jrBeansAtInjectionTime = "
        + "Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
    
    CtMethod doInjection = ctClass.getDeclaredMethod("doInjection");
    
    final String injectionResolver = getInjectionResolver(cp, ctClass);
    doInjection.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("inject")) {
          // If the field already holds a value and the resolver returns the very bean recorded for
          // that field, the old value is returned and inject is never called. A null field value,
          // a first injection or a different bean falls through to the real inject, and a non-null
          // bean is recorded first.
          m.replace("{"
              + "  Object injectedBean = " + injectionResolver + ".getInjectionPointBean($1);"
              + "  Map beansByField = __jrBeansAtInjectionTime.get(instance);"
              + "  Object fieldValue = field.get(instance);"
              + "  if (fieldValue != null && beansByField != null && injectedBean == beansByField.get(field.toGenericString()))"
              + " {"
              + "    LoggerFactory.getLogger(\"" + "OpenWebBeans" + "\")" 
              + "        .info(\"Not reinjecting {}.{} because the bean hasn't changed\","
              + "            MiscUtil.identityToString(instance), field.toGenericString());"
              + "    $_ = fieldValue;"
              + "  }"
              + "  else {"
              + "    if (injectedBean != null) {"
              + "      if (beansByField == null) {"
              + "        beansByField = new HashMap();"
              + "        __jrBeansAtInjectionTime.put(instance, beansByField);"
              + "      }"
              + "      beansByField.put(field.toGenericString(), injectedBean);"
              + "    }"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
    }
  
  /**
   * Chooses the source expression that reaches the injection resolver. It goes through a
   * creationalContext field if getField finds one, including inherited ones. Otherwise it uses
   * injectionOwnerBean when OwbBean declares getWebBeansContext, and otherwise the static
   * InjectionResolver.getInstance().
   */
  private String getInjectionResolver(ClassPool cp, CtClass ctClass) {
    try {
      ctClass.getField("creationalContext");
      return "creationalContext.getWebBeansContext().getBeanManagerImpl().getInjectionResolver()";
    } catch (NotFoundException e) {
      try {
        cp.get("org.apache.webbeans.component.OwbBean").getDeclaredMethod("getWebBeansContext");
        return "injectionOwnerBean.getWebBeansContext().getBeanManagerImpl().getInjectionResolver()";
      } catch (NotFoundException e1) {
        return "InjectionResolver.getInstance()";
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // we have dependency to InjectionResolverCBP
    return CachingPolicy.NEVER;
  }
}
