/*
 * Injects into a Springfox caching provider class one ModelCacheCleaner per cache field, plus a
 * jrRegisterModel method that feeds a ModelContext to each cleaner. The processors call
 * addCacheCleaner first and then insert calls to jrRegisterModel, so the fields and the method
 * must exist before that insertion compiles.
 */
package org.zeroturnaround.jrebel.springfox.schema.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.springfox.schema.ModelCacheCleaner;

/**
 * Shared cache cleaner setup for the caching model processors.
 */
public class CachingModelCommon {

  public static void addCacheCleaner(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // These imports let the Javassist source strings below use short names such as
    // ModelCacheCleaner, Map and ModelContext.
    cp.importPackage(ModelCacheCleaner.class.getName());
    cp.importPackage(Map.class.getName());
    cp.importPackage("springfox.documentation.spi.schema.contexts");

    // This is checked before any fields are added; when the field is present, a second cleaner
    // also covers that optional cache.
    boolean specificationCache = JavassistUtil.hasDeclaredField(ctClass, "specificationCache");

    ctClass.addField(CtField.make("private final ModelCacheCleaner jrCacheCleaner;", ctClass));
    CtField cacheField = ctClass.getDeclaredField("cache");
    // A Map-typed cache is passed directly; any other type must offer asMap(), and its map view is
    // cleaned instead.
    if (cacheField.getType().equals(cp.get(Map.class.getName()))) {
      CBPs.process(cp, ctClass).insertAfterLeafCtors("jrCacheCleaner = new ModelCacheCleaner((Map)this.cache);");
    } else {
      CBPs.process(cp, ctClass).insertAfterLeafCtors("jrCacheCleaner = new ModelCacheCleaner(this.cache.asMap());");
    }

    if (specificationCache) {
      ctClass.addField(CtField.make("private final ModelCacheCleaner jrSpecCacheCleaner;", ctClass));
      CBPs.process(cp, ctClass).insertAfterLeafCtors("jrSpecCacheCleaner = new ModelCacheCleaner((Map)this.specificationCache);");
    }

    CBPs.process(cp, ctClass).addMethod(
        "private void jrRegisterModel(ModelContext m) { " +
        " jrCacheCleaner.registerModel(m, m.getType());   " +
        (specificationCache?
            "  jrSpecCacheCleaner.registerModel(m, m.getType());" :
          " ") +
        "}");
  }
}
