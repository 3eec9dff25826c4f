/*
 * Adds a prologue to processSessionInterfaces: when the first argument's business local or remote
 * interface lists are non-empty, it logs them together with the second argument and then clears
 * both, so the original body always starts from empty lists.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationDeployerProcessAnnotatedBeansCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.getDeclaredMethod("processSessionInterfaces").insertBefore("if ($1.getBusinessLocal().size() > 0 || $1.getBusinessRemote().size() > 0) {"
      + "  LoggerFactory.getLogger(\"OpenWebBeans\").info(\"Clearing superclasses for \" + $2 + \" : \" + $1.getBusinessLocal() + \" & \" + $1.getBusinessRemote());"
      + "  $1.getBusinessLocal().clear();"
      + "  $1.getBusinessRemote().clear();"
      + "}");
  }
}
