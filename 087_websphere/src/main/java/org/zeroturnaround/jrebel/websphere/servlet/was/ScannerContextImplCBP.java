/*
 * Patches a scanner context class so that, during an EJB reload, its class-collection methods see
 * only the dirty mapped files rather than the full archive listing. A static helper getFiles is
 * added, and every matching getFiles or filterFilesByPrefix call inside the three collection
 * methods first asks this helper.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.scanning.was.MappedFileIterator;

public class ScannerContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.helpers");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");
    cp.importPackage(MappedFileIterator.class.getName());

    // Returning null outside a reload tells the call site to proceed with the original call.
    // During a reload a null lookup becomes an empty list, so nothing is scanned rather than
    // everything. A null dir means the whole archive.
    ctClass.addMethod(CtMethod.make(
      "private static java.util.List getFiles(Archive module, String dir) {" +
      "  if (!EJBReloader.isReloading()) {" +
      "    return null;" +
      "  }" +
      "  List result = MappedFileIterator.getFilteredDirtyFiles(module.getBinariesPath(), dir, File.class, ServletReloader.getChangedClasses());" +
      "  if (result == null)" +
      "    result = Collections.EMPTY_LIST;" +
      "  return result;" +
      "}", ctClass));

    // Scans all declared methods, so every overload bearing one of the three names is
    // instrumented.
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals("collectClassNamesAndInputStreamsFromClassesDir") ||
          methods[i].getName().equals("collectClassNamesAndInputStreamsFromJAR") ||
          methods[i].getName().equals("collectClassNames")) {
        methods[i].instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            String name = m.getMethodName();
            if ("getFiles".equals(name)) {
              // $0 is the call's target, passed as the archive. A plain getFiles call passes no
              // directory, while filterFilesByPrefix passes its first argument as the directory.
              m.replace("Object result = getFiles($0, null);$_ = result != null ? result : $proceed($$);");
            } else if ("filterFilesByPrefix".equals(name)) {
              m.replace("Object result = getFiles($0, $1);$_ = result != null ? result : $proceed($$);");
            } 
          }
        });
      }
    }
  }
}
