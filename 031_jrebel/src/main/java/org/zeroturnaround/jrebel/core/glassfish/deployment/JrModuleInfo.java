package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * GlassFish's ModuleInfo (and so ApplicationInfo); getMetaData is its own method.
 */
public interface JrModuleInfo {
  Object getMetaData(String className);
}
