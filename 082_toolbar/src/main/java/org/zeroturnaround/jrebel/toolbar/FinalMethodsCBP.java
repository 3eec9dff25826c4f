/*
 * Clears the final flag on methods declared directly in the given class, so subclasses can
 * override them. Inherited methods are not touched. A failure on one method is logged at info
 * level, and the loop goes on to the rest.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FinalMethodsCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Toolbar-SQL");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    log.debug("De-finalizing methods of class " + clazz.getName());
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (Modifier.isFinal(method.getModifiers())) {
        try {
          // Only the FINAL bit is dropped; visibility, static and other flags stay as they were.
          method.setModifiers(method.getModifiers() & ~Modifier.FINAL);
        } catch (Exception e) {
          log.info("Failed to make a method " + method.getName() + "non-final", e);
        }
      }
    }
  }

}
