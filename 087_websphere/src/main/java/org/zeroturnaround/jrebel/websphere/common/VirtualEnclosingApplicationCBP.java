/*
 * Patches an application class so it carries the shared RebelApplication members, reports its
 * single class loader and exposes an empty module-root list. Its start method is wrapped so that
 * RebelStartupContext points at this application while start runs.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VirtualEnclosingApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.etools.commonarchive");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");

    RebelApplicationCBP.patchRebelApplicationCommon(cp, ctClass);

    ctClass.addMethod(CtMethod.make("public List getCurrentClassLoaders() {" +
        "  List result = new ArrayList();" +
        "  result.add(getClassLoader());" +
        "  return result;" +
        "}", ctClass));

    CtMethod start = ctClass.getDeclaredMethod("start");
    start.insertBefore("RebelStartupContext.setApplication(this);");
    // The true flag makes this code run as a finally block, so the context is cleared even when
    // start throws. The watcher refresh is skipped when the field is null.
    start.insertAfter(
      "RebelStartupContext.setApplication(null);" +
      "if (watcher != null) {" +
      "  watcher.refreshWatchedDirectories();" +
      "}", true);

    ctClass.addMethod(CtMethod.make("public List getModuleRoots() throws Exception {" +
        "  return Collections.EMPTY_LIST;" +
        "}", ctClass));
  }
}
