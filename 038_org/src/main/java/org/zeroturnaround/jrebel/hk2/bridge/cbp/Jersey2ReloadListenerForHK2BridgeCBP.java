/*
 * Makes the processed class implement the Jersey reload listener interface held in
 * HK2BridgeUtil.jerseyListenerClass, and does nothing when that class is not set.
 */
package org.zeroturnaround.jrebel.hk2.bridge.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hk2.bridge.HK2BridgeUtil;

/**
 * Adds the Jersey reload listener interface to the processed class
 */
public class Jersey2ReloadListenerForHK2BridgeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (HK2BridgeUtil.jerseyListenerClass != null) {
      ctClass.addInterface(cp.get(HK2BridgeUtil.jerseyListenerClass.getName()));
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // The cached result is keyed on the listener class name, so it is reused only while that same
    // interface is present; without it the processor adds nothing.
    if (HK2BridgeUtil.jerseyListenerClass != null) {
      return CachingPolicy.keyOnClasses(cp, HK2BridgeUtil.jerseyListenerClass.getName());
    }
    return CachingPolicy.ALWAYS;
  }
}
