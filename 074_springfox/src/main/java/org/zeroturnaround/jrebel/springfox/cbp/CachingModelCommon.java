/*
 * Rewrites a caching model class with Javassist so reloaded classes drop their cached models. It
 * adds a ModelCacheCleaner field set in leaf constructors over the class's cache field, plus a
 * second cleaner when a specificationCache field exists. It also adds jrRegisterModel, which hands
 * a ModelContext to each cleaner. The fields are added before the constructor code that assigns
 * them.
 */
package org.zeroturnaround.jrebel.springfox.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.springfox.ModelCacheCleaner;

public class CachingModelCommon {

  public static void addCacheCleaner(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The imports let the injected source strings use the short names ModelCacheCleaner, Map and
    // ModelContext.
    cp.importPackage(ModelCacheCleaner.class.getName());
    cp.importPackage(Map.class.getName());
    cp.importPackage("springfox.documentation.spi.schema.contexts");
    
    // Checked once, because it decides both the extra field and the second registration call in
    // jrRegisterModel.
    final boolean specificationCache = JavassistUtil.hasDeclaredField(ctClass, "specificationCache");
    ctClass.addField(CtField.make("private final ModelCacheCleaner jrCacheCleaner;", ctClass));
    
    final CtField cacheField = ctClass.getDeclaredField("cache");
    // A cache declared exactly as java.util.Map is cast; any other type is expected to expose
    // asMap() returning a map view.
    if (cacheField.getType().equals(cp.get(Map.class.getName()))) {
      // Leaf constructors do not delegate to this(...), so each final field is assigned once,
      // after the cache field is set.
      CBPs.process(cp, ctClass).insertAfterLeafCtors("jrCacheCleaner = new ModelCacheCleaner((Map)this.cache);");
    } else {
      CBPs.process(cp, ctClass).insertAfterLeafCtors("jrCacheCleaner = new ModelCacheCleaner(this.cache.asMap());");
    }
    
    if (specificationCache) {
      ctClass.addField(CtField.make("private final ModelCacheCleaner jrSpecCacheCleaner;", ctClass));
      CBPs.process(cp, ctClass).insertAfterLeafCtors("jrSpecCacheCleaner = new ModelCacheCleaner((Map)this.specificationCache);");
    }
    
    // Both cleaners register the same context under the same type.
    CBPs.process(cp, ctClass).addMethod(
        "private void jrRegisterModel(ModelContext m) { "
        + " jrCacheCleaner.registerModel(m, m.getType());   "
        + (specificationCache ? "  jrSpecCacheCleaner.registerModel(m, m.getType());" : " ") + "}");
  }
}
