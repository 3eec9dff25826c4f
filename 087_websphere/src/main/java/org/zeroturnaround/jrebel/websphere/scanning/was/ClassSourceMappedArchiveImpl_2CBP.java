/*
 * Patches `scan(SingleSourceStreamer)` on an archive-backed class source so that it also iterates
 * over files from the RebelSource directories mapped to the archive's binaries path. Each
 * `iterator()` call is replaced. The replacement builds proxy files through
 * `MappedFileIterator.getFilteredFiles`, appends the archive's own collection (`$0`) to that list,
 * and iterates over the combined list. When no mapped files exist, the original iterator is used.
 */
package org.zeroturnaround.jrebel.websphere.scanning.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassSourceMappedArchiveImpl_2CBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage(MappedFileIterator.class.getName());

    CtMethod scan = ctClass.getDeclaredMethod("scan",
            new CtClass[] {cp.get("com.ibm.wsspi.anno.classsource.SingleSourceStreamer")});
    scan.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named `iterator` within `scan` is rewritten. The prefix filter "" matches
        // every name.
        if ("iterator".equals(m.getMethodName())) {
          m.replace(
                  "{"
                  + "  List rebelFiles = MappedFileIterator.getFilteredFiles(archive.getBinariesPath(), \"\", org.eclipse.jst.j2ee.commonarchivecore.internal.File.class);"
                  + "  if (rebelFiles != null) {"
                  + "	  rebelFiles.addAll($0);"
                  + "    $_ = rebelFiles.iterator();"
                  + "  }"
                  + "  else {"
                  + "    $_ = $proceed($$);"
                  + "  }"
                  + "}");
        }
      }
    });
  }
}
