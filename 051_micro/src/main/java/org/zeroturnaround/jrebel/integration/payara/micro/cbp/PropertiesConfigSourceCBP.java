/*
 * Rewrites Payara's PropertiesConfigSource so it implements JrPropertiesConfigSource and holds a
 * PropertiesConfigSourceReloader. jrInitialize builds that reloader over the class's existing
 * props field and the given URL. getValue, getProperties and getOrdinal then call reloadIfNeeded
 * first.
 */
package org.zeroturnaround.jrebel.integration.payara.micro.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.payara.micro.JrPropertiesConfigSource;
import org.zeroturnaround.jrebel.integration.payara.micro.PropertiesConfigSourceReloader;

public class PropertiesConfigSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(URL.class.getName());
    cp.importPackage(PropertiesConfigSourceReloader.class.getName());

    // implement JrPropertiesConfigSource
    ctClass.addInterface(cp.get(JrPropertiesConfigSource.class.getName()));
    // jrReloader stays null on any instance whose jrInitialize is never called, and the null check
    // in the hooks leaves such instances unchanged.
    ctClass.addField(CtField.make("private PropertiesConfigSourceReloader jrReloader;", ctClass));
    ctClass.addMethod(CtNewMethod.make("" +
        "public void jrInitialize(URL url) {" +
        "  jrReloader = new PropertiesConfigSourceReloader(props, url);" +
        "}", ctClass));

    // reload properties if needed
    for (CtMethod method : new CtMethod[]{
        ctClass.getDeclaredMethod("getValue"),
        ctClass.getDeclaredMethod("getProperties"),
        ctClass.getDeclaredMethod("getOrdinal")}) {
      // Reloading before each read means a changed file is reflected on the next lookup, subject
      // to the reloader's throttling.
      method.insertBefore("" +
          "{" +
          "  if (jrReloader != null) {" +
          "    jrReloader.reloadIfNeeded();" +
          "  }" +
          "}"
      );
    }
  }

}
