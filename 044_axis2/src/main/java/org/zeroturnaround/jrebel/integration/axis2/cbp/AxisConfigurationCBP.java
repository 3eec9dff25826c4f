/*
 * Rewrites the processed class so it implements JrAxisConfiguration and gains a jrCleanup method,
 * compiled by Javassist from source text, that empties its module, service, endpoint, phase and
 * receiver collections and then logs the instance.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrAxisConfiguration;

public class AxisConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Java source text for a logger lookup, not a logger; it is spliced into the generated body.
   */
  private static final String log = LoggerFactory.class.getName() + ".getLogger(\"" + "Axis2" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the unqualified MiscUtil in the generated body resolve when it is compiled.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    ctClass.addInterface(cp.getCtClass(JrAxisConfiguration.class.getName()));
    // Compiling a reference to an undeclared field would fail, so targetResolvers is cleared only
    // when present.
    boolean hasTargetResolvers = JavassistUtil.hasDeclaredField(ctClass, "targetResolvers");

    String body = "public void jrCleanup() {  " + "this.policySupportedModules.clear();  " + "this.moduleConfigmap.clear();  " + "this.allEndpoints.clear();  " + "this.allModules.clear();  " + "this.allServices.clear();  " + "this.outPhases.clear();  " + "this.messageReceivers.clear();" + (hasTargetResolvers ? "  this.targetResolvers.clear();" : "") + "  if (this.engagedModules != null) {      this.engagedModules.clear();  }" + log + ".info(\"Axis2Configuration {} cleaned \", MiscUtil.identityToString(this));" + "}";
    ctClass.addMethod(CtNewMethod.make(body, ctClass));
  }
}
