package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;
import org.zeroturnaround.jrebel.grails2.util.AssetsUtil;

/**
 * The asset lookup paths start with the asset dirs of rebel.xml and of the application's sources.
 */
public class AssetHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("getAssetPaths").insertAfter("{" +
          "  if (" + Grails2Reloader.class.getName() + ".getInstance() != null) {" +
          "    " + AssetsUtil.class.getName() + ".patchAssetPaths($_, " + Grails2Reloader.class.getName() + ".getInstance().getServletContext());" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // method not present, nothing to patch
    }
  }
}
