/*
 * Instruments the WebSphere web-app configuration helper so that each configuration it builds is
 * linked back to its deployed module and, when there is one, to a RebelApplication. Inside
 * createConfiguration, each new WebAppConfigurationImpl is given the deployed application if that
 * application is a RebelApplication. The method's result is then stored in a static weak map under
 * its first argument. findModule reads that map back. On WebSphere 8 or later,
 * createPartialConfiguration builds a configuration holding only servlets, filters and their
 * mappings from a module's deployment descriptor; on earlier versions it is a stub that returns
 * null.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.MutableRebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;

public class WebAppConfigurationHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");

    cp.importPackage("org.zeroturnaround.javarebel"); //Logger, LoggerFactory
    cp.importPackage(RebelApplication.class.getName());
    cp.importPackage(MutableRebelApplicationHolder.class.getName());

    // Weak keys let an entry go once its configuration is no longer referenced elsewhere, and the
    // synchronized wrapper makes each put and get atomic across threads.
    ctClass.addField(CtField.make("private static final Map moduleMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    CtMethod createConfiguration = ctClass.getDeclaredMethod("createConfiguration");
    createConfiguration.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {

        // The match is on the name suffix, so the package does not matter. The injected code uses
        // webModuleConfig, a name that must be in scope inside createConfiguration. The cast
        // requires the configuration class to implement MutableRebelApplicationHolder.
        if (e.getClassName().endsWith(".WebAppConfigurationImpl")) {
          e.replace("$_ = $proceed($$);" +
                        "Object app = webModuleConfig.getDeployedApplication();" +
                        "if (app instanceof RebelApplication) {" +
                        "  ((MutableRebelApplicationHolder) $_).setRebelApplication((RebelApplication) app);" +
                        "}");
        }
      }
    });

    // insertAfter runs only on a normal return, so a createConfiguration that throws records
    // nothing; $_ is the returned configuration and $1 is the module argument.
    createConfiguration.insertAfter("moduleMap.put($_, $1);");

    // Throws IllegalStateException instead of returning null when the configuration was not
    // produced by the instrumented createConfiguration.
    ctClass.addMethod(CtMethod.make("public static DeployedModule findModule(WebAppConfiguration conf) {" +
                                        "  DeployedModule module = (DeployedModule) moduleMap.get(conf);" +
                                        "  if (module == null) throw new IllegalStateException(\"module not found for \" + conf);" +
                                        "  return module;" +
                                        "}", ctClass));

    // Both branches define createPartialConfiguration with the same signature, so it can be called
    // on any version, and callers must treat a null result as unsupported.
    if (isAnnotationBasedServletAddingSupported(cp)) {
      addCreatePartialConfiguration(ctClass);
    } else {
      ctClass.addMethod(CtNewMethod.make(
          "public static WebAppConfigurationImpl createPartialConfiguration(Object deployedModule) {" +
          "  return null;" +
          "}", ctClass));
    }
  }

  private static boolean isAnnotationBasedServletAddingSupported(ClassPool cp) {
    return WebsphereUtil.isAtLeastWas8(cp);
  }

  /**
   * The parameter is typed Object and cast to DeployedModule in the body. Servlet and filter infos
   * are set on the config before their mappings are built against that same config, and the stop
   * watch is stopped in finally, even when building fails.
   */
  private void addCreatePartialConfiguration(CtClass ctClass)
      throws CannotCompileException {
    ctClass.addMethod(
        CtNewMethod.make(
            "public static WebAppConfigurationImpl createPartialConfiguration(Object deployedModule) {" +
            " " +
            "  StopWatch sw = jrLogger.createStopWatch(\"WebAppConfigurationHelper#createPartialConfiguration\");" +
            "  try {" +
            "    DeployedModule webModuleConfig = (DeployedModule) deployedModule;" +
            "    org.eclipse.jst.j2ee.webapplication.WebApp webApp = null;" +

            "    webApp = (org.eclipse.jst.j2ee.webapplication.WebApp) webModuleConfig.getDeploymentDescriptor();" +

            "    WebAppConfigurationImpl config = new WebAppConfigurationImpl(webModuleConfig.getName());" +

            "    Object app = webModuleConfig.getDeployedApplication();" +
            "    if (app instanceof RebelApplication) {" +
            "      ((MutableRebelApplicationHolder) config).setRebelApplication((RebelApplication) app);" +
            "    }" +

            "    config.setServletInfos(constructServletInfos(webApp.getServlets(), config));" +
            "    constructServletMappings(webApp.getServletMappings(), config);" +

            "    config.setFilterInfos(constructFilterInfos(webApp.getFilters(), config));" +
            "    constructFilterMappings(webApp.getFilterMappings(), config);" +

            "    return config;" +
            "  } finally {" +
            "    sw.stop();" +
            "  }" +
            "}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {

    // Cached bytecode is keyed on the WebSphere 8 check, because that flag decides which
    // createPartialConfiguration body is generated; without the key, output made for one version
    // could be reused for another.
    return CachingPolicy.keyOnFlags(isAnnotationBasedServletAddingSupported(cp));
  }
}
