package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * When the security extension sees an authorizer again (its class was reloaded and the extension
 * ran once more), the new authorizer replaces the one bound to the same method. Otherwise both
 * stay and registering a secured method fails with "Ambiguous authorizers".
 */
public class SecurityMetaDataStorageCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");

    ctClass.getDeclaredMethod("addAuthorizer").insertBefore(
      "for (Iterator it = authorizers.iterator(); it.hasNext();) {"
      + "  if (((org.apache.deltaspike.security.impl.extension.Authorizer) it.next()).getBoundAuthorizerMethod().equals($1.getBoundAuthorizerMethod())) {"
      + "    it.remove();"
      + "  }"
      + "}");
  }
}
