package org.zeroturnaround.jrebel.jruby.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Makes the initializers of JavaClass listen to reloads of their Java class: a reload lets the
 * initializer run again (it runs once otherwise) and has the JavaClass install the members anew.
 */
public class JRubyJavaClassClassInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CBPs.process(cp, ctClass)
      .importClass(ReflectionUtil.class)
      .importClass(WeakUtil.class)
      .addInterface(ClassEventListener.class)
      // The JavaClass holds its initializer, so the weak registration lasts as long as it does.
      .insertAfterLeafCtors("if (ReloaderFactory.getInstance().isReloadableClass(javaClass))" +
          "  ReloaderFactory.getInstance().addClassReloadListener(javaClass, WeakUtil.weak(this));");
    ctClass.addMethod(CtNewMethod.make("public int priority() { return PRIORITY_DEFAULT; }", ctClass));
    // jrReinstall is added to JavaClass by JRubyJavaClassCBP; this class is compiled against the
    // unpatched JavaClass, hence the call by name.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
        "  hasRun = false;" +
        "  ReflectionUtil.invoke(this$0, \"jrReinstall\");" +
        "}", ctClass));
  }
}
