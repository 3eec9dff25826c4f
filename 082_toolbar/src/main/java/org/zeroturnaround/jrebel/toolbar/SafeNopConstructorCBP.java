/*
 * Wraps the shared NopConstructorCBP instance so it can be applied to classes that may already
 * have that constructor. For such a class, processing ends quietly instead of failing.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.generic.NopConstructorCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Runs NopConstructorCBP, ignoring the DuplicateMemberException it throws when the constructor already exists.
 */
public class SafeNopConstructorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Any exception other than DuplicateMemberException still propagates to the caller.
      NopConstructorCBP.getInstance().process(cp, cl, ctClass);
    }
    catch (DuplicateMemberException e) {
      // constructor already present
    }
  }

}
