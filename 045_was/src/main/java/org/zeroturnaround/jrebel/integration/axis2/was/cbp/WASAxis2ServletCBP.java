/*
 * Lets the Axis2 servlet pick up a rebuilt configuration context. After init(ServletConfig), the
 * servlet registers itself with Axis2WasReloader under the application name from its Axis2
 * configuration. The added jrReInit looks up the server module metadata for that application and
 * module and, when a configuration context is present, replaces configContext and
 * axisConfiguration.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;

public class WASAxis2ServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text resolved through the imported org.zeroturnaround.javarebel package,
   * producing a logger with the "Axis2-WASAxis2ServletCBP" prefix.
   */
  private static final String log = "LoggerFactory.getInstance().productPrefix(\"Axis2-WASAxis2ServletCBP\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.websvcs.desc");
    cp.importPackage("com.ibm.ws.websvcs.desc");
    cp.importPackage("com.ibm.ws.websvcs.deploy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.jrebel.integration.axis2.was");
    cp.importPackage("com.ibm.ws.websvcs.metadata");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.ws.websvcs.utils");
    cp.importPackage("java.lang.reflect");

    ctClass.addInterface(cp.get(Axis2Reloadable.class.getName()));

    // The WebAppImpl is read reflectively from a field named "context" on the servlet context
    // object; any other type is ignored. The module name comes from the current configContext
    // before that field is replaced. Any exception is logged and swallowed.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReInit(){" +
      "  try{" +
      "     Object servlContext = this.servletConfig.getServletContext();" +
      "     Field field = servlContext.getClass().getDeclaredField(\"context\");" +
      "     field.setAccessible(true);" +
      "     Object ct = field.get(servlContext);" +
      "     if(ct instanceof WebAppImpl){" +
      "       WebAppImpl webApp = (WebAppImpl) ct;" +
      "       String appName = webApp.getApplicationName();" +
      "       String modName = Axis2Utils.getModuleName(this.configContext.getAxisConfiguration());" +
      "       ServerModuleMetaData smmd = (ServerModuleMetaData) Axis2WasReloader.getModuleMetaData(appName, modName);" +
      "       if(smmd != null && smmd.getConfigurationContext() != null){" +
      "         this.configContext = smmd.getConfigurationContext();" +
      "         this.axisConfiguration = this.configContext.getAxisConfiguration();" +
      log + ".trace(\"updated configContext in servlet\");" +
      "       }" +
      "     }" +
      "  } catch(java.lang.Exception e){" +
      log + ".error(\"can't jrReInit\", e);" +
      "  }" +
      "}", ctClass));

    // Runs after the original init body, so this.configContext is read as init left it. A null
    // application name skips registration.
    CtMethod init = ctClass.getDeclaredMethod("init", new CtClass[]{cp.getCtClass("javax.servlet.ServletConfig")});
    init.insertAfter(
      "String appName = com.ibm.ws.websvcs.utils.Axis2Utils.getApplicationName(this.configContext.getAxisConfiguration());" +
      "if(appName != null) {" +
      "  Axis2WasReloader.registerAxisServlet(appName, (" + Axis2Reloadable.class.getName() + ") $0);" +
      "}");
  }
}
