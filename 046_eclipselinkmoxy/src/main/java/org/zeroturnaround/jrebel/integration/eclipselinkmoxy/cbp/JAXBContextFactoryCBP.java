/*
 * Wraps JAXBContextFactory.getXmlBindings so its first argument, the metadata source, is checked
 * against the current reloader. During a refresh a cached result is returned early. Otherwise,
 * after a normal run, the source is registered for watching or caching.
 */
package org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp;

import org.eclipse.persistence.jaxb.xmlmodel.XmlBindings;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.MoxyJAXBReloader;

/**
 * Wraps getXmlBindings(Object) result in cache.
 * Accompanying MoxyJAXBReloader refreshes the JAXBContext metadata when any of the watched metadata objects got updated.
 */
public class JAXBContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(MoxyJAXBReloader.class.getName());
    cp.importPackage(XmlBindings.class.getName());

    CtMethod getXmlBindings = ctClass.getDeclaredMethod("getXmlBindings");
    // $1 is the metadata argument. A null result means "not cached", and the original method runs.
    getXmlBindings.insertBefore("XmlBindings cached = MoxyJAXBReloader.getCachedBindings($1);"
      + "if (cached != null) {"
      + "  return cached;"
      + "}");
    // $_ is the method's return value. During a refresh registerCachedBinding returns at once, so
    // results produced then are not re-registered.
    getXmlBindings.insertAfter("MoxyJAXBReloader.registerCachedBinding($1, $_);");
  }
}
