/*
 * Appends code to getApplicationClassPath that puts rebel classpath directories in front of the
 * returned classpath string. For each runtime classpath entry of the archive passed as the first
 * argument, the rebel sources found for that entry add their directory as an absolute path
 * followed by the platform path separator. The method's own result goes last. For example, entries
 * a.jar and b.jar where only a.jar has source dir /x give "/x" + pathSeparator + result.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class Axis2UtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text, not a logger: it expands to a LoggerFactory.getLogger call expression,
   * which is spliced into the injected code.
   */
  private static final String log = LoggerFactory.class.getName() + ".getLogger(\"" + "WebSphere-Axis2" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    CtMethod getAppCP = ctClass.getDeclaredMethod("getApplicationClassPath");
    // In insertAfter code, $_ holds the return value, and reassigning it changes what callers
    // receive. Any exception, such as a failed cast of $1 to ArchiveImpl, is logged at error
    // level, and $_ then stays as the method returned it. Entries with null source arrays add
    // nothing.
    String newCall =
      "try { "+
      "  org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl archive = (org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl) $1;" +
      "  String[] classpath = archive.getRuntimeClassPath();" +
      "StringBuilder jrCp = new StringBuilder(); " +
      "  for (int a=0; a < classpath.length; a++) { " +
      "    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new java.io.File(classpath[a])); " +
      "    if (sources != null) { " +
      "      for (int i = 0; i < sources.length; i++) { " +
      "        RebelSource source = sources[i]; " +
      "        java.io.File rebelDir = source.getDir(); " +
      "        jrCp.append(rebelDir.getAbsolutePath()).append(java.io.File.pathSeparator); " +
      "      } " +
      "    } " +
      "  } " +
      "  jrCp.append($_); "+
      "  $_ = jrCp.toString(); " +
      log + ".trace(\"new classpath: {}\", $_);" +
      "} catch (Exception e) { " + log + ".error(\"error getApplicationClassPath: \", e);" +
      "}";
    // insertAfter code runs only when the method returns normally, so a thrown exception leaves
    // the classpath untouched.
    getAppCP.insertAfter(newCall);
  }

}
