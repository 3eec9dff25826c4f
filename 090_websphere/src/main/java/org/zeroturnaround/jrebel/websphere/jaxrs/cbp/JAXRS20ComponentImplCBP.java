/*
 * Instruments stateChanged so that its storeJaxRsModuleInfo calls also pass their second argument
 * to the first through jrSetJaxRsModuleMetaData. This happens only when the first argument
 * implements JrJaxRsModuleInfo.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXRS20ComponentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage( "org.zeroturnaround.jrebel.websphere.jaxrs.internal" );
    cp.importPackage( "org.zeroturnaround.javarebel.was.jaxrs" );

    CtMethod method = ctClass.getDeclaredMethod( "stateChanged" );
    // The original call runs first and its result is kept in $_, so the stored value and the
    // returned value stay unchanged. A first argument of any other type is skipped without notice.
    method.instrument( new JavassistUtil.MethodCallReplaceEditor( "storeJaxRsModuleInfo", "{"
        + "  $_ = $proceed($$);"
        + "  if ($1 instanceof JrJaxRsModuleInfo) {"
        + "    ((JrJaxRsModuleInfo)$1).jrSetJaxRsModuleMetaData($2);"
        + "  }"
        + "}"));
  }
}
