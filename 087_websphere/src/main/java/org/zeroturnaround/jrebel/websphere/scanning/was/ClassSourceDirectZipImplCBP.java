/*
 * Patches a zip-backed class source so that annotation scanning also sees files from the
 * RebelSource directories mapped to the zip. `open` creates a helper for `zipPath`, and `close`
 * drops it again. Inside `scan(SingleSourceStreamer)`, the `entries()` call is redirected to the
 * helper's merged enumeration. `openResourceStream` first asks the helper for a file stream. While
 * no helper is set, meaning before `open` or after `close`, every patched path falls back to the
 * original zip behaviour.
 */
package org.zeroturnaround.jrebel.websphere.scanning.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassSourceDirectZipImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io.File");
    cp.importPackage("java.io.InputStream");
    cp.importPackage(ClassSourceDirectZipImplHelper.class.getName());

    ctClass.addField(CtField.make(
            "private ClassSourceDirectZipImplHelper jrHelper;",
            ctClass));

    // Inserted after `open` so that the helper is built once the class source has been opened.
    ctClass.getDeclaredMethod("open").insertAfter(
            "jrHelper = new ClassSourceDirectZipImplHelper(new File(zipPath));");

    // Clearing the helper first makes later `scan` and `openResourceStream` calls use only the
    // original zip.
    ctClass.getDeclaredMethod("close").insertBefore("jrHelper = null;");

    CtMethod scan = ctClass.getDeclaredMethod("scan",
            new CtClass[] {cp.get("com.ibm.wsspi.anno.classsource.SingleSourceStreamer")});
    // Every call named `entries` inside `scan` is replaced. `$0` is the zip the call targets, and
    // `$proceed($$)` keeps the original call when no helper exists.
    scan.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("entries".equals(m.getMethodName())) {
          m.replace(
                  "$_ = jrHelper != null ? jrHelper.getRebelJarEntries($0) : $proceed($$);");
        }
      }
    });

    // `$2` is the resource name parameter. A null result from the helper falls through to the
    // original zip read.
    ctClass.getDeclaredMethod("openResourceStream").insertBefore(
            "{"
            + "  if (jrHelper != null) {"
            + "    InputStream is = jrHelper.getRebelInputStream($2);"
            + "    if (is != null) {"
            + "      return is;"
            + "    }"
            + "  }"
            + "}");
  }
}
