package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the JAX-RS service of each web application with OpenEjbReloader, and adds
 * jrReCreateApplication, which the reloader calls when a reload found new REST classes: the web
 * application's REST deployment is made again from its new info.
 */
public class RESTServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.assembler.classic");

    CtMethod afterApplicationCreated;
    try {
      afterApplicationCreated = ctClass.getDeclaredMethod("afterApplicationCreated",
          cp.get(new String[] {"org.apache.openejb.assembler.classic.AppInfo", "org.apache.openejb.assembler.classic.WebAppInfo"}));
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("OpenWebBeans").info("Older tomee: RESTService.afterApplicationCreated not found");
      return;
    }
    afterApplicationCreated.insertAfter(OpenEjbReloader.class.getName() + ".registerJaxRsService($1, $2, this);");

    // The web app's earlier infos are forgotten, so the new one is deployed as a new web app.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void jrReCreateApplication(WebAppInfo webApp, AppInfo appInfo) {"
        + "  for (Iterator it = deployedWebApps.iterator(); it.hasNext();) {"
        + "    WebAppInfo old = (WebAppInfo) it.next();"
        + "    if (old.moduleId != null && old.moduleId.equals(webApp.moduleId)) {"
        + "      it.remove();"
        + "    }"
        + "  }"
        + "  afterApplicationCreated(appInfo, webApp);"
        + "}", ctClass));
  }
}
