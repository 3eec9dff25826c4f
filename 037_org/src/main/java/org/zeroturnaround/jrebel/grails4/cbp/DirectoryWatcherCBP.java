/*
 * Makes DirectoryWatcher delegate to RebelDirectoryWatcher instead of
 * WatchServiceDirectoryWatcher. Inside constructors it rewrites forName lookups of that one name,
 * and it replaces createDelegate's body when the method exists.
 */
package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DirectoryWatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected createDelegate body use RebelDirectoryWatcher unqualified.
    cp.importPackage("org.grails.io.watch");

    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Any other class name is passed through unchanged to the original call with its full
      // arguments.
      constructor.instrument(new JavassistUtil.MethodCallReplaceEditor(
        "forName",
        "if (\"org.grails.io.watch.WatchServiceDirectoryWatcher\".equals($1)) {" +
        "  $_ = $proceed(\"org.grails.io.watch.RebelDirectoryWatcher\");" +
        "} else {" +
        "  $_ = $proceed($$);" +
        "}"));
    }

    // Without this check, versions lacking createDelegate would fail in getDeclaredMethod.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createDelegate")) {
      ctClass.getDeclaredMethod("createDelegate").setBody(
        "{" +
        "  return new RebelDirectoryWatcher();" +
        "}");
    }
  }
}
