/*
 * Makes BridgePropertyPlaceholderConfigurer.setParser return at once when it is handed the
 * configurer itself as the parser.
 */
package org.zeroturnaround.jrebel.camel.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BridgePropertyPlaceholderConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // setParser() is not present in every Camel version; ignore setting itself as its parser
    if (JavassistUtil.hasDeclaredMethod(ctClass, "setParser")) {
      // insertBefore runs at method entry, and $1 is the argument compared by reference, so a
      // self-assignment leaves the current parser untouched.
      ctClass.getDeclaredMethod("setParser").insertBefore(
          "if ($1 == this) return;"
      );
    }
  }

}
