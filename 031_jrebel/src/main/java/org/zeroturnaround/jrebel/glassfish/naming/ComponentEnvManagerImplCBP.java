/*
 * Patches the component environment manager so that a reload does not register naming environments
 * again or undeploy descriptors and data sources. Classes without a nested class whose name
 * contains RefCountJndiNameEnvironment are left unchanged.
 */
package org.zeroturnaround.jrebel.glassfish.naming;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

public class ComponentEnvManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only patch versions that declare a RefCountJndiNameEnvironment inner class
    boolean found = false;
    for (final CtClass c : ctClass.getDeclaredClasses()) {
      if (c.getName().contains("RefCountJndiNameEnvironment")) {
        found = true;
        break;
      }
    }
    if (!found) {
      return;
    }
    ctClass.getDeclaredMethod("bindToComponentNamespace").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("register".equals(m.getMethodName())) {
          // register runs outside a reload, while the glassfish-ejb-reinject monitor is active, or
          // when compId2Env has no key equal to the first argument. For example, during a reload
          // with the monitor inactive and the id already present, the call is skipped.
          m.replace(
              "if (!" + GlassFishReloader.class.getName() + ".isReloading() ||" +
              " " + MonitorUtil.class.getName() + ".isActive(\"" + "glassfish-ejb-reinject" + "\")" +
              " || !this.compId2Env.containsKey($1)) {" +
              "  $proceed($$);" +
              "}");
        }
      }
    });

    // Each undeploy method returns at once during a reload. A version that lacks the method is
    // skipped through the ignored NotFoundException.
    try {
      ctClass.getDeclaredMethod("undeployAllDescriptors").insertBefore(
          "if (" + GlassFishReloader.class.getName() + ".isReloading()) " +
          " return;");
    } catch (NotFoundException ignore) { }
    
    try {
      ctClass.getDeclaredMethod("undeployDataSourceDefinitions").insertBefore(
          "if (" + GlassFishReloader.class.getName() + ".isReloading()) " +
          " return;");
    } catch (NotFoundException ignore) { }
  }
}
