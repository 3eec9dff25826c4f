/*
 * Rewrites a loaded class that declares an ivBMD field so that it implements
 * JrComponentNameSpaceConfigurationProvider, adding two accessor methods: one returns the field
 * itself and the other returns the module metadata taken from it.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Exposes the bean and module metadata held in the ivBMD field
 * through {@link JrComponentNameSpaceConfigurationProvider}.
 */
public class ComponentNameSpaceConfigurationProviderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Classes without ivBMD are left untouched, because both injected method bodies refer to that
    // field and Javassist compiles them against the class.
    if (!JavassistUtil.hasDeclaredField(ctClass, "ivBMD")) {
      // not interesting
      return;
    }

    ctClass.addInterface(cp.get(JrComponentNameSpaceConfigurationProvider.class.getName()));

    // The null check makes the accessor return null, rather than throw, while ivBMD is unset.
    ctClass.addMethod(CtNewMethod.make(
        "public Object jrGetModuleMetaData() {" +
            "  return ivBMD != null ? ivBMD.getModuleMetaData() : null;" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Object jrGetBeanMetaData() {" +
            "  return ivBMD;" +
            "}",
        ctClass));
  }
}
