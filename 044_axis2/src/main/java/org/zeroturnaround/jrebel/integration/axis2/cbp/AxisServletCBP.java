/*
 * Injects a service(HttpServletRequest, HttpServletResponse) override into the servlet class. On
 * the outermost call it runs Axis2Reloader.checkAndReload() when contextRoot is set, then hands
 * the request to the superclass. MonitorUtil enter/exit calls under KEY bracket the request, so
 * nested service calls skip the reload check.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.Axis2Reloader;

public class AxisServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public static final String KEY = "AxisServlet#service";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
    // Imports the superclass's package so unqualified type names in the generated method source
    // can resolve against it.
    cp.importPackage(ctClass.getSuperclass().getPackageName());
    // checkReload is read before enter, so only a call with no active KEY monitor checks for
    // reloads. The finally block exits the monitor even when the reload or super.service throws.
    ctClass.addMethod(CtNewMethod.make("protected void service(HttpServletRequest req, HttpServletResponse resp) { "
      + " try {"
      + "   boolean checkReload = !MonitorUtil.isActive(\"" + KEY + "\");"
      + "   MonitorUtil.enter(\"" + KEY + "\");"
      + "   if (checkReload && this.contextRoot != null) {"
      + "     " + Axis2Reloader.class.getName() + ".checkAndReload();"
      + "   }"
      + "   super.service(req, resp);"
      + " } finally {"
      + "   MonitorUtil.exit(\"" + KEY + "\");"
      + " }"
      + "}", ctClass));
  }

}
