/*
 * Instruments the web app class so its servlet URL mappings can be rebuilt during a reload and so
 * each instance is tracked by Axis2WasReloader. process makes the class an Axis2Reloadable,
 * records servlet configs and wrappers itself when the container does not keep them, and compiles
 * a jrReInit method. Hooks tie it to the app lifecycle: after initialization starts the app is
 * registered, when initialization finishes its module's stored mappings are cleared, and after
 * destroy it is removed.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.Axis2Reloadable;

public class WebAppCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Holds Java source for a logger lookup, not a logger; it is spliced into the injected code,
   * where each use looks the logger up again.
   */
  private static final String log = LoggerFactory.class.getName() + ".getLogger(\"" + "WebSphere-Axis2" + "\")";

  /**
   * This patch method will perform bytecode instrumentation for 2 tasks:
   * <ul>
   * <li>1. Add access to servlet mappings and reuse servlet wrappers if they
   * exist when jrReInit() is called during reload.
   * <li>2. store (register) reference to web app on init and remove reference on destroy.
   * </ul>
   */
  @SuppressWarnings("deprecation")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source below use simple class names from these packages.
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.websvcs.desc");
    cp.importPackage("com.ibm.ws.websvcs.desc");
    cp.importPackage("com.ibm.ws.websvcs.deploy");
    cp.importPackage("com.ibm.ws.websvcs.metadata");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("com.ibm.ws.webcontainer.extension");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    ctClass.addInterface(cp.getCtClass(Axis2Reloadable.class.getName()));

    // was8 is true when IServletConfig has getServletWrapper, meaning each config already holds
    // its wrapper; this flag picks one of two code variants below.
    boolean was8 = JavassistUtil.hasDeclaredMethod(cp.get("com.ibm.wsspi.webcontainer.servlet.IServletConfig"), "getServletWrapper");;
    if(!was8) {
      // LinkedHashMap keeps insertion order, so jrReInit later walks servlets in the order their
      // wrappers were created. A second config with the same servlet name replaces the first in
      // this map.
      ctClass.addField(CtField.make("private final Map __servletConfigs = new LinkedHashMap();", ctClass));
      ctClass.addField(CtField.make("private final Map __servletWrappers = new LinkedHashMap();", ctClass));
      // $1 is the config passed in and $_ the wrapper createServletWrapper returned. A null config
      // is not recorded.
      ctClass.getDeclaredMethod("createServletWrapper").insertAfter("if ($1 != null) { " +
          " __servletConfigs.put($1.getServletName(), $1);" +
          "  __servletWrappers.put($1, $_);" +
          "}");
    }
    
    ctClass.addMethod(CtNewMethod.make("public void jrReInit() {" +
        "    Iterator sortedServletConfigIterator = " + (was8 ? "this.config.getServletInfos();" : "new ArrayList(__servletConfigs.values()).iterator();") +
        "    Map mappings = " + Axis2WasReloader.class.getName() + ".getServletMappings(this.applicationName, this.config.getModuleName());" +
        "    Map previousMappings = " + Axis2WasReloader.class.getName() + ".getPreviousMappings(this.applicationName, this.config.getModuleName());" +
        "    if (mappings == null) {" +
        "      return;" +
        "    }" +
        "    " + log + ".info(\"reloading mappings in {}\", this.config);" +
        "    while (sortedServletConfigIterator.hasNext()) {" +
        "      IServletConfig servletConfig = (IServletConfig)sortedServletConfigIterator.next();" +
        "      IServletWrapper wrapper = " + (was8 ? "servletConfig.getServletWrapper();" : "__servletWrappers.get(servletConfig);") +
        "      boolean isCreated = false;" +
        "      servletConfig.setServletContext(getFacade());" +
        "      String servletName = servletConfig.getServletName();" +
        "      List previousMapList = (List) previousMappings.get(servletConfig.getServletName());" +
        "      if (previousMapList != null && !previousMapList.isEmpty()) {" +
        "        Iterator listIterator = previousMapList.iterator();" +
        "        while (listIterator.hasNext()) {" +
        "          String urlPattern = (String) listIterator.next();" +
        "          String path = urlPattern;" +
        "          if (path.equals(\"/\")) {" +
        "            path = \"/*\";" +
        "          }" +
        "          try{" +
        "            " + log + ".trace(\"removeMapping {}\", path);" +
        "            if (this.requestMapper.exists(path)) {" +
        "              this.requestMapper.removeMapping(path);" +
        "            }" +
        "           } catch(Exception e){" +
        "            " + log + ".error(\"can't remove mapping\", e);" +
        "           }" +
        "        }" +
        "      }" +
        "      List mapList = (List) mappings.get(servletConfig.getServletName());" +
        "      if (mapList != null && !mapList.isEmpty()) {" +
        "        Iterator listIterator = mapList.iterator();" +
        "        while (listIterator.hasNext()) {" +
        "          String urlPattern = (String) listIterator.next();" +
        "          String path = urlPattern;" +
        "          if (path.equals(\"/\")) {" +
        "            path = \"/*\";" +
        "          }" +
        "          if (wrapper == null) {" +
        "            " + (was8 
        ?  "        wrapper = jspAwareCreateServletWrapper(null, servletConfig, servletName);" +
                      "        isCreated = true;"
        : "      wrapper = createServletWrapper(servletConfig);") +
        "          }" +
        "          try {" +
        "            " + log + ".trace(\"replaceMapping {}, with wrapper {}\", path, MiscUtil.identityToString(wrapper));" +
        "            if (this.requestMapper.exists(path)) {" +
        "              this.requestMapper.replaceMapping(path, wrapper);" +
        "            } else {" +
        "              this.requestMapper.addMapping(path, wrapper);" +
        "            }" +
        "          } catch(Exception e){" +
        "            " +log + ".error(\"can't add mapping\", e);" +
        "           }" +
        "        }" +
        "      }" +
        "      " + (was8 ? "  if (isCreated) {" +
                           "    servletConfig.setServletWrapper(wrapper);" +
                           "    initializeNonDDRepresentableAnnotation(servletConfig);" +
                           "  }" : "") +
        "    }" +
        "}", ctClass));

    // Runs after commonInitializationStart, so applicationName is already set when the app is
    // registered under it.
    ctClass
        .getDeclaredMethod("commonInitializationStart").insertAfter(
            ""
                + log
                + ".trace(\"initialize webapp = {} ; conf = {}\", new Object[]{$0, $1});" +
                Axis2WasReloader.class.getName() + ".registerWebApp(this.applicationName, (" +
                Axis2Reloadable.class.getName() + ") $0);"
            );
    
    // The mirror of the registration above, run once destroy has completed normally.
    ctClass.getDeclaredMethod("destroy").insertAfter(
        "" +
        Axis2WasReloader.class.getName() + ".removeWebApp(this.applicationName, (" +
        Axis2Reloadable.class.getName() + ") $0);"
       );
    
    // Clears the stored mappings for this app and module at the end of initialization.
    ctClass.getDeclaredMethod("commonInitializationFinish").insertAfter(
        "" +
        Axis2WasReloader.class.getName() + ".clearMappings(this.applicationName, this.config.getModuleName());"
    );
    
  }
}
