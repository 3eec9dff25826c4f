/*
 * Adds logging to the class being loaded so that each call to its deploy method first logs the
 * deployed file's entries. The process method adds a private recursive directory-scanning helper
 * to the class, then inserts code at the start of deploy that builds a space-separated entry list
 * and logs it. Listing uses the helper for directories and the zip entries otherwise.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AutoDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below name File, ZipFile, Logger and the
    // others without package prefixes.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.util.zip");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The helper is added before deploy is changed because the inserted code calls it by name.
    // Paths are relative to base, so a directory holding a/b.txt adds "a a/b.txt " on a
    // slash-separated system.
    ctClass.addMethod(CtNewMethod.make("" +
        "private void jrScanDirectory(File base, File dir, StringBuilder builder) {" +
        "  File[] files = dir.listFiles();" +
        "  for (int i = 0; i < files.length; i++) {" +
        "    builder.append(base.toPath().relativize(files[i].toPath()).toString()).append(\" \");" +
        "    if (files[i].isDirectory()) {" +
        "      jrScanDirectory(base, files[i], builder);" +
        "    }" +
        "  }" +
        "}", ctClass)
    );

    // $1 is deploy's first argument. The Throwable catch keeps a failed listing from stopping
    // deploy; it only logs the failure.
    ctClass.getDeclaredMethod("deploy").insertBefore("" +
        "{" +
        "  Logger jrLog = LoggerFactory.getLogger(\"GFFF\");" +
        "  try {" +
        "    StringBuilder content = new StringBuilder();" +
        "    if ($1.isDirectory()) {" +
        "      jrScanDirectory($1, $1, content);" +
        "    } else {" +
        "      ZipFile zip = new ZipFile($1);" +
        "      for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {" +
        "        ZipEntry zipEntry = (ZipEntry)e.nextElement();" +
        "        content.append(zipEntry.getName()).append(\" \");" +
        "      }" +
        "      zip.close();" +
        "    }" +
        "    jrLog.info(\"Deploying \" + $1 + \", entries: \" + content.toString());" +
        "  } catch (Throwable t) {" +
        "    jrLog.info(\"Failed to list the contents of \" + $1, t);" +
        "  }" +
        "}"
    );
  }
}
