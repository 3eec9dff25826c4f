/*
 * Injects into the processed class a method that walks its module infos and sorts their
 * application containers into two caller-supplied sets. For each engine ref of each module, a
 * container whose runtime class is exactly the EJB application type is added to the first set as
 * is. A container that is exactly the web application type is asked through reflection for its web
 * modules, and all of them go into the second set; any other container is skipped. The method
 * relies on getModuleInfos() existing on the target class.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationInfoCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Logger, MiscUtil, ModuleInfo,
    // EngineRef and Method.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.internal.data");
    cp.importPackage("java.lang.reflect");

    // Matching is by exact class-name string, so subclasses are not collected, and neither
    // container class is referenced directly in the compiled body.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrGetEjbAndWebApplications(Set ejbApplications, Set webModules) {" +
                    "  Logger jrLogger = LoggerFactory.getLogger(\"GlassFish\"); "+
                    "  Iterator moduleInfoIterator = getModuleInfos().iterator();" +
                    "  while (moduleInfoIterator.hasNext()) {" +
                    "    ModuleInfo info = (ModuleInfo) moduleInfoIterator.next();" +
                    "    jrLogger.info(\"Reloading module: \" + info.getName()); " +
                    "    Iterator engineRefIterator = info.getEngineRefs().iterator();" +
                    "    while (engineRefIterator.hasNext()) {" +
                    "      EngineRef engineRef = (EngineRef) engineRefIterator.next();" +
                    "      Object applicationContainer = engineRef.getApplicationContainer();" +
                    "      jrLogger.debug(\"Found application container: \" + MiscUtil.identityToString(applicationContainer)); " +

                    "      if (applicationContainer.getClass().getName().equals(\"org.glassfish.ejb.startup.EjbApplication\")) {" +
                    "        ejbApplications.add(applicationContainer);"+
                    "      } else if (applicationContainer.getClass().getName().equals(\"com.sun.enterprise.web.WebApplication\")) {" +
                    "        Method getWebModules = applicationContainer.getClass().getMethod(\"getWebModules\", new Class[0]);" +
                    "        Collection modules = (Collection) getWebModules.invoke(applicationContainer, new Object[0]);"+
                    "        webModules.addAll(modules);"+
                    "      }" +
                    "    }" +
                    "  }" +
                    "}", ctClass));

  }

}
