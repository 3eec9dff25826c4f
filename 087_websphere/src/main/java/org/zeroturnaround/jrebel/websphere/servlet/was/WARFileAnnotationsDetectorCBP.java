/*
 * Rewrites a WebSphere annotations-detector class as it is loaded so that, during an EJB reload,
 * its scan methods read files through a MappedFileIterator instead of the archive's own file
 * iterator. process imports the packages the injected source needs, adds a static isReloading
 * helper and passes each method named scanModule_WAR, scanModule_JAR or scanModule to
 * useRebelIterator. That helper gives each scan method two locals: the archive taken from its
 * first argument, and a flag set when the open call hands out the mapped iterator, which the later
 * close call reads.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.scanning.was.MappedFileIterator;

public class WARFileAnnotationsDetectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.helpers");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");
    cp.importPackage(MappedFileIterator.class.getName());

    // Added to the class being rewritten so that the replaced call sites below can call
    // isReloading by its simple name.
    ctClass.addMethod(CtMethod.make("private static boolean isReloading() {" +
    		                            "  return EJBReloader.isReloading();" +
    		                            "}", ctClass));

    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      // Matching is by name only, so every overload with one of these names is rewritten, and each
      // one needs a first parameter that can be assigned to Archive.
      if ("scanModule_WAR".equals(ms[i].getName()) || "scanModule_JAR".equals(ms[i].getName()) || "scanModule".equals(ms[i].getName())) {
        LoggerFactory.getLogger("WebSphere").info("process WARFileAnnotationsDetector.{}", ms[i].getName());
        useRebelIterator(cp, ms[i]);
      }
    }
  }

  private void useRebelIterator(ClassPool cp, CtMethod scanMethod) throws CannotCompileException, NotFoundException {
    // These locals span the whole method body, so the replacement for closeFileIteratorDirect sees
    // the flag that the replacement for getFileIteratorDirect set earlier in the same call.
    scanMethod.addLocalVariable("archive", cp.get("org.eclipse.jst.j2ee.commonarchivecore.internal.Archive"));
    scanMethod.addLocalVariable("mappedIter", CtClass.booleanType);
    // The flag is reset on entry, so a close that has no matching open in this call falls through
    // to the original close.
    scanMethod.insertBefore("archive = $1; mappedIter = false;");

    scanMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("getFileIteratorDirect".equals(methodName)) {
          // If no mapped iterator exists for the binaries path, the original call still runs and
          // the flag stays false, so the matching close goes ahead as normal.
          m.replace("if (isReloading()) {" +
          		        "  FileIterator iter = (FileIterator) MappedFileIterator.getIterator(archive.getBinariesPath(), FileIterator.class, File.class);" +
          		        "  mappedIter = iter != null;" +
          		        "  $_ = iter != null ? iter : $proceed($$);" +
          		        "} else {" +
          		        "  mappedIter = false;" +
          		        "  $_ = $proceed($$);" +
          		        "}");
        }
        // While reloading, the close call is skipped only when the mapped iterator was returned.
        if ("closeFileIteratorDirect".equals(methodName)) {
          // Outside a reload the original close always runs, whatever the flag holds.
          m.replace("if (!isReloading() || !mappedIter) {" +
                        "  $_ = $proceed($$);" +
                        "}");
        }
      }
    });
  }
}
