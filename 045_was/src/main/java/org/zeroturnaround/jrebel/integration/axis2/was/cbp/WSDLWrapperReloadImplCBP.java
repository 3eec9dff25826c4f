/*
 * Adds an early return to the WSDL wrapper's releaseResources, so a definition that is a cached
 * JrDefinitionImpl keeps its resources.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrDefinitionImpl;

public class WSDLWrapperReloadImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Skips releaseResources when the WSDL definition is our cached
   * JrDefinitionImpl, so its resources are left alive.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name JrDefinitionImpl without its package.
    cp.importPackage(JrDefinitionImpl.class.getName());
    // The instanceof test runs before the cast, so null or other definition types fall through to
    // the normal release.
    ctClass.getDeclaredMethod("releaseResources").insertBefore("if (this.wsdlDefinition instanceof JrDefinitionImpl && ((JrDefinitionImpl)this.wsdlDefinition).jrIsCached()) { " +
        " return;" +
        "}");
  }

}
