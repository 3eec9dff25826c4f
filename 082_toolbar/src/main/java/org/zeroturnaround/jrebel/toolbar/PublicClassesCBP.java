/*
 * Adds the public modifier to each processed class that lacks it. The flag is OR-ed into the
 * existing modifiers, so flags such as final or abstract stay as they were.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PublicClassesCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!Modifier.isPublic(ctClass.getModifiers())) {
      ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);
    }
  }
}
