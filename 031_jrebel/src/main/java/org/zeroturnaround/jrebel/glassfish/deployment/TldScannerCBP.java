/*
 * Prepends a check to scanJar(JarURLConnection, List, boolean) that returns without scanning when
 * the connection's jar file URL resolves to a directory instead of a jar file. A null connection
 * skips the check and runs the original body.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.net.JarURLConnection;
import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TldScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    // ResourceUtils comes from this package, while File and URL resolve through the java.io and
    // java.net imports.
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // Skip scanning jar URLs that resolve to directories
    ctClass.getDeclaredMethod("scanJar", cp.get(new String[]{JarURLConnection.class.getName(), List.class.getName(), boolean.class.getName()}))
      .insertBefore(
        "if ($1 != null) {" +
        "  URL jarUrl = $1.getJarFileURL();" +
        "  URL jarFileUrl = ResourceUtils.extractJarFileURL(jarUrl);" +
        "  File jarFile = ResourceUtils.getFile(jarFileUrl);" +
        "  if (jarFile.isDirectory())" +
        "    return;" +
        "}");
  }
}
