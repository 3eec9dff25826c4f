/*
 * Patches the two-argument populate method of the HK2 populator. Before each bind call inside it,
 * the call's first argument is linked to the stream being read, which continues the stream-to-URL
 * chain started by the finder patch. Calls to getDescriptorFileInformation yield null while the
 * locator's reloader reports a reload in progress.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PopulatorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source use PopulatorContextUtils and JrServiceLocator without
    // qualification.
    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.glassfish.hk2.api");
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("org.zeroturnaround.jrebel.hk2");
    cp.importPackage("org.zeroturnaround.jrebel.hk2.utils");

    // Selects only the overload taking DescriptorFileFinder and PopulatorPostProcessor[]; if it is
    // missing, NotFoundException ends processing.
    CtClass[] paramTypes = cp.get(new String[] { "org.glassfish.hk2.api.DescriptorFileFinder", "org.glassfish.hk2.api.PopulatorPostProcessor[]" });
    CtMethod populate = ctClass.getDeclaredMethod("populate", paramTypes);
    populate.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // The replacement refers to a variable named is and a field serviceLocator in populate, so
        // it compiles only while both names are in scope there.
        if ("bind".equals(methodName)) {
          m.replace("{  PopulatorContextUtils.bindDescriptorToStream($1, is);  $_ = $proceed($$); }");

        } else if ("getDescriptorFileInformation".equals(methodName)) {
          // skip descriptor file information while the service locator is reloading
          m.replace("{  if (((JrServiceLocator) serviceLocator).getReloader().isReloading()) {    $_ = null;  } else {    $_ = $proceed($$);  }}");
        }
      }
    });
  }
}
