/*
 * Hooks the JAX-RS component's state change so that each stored JrJaxRsModuleInfo also receives
 * the module metadata passed alongside it.
 */
package org.zeroturnaround.jrebel.websphere.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXRS20ComponentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

   public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.jrebel.websphere.internal");
      cp.importPackage("org.zeroturnaround.javarebel.was.jaxrs");

      CtMethod method = ctClass.getDeclaredMethod("stateChanged");
      // Each storeJaxRsModuleInfo call in stateChanged runs first. If its first argument is a
      // JrJaxRsModuleInfo, that argument is then given the call's second argument as its module
      // metadata.
      method.instrument(new JavassistUtil.MethodCallReplaceEditor("storeJaxRsModuleInfo", "{" +
      "  $_ = $proceed($$);" +
      "  if ($1 instanceof JrJaxRsModuleInfo) {" +
      "    ((JrJaxRsModuleInfo)$1).jrSetJaxRsModuleMetaData($2);" +
      "  }" +
      "}"));
   }
}
