package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;
import org.zeroturnaround.jrebel.grails2.util.Assets20PluginInterceptor;

/**
 * The asset-pipeline plugin's doWithApplicationContext closure is handed out wrapped by
 * Assets20PluginInterceptor.
 */
public class AssetPipelineGrailsPluginCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("getDoWithApplicationContext").insertAfter("{" +
          "  if ($_ instanceof groovy.lang.Closure && " + Grails2Reloader.class.getName() + ".getInstance() != null) {" +
          "    $_ = " + Assets20PluginInterceptor.class.getName() + ".intercept((groovy.lang.Closure) $_, " +
          Grails2Reloader.class.getName() + ".getInstance().getServletContext(), getVersion());" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // method not present, nothing to patch
    }
  }
}
