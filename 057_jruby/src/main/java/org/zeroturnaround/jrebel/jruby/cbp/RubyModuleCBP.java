/*
 * Rewrites org.jruby.RubyModule so that searchWithCache first passes the reified Java class of a
 * RubyClass receiver to the reloader's checkAndReload; without that method, the class is left
 * unchanged and an info message is logged.
 */
package org.zeroturnaround.jrebel.jruby.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes RubyModule.searchWithCache check the reified Java class of a RubyClass for reloading first.
 */
public class RubyModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass)
  throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "searchWithCache")) {
      // Lets the injected snippet name ReloaderFactory without its package when Javassist compiles
      // it.
      pool.importPackage("org.zeroturnaround.javarebel");

      CtMethod searchWithCache = ctClass.getDeclaredMethod("searchWithCache");
      // Plain modules and classes with no reified class fall straight through to the original
      // body.
      searchWithCache.insertBefore("" +
              "if (this instanceof org.jruby.RubyClass) {" +
              "  org.jruby.RubyClass rc = (org.jruby.RubyClass) this;" +
              "  Class clazz = rc.getReifiedClass();" +
              "  if (clazz != null)" +
              "    ReloaderFactory.getInstance().checkAndReload(clazz);" +
              "}");
    } else {
      LoggerFactory.getLogger("JRuby").info("Old RubyModule, skip");
    }
  }
}
