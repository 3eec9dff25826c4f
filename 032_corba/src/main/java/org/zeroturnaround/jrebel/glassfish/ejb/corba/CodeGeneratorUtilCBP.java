/*
 * Patches the code generator's makeClass so that, while the "corba" monitor is active, it passes
 * its arguments to IntegrationFactory.defineReloadableClass and returns that result instead of
 * running its own body.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class CodeGeneratorUtilCBP extends JavassistClassBytecodeProcessor {
  /**
   * Monitor id shared with EjbUtilsCBP, which enters and exits it around generation of remote
   * business classes.
   */
  public static final String MONITOR_ID = "corba";
   
  @Override
  public void process (ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // In the injected source the arguments are reordered: the fourth parameter goes first,
    // followed by the first, second and third.
    ctClass.getDeclaredMethod("makeClass").insertBefore(
      "{  if (" + MonitorUtil.class.getName () + ".isActive(\"" + MONITOR_ID + "\"))" +
      "    return IntegrationFactory.getInstance().defineReloadableClass($4, $1, $2, $3);" +
      "}"
    );  
  }
}
