/*
 * Rewrites the bytecode of a hot-deploy class so that in doFireDeployEvent each call to a method
 * named add still runs; afterwards, a non-null String first argument is logged with a leading
 * slash and recorded in LiferayDeployStatus.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.liferay.util.LiferayDeployStatus;

public class HotDeployImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text compiled into the target class; LoggerFactory resolves only because process
   * imports its package into the pool first.
   */
  private static final String JR_LOGGER = "LoggerFactory.getLogger(\"Liferay\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    

    // A missing method raises Javassist's NotFoundException, which propagates out of process.
    CtMethod m = ctClass.getDeclaredMethod("doFireDeployEvent");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // After each add(...) call with a String argument, log it and mark that context as portal-env initialized
        if("add".equals(m.getMethodName())) {
          // Keeping the original call and its result first means the extra code runs only after
          // add returns normally; add("foo") records "/foo".
          m.replace("$_ = $proceed($$);" +
          		"if ($1 != null && $1 instanceof String) {  String contextName = \"/\"+$1.toString();  "+ JR_LOGGER + ".info(\"Main context '{}' hotdeploy finished\", contextName);   "+LiferayDeployStatus.class.getName()+".setContextPortalEnvInitialized(contextName);" +
          		"}");
        }
      }
    });

  }

}
