/*
 * Patches a jar-backed class source so that annotation scanning also sees files from the
 * RebelSource directories mapped to `rawJarFile`. `open` creates the helper, and `close` clears
 * it. Within `scan(SingleSourceStreamer)`, `entries()` returns the helper's merged enumeration.
 * `openResourceStream` serves source files before reading the jar. Whenever no helper is present,
 * every patched path behaves exactly like the original class.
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

public class ClassSourceMappedJarImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io.InputStream");
    cp.importPackage(ClassSourceMappedJarImplHelper.class.getName());

    ctClass.addField(CtField.make(
            "private ClassSourceMappedJarImplHelper jrHelper;",
            ctClass));

    ctClass.getDeclaredMethod("open").insertAfter(
            "jrHelper = new ClassSourceMappedJarImplHelper(rawJarFile);");

    // Clearing the helper first makes later calls fall back to the plain jar.
    ctClass.getDeclaredMethod("close").insertBefore("jrHelper = null;");

    CtMethod scan = ctClass.getDeclaredMethod("scan",
            new CtClass[] {cp.get("com.ibm.wsspi.anno.classsource.SingleSourceStreamer")});
    scan.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("entries".equals(m.getMethodName())) {
          // `$0` is the jar being enumerated. When the helper is null, the original `entries()`
          // call runs.
          m.replace(
                  "$_ = jrHelper != null ? jrHelper.getRebelJarEntries($0) : $proceed($$);");
        }
      }
    });

    // `$2` is the resource name. A null stream from the helper lets the original jar lookup run.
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
