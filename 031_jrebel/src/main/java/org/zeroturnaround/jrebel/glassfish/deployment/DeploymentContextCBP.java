/*
 * Adds to the processed type a declaration of a method that fills two sets with EJB applications
 * and web modules; with no body given, Javassist makes it abstract, so an implementing class must
 * supply one.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentContextCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util.Set");
    ctClass.addMethod(CtNewMethod.make("public void jrGetEjbAndWebApplicationsFromAppInfo(Set ejbApplications, Set webModules);", ctClass));
  }

}
