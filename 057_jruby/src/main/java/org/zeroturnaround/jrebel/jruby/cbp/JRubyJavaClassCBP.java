package org.zeroturnaround.jrebel.jruby.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Gives JavaClass a jrReinstall method: it runs the class's initializer again and installs the
 * fields, methods and constructors it finds on the Ruby proxy class, so a reloaded Java class shows
 * its new members in Ruby. The initializer calls it (see JRubyJavaClassClassInitializerCBP).
 */
public class JRubyJavaClassCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Interface proxies are modules; only class proxies get their members installed again.
    ctClass.addMethod(CtNewMethod.make("public void jrReinstall() {" +
        "  initializer.initialize();" +
        "  if (proxyClass == null) return;" +
        "  lockProxy();" +
        "  try {" +
        "    installClassFields(proxyClass);" +
        "    installClassMethods(proxyClass);" +
        "    installClassConstructors(proxyClass);" +
        "  } finally {" +
        "    unlockProxy();" +
        "  }" +
        "}", ctClass));
  }
}
