package org.zeroturnaround.jrebel.websphere.common;

/**
 * Added to Liberty's deployed module info to reach the module info it wraps.
 */
public interface JrDeployedModuleInfoImpl {
  Object jrGetModuleInfo();
}
