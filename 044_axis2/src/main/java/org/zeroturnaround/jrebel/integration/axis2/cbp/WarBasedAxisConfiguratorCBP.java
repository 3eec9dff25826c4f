/*
 * Instruments the WAR-based Axis configurator in three ways. Before loadServicesFromWebInf runs,
 * it registers the real path of /WEB-INF with Axis2Reloader for watching. It adds
 * getJrServletContext, which implements JrWarBasedAxisConfigurator and returns the servlet context
 * only when that context is a RebelServletContext, and null otherwise. Within
 * getAxisConfiguration, getRealPath calls on a RebelServletContext are routed through
 * ServletIntegrationFactory.getTransparentRealPath; other contexts keep the normal call.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrWarBasedAxisConfigurator;

public class WarBasedAxisConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.integration.axis2");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = ctClass.getDeclaredMethod("loadServicesFromWebInf");
    // insertBefore puts the registration ahead of the method's own body, so the directory is
    // registered before services are loaded from it.
    method.insertBefore("Axis2Reloader.registerToWatch(config.getServletContext().getRealPath(\"/WEB-INF\"));");

    ctClass.addMethod(CtMethod.make(
        "public RebelServletContext getJrServletContext() {" +
            "  Object servletContext = config.getServletContext();" +
            "  if (servletContext instanceof RebelServletContext) {" +
            "    return (RebelServletContext) servletContext;" +
            "  } else {" +
            "    return null;" +
            "  }" +
            "}",
        ctClass
    ));

    ctClass.addInterface(cp.get(JrWarBasedAxisConfigurator.class.getName()));

    ctClass.getDeclaredMethod("getAxisConfiguration").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the call's target and $1 its path argument. The instanceof check keeps plain
        // contexts on the original call.
        if (m.getMethodName().equals("getRealPath")) {
          m.replace("" +
              "if ($0 instanceof RebelServletContext) {" +
              "  $_ = ServletIntegrationFactory.getInstance().getTransparentRealPath((RebelServletContext) $0, $1);" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}"
          );
        }
      }
    });

   }

}
