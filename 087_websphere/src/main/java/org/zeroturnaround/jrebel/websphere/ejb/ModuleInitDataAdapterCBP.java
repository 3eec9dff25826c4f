/*
 * Rewrites an adapter class at load time so the module init data it creates can be rebuilt later.
 * After `adapt` runs, the root and target containers are stored on the returned
 * `JrModuleInitDataImpl`. After `createModuleInitData` runs, that object also gets a reference
 * back to the adapter. The added `recreateModuleInitData` method uses all three saved values to
 * clear cached state and call `adapt` again.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ModuleInitDataAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Adding the interface lets callers holding only the adapter reference invoke the injected
    // `recreateModuleInitData` method.
    ctClass.addInterface(cp.get(JrModuleInitDataAdapter.class.getName()));

    // These imports let javassist resolve the short type names (`Logger`, `StopWatch`,
    // `Container`, `NonPersistentCache`) in the source strings compiled below, so they must be
    // registered first.
    cp.importPackage("com.ibm.ws.anno.targets");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("com.ibm.wsspi.anno.targets");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");

    // The method added below refers to `jrLogger`, so this field must exist before that method is
    // compiled.
    ctClass.addField(
        CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass)
    );

    // `$_` is the value `adapt` returned, and `root` and `containerToAdapt` are parameters of
    // `adapt`; they are saved so `adapt` can be called again later.
    ctClass.getDeclaredMethod("adapt").insertAfter(
        JrModuleInitDataImpl.class.getName() + " jmid = (" + JrModuleInitDataImpl.class.getName() + ") $_;" +
            "if (jmid != null) {" +
            "  jmid.setJrRootContainer(root);" +
            "  jmid.setJrContainerToAdapt(containerToAdapt);" +
            "}"
    );

    ctClass.getDeclaredMethod("createModuleInitData").insertAfter(
        JrModuleInitDataImpl.class.getName() + " jmid = (" + JrModuleInitDataImpl.class.getName() + ") $_;" +
            "jmid.setJrModuleInitDataAdapter(this);"
    );
    // Marks the cached annotation targets dirty and removes the container from the cache so
    // `adapt` builds new data. It then calls `adapt` with the saved containers and null for the
    // two middle arguments; the stopwatch stops in `finally`, even if an exception is thrown.
    ctClass.addMethod(
        CtNewMethod.make("" +
          "public Object recreateModuleInitData(" + JrModuleInitDataImpl.class.getName() + " source) {" +
          "  StopWatch sw = jrLogger.createStopWatch(\"ModuleInitData#recreate\");" +
          "  try {" +
          "    Container container = (com.ibm.wsspi.adaptable.module.Container) source.getJrRootContainer();" +
          "    NonPersistentCache cache = (NonPersistentCache) container.adapt(NonPersistentCache.class);" +
          "    ((RebelAnnotationTargets) cache.getFromCache(AnnotationTargets_Targets.class)).setDirty();" +
          "    removeFromCache(container);" +
          "    return adapt(" +
          "      container," +
          "      null," +
          "      null," +
          "      (com.ibm.wsspi.adaptable.module.Container) source.getJrContainerToAdapt()" +
          "    );" +
          "  } finally {" +
          "    sw.stop();" +
          "  }" +
          "}", ctClass)
    );
  }
}
