/*
 * Hooks five WebSphere code-generation methods so that generation for classes that cannot be
 * reloaded runs under a named monitor. For each target method, the original body is first copied
 * to a new method with a "__" prefix. The original body is then replaced with a guard that either
 * calls the copy directly or calls it between MonitorUtil.enter and MonitorUtil.exit. The monitor
 * key is "noreload-" followed by the method's second argument. The first three targets must exist.
 * The two handled by addCheckOn34 are optional and are only logged when they are absent.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.WebsphereUtil;

public class JITDeployCBP extends JavassistClassBytecodeProcessor {
  @SuppressWarnings("deprecation")
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // These imports let the injected source strings below refer to MonitorUtil and ReloaderFactory
    // by their simple names.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtMethod method = null;
    
    // This call is not wrapped in a try block, so if the method is missing the NotFoundException
    // leaves process and the class is not transformed.
    method = cc.getDeclaredMethod("generateEJBWrapper");

    // The copy has to be made before setBody, because the original bytecode then exists only in
    // the "__" method that the new body delegates to.
    cc.addMethod(CtNewMethod.copy(method, "__" + method.getName(), cc, null));
    // In the injected source, $2 builds the monitor key and $3 and $5 are the arguments tested for
    // reloadability. $$ passes every argument unchanged to the copy, and the finally block
    // releases the monitor even when generation throws.
    method.setBody(
        "{"
            + "  if (!" + WebsphereUtil.class.getName() + ".isReloadable($3, $5)) {"
            + "    MonitorUtil.enter(\"noreload-\"+$2);"
            + "    try {"
            + "      return __" + method.getName() + "($$);"
            + "    } finally {"
            + "      MonitorUtil.exit(\"noreload-\"+$2);"
            + "    }"
            + "  }"
            + "  return __" + method.getName() + "($$);"
            + "}");

    method = cc.getDeclaredMethod("generate_Tie");

    cc.addMethod(CtNewMethod.copy(method, "__" + method.getName(), cc, null));
    method.setBody(
        "{"
            + "  if (!ReloaderFactory.getInstance().isReloadableClass($3)) {"
            + "    MonitorUtil.enter(\"noreload-\"+$2);"
            + "    try {"
            + "      return __" + method.getName() + "($$);"
            + "    } finally {"
            + "      MonitorUtil.exit(\"noreload-\"+$2);"
            + "    }"
            + "  }"
            + "  return __" + method.getName() + "($$);"
            + "}");

    method = cc.getDeclaredMethod("generateEJBHomeImplClass");

    cc.addMethod(CtNewMethod.copy(method, "__" + method.getName(), cc, null));
    // The monitor is taken only when none of the four arguments $3 to $6 is a reloadable class.
    // For example, if only $5 is reloadable, the condition is false and the copy runs without the
    // monitor.
    method.setBody(
        "{"
            + "  if (!ReloaderFactory.getInstance().isReloadableClass($3) &&"
            + "      !ReloaderFactory.getInstance().isReloadableClass($4) &&"
            + "      !ReloaderFactory.getInstance().isReloadableClass($5) &&"
            + "      !ReloaderFactory.getInstance().isReloadableClass($6)) {"
            + "    MonitorUtil.enter(\"noreload-\"+$2);"
            + "    try {"
            + "      return __" + method.getName() + "($$);"
            + "    } finally {"
            + "      MonitorUtil.exit(\"noreload-\"+$2);"
            + "    }"
            + "  }"
            + "  return __" + method.getName() + "($$);"
            + "}");

    addCheckOn34(cc, "generateWSEJBProxy");
    addCheckOn34(cc, "generateEJBWrapperProxy");
  }

  /**
   * Applies the same guard as the methods above, using WebsphereUtil.isReloadable on the third and
   * fourth arguments. A missing method is reported at info level and skipped instead of failing
   * the whole transformation.
   */
  private void addCheckOn34(CtClass cc, String methodName) throws CannotCompileException {
    CtMethod method = null;

    try {
      method = cc.getDeclaredMethod(methodName);
      cc.addMethod(CtNewMethod.copy(method, "__" + method.getName(), cc, null));
      method.setBody(
          "{"
              + "  if (!" + WebsphereUtil.class.getName() + ".isReloadable($3, $4)) {"
              + "    MonitorUtil.enter(\"noreload-\"+$2);"
              + "    try {"
              + "      return __" + method.getName() + "($$);"
              + "    } finally {"
              + "      MonitorUtil.exit(\"noreload-\"+$2);"
              + "    }"
              + "  }"
              + "  return __" + method.getName() + "($$);"
              + "}");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("WebSphere855-EJB").info(cc.getName() + "." + methodName + "(..) does not exist");
    }
  }
}
