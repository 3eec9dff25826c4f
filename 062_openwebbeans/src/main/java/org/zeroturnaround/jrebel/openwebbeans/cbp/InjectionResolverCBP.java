/*
 * Rewrites an injection resolver class so that injection point resolution goes through an
 * InjectionResolverHelper and by-type lookups can be revalidated. The original
 * getInjectionPointBean is copied to __getInjectionPointBean, and its body is replaced with a
 * delegation to the helper, which each super-calling constructor builds from the resolver itself.
 * jrGetInjectionPointBean calls the copy directly, and jrGetBeans and cleanResolvedByNameCache
 * expose the bean set and the by-name cache. When beansByRawType is absent, implResolveByType is
 * instrumented so cached results pass through BeansDeployerHelper.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InjectionResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct)
    throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.util");
    cp.importPackage("org.zeroturnaround.jrebel.openwebbeans.cbp");

    ct.addInterface(cp.get(JrInjectionResolver.class.getName()));
    ct.addField(CtField.make("private " + InjectionResolverHelper.class.getName() + " __helper;", ct));
    ct.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"OpenWebBeans\");", ct));

    // getDeclaredField throws NotFoundException when webBeansContext is absent, and the catch then
    // generates a version that reads beans from a manager field instead.
    try {
      ct.getDeclaredField("webBeansContext");
      ct.addMethod(CtNewMethod.make("public Set jrGetBeans() {" +
          "  return webBeansContext.getBeanManagerImpl().getBeans();" +
          "}",
        ct));
    } catch (NotFoundException e) {
      ct.addMethod(CtNewMethod.make("public Set jrGetBeans() {" +
          "  return manager.getBeans();" +
          "}",
        ct));
    }

    // Only super-calling constructors set the helper. A constructor delegating to this(...)
    // reaches one of them anyway, so each instance gets exactly one helper.
    for (CtConstructor cc : ct.getConstructors()) {
      if (!cc.callsSuper()) {
        continue;
      }
      cc.insertAfter("__helper = new " + InjectionResolverHelper.class.getName() + "($0);");
    }

    // The copy is made before setBody, so the original resolution logic survives under the __ name
    // for the helper path and jrGetInjectionPointBean to use.
    CtMethod m = ct.getDeclaredMethod("getInjectionPointBean");
    CtMethod cm = CtNewMethod.copy(m, "__" + m.getName(), ct, null);
    ct.addMethod(cm);

    m.setBody("{" +
      "  return (" + m.getReturnType().getName() + ")__helper.getInjectionPointBean($1);" +
      "}");

    // Casts the untyped argument to the original method's first parameter type and logs the bean
    // class (or null) and the injection type before calling the preserved copy, bypassing the
    // helper.
    ct.addMethod(CtNewMethod.make("public JrAbstractOwbBean jrGetInjectionPointBean(Object injectionPoint) {" +
      "  " + cm.getParameterTypes()[0].getName() + " ip = (" + cm.getParameterTypes()[0].getName() + ")injectionPoint;" +
      "  jrLogger.trace(\"Start (resolve injectionPointBean) Bean '{}' Injection: '{}'\", ip.getBean() != null ? ip.getBean().getBeanClass() : null, ip.getType());" +
      "  return (JrAbstractOwbBean)" + cm.getName() + "(ip);" +
      "}", ct));

    // The by-type revalidation is woven in only for classes that lack beansByRawType.
    if (!JavassistUtil.hasDeclaredField(ct, "beansByRawType")) {
      useCacheResolvedComponents(cp, ct);
    }

    ct.addMethod(CtNewMethod.make("public void cleanResolvedByNameCache() {" +
      "  resolvedBeansByName.clear();" +
      "}", ct));
  }

  /**
   * A local jrResolvedComponents, reset to null on entry, links the two edits. A map get with
   * arguments stores BeansDeployerHelper's replacement set and forces the lookup result to null,
   * and any getBeans call in the method then returns that set if it is non-empty. Otherwise
   * getBeans proceeds normally.
   */
  private void useCacheResolvedComponents(ClassPool cp, CtClass ct) throws CannotCompileException, NotFoundException {
    CtMethod m = getImplResolveByType(cp, ct);
    m.addLocalVariable("jrResolvedComponents", cp.get(Set.class.getName()));
    m.insertBefore("jrResolvedComponents = null;");

    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only get calls taking at least one argument are matched; zero-argument getters keep
        // their original behaviour.
        if ("get".equals(m.getMethodName()) && !m.getSignature().startsWith("()")) {
          m.replace("{" +
          "  $_ = $proceed($$);" +
          "  jrResolvedComponents = BeansDeployerHelper.replaceReValidateSet($1, $_);" +
          "  if (jrResolvedComponents != null) {" +
          "    $_ = null;" +
          "  }" +
          "}");
        } else if ("getBeans".equals(m.getMethodName())) {
          m.replace("{" +
          "  if (jrResolvedComponents != null && jrResolvedComponents.size() > 0) {" +
          "    $_ = jrResolvedComponents;" +
          "  }" +
          "  else {" +
          "    $_ = $proceed($$);" +
          "  }" +
          "}");
        }
      }
    });
  }

  /**
   * Tries the known parameter lists in order and returns the first one the class declares. When
   * none matches, the NotFoundException names the method and the class.
   */
  private CtMethod getImplResolveByType(ClassPool cp, CtClass ct) throws NotFoundException {
    String[][] sigs = {
      {"java.lang.reflect.Type",
        Class.class.getName(),
        boolean.class.getName(),
        "java.lang.annotation.Annotation[]"},
      {"java.lang.reflect.Type",
        Class.class.getName(),
        "java.lang.annotation.Annotation[]"},
      {boolean.class.getName(),
        "java.lang.reflect.Type",
        Class.class.getName(),
        "java.lang.annotation.Annotation[]"}
      };
    String mname = "implResolveByType";

    String[] res = null;
    for (String[] sig : sigs) {
      if (JavassistUtil.hasDeclaredMethod(cp, ct, mname, sig)) {
        res = sig;
        break;
      }
    }

    if (null == res) {
      throw new NotFoundException(mname + " not found in " + ct.getName());
    }
    return ct.getDeclaredMethod(mname, cp.get(res));
  }
}
