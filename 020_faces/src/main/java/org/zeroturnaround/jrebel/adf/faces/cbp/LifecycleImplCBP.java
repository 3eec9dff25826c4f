/*
 * Rewrites the bytecode of the ADF lifecycle class so that its leaf constructors report an
 * adf-faces version statistic. When JrLifecycle can be loaded, the class is also made to implement
 * it. Its execute method then first runs any Runnable that FacesConfigReloader.reload returns, and
 * it gains a clearState method that resets _phaseListeners. If JrLifecycle is absent, only the
 * version reporting is added.
 */
package org.zeroturnaround.jrebel.adf.faces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.adf.faces.ADFFacesVersionDetector;
import org.zeroturnaround.jrebel.adf.faces.AdfFacesPlugin;

/**
 * Patches the ADF implementation of JSF lifecycle to allow the Mojarra plugin do all the work.
 *
 */
public class LifecycleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private static final String JR_LIFECYCLE_CLASS = "com.sun.faces.lifecycle.JrLifecycle";
  
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Short class names in the injected source strings resolve against these imports.
    classPool.importPackage("java.util.concurrent");
    classPool.importPackage("com.sun.faces.config");
    classPool.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    classPool.importPackage(VersionStats.class.getName());
    classPool.importPackage(ADFFacesVersionDetector.class.getName());
    // getClass() runs inside the patched instance, so the manifest read is that of the instance's
    // runtime class.
    CBPs.process(classPool, ctClass).insertAfterLeafCtors("new VersionStats(\"adf-faces\", "
     + "    new MajorMinorOnlyFrameworkVersion(new ADFFacesVersionDetector(getClass()))).report();");
    
    // The interface is added before the other changes so that, when JrLifecycle is absent, execute
    // and clearState are left unchanged; the cast in execute depends on this interface.
    try {
      ctClass.addInterface(classPool.get(JR_LIFECYCLE_CLASS));
    }catch(NotFoundException e) {
      LoggerFactory.getLogger(AdfFacesPlugin.PRODUCT_PREFIX_ADF_FACES).info("{} skipped, JrLifecycle not found", this.getClass().getName());
      return;
    }
    // $0 is the lifecycle instance and $1 is the first argument of execute, so the reload runs
    // before the original body.
    ctClass.getDeclaredMethod("execute").insertBefore("Runnable r = FacesConfigReloader.reload((com.sun.faces.lifecycle.JrLifecycle)$0, $1);" + 
      "if (r != null) "
      + " r.run();"
    );
    // This compiles only if the patched class has a _phaseListeners field that can hold a
    // CopyOnWriteArrayList.
    ctClass.addMethod(CtNewMethod.make("public void clearState() {  _phaseListeners = new CopyOnWriteArrayList();}", ctClass));
 
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
    // Cached output is keyed on JrLifecycle because whether that class can be found decides which
    // changes are made.
    return CachingPolicy.keyOnClasses(classPool, JR_LIFECYCLE_CLASS);
  }
}
