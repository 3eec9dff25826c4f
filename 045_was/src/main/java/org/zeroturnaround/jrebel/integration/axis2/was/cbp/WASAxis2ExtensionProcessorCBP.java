/*
 * Makes the Axis2 web extension processor reloadable. Its constructor stores the first argument in
 * __webApp and registers the processor under its application name. addMapping reports each mapping
 * to Axis2WasReloader and turns a failed target add into a replace. The added jrReInit takes the
 * configuration context from the registered server module metadata, resets each servlet config
 * through its own jrReInit, then rebuilds the servlet configs and the MBean. When
 * checkServletMappings exists, servlet wrappers are held weakly by servlet name and reused during
 * a reload.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebAppConfig;

public class WASAxis2ExtensionProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String log =
    LoggerFactory.class.getName() + ".getLogger(\"" + "WebSphere-Axis2" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.websvcs.desc");
    cp.importPackage("com.ibm.ws.websvcs.desc");
    cp.importPackage("com.ibm.ws.websvcs.deploy");
    cp.importPackage("com.ibm.ws.websvcs.metadata");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.integration.axis2.was.contracts");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    ctClass.addInterface(cp.get(Axis2Reloadable.class.getName()));
    // The constructor assigns __webApp after its original body. The trace hooks in getWSDLMappings
    // and initializeMBean print "null" while it is unset.
    ctClass.addField(new CtField(cp.getCtClass("com.ibm.wsspi.webcontainer.servlet.IServletContext"), "__webApp", ctClass));

    // jrReInit returns without changes when there is no web app config, no registered metadata, no
    // config context or no servlet infos. The servlet configs are reset (class name restored,
    // mappings cleared) before createServletConfigs and initializeMBean run against the new
    // configContext.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReInit(){" +
      "  if (__webApp.getWebAppConfig() == null) {" +
      "    " + log + ".info(\"No config in {}\", MiscUtil.identityToString(__webApp));" +
      "    return;" +
      "  }" +
      "  String appName = __webApp.getWebAppConfig().getApplicationName();" +
      "  String modName = __webApp.getWebAppConfig().getModuleName();" +
      "  ServerModuleMetaData smmd = (ServerModuleMetaData)" + Axis2WasReloader.class.getName() + ".getModuleMetaData(appName, modName);" +
      "  if(smmd != null){" +
      "    if (smmd.getConfigurationContext() == null || __webApp.getWebAppConfig().getServletInfos() == null){" +
      "      " + log + ".info(\"Skip {} data empty\", appName);" +
      "      return;" +
      "    }" +
      "    this.configContext = smmd.getConfigurationContext();" +
      "    Iterator servletsIter = __webApp.getWebAppConfig().getServletInfos();" +
      "    while (servletsIter.hasNext()){" +
      "      IServletConfig servlet = (IServletConfig)servletsIter.next();" +
      "      " + log + ".trace(\"{} servlet mappings cleared for Servlet class {}, old mappings: {}\", new Object[] { appName, servlet.getClassName(), servlet.getMappings() });" +
      "      ((Axis2Reloadable)servlet).jrReInit();" +
      "    }" +
      "    createServletConfigs();" +
      "    initializeMBean(__webApp);" +
      "    " + log + ".trace(\"Mappings reloaded for {}, {}\", new Object[] { appName, MiscUtil.identityToString(__webApp) });" +
      "   }" +
      "}", ctClass));

    // Only the first declared constructor is patched, and its first argument is stored as the
    // IServletContext. Registration is skipped when the application name is null.
    CtConstructor constructor = ctClass.getDeclaredConstructors()[0];
    constructor.insertAfter(
      "__webApp = $1;" +
      "String appName = __webApp.getWebAppConfig().getApplicationName();" +
      "if(appName != null) {" +
      "  " + Axis2WasReloader.class.getName() + ".registerExtensionPoint(appName, (Axis2Reloadable)$0);" +
      "}");

    // The second argument is used as the web app config and cast to JrWebAppConfig. Together with
    // the first argument's servlet name and the fourth argument, it is recorded after each
    // addMapping call; a null app name skips recording.
    ctClass.getDeclaredMethod("addMapping").insertAfter(
      "String appName = $2.getApplicationName();" +
      "String modName = $2.getModuleName();" +
      "if(appName != null) {" +
      "  " + Axis2WasReloader.class.getName() + ".registerMappings(appName, modName, (" + JrWebAppConfig.class.getName() + ") $2, $1.getServletName(), $4);" +
      "}");
    ctClass.getDeclaredMethod("getWSDLMappings").insertAfter(
      log + ".trace(\"Returning \" + (__webApp != null ? __webApp.getWebAppConfig().getApplicationName() : \"null\") + \" WSDL mappings from WASAxis2ExtensionProcessor#getWSDLMappings: \" + $_);"
    );

    // This is a second edit of the same addMapping method. Any Exception from addMappingTarget
    // makes the code call replaceMappingTarget on the same receiver with the first two arguments,
    // so addMapping continues instead of failing.
    ctClass.getDeclaredMethod("addMapping").instrument(
      new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("addMappingTarget")) {
            m.replace(
              "{" +
              "  try {" +
              "    $proceed($$);" +
              "  } catch (Exception e) {" +
              "    $0.replaceMappingTarget($1, $2);" +
              "  }" +
              "}");
          }
        }
      }
    );

    // Logs the first argument of each initializeEndpoints call, with the app name, then runs the
    // call unchanged.
    ctClass.getDeclaredMethod("initializeMBean").instrument(
      new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("initializeEndpoints")) {
            m.replace(
              "{" +
              log + ".trace(\"Initialized endpoints = \" + $1 + " +
              "(__webApp != null ? __webApp.getWebAppConfig().getApplicationName() : \"null\"));" +
              "  $_ = $proceed($$);" +
              "}");
          }
        }
      }
    );

    // skipped when checkServletMappings cannot be found
    try {
      // The field is added only after this lookup succeeds. If the method is absent, the
      // NotFoundException skips both the map and the edit.
      CtMethod checkServletMappings = JavassistUtil.getDeclaredMethodByDescriptor(
        ctClass, "checkServletMappings", "(Lcom/ibm/wsspi/webcontainer/servlet/IServletConfig;Lorg/apache/axis2/description/AxisService;Z)"
      );
      ctClass.addField(CtField.make("private final Map __servletReferences = new HashMap();", ctClass));
      checkServletMappings.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("createServletWrapper")) {
            // Wrappers are keyed by servlet name and held weakly. During a reload, a live entry
            // for a name is returned without calling createServletWrapper. If the referent was
            // collected, get() gives null, so a new wrapper is created and stored. Outside a
            // reload, a new wrapper is always created and overwrites the entry.
            m.replace(
              "{  if (" + Axis2WasReloader.class.getName() + ".isReloading() && __servletReferences.get($1.getServletName()) != null) {" +
              "    $_ = (IServletWrapper)((WeakReference)__servletReferences.get($1.getServletName())).get();" +
              "  }" +
              "  if ($_ == null) {" +
              "    $_ = $proceed($$);" +
              "    __servletReferences.put($1.getServletName(), new WeakReference($_));" +
              "  }" +
              "}");
          }
        }
      });
    } catch (NotFoundException ignored) {
    }
  }
}
