/*
 * Makes afterBeanDiscovery return at once while GlassFishReloader reports that Weld is reloading,
 * so its original body runs only outside a Weld reload.
 */
package org.zeroturnaround.jrebel.glassfish.weld;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

/**
 * This adapter disables setting beans via {@link javax.enterprise.inject.spi.AfterBeanDiscovery}
 * while Weld is being reloaded.
 */
public class TransactionScopedContextExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {
 
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The reloader class is spliced in by its fully qualified name, so the guard needs no import.
    // Placed before the body, the early return skips every original statement.
    ctClass.getDeclaredMethod("afterBeanDiscovery").insertBefore(
        "{" +
        "  if (" + GlassFishReloader.class.getName() + ".isWeldReloading()) {" +
        "     return;" +
        "  }" +
        "}"
    );
  }
}
