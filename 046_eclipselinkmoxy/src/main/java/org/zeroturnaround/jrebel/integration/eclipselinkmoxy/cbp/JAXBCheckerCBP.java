/*
 * Instruments the MOXy marshaller and unmarshaller so that each public instance method first asks
 * its JAXBContext to reload. Classes without getJaxbContext are left untouched.
 */
package org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.EclipseLinkMOXyPlugin;

/**
 * Makes every public instance method of the marshaller/unmarshaller call
 * getJaxbContext().reload() first, so changed metadata is refreshed before use.
 */ 
public class JAXBCheckerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // getJaxbContext is required for the injected call below.
      ctClass.getDeclaredMethod("getJaxbContext");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger(EclipseLinkMOXyPlugin.PRODUCT_PREFIX).info("Old moxy version, skip {}", ctClass.getName());
      return;
    }

    CtClass jaxbContext = cp.get("org.eclipse.persistence.jaxb.JAXBContext");
    // The empty reload() is added to the pool's copy of JAXBContext only so the injected call can
    // compile here.
    jaxbContext.addMethod(CtNewMethod.make(
        "public void reload() {}",
        jaxbContext));

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // getJaxbContext itself is skipped, since the injected code calls it and instrumenting it
      // would make it recurse.
      if (Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers()) || "getJaxbContext".equals(m.getName())) {
        continue;
      }
      // The null check lets methods called before a context is attached run without a reload.
      m.insertBefore("if (getJaxbContext() != null)  getJaxbContext().reload();");
    }
  }
}
