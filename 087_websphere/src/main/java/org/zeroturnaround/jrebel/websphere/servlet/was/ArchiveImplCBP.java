/*
 * Patches an archive class so that, during an EJB reload, file lookups first ask a mapped-file
 * cache built from the archive's binaries path. The original lookup runs only when the cache
 * yields nothing. Overrides are declared first where the lookups are only inherited, because code
 * can be inserted only into a declared body. The cache is created lazily, once per archive
 * instance.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.scanning.was.MappedFileIterator;

public class ArchiveImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");
    cp.importPackage(MappedFileIterator.class.getName());
    cp.importPackage(MappedFileIterator.Cache.class.getName());

    // Must run before the insertBefore calls below. getDeclaredMethod would otherwise throw for
    // methods the class only inherits.
    ensureGettersImplemented(cp, ctClass);
    ctClass.addField(CtField.make("private volatile MappedFileIterator$Cache mfiCache = null;", ctClass));
    ctClass.addMethod(CtMethod.make(
        "private MappedFileIterator$Cache mfiCache() {" +
        "  if (mfiCache == null)" +
        "    mfiCache = new MappedFileIterator$Cache(getBinariesPath(), File.class);" +
        "  return mfiCache;" +
        "}", ctClass));
    // $1 is the requested URI. A FileNotFoundException from the cache is swallowed, and a null
    // result falls through to the original body.
    String before =
      "if (EJBReloader.isReloading()) {" +
      "  try {" +
      "    File mapped = MappedFileIterator.getEntry(mfiCache(), $1);" +
      "    if (mapped != null)" +
      "      return mapped;" +
      "  } catch (java.io.FileNotFoundException e) {" +
      "  }" +
      "}";
    ctClass.getDeclaredMethod("getFile").insertBefore(before);
    ctClass.getDeclaredMethod("getFileNoException").insertBefore(before);
  }

  private void ensureGettersImplemented(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getFile")) {
      ctClass.addMethod(CtMethod.make(
          "public File getFile(String targetURI) throws java.io.FileNotFoundException {" +
          "  return super.getFile(targetURI);" +
          "}", ctClass));
    }
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getFileNoException")) {
      // When the superclass has no visible getFileNoException, the added override simply returns
      // null.
      ctClass.addMethod(CtMethod.make(
          "public File getFileNoException(String targetURI) {" +
          (
           JavassistUtil.isMethodVisible(ctClass, "getFileNoException") ?
           "  return super.getFileNoException(targetURI);" :
           "  return null;"
          ) +
          "}", ctClass));
    }
  }
}
