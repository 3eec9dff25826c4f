/*
 * Clears the final flag on each class passed to process, so the class can be subclassed.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Removes final modifier from classes.
 * 
 */
public class FinalClassesCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process (ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // Masking with the complement of FINAL keeps every other modifier bit, and leaves a non-final
    // class unchanged.
    clazz.setModifiers(clazz.getModifiers() & ~Modifier.FINAL);
  }
}
