/*
 * Patches the class that builds the servlet container initializer list so that each URL the class
 * loader reports also has its mapped RebelSource directories scanned. The added static ThreadLocal
 * carries the current RebelSource from the getInitializerList rewrite into the scanDirectory
 * rewrite, and that rewrite drops paths the source's patterns do not accept.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletContainerInitializerUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Thread-local so the source set around one scanDirectory call is seen only by that call on
    // the same thread, without changing scanDirectory's signature.
    ctClass.addField(CtField.make("private static ThreadLocal rebelSourceHolder = new ThreadLocal();", ctClass));

    CtMethod getInitializerList = ctClass.getDeclaredMethod("getInitializerList");
    // Each getURLs call inside getInitializerList still returns the original URLs. After that,
    // every URL is looked up for RebelSource directories, and each directory is scanned into the
    // same classInfo with the holder reset in finally.
    getInitializerList.instrument(new JavassistUtil.MethodCallReplaceEditor("getURLs",
        "{" +
        "  $_ = $proceed($$);" +
        "  for (int i = 0; i < $_.length; i++) {" +
        "    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($_[i]);" +
        "    if (rebelSources != null) {" +
        "      for (int j = 0; j < rebelSources.length; j++) {" +
        "         RebelSource rs = rebelSources[j];" +
        "         try {" +
        "           rebelSourceHolder.set(rs);" +
        "           scanDirectory(rs.getDir(), classInfo);" +
        "         } finally {" +
        "           rebelSourceHolder.set(null);" +
        "         }" +
        "      }" +
        "    }" +
        "  }" +
        "}"
    ));

    // Change scanDirectory method to filter scanned paths if rebelSource has included patterns.
    CtMethod scanDirectory = ctClass.getDeclaredMethod("scanDirectory");
    // When a source with patterns is active, a path under its root keeps the original endsWith
    // result only if the path relative to the root passes acceptPath; otherwise the result is
    // false. The relative path strips the root plus one separator, so root /a and path
    // /a/x/Y.class give x/Y.class.
    scanDirectory.instrument(new JavassistUtil.MethodCallReplaceEditor("endsWith",
        "{" +
        "  if (rebelSourceHolder.get() != null && ((RebelSource)rebelSourceHolder.get()).hasPatterns()) {" +
        "    RebelSource rs = (RebelSource) rebelSourceHolder.get();" +
        "    String root = rs.getDir().getPath();" +
        "    if ($0.startsWith(root)) {" +
        "       if (rs.acceptPath($0.substring(root.length() + 1))) {" +
        "         $_ = $proceed($$);" +
        "       } else {" +
        "         $_ = false;" +
        "       }" +
        "    }" +
        "  } else {" +
        "      $_ = $proceed($$);" +
        "  }" +
        "}"
    ));
  }
}
