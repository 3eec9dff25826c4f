package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;
import org.zeroturnaround.jrebel.grails2.util.AssetsUtil;

/**
 * Assets are served under their own mapping when the servlet context has rebel.xml web mappings.
 */
public class AssetProcessorServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("getAssetMapping").insertAfter("{" +
          "  if (" + Grails2Reloader.class.getName() + ".getInstance() != null) {" +
          "    $_ = " + AssetsUtil.class.getName() + ".interceptAssetPath($_, " + Grails2Reloader.class.getName() + ".getInstance().getServletContext());" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // method not present, nothing to patch
    }
  }
}
