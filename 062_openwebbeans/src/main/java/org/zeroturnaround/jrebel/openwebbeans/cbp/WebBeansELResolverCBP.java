/*
 * Makes an EL resolver class clearable. When it declares dotNamedBeansNegativeCache, the class
 * becomes a CacheCleaner, each constructor registers the new instance through
 * AbstractLifeCycleHelper, and jrClearCache empties the negative cache and nulls
 * dottedBeanNameIndex where that field exists.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.openwebbeans.was.AbstractLifeCycleHelper;

public class WebBeansELResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct)
    throws Exception {

    // Resolvers without the negative cache field are left untouched, since the generated
    // jrClearCache could not compile against them.
    if (!JavassistUtil.hasDeclaredField(ct, "dotNamedBeansNegativeCache")) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(AbstractLifeCycleHelper.class.getName());

    ct.addInterface(cp.get(CacheCleaner.class.getName()));

    for (CtConstructor cc : ct.getConstructors()) {
      cc.insertAfter("AbstractLifeCycleHelper.registerElResolverCacheCleaner(this);");
    }

    boolean hasDottedIndex = JavassistUtil.hasDeclaredField(ct, "dottedBeanNameIndex");
    ct.addMethod(CtMethod.make("public void jrClearCache() {" +
      "  dotNamedBeansNegativeCache.clear();" +
      (hasDottedIndex ? "  dottedBeanNameIndex = null;" : "") +
      "}", ct));
  }
}
