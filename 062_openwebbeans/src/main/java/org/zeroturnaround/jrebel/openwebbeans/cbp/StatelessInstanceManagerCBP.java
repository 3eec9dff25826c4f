/*
 * For OpenWebBeans before 1.2, wraps getInstance of a stateless instance manager. The original
 * body is kept as __getInstance and runs first. The returned instance is then registered with its
 * CDI bean definition when that definition is a JrAbstractOwbBean, and a dirty bean gets its
 * injection points reinjected. The cache key is the same version flag that decides whether the
 * patch applies.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansVersionUtil;

public final class StatelessInstanceManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if (OpenWebBeansVersionUtil.isOwb12orLater(cp)) {
      return;
    }
    cp.importPackage("org.apache.openejb.cdi");
    cp.importPackage("org.apache.openejb.core.stateless");
    cp.importPackage("org.apache.webbeans.component.AbstractOwbBean");
    cp.importPackage("org.apache.webbeans.ejb.common.component");

    CtMethod original = ctClass.getDeclaredMethod("getInstance");
    CtMethod copy = CtNewMethod.copy(original, "__" + original.getName(), ctClass, null);
    // The copy is added before setBody because the new body calls it by name and would not compile
    // without it.
    ctClass.addMethod(copy);

    // $$ forwards every original argument. The definition comes from the first argument's bean
    // context, keyed by CdiEjbBean.class, and any other definition type leaves the instance
    // returned unchanged.
    original.setBody(
        "{" +
        " Instance instance = (Instance)" + copy.getName() + "($$);" +
        " Object beanDefinition = $1.getBeanContext().get(CdiEjbBean.class);" +
        " if (beanDefinition instanceof " + JrAbstractOwbBean.class.getName() + ") {" +
        "   " + JrAbstractOwbBean.class.getName() + " jrBean = (" + JrAbstractOwbBean.class.getName() + ")beanDefinition;" +
        "   jrBean.registerInstance(instance.bean, instance.creationalContext);" +
        "   if (jrBean.isDirty()) {" +
        "     jrBean.reinjectInjectionPoints();" +
        "   }" +
        " }" +
        " return instance;" +
        "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(OpenWebBeansVersionUtil.isOwb12orLater(cp));
  }
}
