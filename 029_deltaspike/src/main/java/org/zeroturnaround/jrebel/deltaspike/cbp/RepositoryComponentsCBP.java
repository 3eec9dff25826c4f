/*
 * Makes the repository registry listen for reloads of the classes it adds. Inside add, a put for a
 * new key registers the registry as a reload listener for that class and then proceeds. A put for
 * an existing key instead initializes the new value and copies its methods field into the stored
 * entry. onClassEvent re-runs add for the reloaded class, which then takes the existing-key path.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RepositoryComponentsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .importClass(ReflectionUtil.class)
      .importClass(WeakUtil.class)
      .addInterface(ClassEventListener.class)
      .addLoggerField("jrLogger", "DeltaSpike")
      .instrument("add",
        CBPs.replaceMethodCall("put",
            "{"
          + "  if ($0.get($1) != null) {"
          + "    ReflectionUtil.invoke($2, \"initialize\");"
          + "    ReflectionUtil.setFieldValue($0.get($1), \"methods\", ReflectionUtil.getFieldValue($2, \"methods\"));"
          + "  } else {"
          + "    ReloaderFactory.getInstance().addClassReloadListener((Class)$1, WeakUtil.weak(this));"
          + "    $_ = $proceed($$);"
          + "  }"
          + "}"))
      .addMethod("public void onClassEvent(int eventType, Class klass) {"
          + "  jrLogger.info(\"Reloading repository {}\", klass); "
          + "  this.add(klass);"
          + "}")
      .addMethod("public int priority() { "
          + " return 0; "
          + "}");

  }

}
