/*
 * Rewrites SimplePBEConfig's bytecode so cleanPassword does nothing, leaving the stored password
 * in place after use. If the class declares no cleanPassword, the class is left unchanged and a
 * debug message is logged.
 */
package org.zeroturnaround.jrebel.integration.jasypt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimplePBEConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      // Edit the cleanPassword method to not clean password
      CtMethod cp_cleanPassword = ctClass.getDeclaredMethod("cleanPassword");
      // An empty body makes every call return without touching the password.
      cp_cleanPassword.setBody("{}");
      
    } catch (NotFoundException e) {
      
      // The exception is caught here, so the class still loads unpatched instead of failing; other
      // exceptions propagate from process.
      LoggerFactory.getLogger("Jasypt").debug("Patching SimplePBEConfig failed. Jasypt version too old.");
    }
  }
  
}
