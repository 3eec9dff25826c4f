/*
 * Rewrites AbstractCamelContextFactoryBean.destroy so that its call to stop is skipped while
 * JrBeanReloader reports that bean definitions are reloading. This keeps the running Camel context
 * alive across a reload instead of shutting it down.
 */
package org.zeroturnaround.jrebel.camel.spring.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractCamelContextFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * In the replacement, $proceed($$) forwards to the original stop with its original arguments,
   * and it is reached only when no reload is in progress.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Do not stop the context while bean definitions are being reloaded
    ctClass.getDeclaredMethod("destroy").instrument(new JavassistUtil.MethodCallReplaceEditor("stop",
      "{" +
      "  if (!" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
      "    $_ = $proceed($$);" +
      "  }" +
      "}"));

  }

}
